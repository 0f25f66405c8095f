/*
 * Scores how well each assigned compound's library model accounts for a spectrum, cluster by
 * cluster. The constructor builds three shared pieces of state: a mask that drops every point
 * inside the spectrum's peak ranges, a map of library models for the assigned compounds, and
 * residuals equal to the spectrum minus all those models rendered together. computeScore then
 * compares each cluster's residual energy with that cluster's rendered model energy at unit
 * concentration, over the masked points in the cluster's range, and returns the smallest ratio.
 * The fields are static, so a constructor must run before computeScore, and the latest
 * construction governs every instance.
 */
package bratenia.ccma.analysis.peaks;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClusterScorer
//======================
{

    public ClusterScorer(
            Spectrum2 spectrum,
            MetaProfile assignments)
    //---------------------------------
    {
        Preconditions.checkArgument(assignments != null);
        Preconditions.checkArgument(spectrum != null);
        Preconditions.checkArgument(spectrum.getValues() != null);
        // These go into static fields, so the spectrum, assignments, mask, residuals and model map
        // of the newest ClusterScorer replace those of every earlier instance.
        ClusterScorer.spectrum = spectrum;
        ClusterScorer.assignments = assignments;
        // Find region bases
        Collection<DoubleRange> regions = PeakMath.getPeakRanges(spectrum);
        int length = spectrum.size();
        keptPoints = new double[length];
        for (int ii=0; ii<length; ++ii) {
            // Assume all points are kept unless otherwise specified
            keptPoints[ii] = 1.0;
        }
        // Each peak range is converted from ppm to point indices and cleared inclusively at both
        // ends, so after this loop only points outside every peak range are still 1.0 and can
        // count toward a score.
        regions.forEach(r -> {
            DoubleRange pts = PeakMath.toRange(r, Unit.PPM, Unit.PTS, spectrum);
            for (int p=pts.toIntRange().getLower(); p<=pts.toIntRange().getUpper(); ++p) {
                keptPoints[p] = 0.0;
            }
        });
        double[] specVals = spectrum.getValues();
        LibraryDatabase ldb = LibraryDatabase.getInstance();
        // Generate residuals
        double[] sum = new double[spectrum.size()];
        // A compound the library database does not contain gets no map entry and adds nothing to
        // sum, which later makes computeScore return -1 for it.
        for (Compound selection : assignments.getConcs()) {
            bratenia.ccma.compound.Compound source =
                    ldb.containsCompound(selection) ? ldb.loadCompound(selection) : null;
            if (source != null) {
                if (source.getMethod() == FitStyle.PEAK_BASED) {
                    source.setSpectrum(spectrum);
                    source.setAssignments(assignments);
                }
                compoundModels.put(selection, source);
                for (int clust=0; clust<source.getClusterCount(); ++clust) {
                    Set<CellIndex> clusterCells = new HashSet<CellIndex>();
                    // Each cluster's cell set holds all of its peak indices, and every cluster of
                    // every loaded compound is filled into the same sum array.
                    for (int peak=0; peak<((PeakClusterSet)source).getPeakCount(clust); ++peak) {
                        clusterCells.add(new CellIndex(clust,peak));
                    }
                    final PeakListBuilder pList = new PeakListBuilder(source, spectrum, clusterCells, true);
                    pList.fill(false, new double[][] {sum});
                }
            }
        }
        // Each residual is the measured value minus the combined model value, e.g. 10.0 − 7.5 =
        // 2.5.
        residuals = new double[sum.length];
        for (int ii=0; ii<sum.length; ++ii) {
            residuals[ii] = specVals[ii]-sum[ii];
        }
    }

    /**
     * Returns -1 when the compound has no loaded model, when its concentration is undefined, or
     * when no cluster qualifies, and returns 0 when its concentration is exactly zero; otherwise
     * it returns the lowest of the per-cluster scores.
     */
    public double computeScore(Compound selection) //------------------------
    {
        Preconditions.checkArgument(selection != null);
        bratenia.ccma.compound.Compound baseModel = compoundModels.get(selection);
        if (baseModel == null) {
            return -1.0; // Couldn't load the model so can't find the score
        }
        if (assignments.getConcentration(selection) == Concentration.UNDEFINED) {
            return -1.0;
        }
        double conc = assignments.getConcentration(selection).getValue();
        if (conc == 0.0) {
            return 0.0;
        }
        int length = spectrum.size();
        List<Double> clusterScores = new ArrayList<>();
        for (int clust=0; clust<baseModel.getClusterCount(); ++clust) {
            double[] scaledModel = new double[length];
            // Generate list of points for this cluster only
            Set<CellIndex> clusterCells = new HashSet<CellIndex>();
            for (int peak=0; peak<((PeakClusterSet)baseModel).getPeakCount(clust); ++peak) {
                clusterCells.add(new CellIndex(clust,peak));
            }

            final PeakListBuilder pList = new PeakListBuilder(baseModel, spectrum, clusterCells, true);
            pList.fill(false, new double[][] {scaledModel});
            // Scale and evaluate each cluster separately (though we should already know the scale)
            double invConc = 1.0/conc;
            for (int ii=0; ii<length; ++ii) {
                scaledModel[ii] *= invConc;
            }
            DoubleRange clRange = ((PageModel)baseModel).getRange(clust,true);
            double modelIntensityTotal = 0.0;
            double diffVal = 0.0;
            int p1 = spectrum.indexOf(clRange.upperValue().doubleValue());
            int p2 = spectrum.indexOf(clRange.lowerValue().doubleValue());
            // The point indices come from the cluster's upper and lower ppm bounds and are clipped
            // to valid indices; a cluster lying wholly outside the spectrum gives a null
            // intersection and is skipped without a log entry.
            IntegerRange zoomRange = new IntegerRange(p1,p2);
            IntegerRange intersect = zoomRange.intersect(new IntegerRange(0, length-1));
            if (intersect != null) {
                int startP = intersect.getLower();
                int endP = intersect.getUpper();
                int numPoints = 0;
                for (int pt=startP; pt<=endP; ++pt) {
                    if (keptPoints[pt] == 1.0) {
                        modelIntensityTotal += scaledModel[pt]*scaledModel[pt];
                        diffVal += Math.pow(residuals[pt], 2);
                        numPoints++;
                    }
                }
                // A cluster needs at least 25 kept points; e.g. 25 points, model energy 4.0 and
                // residual energy 96.0 give sqrt(96 / (4 × 24)) = 1.0.
                if (numPoints >= 25) {
                    double clScore = Math.sqrt((1.0/modelIntensityTotal) * diffVal / (numPoints-1));
                    clusterScores.add(clScore);
                } else {
                    Log.logObject("did not keep cluster " + clust + " of " + selection.getName());
                }
            }
        }
        double clScore = -1.0;
        if (clusterScores.size() > 0) {
            // Sorting ascending puts the smallest cluster score first, and that is the value
            // returned.
            Collections.sort(clusterScores);
            clScore = clusterScores.get(0);
        }

        return clScore;
    }

    private static Spectrum2 spectrum;
    private static MetaProfile assignments;
    private static double[] residuals = null;
    private static double[] keptPoints = null;
    private static Map<Compound, bratenia.ccma.compound.Compound> compoundModels = Maps.newHashMap();

}
