package bratenia.ccma.annotation;

import bratenia.utils.ObjectUtils;

import javafx.scene.paint.Color;

/** Maintains all user attributes associated with a specific entity in a given view.  These specific annotations
 * include the color, whether the entity is pinned, the entity is starred, or the entity is locked.
 */
public final class Annotations {
    
    /** Default empty annotation value used to clear all annotation values. */
    public static final Annotations DEFAULT = new Annotations(null, false, false, false, false);
    
    /** Color of the entity, null if no color has been set */
    private final Color color;
    
    /** Whether the entity is pinned */
    private final boolean pinned;
    
    /** Whether the entity is starred */
    private final boolean starred;
    
    /** Whether the entity is locked */
    private final boolean locked;

    /** Whether the entity is peak-annotated*/
    private final boolean peakAnnotated;

    /** Instantiates a new collection of annotations with their respective values. 
     * 
     * @param color Color of the entity, null if no color has been set
     * 
     * @param pinned It should be true if the entity is pinned
     * 
     * @param starred It should be true if the entity is starred
     * 
     * @param locked It should be true if the entity is locked
     *
     * @param peakAnnotated It should be true if the entity is peak-annotated
     */
    public Annotations(Color color, boolean pinned, boolean starred, boolean locked, boolean peakAnnotated){
        // Immutable: the with methods return copies, so instances can be shared, including
        // DEFAULT.
        this.color = color;
        this.pinned = pinned;
        this.starred = starred;
        this.locked = locked;
        this.peakAnnotated = peakAnnotated;
    }

    /** Returns true if all annotations have a default value */
    public boolean isDefault()
    {
        // True for any instance equal to DEFAULT, not only the DEFAULT object itself.
        return this.equals(DEFAULT);
    }
    
    /** Set active state of annotation 
     *
     * @param isPinned It should be true if the entity is pinned
     *
     */
    public Annotations withPinned(boolean isPinned){
        // Returns the same instance when nothing changes, so callers can use an identity check to
        // detect a no-op.
        if(isPinned == this.pinned){
            return this;
        }
        
        return new Annotations(color, isPinned, starred, locked, peakAnnotated);
    }
    
    /** Returns true if the entity is pinned */
    public boolean isPinned(){
        return this.pinned;
    }

    /** Returns true if the entity is peak-annotated */
    public boolean isPeakAnnotated(){
        return this.peakAnnotated;
    }

    /** Sets the Annotations object with the new color */
    public Annotations withColor(Color newColor){
        // A null-aware comparison; setting null on an uncolored entity returns this.
        if(ObjectUtils.equal(newColor, this.color)){
            return this;
        }
        
        return new Annotations(newColor, pinned, starred, locked, peakAnnotated);
    }
    
    /** Get color of the annotation object */
    public Color getColor(){
        return this.color;
    }
    
    /** Returns true if color is set */
    public boolean hasColor(){
        return this.color != null;
    }

    /** Sets the starred state*/
    public Annotations withStarred(boolean starred){
        if(starred == this.starred){
            return this;
        }
        
        return new Annotations(this.color, this.pinned, starred, this.locked, this.peakAnnotated);
    }

    public boolean isStarred(){
        return this.starred;
    }

    /** Sets the locked state*/
    public Annotations withLocked(boolean locked){
        if(locked == this.locked){
            return this;
        }
        
        return new Annotations(this.color, this.pinned, this.starred, locked, this.peakAnnotated);
    }

    public Annotations withPeakAnnotated(boolean peakAnnotated){
        if(peakAnnotated == this.peakAnnotated){
            return this;
        }

        return new Annotations(this.color, this.pinned, this.starred, this.locked, peakAnnotated);
    }

    public boolean isLocked(){
        return this.locked;
    }
    
    @Override
    public boolean equals(Object obj){
        boolean result = false;
        if(obj instanceof Annotations){
            Annotations other = (Annotations) obj;
            result = 
                this.pinned == other.pinned &&
                this.starred == other.starred &&
                this.locked == other.locked &&
                this.peakAnnotated == other.peakAnnotated &&
                (ObjectUtils.equal(this.color, other.color));
        }
        return result;
    }
    
    @Override
    public int hashCode(){
        // Uses distinct weights for each flag, so different flag combinations with the same color
        // give different hashes. Consistent with equals.
        return (this.color == null ? 0 : this.color.hashCode())*7723 
                + (this.starred ? 391939 : 0) 
                + (this.pinned ? 16901 : 0) 
                + (this.locked ? 1201 : 0)
                + (this.peakAnnotated ? 1034233 : 0);
    }
    
    @Override
    public String toString(){
        return "[Annotations: " 
                + (this.locked ? "locked, " : "unlocked, ")
                + (this.starred ? "starred, " : "unstarred, ")
                + (this.pinned ? "pinned, " : "not pinned, ")
                + (this.peakAnnotated ? "peak-annotated, ":"not peak-annotated, ")
                + (this.color == null ? "no color]" : "colored]");
    }
}
