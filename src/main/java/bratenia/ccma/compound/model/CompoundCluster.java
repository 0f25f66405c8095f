/*
 * Holds one cluster's lower and upper transform bounds and its peaks for
 * CalibratedCompoundBuilder. Bounds can be set from strings through Expression.parse or from ready
 * Expressions; validate logs each missing bound, then checks the peaks.
 */
package bratenia.ccma.compound.model;

import bratenia.utils.expression.Expression;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class CompoundCluster {

    /**
     * Both sentinels are null, so passing a null Expression to a setter also marks that bound as
     * missing.
     */
    private static final Expression unsetLowerBound = null;
    private static final Expression unsetUpperBound = null;

    private Expression lowerTransformBound = CompoundCluster.unsetLowerBound;
    private Expression upperTransformBound = CompoundCluster.unsetUpperBound;
    private final List<Peak> peaks = Lists.newArrayList();


    public void setUpperTransformBoundPpm(final Expression bound) {
        this.upperTransformBound = bound;
    }


    public void setLowerTransformBoundPpm(final Expression bound) {
        this.lowerTransformBound = bound;
    }


    Expression getLowerTransformBound() {
        return this.lowerTransformBound;
    }


    public void setLowerTransformBoundPpm(final String value) {
        // A string that Expression.parse cannot read leaves the bound null, which validate reports
        // as a bad transform.
        this.lowerTransformBound = Expression.parse(value);

        if (this.lowerTransformBound == null) {
            this.lowerTransformBound = CompoundCluster.unsetLowerBound;
        }
    }


    Expression getUpperTransformBound() {
        return this.upperTransformBound;
    }


    public void setUpperTransformBoundPpm(final String value) {
        this.upperTransformBound = Expression.parse(value);

        if (this.upperTransformBound == null) {
            this.upperTransformBound = CompoundCluster.unsetUpperBound;
        }
    }


    public void addPeak(final Peak item) {
        this.peaks.add(item);
    }


    /**
     * The returned list is immutable.
     */
    List<Peak> getPeaks() {
        // Callers get a read-only view backed by this cluster's list, so peaks added later still
        // show through it.
        return Collections.unmodifiableList(this.peaks);
    }


    boolean validate() {
        boolean okay = true;

        if (this.lowerTransformBound == CompoundCluster.unsetLowerBound) {
            Log.logObject(" * bad lower transform");
            okay = false;
        }

        if (this.upperTransformBound == CompoundCluster.unsetUpperBound) {
            Log.logObject(" * bad upper transform");
            okay = false;
        }

        // Because of &&, the peaks after the first failure are not validated and log nothing, and
        // neither are any peaks when a bound is missing.
        for (final Peak item : this.peaks) {
            okay = (okay && item.validate());
        }

        return okay;
    }

}
