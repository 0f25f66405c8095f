package bratenia.ccma.annotation;

import bratenia.ccma.compound.Compound;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.SortedMap;

/**
 * Unlike the value map, entries are never removed: zero is stored like any other factor.
 */
abstract class FactorMap extends ValueMap {

    /** Map of compounds to their match factor, sorted by compound. */
    private final SortedMap<Compound, Double> factors = Maps.newTreeMap();

    /** Constructor for this annotation profile */
    protected FactorMap(){}

    //
    // Value manipulation
    //

    /** This method sets the factor annotation for the specified compound.
     *
     * @param c a compound used to identify this factor annotation
     *
     * @param f the factor score
     */
    public final void setFactor(Compound c, Double f) {
        // Convert null to zero
        Double before,
        after = f;
        if (f == null) {
            // A null factor is treated as 0, which also matches the default that getFactor
            // returns.
            after = 0d;
        }

        // Get the old state of the compound
        Preconditions.checkNotNull(c);
        boolean hasChanged = false;
        synchronized (this.factors) {
            before = this.getFactor(c);
            assert after != null && before != null;
            // Compares primitive values; for example 0.5 against a stored 0.5 is no change.
            hasChanged = after != before.doubleValue();

            // Update the map
            if (hasChanged) {
                // getFactor never returns null, so this branch always stores the new value.
                if (before == null) {
                     this.factors.remove(c);
                } else {
                     this.factors.put(c, after);
                }
            }
        }
        if(hasChanged){
            Log.logObject("match factor has changed from " + before + " to " + after);
            this.onAnnotationChanged(c);
            this.notifyChanged(c, before, after);
        }
    }

    /** Return the stored match factor for the given compound
     *
     * @param c a compound used to identify the requisite factor
     *
     *
     * @return the match factor for the given compound, zero if none is stored
     */
    public final Double getFactor(Compound c) {
        synchronized (this.factors) {
            // Compounds with no stored factor read as 0.
            Double result = 0d;
            if (c != null) {
                Double fp = this.factors.get(c);
                if (fp != null) {
                    assert fp != null;
                    result = fp;
                }
            }
            return result;
        }
    }

    private void notifyChanged(Compound key, Double before, Double after) {
        Preconditions.checkNotNull(key);

        this.getListeners().fireAll(l -> l.onRangeChanged(key, before, after, this.isEnabled()));
    }
}
