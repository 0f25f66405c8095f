/*
 * Adds a calibration concentration expression and a list of clusters to the base builder and turns
 * them into a Compound. validate adds its checks to the base ones. getCompoundDetails copies each
 * header value from the base result into a new Compound, then adds the clusters, their transform
 * bounds and their peaks in list order. An invalid builder yields null.
 */
package bratenia.ccma.compound.model;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.utils.expression.Expression;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class CalibratedCompoundBuilder extends BaseCompoundBuilder {
    private static final Expression unsetCalibrationConc = null;

    private Expression calibrationConc = CalibratedCompoundBuilder.unsetCalibrationConc;
    private final List<CompoundCluster> clusters = Lists.newArrayList();


    @Override
    protected boolean validate() {
        boolean okay = super.validate();

        if (this.calibrationConc == CalibratedCompoundBuilder.unsetCalibrationConc) {
            Log.logObject(" * missing calibration concentration expression");
            okay = false;
        }

        // Because of the && short-circuit, once okay is false the remaining clusters' validate is
        // never called, so their problems are not logged.
        for (final CompoundCluster cluster : this.clusters) {
            okay = (okay && cluster.validate());
        }

        if (!okay) {
            Log.logObject("Ensure you have remembered to install CompoundOperations!");
        }

        return okay;
    }


    public void setCalibrationConcMM(final String value) {
        this.calibrationConc = Expression.parse(value);
        // When Expression.parse returns null, the field keeps the null unset value, which validate
        // reports.
        if (this.calibrationConc == null) {
            this.calibrationConc = CalibratedCompoundBuilder.unsetCalibrationConc;
        }
    }


    public void addCluster(final CompoundCluster item) {
        this.clusters.add(item);
    }


    @Override
    public Compound getCompoundDetails() {
        Compound compound = null;

        if (!this.validate()) {
            Log.logObject("WARNING: invalid Compound data");
        }
        else {
            // The base method validates again through this class's override and returns null only
            // if that check fails.
            final PeakClusterSource source = super.getCompoundDetails();

            if (source != null) {
                compound = new Compound();

                compound.setName(source.getName());
                // The base description becomes the compound's formula; the other values map to
                // setters with matching names.
                compound.setFormula(source.getDescription());
                compound.setUuid(source.getUuid());
                compound.setMethod(source.getMethod());
                compound.setCreationTime(source.getCreationTime());
                compound.setScore(source.getScore());
                compound.setPulseSequence(source.getPulseSequence());
                compound.setRange(source.getRange());
                compound.setNotes(source.getNotes());
                compound.setCompoundNumber(source.getCompoundNumber());
                compound.setCalibrationConc(this.calibrationConc);

                // clusterIndex must advance in step with addCluster so that bounds and peaks go to
                // the cluster just added; the first cluster in the list is index 0.
                int clusterIndex = 0;
                for (final CompoundCluster cluster : this.clusters) {
                    compound.addCluster();

                    Expression lower = cluster.getLowerTransformBound();
                    Expression upper = cluster.getUpperTransformBound();

                    // constant bounds outside the wide range are dropped
                    if (!lower.hasVariables() && !upper.hasVariables()) {
                        final double ll = lower.evaluateConstant();
                        final double ul = upper.evaluateConstant();
                        final DoubleRange wide = Ranges.WIDE_SIGNED_RANGE;

                        // If either constant falls outside Ranges.WIDE_SIGNED_RANGE, both bounds
                        // are set to null, even when the other one is inside; bounds that contain
                        // variables are kept unchanged.
                        if ((ll < wide.lowerValue()) || (ul > wide.upperValue())) {
                            lower = null;
                            upper = null;
                        }
                    }

                    compound.setLowerTransformBound(clusterIndex, lower);
                    compound.setUpperTransformBound(clusterIndex, upper);

                    for (final Peak peak : cluster.getPeaks()) {
                        compound.addPeak(clusterIndex, peak.getCenterPpm(), peak.getAmplitudeSi(), peak.getWidthSw());
                    }

                    clusterIndex++;
                }
            }
        }

        return compound;
    }
}
