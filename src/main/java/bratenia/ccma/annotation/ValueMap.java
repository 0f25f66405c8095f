package bratenia.ccma.annotation;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Concentration;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Only defined concentrations are stored; missing compounds read as Concentration.UNDEFINED.
 */
abstract class ValueMap extends AnnotationSetBase {

    /** Map of compounds to their concentration value, sorted by compound. */
    private final SortedMap<Compound, Concentration> valuesByKey = Maps.newTreeMap();
    
    /** Constructor for this annotation profile */
    protected ValueMap(){}
    
    //
    // Value manipulation
    //
    
    /** This method sets the value annotation for the specified compound.
     * 
     * @param compound a compound used to identify this value annotation 
     * 
     * @param value a concentration value representing a value annotation
     */
    public final void setValue(Compound compound, Concentration value) {
        // Convert null to the undefined value
        if (value == null) {
            value = Concentration.UNDEFINED;
        }
        
        // Get the old state of the compound
        Preconditions.checkNotNull(compound);
        boolean hasChanged = false;
        Concentration before;
        synchronized (this.valuesByKey) {
            before = this.getValue(compound);
            assert value != null && before != null;
            hasChanged = !before.equals(value);

            // Update the map
            if (hasChanged) {
                // When the new state is the default, remove it from the map
                // to avoid maintaining too many entries
                if (value.isUndefined()) {
                     // An undefined value removes the entry, so no stored value is ever undefined,
                     // as getValue asserts.
                     this.valuesByKey.remove(compound);
                } else {
                     this.valuesByKey.put(compound, value);
                }
            }
        }
        // Listeners are notified outside the lock, and only for an actual change.
        if(hasChanged){
            this.onAnnotationChanged(compound);
            this.notifyChanged(compound, before, value);
        }
    }
    
    /** Return the stored value annotation for the given compound
     * 
     * @param compound a compound used to identify the requisite value annotation
     * 
     * @return the concentration value annotation for the given compound
     */
    public final Concentration getValue(Compound compound) {
        synchronized (this.valuesByKey) {
            Concentration result = Concentration.UNDEFINED;
            if (compound != null) {
                Concentration value = this.valuesByKey.get(compound);
                if (value != null) {
                    assert !value.isUndefined();
                    result = value;
                }
            }
            return result;
        }
    }
    
    /** Sets the collection of states for this object, replacing all current states.
     * 
     * @param values the replacement values for all compound/value pairs in this object
     */
    public final void setAllValues(Map<Compound, Concentration> values) {
        // Runs on the FX thread. Compounds not in values, or mapped to null, end up undefined.
        FxThread.runNowOrWait(() -> {
            Set<Compound> compounds;
            synchronized (this.valuesByKey) {
                // Copy the current set of keys to serve as a list of keys to be cleared
                compounds = Sets.newTreeSet(this.valuesByKey.keySet());
            }
            
            // Set all new values
            if (values != null) {
                for (Compound compound : values.keySet()) {
                    Concentration value = values.get(compound);
                    if(value == null){
                        continue;
                    }
                    // Clear this value from the list of keys to clear
                    compounds.remove(compound);
                    // Set the value
                    this.setValue(compound, value);
                }
            }
            
            // Clear all known values that were not in the new values map
            for(Compound compound : compounds){
                this.setValue(compound, null);
            }
        });
    }
    
    /** Same as setAllValues, but does not alter annotations for Compounds that are not in the
     * supplied map.
     * 
     * @param idQueries map of compound/value pairs.
     */
    public final void updateValues(Map<Compound, Concentration> idQueries){
        // Null values are skipped; compounds not listed keep their values.
        FxThread.runNowOrWait(() -> {
            Set<Compound> keys;
            synchronized (this.valuesByKey) {
                keys = Sets.newTreeSet(this.valuesByKey.keySet());
            }
            
            if (idQueries != null) {
                for (Compound key : idQueries.keySet()) {
                    Concentration value = idQueries.get(key);
                    if (value != null) {
                        // Clear this value from the list of keys to clear
                        keys.remove(key);
                        // Set the value
                        this.setValue(key, value);
                    }
                }
            }
        });
    }
    
    
    /** Returns a Map of all currently set compound/value associations.
     * 
     * @return a map of compound/value associations.
     */
    public final SortedMap<Compound, Concentration> getAllValues(){
        synchronized (this.valuesByKey) {
            // A snapshot copy taken under the lock.
            return Maps.newTreeMap(this.valuesByKey);
        }
    }
    
    /** Returns true if the Compound has a value annotation
     * 
     * @param compound a compound used to identify the requisite value annotation
     * 
     * @return a boolean representing whether the given compound has any value annotation
     */
    public final boolean hasValue(Compound compound){
        synchronized (this.valuesByKey) {
            return this.valuesByKey.containsKey(compound);
        }
    }

    public final int valueCount(){
        synchronized (this.valuesByKey) {
            return this.valuesByKey.size();
        }
    }
    
    //
    // Miscellaneous
    //
    public final void forEachValue(BiConsumer<Compound, Concentration> action){
        Preconditions.checkArgument(action != null);
        // Iterates a snapshot copy taken under the lock.
        this.getAllValues().forEach(action);
    }

    //
    // Messaging
    //
    
    /** Notifies all profile listeners that the concentration profile has changed 
     * 
     * @param key the key of the compound which has changed
     * 
     * @param before the value annotation for the given compound prior to the change
     * 
     * @param after the value annotation for the given compound after to the change
     */
    private void notifyChanged(Compound key, Concentration before, Concentration after) {
        Preconditions.checkNotNull(before);
        Preconditions.checkNotNull(after);
        Preconditions.checkNotNull(key);
                
        this.getListeners().fireAll(l -> l.onStateChanged(key, before, after, this.isEnabled()));
    }
}
