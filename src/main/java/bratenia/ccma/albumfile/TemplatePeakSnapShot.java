package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.CouplingOffset;
import bratenia.ccma.album.template.CouplingOffsetData;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.StringUtils2;

/*
 * TemplatePeakSnapShot
 */
public class TemplatePeakSnapShot implements Peak, Comparable {
    
    private LevelSnapShot snapshot;
    private final CouplingOffsetData values;
    
    /**
     * Create a new instance associated with a level snapshot.
     * @param snapshot  The level snapshot which contains this instance.
     */
	  
    public TemplatePeakSnapShot( LevelSnapShot snapshot) {
        
       if (snapshot == null) { throw new IllegalArgumentException("received null argument"); }
            
       this.snapshot = snapshot;
       values = new CouplingOffset();
    }
    
    public TemplatePeakSnapShot (LevelSnapShot snapshot, Peak copy) {
      
        if ((snapshot == null) || (copy == null)) { throw new IllegalArgumentException("received null argument"); }
            
        this.snapshot = snapshot;
        // Starts from a copy of the other peak's state, so later changes to either peak do not
        // affect the other.
        values = new CouplingOffset(copy.copyState());
    }
    
    /**
     * Gets the level snapshot associated with this item.  
     * @return The containing level snapshot.
     */
    
    @Override
    public Spectrum getCluster() { return snapshot; }
    
    /**
     * Get the snapshot set which contains this item.
     * @return ClusterSet
     */
    
    public ClusterSet getParentSnapShot() {
        
        return snapshot.getClusterSet();
    }
    
    /**
     * Gets the ID of this J-coupling, which refers to a J-coupling entry in the framework level
     * of the corresponding profile.
     * @return int Index of J-coupling level in framework level.
     */
    
    @Override
    public int getIndex() {
        
        return values.getJIndexID();
    }
    
    /**
     * Assign index parameter
     * @param index  Non-negative index.
     */
    
    @Override
    public void setIndex(int index) {
        
        // Setting the current index again changes nothing; this method never fires an event.
        if (index < 0) { throw new IllegalArgumentException("All peak id's must be >= 0");  }
        
        if (values.getJIndexID() != index) {
            
            values.setJIndexID(index);
            
        }
    }
    
   
    /**
     * Gets the offset from center of the J-coupling peak.
     * @param   unit to report offset.
     * @return  A double.
     */
    
    @Override
    public double getCenterOffset(Unit unit) {
        
        if(unit == null) { throw new IllegalArgumentException("received null parameter"); }  
        
        // Offsets are always stored in Hz and converted through the owning profile's converter on
        // every read, so that profile must be reachable.
        return this.getConverter().convertFrom(Unit.HZ, unit, values.getCenterOffsetHz() );
    }
    
    /**
     * Assign center parameter
     * @param value   Center value of peak.
     * @param unit    Unit of the given value.
     */
    
    @Override
    public void setCenterOffset(double value, Unit unit) {
        
         if ( Double.isInfinite(value) || Double.isNaN(value) ) {
            throw new IllegalArgumentException("invalid double value");
        }
        if (unit == null) { throw new IllegalArgumentException("received null argument"); }
        
        // Converts to Hz before comparing, so an equal value given in a different unit counts as
        // no change.
        final double centerHz = this.getConverter().convertFrom(unit, Unit.HZ, value);
        
        if ( Double.compare(values.getCenterOffsetHz(), centerHz) != 0 ) { 
            
            values.setCenterOffsetHz(centerHz);
            // A change in center offset updates the peak in its level.
            this.getParentSnapShot().firePeakUpdated(this);
        }
    }
    
    /**
     * Gets the center of the J-coupling.
     * @param   unit to report center.
     * @return A double.
     */
    
    @Override
    public double getCouplingCenter(Unit unit) {
        
        if (unit==null) { throw new IllegalArgumentException("received null argument"); }   
        
        // Returns the coupling center plus the center offset, converted from Hz.
        return this.getConverter().convertTo(Unit.HZ, unit, 
                values.getJCouplingCenterHz() + values.getCenterOffsetHz() );
    }
    
    /**
     * Get the amount this coupling's peak height deviates from the total cluster height.
     * @return  Difference of SI values.
     */
    
    @Override
    public double getHeightOffset() {
        
        return values.getHeightOffsetSi();
    }
    
    /**
     * Set the amount this coupling's peak height deviates from the total cluster height.
     * @param value  Difference of SI values.
     */
    
    @Override
    public void setHeightOffset(double value) {
        
        if ( Double.isInfinite(value) || Double.isNaN(value) ) {
            throw new IllegalArgumentException("invalid double value");
        }
        
         // The resulting height may be zero but never negative; for example a level height of 5
         // allows offsets down to -5.
         if ( (snapshot.getHeight() + value) < 0 ) {
            throw new IllegalArgumentException("given value produces bad peak height");
        }
        
        if ( Double.compare(values.getHeightOffsetSi(), value) != 0 ) { 
            
            values.setHeightOffsetSi(value);
            this.getParentSnapShot().firePeakUpdated(this);
        }
    }
    
    /**
     * Get the deviation of this coupling's width (at half-height) from the total peak width.
     * @return double A width offset.
     */
    
    @Override
    public double getWidthOffset() {
        
        return values.getWidthOffsetSw();
    }
    
    /**
     * Set the deviation of this coupling's width (at half-height) from the total peak width.
     * @param offset  Width offset.
     * @throws IllegalArgumentException Occurs if given NaN or Infinity, or if the resulting width is not positive.
     */
    
    @Override
    public void setWidthOffset(double offset) {
        
        if ( Double.isInfinite(offset) || Double.isNaN(offset) ) {
            throw new IllegalArgumentException("invalid double value");
        }
        
        // The resulting width must be strictly positive; for example a level width of 2 rejects an
        // offset of -2.
        if ( (snapshot.getWidth() + offset ) <= 0  ) {
            throw new IllegalArgumentException("invalid width.");
        }
        
        if ( Double.compare(values.getWidthOffsetSw(), offset) != 0 ) {
            
            values.setWidthOffsetSw(offset);             
            // A change in width offset updates the peak in its level.
            this.getParentSnapShot().firePeakUpdated( this);
        }
    }

    /**
     * Sets the center of the reference coupling peak.
     * @param value   Center value of reference coupling peak.
     * @throws  IllegalArgumentException    Occurs when passed a null object reference,
     *                                      or when given a non-finite double value.
     */
    
    @Override
    public void setCouplingCenter(double value, Unit unit) {
        
        if ( Double.isInfinite(value) || Double.isNaN(value) ) {
            throw new IllegalArgumentException("invalid double value");
        }
        
        if (unit==null) { throw new IllegalArgumentException("received null argument"); }
        
        final double centerHz = this.getConverter().convertTo(unit, Unit.HZ, value);
        
        if ( Double.compare(values.getJCouplingCenterHz(), centerHz) != 0 ) { 
            
            // Changing the coupling center fires no notification.
            values.setJCouplingCenterHz(centerHz);
        }
    }
        
    private Spectrum2 getConverter() { 
        
        return this.getCluster().getClusterSet().getProfile().getConverter();
    }
    
     /**
     * Get the height of this J-coupling level.
     * @return double Height.
     */
    
    @Override
    public double getHeight() {
        
        return snapshot.getHeight() + values.getHeightOffsetSi();
    }
    
    /**
     * Get the width of this bounded J-coupling level, measured at half height.
     * @return double Total width of bounds of peak.
     */
    
    @Override
    public double getWidth() {
        return snapshot.getWidth() + values.getWidthOffsetSw();
    }
    
    /**
     * Gets the volume under the J-coupling level peak.
     * @return double Volume of this level's peak.
     * @see #getWidth
     * @see #getHeight
     */
    
    @Override
    public double getVolume() {
        
        // Width times height; for example width 2 and height 5 give a volume of 10.
        return this.getWidth() * this.getHeight();
    }
    
    /**
     * Returns a copy of all J-coupling state variables -- seed values + offsets associated with this peak.
     * @return  A copy of this peak state.
     */
    
    @Override
    public CouplingOffsetData copyState () {
        
        return new CouplingOffset(values);
    }
    
    /**
     * Generate string for textual display or debugging.
     * @return  String Display format of this object.
     */
    
    @Override
    public String toString() {
        
        return StringUtils2.format("[TemplatePeakSnapShot: ID = %d]", new Object[]{this.getIndex()} );
    }

    /**
     * Orders by J-coupling index only, so two peaks with the same index compare equal, and a
     * sorted set keeps just one of them.
     */
    public int compareSnapShot(TemplatePeakSnapShot o) {

        int value = 0;
        if (values.getJIndexID() < o.values.getJIndexID()) {
            value = -1;
        } else if (values.getJIndexID() > o.values.getJIndexID()) {
            value = 1;
        }
        return value;
    }
    
    /**
     * Comparable: orders by J-coupling index.
     */
    @Override
    public int compareTo(Object object) {
        return this.compareSnapShot((TemplatePeakSnapShot) object);
    }
}
