/*
 * Adds lazily cached per-peak values to the peak-cluster model and integrates them into a compound
 * amount. The values are position, width, and height scaled by the target concentration, each
 * evaluated from expressions against a ModelParams, plus ranges per cluster. Each cluster has a
 * Factor in pageValues whose amount shifts every peak position in that cluster, so pageValues must
 * stay index-aligned with the clusters; the cluster insert and remove overrides keep it so. Caches
 * stay null until first read and are dropped, whole or for one cluster, by each setter whose
 * inputs they depend on, before the superclass applies the change. Every cache access locks the
 * instance.
 */
package bratenia.ccma.compound;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.utils.ObjectUtils;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public abstract class PageModel extends PeakClusterSet {

   public final void setPageValue(int clusterIndex, Factor newPageValue) {
      synchronized (this) {

         // A null factor is treated as Factor.NONE.
         Factor zeroPage = newPageValue != null ? newPageValue : Factor.NONE;

         // centre is read before the caches below are dropped, so it still reflects the old page
         // amount. Since value minus area equals the new amount, the stored Factor keeps the new
         // factor's amount, kind and fixed flag.
         final double area = centre(clusterIndex) - pageValues.get(clusterIndex).getAmount();
         final double value = zeroPage.getAmount() + area;
         zeroPage =
                 Factor.of(value - area, zeroPage.getKind(), zeroPage
                         .isFixed());

         // invalidate cache
         if (valueMatrix != null) {
            // Positions include the page amount, so this cluster's row is replaced with an empty
            // row of the same length.
            valueMatrix[clusterIndex] = new Double[getPeakCount(clusterIndex)];
         }
         if (fullRanges != null) {
            fullRanges[clusterIndex] = null;
         }
         if (partialRanges != null) {
            partialRanges[clusterIndex] = null;
         }
         // The per-cluster range depends on the fixed flag (a point at the centre versus the
         // computed interval) and the centre moves with the page value, so it is always dropped.
         if (rangeCache != null) {
            rangeCache[clusterIndex] = null;
         }

         pageValues.set(clusterIndex, zeroPage);
      }
   }

   public final void setTarget(Concentration newTarget) {

      if (newTarget == null) {
         newTarget = Concentration.ZERO;
      }

      synchronized (this) {
         // With a zero old target the cached rates cannot be rescaled by division, so they are
         // dropped and rebuilt by rateAt.
         if (target.isZero()) {
            rateMatrix = null;
         } else if (rateMatrix != null) {
            final double newConcentration = newTarget.getValue();
            final double oldConcentration = target.getValue();
            // Cached rates are proportional to the target, so they are rescaled in place. For
            // example, an old target of 2 and a new one of 3 give a scalar of 1.5, turning a
            // cached 10 into 15.
            final double scalar = newConcentration / oldConcentration;
            for (int clusterIndex = 0; clusterIndex < rateMatrix.length; ++clusterIndex) {
               final int peakCount =
                       rateMatrix[clusterIndex] == null ? 0 : rateMatrix[clusterIndex].length;
               for (int peakIndex = 0; peakIndex < peakCount; ++peakIndex) {
                  final Double value = rateMatrix[clusterIndex][peakIndex];
                  if (value != null) {
                     rateMatrix[clusterIndex][peakIndex] = value * scalar;
                  }
               }
            }
         }

         target = newTarget;
      }
   }

   public final void applyProfile(MetaProfile profile) {
      synchronized (this) {
         // Without a profile, the target becomes UNDEFINED, so evaluate returns
         // CompoundResult.UNDEFINED, and every page value is reset to NONE.
         if (profile == null) {
            setTarget(Concentration.UNDEFINED);
            final int clusterCount = getClusterCount();
            for (int clusterIndex = 0; clusterIndex < clusterCount; ++clusterIndex) {
               setPageValue(clusterIndex, Factor.NONE);
            }
         } else {
            final Compound bm = getBaseModel();
            setTarget(profile.getConcentration(bm));
            final int clusterCount = getClusterCount();
            for (int clusterIndex = 0; clusterIndex < clusterCount; ++clusterIndex) {
               // Each cluster's factor is looked up by a key made of the base compound and the
               // cluster index.
               setPageValue(clusterIndex, profile.getFactor(new ClusterKey(bm, clusterIndex)));
            }
         }
      }
   }

   public final void setParams(Spectrum spectrum) {
      synchronized (this) {
         final ModelParams newParams =
                 spectrum == null ? new ModelParams() : new ModelParams(spectrum);

         // Every cached value depends on params, so the caches are cleared only when the parameter
         // entries actually differ.
         if (!ObjectUtils.equal(newParams, params)) {
            params = newParams;
            invalidate();
         }
      }
   }

   PageModel() {}

   PageModel(PageModel other) {
      super(other);

      // ModelParams is read-only, so sharing the instance is enough; pageValues gets its own list,
      // so later page changes do not leak between copies.
      params = other.params;
      pageValues = Lists.newArrayList(other.pageValues);
      target = other.target;
      // getScale evaluates and caches the scale on the source model if it is not cached yet.
      scale = other.getScale();

      if (valueMatrix != null) {
         other.forEachCluster(p -> {
            other.forEachCluster(pr -> {
               valueMatrix[p][pr] = other.valueAt(p, pr);
               weightMatrix[p][pr] = other.weightAt(p, pr);
               rateMatrix[p][pr] = other.rateAt(p, pr);
               cumulativeMatrix[p][pr] = other.cumulativeAt(p, pr);
            });
            rangeCache[p] = other.cumulativeRange(p);
            intervals[p] = other.intervalAt(p);
            fullRanges[p] = other.fullRange(p);
            partialRanges[p] = other.getRange(p, true);
         });
      }
   }

   /**
    * Drops every cache except cumulativeMatrix, which cumulativeAt rebuilds on each call anyway.
    */
   void invalidate() {
      synchronized (this) {
         scale = null;
         rateMatrix = null;
         valueMatrix = null;
         weightMatrix = null;
         rangeCache = null;
         partialRanges = null;
         fullRanges = null;
         intervals = null;
      }
   }

   /**
    * Builds a jagged matrix with one row per cluster, sized to that cluster's peak count. A null
    * entry means the value has not been computed yet.
    */
   private Double[][] createMatrix() {
      Double[][] matrix = new Double[getClusterCount()][];
      for (int i = 0; i < matrix.length; ++i) {
         matrix[i] = new Double[getPeakCount(i)];
      }

      return matrix;
   }

   public final ModelParams getParams() {
      return params;
   }

   public double getTargetValue() {
      return target.getValue();
   }

   public Concentration getTarget() {
      return target;
   }

   public double getAmount(int clusterIndex) {
      return pageValues.get(clusterIndex).getAmount();
   }

   public Factor getDose(int clusterIndex) {
      return pageValues.get(clusterIndex);
   }

   /**
    * Returns the midpoint of the cluster's peak positions. For positions 1.2, 1.5 and 1.3, the
    * range is [1.2, 1.5] and the centre is 1.35. A cluster with no peaks has an infinite range and
    * gets 0.0.
    */
   public double centre(int clusterIndex) {
      synchronized (this) {
         DoubleRange partial = partialRange(clusterIndex);
         return partial.isInfinite() ? 0.0 : partial.midpoint();
      }
   }

   /** @see #getRange(int, boolean) */
   public DoubleRange getClusterRange(int clusterIndex, boolean full) {
      return getRange(clusterIndex, full);
   }

   public DoubleRange getRange(int clusterIndex, boolean full) {
      return full ? fullRange(clusterIndex) : partialRange(clusterIndex);
   }

   /**
    * Returns the span from the lowest to the highest peak position of the cluster, page amount
    * included, or INFINITE when the cluster has no peaks.
    */
   private DoubleRange partialRange(int clusterIndex) {
      synchronized (this) {
         if (partialRanges == null) {
            partialRanges = new DoubleRange[getClusterCount()];
         }
         if (partialRanges[clusterIndex] == null) {
            int peakCount = getPeakCount(clusterIndex);
            DoubleRange range = DoubleRange.INFINITE;
            if (peakCount > 0) {
               double tmpMin = valueAt(clusterIndex, 0);
               double tmpMax = tmpMin;
               for (int i = 1; i < peakCount; ++i) {
                  final double next = valueAt(clusterIndex, i);
                  tmpMin = Math.min(tmpMin, next);
                  tmpMax = Math.max(tmpMax, next);
               }

               range = new DoubleRange(tmpMin, tmpMax);
            }

            partialRanges[clusterIndex] = range;
         }

         return partialRanges[clusterIndex];
      }
   }

   /**
    * Returns the union of each peak's extent, built by RangeFactory.peakRange from the position,
    * the width in axis units and a 0.9 fraction. A cluster with no peaks yields INFINITE.
    */
   private DoubleRange fullRange(int clusterIndex) {
      synchronized (this) {
         if (fullRanges == null) {
            fullRanges = new DoubleRange[getClusterCount()];
         }

         if (fullRanges[clusterIndex] == null) {
            double selectFraction = 0.9;
            int peakCount = getPeakCount(clusterIndex);
            DoubleRange range = DoubleRange.INFINITE;
            if (peakCount > 0) {
               // This local scale is a ratio unrelated to the scale field. With default parameters
               // it is 10.0 / 600.0, so a width of 3 becomes 0.05.
               double scale = params.lookup("ppsw").doubleValue() / params.lookup("ppppm").doubleValue();
               double width = weightAt(clusterIndex, 0) * scale;
               range = RangeFactory.peakRange(valueAt(clusterIndex, 0), width, selectFraction);
               for (int i = 1; i < peakCount; ++i) {
                  width = weightAt(clusterIndex, i) * scale;
                  range = range.union(RangeFactory.peakRange(valueAt(clusterIndex, i), width, selectFraction));
               }
            }

            fullRanges[clusterIndex] = range;
         }

         return fullRanges[clusterIndex];
      }
   }

   /**
    * Removes the page amount from the full range and clips the result to the cluster's interval,
    * which is moved by the centre-to-amount offset at both ends.
    */
   public DoubleRange shiftedRange(int clusterIndex) {
      synchronized (this) {
         double amount = getAmount(clusterIndex);
         double offset = centre(clusterIndex) - amount;
         DoubleRange bounds =
                 intervalAt(clusterIndex).shift(-offset, -offset);

         return getRange(clusterIndex, true).shift(-amount, -amount)
                 .intersect(bounds.lowerValue(), bounds.upperValue());
      }
   }

   public Concentration getScale() {
      synchronized (this) {
         if (scale == null) {
            // The normalization falls back to 1.0 when the concentration expression fails to
            // evaluate, so rates then scale by the target alone.
            Expression normalization = getConcentrationExpn();

            double dNorm = 1.0;
            try {
               dNorm =
                       normalization.evaluateValidated(params, false, true, true, true, true);
            } catch (ModelException e) {
            }

            scale = Concentration.ofMmol(dNorm, false);
         }

         return scale;
      }
   }

   public double valueAt(int clusterIndex, int peakIndex) {
      synchronized (this) {
         if (valueMatrix == null) {
            valueMatrix = createMatrix();
         }

         // The raw position defaults to 0.0 on an evaluation failure. The cluster's page amount is
         // added before clamping to SIGNED_RANGE_999.
         if (valueMatrix[clusterIndex][peakIndex] == null) {
            double dVal = 0.0;
            Expression valExp = getPosition(clusterIndex, peakIndex);
            try {
               // Guards the pageValues lookup below; a size mismatch means a cluster was added or
               // removed without its page value.
               assert pageValues.size() == getClusterCount();
               dVal =
                       valExp.evaluateValidated(params, false, true, true, true, true);
            } catch (ModelException e) {
            }

            dVal = Ranges.SIGNED_RANGE_999.clamp(dVal + pageValues.get(clusterIndex).getAmount());
            valueMatrix[clusterIndex][peakIndex] = dVal;
         }

         return valueMatrix[clusterIndex][peakIndex];
      }
   }

   public double weightAt(int clusterIndex, int peakIndex) {
      synchronized (this) {
         if (weightMatrix == null) {
            weightMatrix = createMatrix();
         }

         if (weightMatrix[clusterIndex][peakIndex] == null) {
            // A failed width evaluation falls back to 1.0 before clamping to RANGE_0_01_1000, so
            // weights never reach zero.
            double dVal = 1.0;
            Expression widExp = getWidth(clusterIndex, peakIndex);

            try {
               dVal =
                       widExp.evaluateValidated(params, false, true, true, true, true);
            } catch (ModelException e) {
            }

            dVal = Ranges.RANGE_0_01_1000.clamp(dVal);
            weightMatrix[clusterIndex][peakIndex] = dVal;
         }

         return weightMatrix[clusterIndex][peakIndex];
      }
   }

   public double rateAt(int clusterIndex, int peakIndex) {
      synchronized (this) {
         if (rateMatrix == null) {
            rateMatrix = createMatrix();
         }

         if (rateMatrix[clusterIndex][peakIndex] == null) {
            double dVal = 0.0;
            Expression rateExp = getHeight(clusterIndex, peakIndex);
            try {
               dVal = rateExp.evaluateValidated(params, false, true, true, true, true);
            } catch (ModelException e) {
            }

            dVal = Ranges.RANGE_0_5000.clamp(dVal);
            // Rates are heights clamped to RANGE_0_5000 times target over scale. For example, a
            // height of 100 with target 2 and scale 4 gives 50. setTarget relies on this
            // proportionality to rescale cached rates.
            final double scalar = target.getValue() / getScale().getValue();
            assert scalar >= 0.0;
            rateMatrix[clusterIndex][peakIndex] = dVal * scalar;
         }

         return rateMatrix[clusterIndex][peakIndex];
      }
   }

   public synchronized double cumulativeAt(int clusterIndex, int peakIndex) {
      // The cache is cleared on every call, so each value is always recomputed; the method locks
      // the model while it uses the cache.
      cumulativeMatrix = null;
      if (cumulativeMatrix == null) {
         cumulativeMatrix = createMatrix();
      }

      // Unlike rateAt, this value is the clamped height alone, without the target-to-scale factor.
      if (cumulativeMatrix[clusterIndex][peakIndex] == null) {
         double dVal = 0.0;
         Expression rateExp = getHeight(clusterIndex, peakIndex);
         try {
            dVal = rateExp.evaluateValidated(params, false, true, true, true, true);
         } catch (ModelException e) {
         }

         dVal = Ranges.RANGE_0_5000.clamp(dVal);

         cumulativeMatrix[clusterIndex][peakIndex] = dVal;
      }

      return cumulativeMatrix[clusterIndex][peakIndex];
   }

   public DoubleRange cumulativeRange(int clusterIndex) {
      synchronized (this) {
         if (intervals == null) {
            intervals = new DoubleRange[getClusterCount()];
         }
         if (rangeCache == null) {
            rangeCache = new DoubleRange[getClusterCount()];
         }
         // The interval is always recomputed here, even if intervals already holds one.
         if (rangeCache[clusterIndex] == null) {
            if (rangeCache[clusterIndex] == null) {
               computeInterval(clusterIndex);
            }

            // A fixed cluster is pinned to a single point at its centre; otherwise the range
            // copies the cluster's interval.
            if (isFixed(clusterIndex)) {
               final double center = centre(clusterIndex);
               rangeCache[clusterIndex] = new DoubleRange(center, center);
            } else {
               rangeCache[clusterIndex] =
                       new DoubleRange(intervals[clusterIndex].lowerValue(), intervals[clusterIndex]
                               .upperValue());
            }
         }

         return rangeCache[clusterIndex];
      }
   }

   public DoubleRange intervalAt(int clusterIndex) {
      synchronized (this) {
         if (intervals == null) {
            intervals = new DoubleRange[getClusterCount()];
         }

         if (intervals[clusterIndex] == null) {
            if (intervals[clusterIndex] == null) {
               computeInterval(clusterIndex);
            }
         }

         return intervals[clusterIndex];
      }
   }

   /**
    * Returns 0 when no page value has a non-zero amount. Otherwise it returns -1 if any cluster's
    * centre lies outside its interval, and 1 if all lie inside. The loop variable named peak walks
    * clusters.
    */
   public int overallStatus() {
      synchronized (this) {
         assert pageValues.size() == getClusterCount();

         boolean hasDoses = false;
         for (Factor fVal : pageValues) {
            if (!hasDoses && fVal.getAmount() != 0.0) {
               hasDoses = true;
               break;
            }
         }

         boolean withinRange = false;
         for (int peak = 0; peak < getClusterCount(); peak++) {
            if (withinRange || 0 != statusAt(peak)) {
               withinRange = true;
               break;
            }
         }

         if (hasDoses) {
            // if has doses, get range status
            return withinRange ? -1 : 1;
         } else {
            // If no doses, ignore all status
            return 0;
         }
      }
   }

   /**
    * Returns 0 when the centre lies inside the interval, -1 when it lies nearer the lower end, and
    * 1 when nearer the upper end.
    */
   public int statusAt(int clusterIndex) {
      synchronized (this) {
         double center = centre(clusterIndex);

         if (intervals == null) {
            // Fills the interval of every cluster at once, not just the requested one.
            initIntervals();
         }

         DoubleRange range = intervalAt(clusterIndex);
         if (range == null) {
            return 0;
         } else {
            if (range.isPoint()) {
               // A point interval is matched against the centre rounded to five decimals, so float
               // noise in the midpoint does not flag the cluster.
               center = ArrayMath.roundHalfUp(center, 5);
            }

            if (range.contains(center)) {
               return 0;
            } else {
               return range.nearestEndpoint(center) == range.lowerValue() ? -1 : 1;
            }
         }
      }
   }

   public boolean isFixed(int clusterIndex) {
      synchronized (this) {
         assert pageValues.size() == getClusterCount();

         return pageValues.get(clusterIndex).isFixed();
      }
   }

   /**
    * Inserting a cluster shifts the index of every later cluster, so every per-cluster cache is
    * dropped. A NONE page value is inserted at the same index to keep pageValues aligned before
    * the superclass adds the cluster.
    */
   @Override
   protected final void insertPeak(int peakClusterIndex, PeakCluster peakCluster) {
      synchronized (this) {
         rateMatrix = null;
         weightMatrix = null;
         valueMatrix = null;
         rangeCache = null;
         fullRanges = null;
         partialRanges = null;
         intervals = null;

         if (pageValues != null) {
            pageValues.add(peakClusterIndex, Factor.NONE);
         }
      }

      super.insertPeak(peakClusterIndex, peakCluster);
   }

   /**
    * Same as cluster insertion: all index-based caches are dropped and the matching page value is
    * removed before the superclass removes the cluster.
    */
   @Override
   public final void removePeak(int peakClusterIndex) {
      synchronized (this) {
         rateMatrix = null;
         weightMatrix = null;
         valueMatrix = null;
         rangeCache = null;
         fullRanges = null;
         partialRanges = null;
         intervals = null;

         pageValues.remove(peakClusterIndex);
      }

      super.removePeak(peakClusterIndex);
   }

   /**
    * The superclass adds the peak only after this block, so getPeakCount still returns the old
    * count and the new rows need one extra slot. The whole row is reset because later peak indices
    * shift.
    */
   @Override
   public final void insertPeak(int peakClusterIndex, int peakIndex, Expression pos, Expression wid,
                                Expression val) {
      synchronized (this) {
         if (rateMatrix != null) {
            rateMatrix[peakClusterIndex] = new Double[getPeakCount(peakClusterIndex) + 1];
         }
         if (weightMatrix != null) {
            weightMatrix[peakClusterIndex] = new Double[getPeakCount(peakClusterIndex) + 1];
         }
         if (valueMatrix != null) {
            valueMatrix[peakClusterIndex] = new Double[getPeakCount(peakClusterIndex) + 1];
         }
         if (fullRanges != null) {
            fullRanges[peakClusterIndex] = null;
         }
         if (partialRanges != null) {
            partialRanges[peakClusterIndex] = null;
         }
      }

      super.insertPeak(peakClusterIndex, peakIndex, pos, wid, val);
   }

   /**
    * The superclass still counts the peak being removed, hence the minus one. The row is reset
    * since later indices shift.
    */
   @Override
   public final void removePeak(int peakClusterIndex, int peakIndex) {
      synchronized (this) {
         if (rateMatrix != null) {
            rateMatrix[peakClusterIndex] = new Double[getPeakCount(peakClusterIndex) - 1];
         }
         if (weightMatrix != null) {
            weightMatrix[peakClusterIndex] = new Double[getPeakCount(peakClusterIndex) - 1];
         }
         if (valueMatrix != null) {
            valueMatrix[peakClusterIndex] = new Double[getPeakCount(peakClusterIndex) - 1];
         }
         if (fullRanges != null) {
            fullRanges[peakClusterIndex] = null;
         }
         if (partialRanges != null) {
            partialRanges[peakClusterIndex] = null;
         }
      }

      super.removePeak(peakClusterIndex, peakIndex);
   }

   /**
    * The scale comes from this expression, and rates are divided by the scale, so both are
    * dropped.
    */
   @Override
   public final void setConcentrationExpn(Expression exprn) {
      synchronized (this) {
         scale = null;
         rateMatrix = null;
         fullRanges = null;
      }

      super.setConcentrationExpn(exprn);
   }

   @Override
   public final void setHeight(int peakClusterIndex, int peakIndex, Expression exprn) {
      synchronized (this) {
         if (rateMatrix != null) {
            rateMatrix[peakClusterIndex][peakIndex] = null;
         }
      }

      super.setHeight(peakClusterIndex, peakIndex, exprn);
   }

   /**
    * A position change moves the cluster's partial range and full range, so both are dropped along
    * with the cached value.
    */
   @Override
   public final void setPosition(int peakClusterIndex, int peakIndex, Expression exprn) {
      synchronized (this) {
         if (valueMatrix != null) {
            valueMatrix[peakClusterIndex][peakIndex] = null;
         }
         if (partialRanges != null) {
            partialRanges[peakClusterIndex] = null;
         }
         if (fullRanges != null) {
            fullRanges[peakClusterIndex] = null;
         }
      }

      super.setPosition(peakClusterIndex, peakIndex, exprn);
   }

   @Override
   public final void setWidth(int peakClusterIndex, int peakIndex, Expression exprn) {
      synchronized (this) {
         if (weightMatrix != null) {
            weightMatrix[peakClusterIndex][peakIndex] = null;
         }
         if (fullRanges != null) {
            fullRanges[peakClusterIndex] = null;
         }
      }

      super.setWidth(peakClusterIndex, peakIndex, exprn);
   }

   /**
    * Intervals come from the centre and width expressions, and the range cache is built from
    * intervals, so both entries are dropped.
    */
   @Override
   public final void setCenterExpn(int peakClusterIndex, Expression exprn) {
      synchronized (this) {
         if (rangeCache != null) {
            rangeCache[peakClusterIndex] = null;
         }
         if (intervals != null) {
            intervals[peakClusterIndex] = null;
         }
      }

      super.setCenterExpn(peakClusterIndex, exprn);
   }

   @Override
   public final void setWidthExpn(int peakClusterIndex, Expression exprn) {
      synchronized (this) {
         if (rangeCache != null) {
            rangeCache[peakClusterIndex] = null;
         }
         if (intervals != null) {
            intervals[peakClusterIndex] = null;
         }
      }

      super.setWidthExpn(peakClusterIndex, exprn);
   }

   /**
    * Sums the area of every peak of every cluster, each scaled by ppsi for height and ppsw for
    * width. When either bound of range is finite, the peak position is converted from ppm to
    * points and the area is clipped to the range. Otherwise the full peak area is used. The total
    * is divided by the spectrum's area normalization. A null source fails with
    * IllegalArgumentException.
    */
   public final CompoundResult evaluate(DoubleRange range, Spectrum2 source) {
      Preconditions.checkArgument(source != null);
      if (range == null) {
         range = DoubleRange.INFINITE;
      }

      synchronized (this) {
         // An undefined or zero target short-circuits before any peak is evaluated.
         if (target == null || target.isUndefined()) {
            return CompoundResult.UNDEFINED;
         } else if (target.isZero()) {
            return CompoundResult.ZERO;
         } else {
            final double ppmWidth = source.getPpsi();
            final double freqWidth = source.getPpsw();
            double dAmount = 0.0;

            for (int js = 0; js < getClusterCount(); ++js) {
               for (int je = 0; je < getPeakCount(js); ++je) {
                  double de = rateAt(js, je) * ppmWidth;
                  double dw = weightAt(js, je) * freqWidth;
                  if (!Double.isInfinite(range.lowerValue()) || !Double.isInfinite(range.upperValue())) {
                     dAmount += RangeFactory.peakArea(de, source.convert(Unit.PPM, Unit.PTS, valueAt(js, je)), dw, range.lowerValue(), range.upperValue());
                  } else {
                     dAmount += RangeFactory.peakArea(de, dw);
                  }
               }
            }

            dAmount /= source.getAreaNormalization();
            return CompoundResult.of(dAmount);
         }
      }
   }

   /**
    * Works like the range overload but sums only the clusters named by the keys. Only each key's
    * index is used, so the compound held in the key does not affect the result.
    */
   public final CompoundResult evaluate(Set<ClusterKey> clusterKeys, DoubleRange ppmHard, Spectrum2 source) {
      Preconditions.checkArgument(source != null);
      if (ppmHard == null) {
         ppmHard = DoubleRange.INFINITE;
      }

      synchronized (this) {
         if (target == null || target.isUndefined()) {
            return CompoundResult.UNDEFINED;
         } else if (target.isZero()) {
            return CompoundResult.ZERO;
         } else {
            final double ppmWidth = source.getPpsi();
            final double freqWidth = source.getPpsw();
            double dAmount = 0.0;

            for (final ClusterKey p : clusterKeys) {
               final int js = p.getIndex();

               for (int je = 0; je < getPeakCount(js); ++je) {
                  double de = rateAt(js, je) * ppmWidth;
                  double dw = weightAt(js, je) * freqWidth;

                  if (!Double.isInfinite(ppmHard.lowerValue()) || !Double.isInfinite(ppmHard.upperValue())) {
                     dAmount += RangeFactory.peakArea(de, source.convert(Unit.PPM, Unit.PTS, valueAt(js, je)), dw, ppmHard.lowerValue(), ppmHard.upperValue());
                  } else {
                     dAmount += RangeFactory.peakArea(de, dw);
                  }
               }
            }

            dAmount /= source.getAreaNormalization();
            return CompoundResult.of(dAmount);
         }
      }
   }

   /**
    * Caches are left out, so models with equal structure, params, page values and target compare
    * equal whether or not their caches are filled.
    */
   @Override
   public boolean equals(Object that) {
      synchronized (this) {
         boolean parentEqual = super.equals(that);

         if (parentEqual) {
            if (that instanceof PageModel) {
               parentEqual =
                       params.equals(((PageModel) that).params) && pageValues.equals(((PageModel) that).pageValues) && target
                               .equals(((PageModel) that).target);
            } else {
               parentEqual = false;
            }
         }

         return parentEqual;
      }
   }

   @Override
   public int hashCode() {
      synchronized (this) {
         int parentHash = super.hashCode();
         // Combines the parent hash, the params hash, the page-values hash and 12345 times the
         // target value, then reduces the sum modulo Integer.MAX_VALUE.
         long code =
                 (long) parentHash + (long) (params.hashCode() + pageValues.hashCode() + 12345.0 * target
                         .getValue());
         return (int) (code % 2147483647L);
      }
   }

   public boolean isCumulativeZero(ClusterKey key) {
      assert key != null;
      return isCumulativeZero(key.getIndex());
   }

   // true when every peak of the cluster has a cumulative value of zero
   public boolean isCumulativeZero(int clusterIndex) {
      // A cluster without peaks counts as zero. Each peak's height expression is re-evaluated
      // because cumulativeAt does not keep its cache.
      assert clusterIndex < getClusterCount();
      int peakCount = getPeakCount(clusterIndex);
      for (int i = 0; i < peakCount; ++i) {
         if (cumulativeAt(clusterIndex, i) != 0.0) {
            return false;
         }
      }
      return true;
   }

   private void initIntervals() {
      synchronized (this) {
         if (intervals == null && getClusterCount() > 0) {
            intervals = new DoubleRange[getClusterCount()];
         }

         for (int pi = 0; pi < getClusterCount(); ++pi) {
            computeInterval(pi);
         }

      }
   }

   /**
    * The lower bound comes from the cluster's centre expression and the upper bound from its width
    * expression. A bound whose evaluation fails stays infinite on that side. Callers must have
    * allocated intervals first.
    */
   private void computeInterval(int i) {
      synchronized (this) {
         double amountMin = Double.NEGATIVE_INFINITY;
         double amountMax = Double.POSITIVE_INFINITY;
         Expression minIntervalExp = getCenterExpn(i);
         Expression maxIntervalExp = getWidthExpn(i);

         try {
            amountMin = minIntervalExp.evaluateValidated(params, false, true, true, true, true);
         } catch (ModelException ex) {
         }

         try {
            amountMax = maxIntervalExp.evaluateValidated(params, false, true, true, true, true);
         } catch (ModelException ex) {
         }

         intervals[i] = new DoubleRange(amountMin, amountMax);
      }
   }

   /**
    * Shared by every cached value and replaced only through setParams, which clears the caches
    * when the entries change.
    */
   private ModelParams params;
   /**
    * One Factor per cluster, in cluster order; its amount is added to every peak position of that
    * cluster.
    */
   private List<Factor> pageValues;
   /**
    * Scales every rate. Zero or undefined makes evaluate skip the integration.
    */
   private Concentration target;
   private Double[][] valueMatrix;
   private Double[][] weightMatrix;
   /**
    * Holds heights already multiplied by target over scale; setTarget rescales it in place.
    */
   private Double[][] rateMatrix;
   private Concentration scale;
   /**
    * Holds per-cluster ranges from cumulativeRange, either a point at the centre for fixed
    * clusters or a copy of the interval.
    */
   private DoubleRange[] rangeCache;
   private DoubleRange[] intervals;
   private DoubleRange[] fullRanges;
   private DoubleRange[] partialRanges;
   private Double[][] cumulativeMatrix;

   {
      // The initializer runs after the superclass constructor, so both constructors start from
      // default params, an empty page list, a zero target and empty caches.
      params = new ModelParams();
      pageValues = Lists.newArrayList();
      target = Concentration.ZERO;
      valueMatrix = null;
      weightMatrix = null;
      rateMatrix = null;
      scale = null;
      rangeCache = null;
      intervals = null;
      fullRanges = null;
      partialRanges = null;
      cumulativeMatrix = null;
   }
}
