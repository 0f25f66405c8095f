package bratenia.ccma.annotation;

import bratenia.ccma.compound.Compound;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Only non-default annotations are stored; any compound not in the map reads as DEFAULT.
 */
abstract class AnnotationMap extends XformProfile {
    /** A map holding each compound's annotations */
    private final Map<Compound, Annotations> annotations = Maps.newTreeMap();
    
    //
    // Annotatation manipulation
    //
    
    /** Set the annotation value for the specified key.
     * 
     * @param compound a compound to specify with an annotation.
     * 
     * @param annotations Everything to set to for the compound
     */
    public final void setAnnotations(Compound compound, Annotations annotations) {
        if(compound == null){
            throw new IllegalArgumentException();
        }
        // Convert null to the defaults
        if (annotations == null || annotations.equals(Annotations.DEFAULT)) {
            // Normalizes to the shared DEFAULT instance, which keeps the assertion in
            // getAnnotations true.
            annotations = Annotations.DEFAULT;
        }
        
        // Get the old state of the compound
        boolean hasChanged = false;
        Annotations before;
        // Compare-and-update happens under one lock, so concurrent setters cannot both see the
        // same before state.
        synchronized (this.annotations) {
            before = this.getAnnotations(compound);
            hasChanged = !before.equals(annotations);

            // Update the map
            if (hasChanged) {
                // When the new state is the default, remove it from the map
                // to avoid maintaining too many entries
                if (annotations.isDefault()) {
                    this.annotations.remove(compound);
                } else {
                    this.annotations.put(compound, annotations);
                }
            }
        }    
        
        // Notify listeners
        if(hasChanged){
            // Listeners are called outside the lock, which avoids holding the map lock during
            // callbacks.
            this.onAnnotationChanged(compound);
            this.notifyChanged(compound, before, annotations);
        }
    }
    
    /** Returns all annotations for the given key in this view.
     * 
     * @param compound a compound to look up an annotation for.
     * 
     * @return the collection of all Annotations for the given compound.
     */
    public final Annotations getAnnotations(Compound compound) {
        // A null key is a request for the default annotations
        Annotations result = null;
        synchronized (this.annotations) {
            if (compound != null) {
                result = this.annotations.get(compound);
                // Defaults are never stored, because setAnnotations removes the entry instead.
                assert result != Annotations.DEFAULT;
            }
            result = result != null ? result : Annotations.DEFAULT;
            return result;
        }
    }
    
    /** Set all annotations, replacing any existing annotations */
    public final void setAllAnnotations(Map<Compound, Annotations> annotations) {
        // Keys not named in the new map are reset to DEFAULT afterwards, so the result matches the
        // argument. Entries with null keys or values are skipped and therefore cleared.
        FxThread.runNowOrWait(() -> {
            Set<Compound> keys;
            synchronized (this.annotations) {
                keys = new TreeSet<>(this.annotations.keySet());
            }
            
            if (annotations != null) {
                for (Compound key : annotations.keySet()) {
                    Annotations value = annotations.get(key);
                    if (key != null && value != null) {
                        // Clear this value from the list of keys to clear
                        keys.remove(key);
                        // Set the value
                        this.setAnnotations(key, value);
                    }
                }
            }
            
            // Clear all known values that were not in the new annotations map
            for(Compound compound: keys){
                this.setAnnotations(compound, Annotations.DEFAULT);
            }
        });
    }
    
    /** Sets all provided annotations with the given values, without changing 
     * or removing any of the other annotations
     * 
     * @param annotations a map of provided Compound and Annotations value pairs.
     */
    public final void updateAnnotations(Map<Compound, Annotations> annotations){
        // Entries with null values are ignored; unlisted compounds keep their annotations. The
        // keys set is filled but not used to clear anything.
        FxThread.runNowOrWait(() -> {
            Set<Compound> keys;
            synchronized (this.annotations) {
                keys = Sets.newTreeSet(this.annotations.keySet());
            }
            
            if (annotations != null) {
                for (Compound key : annotations.keySet()) {
                    Annotations value = annotations.get(key);
                    if (value != null) {
                        // Clear this value from the list of keys to clear
                        keys.remove(key);
                        // Set the value
                        this.setAnnotations(key, value);
                    }
                }
            }
        });
    }
    
    /** Returns a map of all currently set Compound/Annotations values */
    public final SortedMap<Compound, Annotations> getAllAnnotations(){
        synchronized (this.annotations) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return new TreeMap<>(this.annotations);
        }
    }
    
    /** Returns true if the Compound has any annotation */
    public final boolean hasAnnotations(Compound compound){
        synchronized (this.annotations) {
            return this.annotations.containsKey(compound);
        }
    }

    public final int annotationCount(){
        synchronized (this.annotations) {
            return this.annotations.size();
        }
    }
    

    /// Stream ///////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /** Returns [a stream of] all of the annotations within this Map */
    public final Stream<Annotations> streamAnnotations() {
        // Streams a copy of the values taken under the lock.
        synchronized (this.annotations) {
            return new ArrayList<>(this.annotations.values()).stream();
        }
    }

    /// Messaging ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /** Notifies all listeners of a change in annotation state.
     * 
     * @param key the Compound representing the owner of the annoations.
     * 
     * @param before the collection of all Annotations for the given compound prior to the change.
     * 
     * @param after the collection of all Annotations for the given compound after the change.
     */
    private void notifyChanged(Compound key, Annotations before, Annotations after) {
        // Both states are always non-null here, since getAnnotations never returns null.
        if (before == null || after == null) {
            throw new IllegalArgumentException();
        }
                
        this.getListeners().fireAll(l -> l.onAnnChanged(key, before, after, this.isEnabled()));
    }
}
