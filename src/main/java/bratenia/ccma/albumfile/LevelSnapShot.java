/*
 * Models one multiplet of a template snapshot. It holds the cluster's state data, an ordered list
 * of J levels and the peaks derived from them. Level 0 is a base level of multiplicity 1; each
 * later level splits every line so far into evenly spaced lines, and binomial weights divide each
 * line's height. Setters validate their input, skip unchanged values and notify the owning
 * template. Coupling changes are copied to a linked level of another cluster through the owner's
 * link map, by recursive updateLevel calls that stop once both ends agree.
 */
package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.ClusterData;
import bratenia.ccma.album.template.ResonancePeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Clusters order by cluster id alone, so two clusters with equal ids compare as equal.
 */
public class LevelSnapShot implements Spectrum, Comparable {
   private TemplatePHSnapShot owner;
   private ClusterData data;
   /**
    * Position 0 always holds the base level; insertLevel and updateLevel refuse to replace or edit
    * it.
    */
   private List<JLevel> jLevels;
   /**
    * A TreeSet, so ordering and the rejection of duplicates follow the peaks' compareTo.
    */
   private final SortedSet<Peak> peaks = new TreeSet<Peak>();

   public LevelSnapShot(TemplatePHSnapShot snapShot) {
      if (snapShot == null) {
         throw new IllegalArgumentException();
      }

      this.owner = snapShot;
      this.data = new ResonancePeak();
      // Builds the base level and its single peak, so a new cluster has one peak from the start.
      initialize();
   }

   public LevelSnapShot(TemplatePHSnapShot snapShot, Spectrum toClone) {
      if (snapShot != null && toClone != null) {
         this.owner = snapShot;
         // The state is copied, so later edits to either cluster leave the other unchanged.
         this.data = new ResonancePeak(toClone.copyState());
         this.jLevels = Lists.newArrayList();

         Iterator<JLevel> levels = toClone.levelIterator();
         while (levels.hasNext()) {
            JLevel source = levels.next();
            TemplateLevel copy = new TemplateLevel(this, source);
            this.jLevels.add(copy);
            // Called after the add, so the copy is already in this cluster's list when its index
            // is read again.
            copy.recalculate();
         }

         // Peaks are copied as they stand rather than recomputed, so their offsets survive the
         // clone.
         for (Peak peak : toClone) {
            this.addPeakSnapShot(this.addPeak(peak));
         }

      } else {
         throw new IllegalArgumentException("received null argument");
      }
   }

   private void initialize() {
      // Multiplicity 1 with coupling 0 splits the center into one line at the center itself.
      TemplateLevel baseLevel = new TemplateLevel(this, 1, 0.0D);
      this.jLevels = Lists.newArrayList();
      this.jLevels.add(0, baseLevel);
      baseLevel.recalculate();
      // No peaks exist yet, so the total volume is 0 with one level; computeHeights then keeps the
      // cluster height, and the single peak gets a height offset of 0.
      this.updatePeaks(true);
   }

   @Override
   public Profile getProfile() {
      return this.owner != null ? this.owner.getProfile() : null;
   }

   @Override
   public ClusterSet getClusterSet() {
      return this.owner;
   }

   @Override
   public int getId() {
      return this.data.getClusterID();
   }

   public void setClusterID(int clusterId) {
      if (clusterId < 0) {
         throw new IllegalArgumentException("All Cluster IDs must be >= 0");
      } else {
         // An equal id changes nothing and fires no event.
         if (this.data.getClusterID() != clusterId) {
            this.data.setClusterID(clusterId);
            this.owner.fireClusterIdChanged(this);
         }

      }
   }

   @Override
   public int getProtonNumber() {
      return this.data.getProtonNumber();
   }

   public void setProtonNumber(int protonNumber) {
      if (protonNumber < 0) {
         throw new IllegalArgumentException("Number of protons must be >= 0");
      } else {
         if (this.data.getProtonNumber() != protonNumber) {
            this.data.setProtonNumber(protonNumber);
            this.owner.fireProtonNumberChanged(this);
         }

      }
   }

   public double getCenter(Unit unit) {
      if (unit == null) {
         throw new IllegalArgumentException("received null parameter");
      } else {
         // The center is stored in ppm; other units go through the owning profile's frequency.
         return this.getConverter().convert(Unit.PPM, unit, this.data.getCenterPPM());
      }
   }

   public void setCenter(double center, Unit unit) {
      // NaN and infinite values are rejected before the unit is checked.
      if (!Double.isInfinite(center) && !Double.isNaN(center)) {
         if (unit == null) {
            throw new IllegalArgumentException("received null parameter");
         } else {
            double centerPPM = this.getConverter().convert(unit, Unit.PPM, center);
            if (Double.compare(this.data.getCenterPPM(), centerPPM) != 0) {
               this.data.setCenterPPM(centerPPM);
               // Existing peaks are moved to the new line positions, keeping their ids and
               // offsets; the number of lines is unchanged.
               this.updatePeaks(false);
               this.owner.fireClusterCenterChanged(this);
            }

         }
      } else {
         throw new IllegalArgumentException("invalid double value");
      }
   }

   @Override
   public double getHeight() {
      return this.data.getHeightSi();
   }

   public void setHeight(double height) {
      // Zero is allowed for the height, unlike the width.
      if (!Double.isInfinite(height) && !Double.isNaN(height) && height >= 0.0D) {
         if (Double.compare(this.data.getHeightSi(), height) != 0) {
            this.data.setHeightSi(height);
            this.owner.fireClusterHeightChanged(this);
         }

      } else {
         throw new IllegalArgumentException("invalid double value");
      }
   }

   @Override
   public double getWidth() {
      return this.data.getWidthSw();
   }

   public void setWidth(double width) {
      if (!Double.isInfinite(width) && !Double.isNaN(width)) {
         // The width must be strictly positive; computeHeights divides the total volume by it.
         if (width <= 0.0D) {
            throw new IllegalArgumentException("invalid width.");
         } else {
            if (Double.compare(this.data.getWidthSw(), width) != 0) {
               this.data.setWidthSw(width);
               this.owner.fireClusterWidthChanged(this);
            }

         }
      } else {
         throw new IllegalArgumentException("invalid double value: " + width);
      }
   }

   public void setTransformWindow(DoubleRange window) {
      if (window == null) {
         throw new IllegalArgumentException("received null argument");
      } else {
         if (!this.getTransformWindow().equals(window)) {
            this.data.setTransformWindowPPM(window);
            this.owner.fireTransformWindowChanged(this);
         }

      }
   }

   public DoubleRange getTransformWindow() {
      return this.data.getTransformWindowPPM();
   }

   public void setExchangeFactor(double exchangeFactor) {
      // These three setters do no validation and fire even when the value is unchanged.
      this.data.setExchangeFactor(exchangeFactor);
      this.owner.fireExchangeFactorChanged(this);
   }

   public void setAFactor(double aFactor) {
      this.data.setAFactor(aFactor);
      this.owner.fireAFactorChanged(this);
   }

   public void setT2(double t2) {
      this.data.setT2(t2);
      this.owner.fireT2Changed(this);
   }

   @Override
   public void reset() {
      // Recomputes only the peak positions; peak ids and offsets stay.
      this.updatePeaks(false);
   }

   public double getTotalJCoupling() {
      // Sums the volume of each current peak; computeHeights reads it before rebuilding, to scale
      // the new heights.
      double total = 0.0D;

      for (Peak peak : this) {
         total += peak.getVolume();
      }

      return total;
   }

   private Spectrum2 getConverter() {
      return this.owner.getProfile().getFrequency();
   }

   public int getLevelCount() {
      return this.jLevels.size();
   }

   @Override
   public Iterator<JLevel> levelIterator() {
      return this.jLevels.iterator();
   }

   public void insertLevel(int index, int multiplicity, double coupling, Unit scale, JLevel linkedLevel) {
      // Index 0 is refused once any level exists, which protects the base level.
      if (this.jLevels.size() > 0 && index == 0) {
         throw new IllegalArgumentException("cannot insert a JLevel at level 0");
      } else if (scale == null) {
         throw new IllegalArgumentException("null scale");
      } else {
         double couplingHz = this.getConverter().convertScale(scale, Unit.HZ, coupling);
         TemplateLevel newLevel = new TemplateLevel(this, multiplicity, couplingHz);
         // Levels at or after the index shift up by one.
         this.jLevels.add(index, newLevel);

         // Every level reads its index again, because the insert shifted the later ones.
         Iterator<JLevel> levels = this.levelIterator();
         while (levels.hasNext()) {
            levels.next().recalculate();
         }

         // A rebuild is needed because the line count is multiplied by the new multiplicity.
         this.updatePeaks(true);
         this.getClusterSet().fireCouplingInserted(newLevel);
         // The given level leaves its old link and is linked to the new level. If its coupling
         // differs, its cluster is updated to this value with the new level as partner; that call
         // finds the values equal on the way back, so the recursion stops.
         if (linkedLevel != null) {
            this.owner.unlinkCoupling(linkedLevel);
            this.owner.linkCouplings(newLevel, linkedLevel);
            if (Double.compare(couplingHz, linkedLevel.getJCouplingHz()) != 0) {
               linkedLevel.getCluster().updateLevel(linkedLevel.getIndex(), linkedLevel.getMultiplicity(), couplingHz, Unit.HZ, newLevel);
            }
         }

      }
   }

   @Override
   public void updateLevel(int index, int multiplicity, double coupling, Unit scale, JLevel linkedLevel) {
      // The base level cannot be edited.
      if (index == 0) {
         throw new IllegalArgumentException("cannot modify the JCoupling at level 0");
      } else if (scale == null) {
         throw new IllegalArgumentException("null scale");
      } else {
         JLevel level = this.jLevels.get(index);
         boolean multiplicityChanged = false;
         boolean frequencyChanged = false;
         double couplingHz = getConverter().convertScale(scale, Unit.HZ, coupling);
         // Compares ints through Double.compare; only a real change counts.
         if (Double.compare(level.getMultiplicity(), multiplicity) != 0) {
            multiplicityChanged = true;
            level.setMultiplicity(multiplicity);
         }

         if (Double.compare(level.getJCouplingHz(), couplingHz) != 0) {
            frequencyChanged = true;
            level.setJCouplingHz(couplingHz);
         }

         // Only a multiplicity change rebuilds; a coupling-only change moves lines and keeps peak
         // ids and offsets.
         if (multiplicityChanged || frequencyChanged) {
            this.updatePeaks(multiplicityChanged);
            this.getClusterSet().fireCouplingChanged(this, level, multiplicityChanged);
         }

         // Four cases: no change of partner, unlink when no partner is passed, relink to a
         // different partner, or link a level that had none.
         JLevel currentLink = this.owner.findLinkedCoupling(level);
         if (currentLink != null) {
            if (linkedLevel == null) {
               this.owner.unlinkCoupling(level);
            } else if (currentLink != linkedLevel) {
               // The new partner leaves its old link and this level leaves its own before the pair
               // is linked, so each level keeps at most one partner.
               this.owner.unlinkCoupling(linkedLevel);
               this.owner.unlinkCoupling(level);
               this.owner.linkCouplings(level, linkedLevel);
               if (couplingHz != linkedLevel.getJCouplingHz()) {
                  frequencyChanged = true;
               }
            }
         } else if (linkedLevel != null) {
            this.owner.unlinkCoupling(linkedLevel);
            this.owner.linkCouplings(level, linkedLevel);
            if (couplingHz != linkedLevel.getJCouplingHz()) {
               frequencyChanged = true;
            }
         }

         // propagate the new coupling to the level this one is linked to
         if (frequencyChanged) {
            // For example, with A linked to B, setting A to 7 Hz calls B's updateLevel with 7 Hz
            // and partner A. B changes and calls A's updateLevel with 7 Hz; A is already 7 Hz and
            // already linked to B, so nothing changes and the chain ends.
            JLevel newLink = this.owner.findLinkedCoupling(level);
            if (newLink != null) {
               newLink.getCluster().updateLevel(newLink.getIndex(), newLink.getMultiplicity(), couplingHz, Unit.HZ, level);
            }
         }

      }
   }

   /**
    * Returns -1 when the level is not in this cluster.
    */
   public int indexOfLevel(TemplateLevel level) {
      return this.jLevels.indexOf(level);
   }

   public List<JLevel> getLevels() {
      // A copy, so callers cannot change this cluster's levels through it.
      return new ArrayList(this.jLevels);
   }

   @Override
   public JLevel getLevel(int index) {
      return (TemplateLevel) this.jLevels.get(index);
   }

   @Override
   public Map<JLevel, JLevel> getLinkMap() {
      // Maps each level of this cluster that has a partner to that partner; unlinked levels are
      // left out.
      Map<JLevel, JLevel> links = Maps.newHashMap();
      ClusterSet snapshot = this.getClusterSet();

      Iterator<JLevel> levels = this.levelIterator();
      while (levels.hasNext()) {
         JLevel level = levels.next();
         JLevel linked = snapshot.findLinkedCoupling(level);
         if (linked != null) {
            links.put(level, linked);
         }
      }

      return links;
   }

   @Override
   public SortedSet<Peak> getPeaks() {
      // A read-only view of the live set, not a snapshot.
      return Collections.unmodifiableSortedSet(this.peaks);
   }

   @Override
   public Iterator<Peak> iterator() {
      return this.peaks.iterator();
   }

   public Peak getPeak(int index) {
      Peak peak = null;
      boolean found = false;

      // The update part runs after each next, testing the peak just read, so the loop stops at the
      // first peak with the index; if none matches, null is returned.
      for (Iterator<Peak> iterator = this.peaks.iterator(); !found && iterator.hasNext(); found = peak.getIndex() == index) {
         peak = iterator.next();
      }

      return found ? peak : null;
   }

   @Override
   public int getPeakCount() {
      return this.peaks.size();
   }

   /**
    * Returns the smallest id not in use; for ids {0,1,3} it returns 2.
    */
   private int nextPeakId() {
      SortedSet<Integer> ids = this.collectPeakIds();

      int id;
      for (id = 0; ids.contains(Integer.valueOf(id)); ++id) {
         ;
      }

      return id;
   }

   private SortedSet<Integer> collectPeakIds() {
      TreeSet<Integer> ids = Sets.newTreeSet();

      for (Peak peak : this.peaks) {
         int id = peak.getIndex();
         if (ids.contains(Integer.valueOf(id))) {
            String message = "Cluster has two peaks with same id #" + id;
            // Two peaks sharing an id break the rule that a peak's id is its line position, so
            // this fails loudly.
            throw new IllegalStateException(message);
         }

         ids.add(Integer.valueOf(id));
      }

      return ids;
   }

   private TemplatePeakSnapShot createPeak() {
      return new TemplatePeakSnapShot(this);
   }

   /**
    * Creates the copy without adding it; addPeakSnapShot does that.
    */
   private TemplatePeakSnapShot addPeak(Peak source) {
      if (source == null) {
         throw new IllegalArgumentException("received null argument");
      } else {
         return new TemplatePeakSnapShot(this, source);
      }
   }

   private boolean addPeakSnapShot(TemplatePeakSnapShot peak) {
      if (peak == null) {
         throw new IllegalArgumentException("received null argument");
      } else {
         // Returns false if the set already holds a peak that compares equal; the callers here
         // ignore that result.
         return this.peaks.add(peak);
      }
   }

   private void clearPeaks() {
      this.peaks.clear();
   }

   private void updatePeaks(boolean rebuild) {
      ArrayList<Double> centers = this.computeCenterPPMs();
      if (rebuild) {
         // Heights must be computed before clearPeaks, because the total volume is read from the
         // old peaks.
         ArrayList<Double> heights = this.computeHeights();

         // Runs only with assertions enabled, and computes the centers a second time.
         assert this.computeCenterPPMs().size() == heights.size() : "don't have a height for every peak center";

         this.clearPeaks();
         Iterator<Double> heightIterator = heights.iterator();

         for (Double center : centers) {
            TemplatePeakSnapShot peak = this.createPeak();
            // After the clear, successive calls give 0, 1, 2 and so on in center order, so each
            // peak's id is its position in the centers list.
            peak.setIndex(this.nextPeakId());
            peak.setCouplingCenter(center.doubleValue(), Unit.HZ);
            // Peaks store their height relative to the cluster height.
            peak.setHeightOffset(heightIterator.next().doubleValue() - this.getHeight());
            this.addPeakSnapShot(peak);
         }
      } else {
         for (Peak peak : this) {
            // Relies on ids matching line positions, which the last rebuild set and which holds
            // while the multiplicities stay the same.
            peak.setCouplingCenter(centers.get(peak.getIndex()).doubleValue(), Unit.HZ);
         }
      }

   }

   /**
    * The values are in Hz, since they start from the center in Hz and couplings are held in Hz.
    * Example: center 100 with multiplicities 1, 2 (J 7) and 3 (J 2) gives [100], then [103.5,
    * 96.5], then [105.5, 103.5, 101.5, 98.5, 96.5, 94.5].
    */
   private ArrayList<Double> computeCenterPPMs() {
      ArrayList<Double> centers = Lists.newArrayList();
      ArrayList<Double> split = null;

      for (JLevel level : this.jLevels) {
         if (split == null) {
            split = this.spreadCenters(this.getCenter(Unit.HZ), level, 0);
            centers = new ArrayList<Double>(split);
            continue;
         }

         split = Lists.newArrayList();
         for (Double center : centers) {
            split.addAll(this.spreadCenters(center.doubleValue(), level, 0));
         }
         centers = new ArrayList<Double>(split);
      }

      return centers;
   }

   // Splits one center into the evenly spaced lines of a multiplet, symmetric around the center.
   private ArrayList<Double> spreadCenters(double center, JLevel level, int direction) {
      ArrayList<Double> result = Lists.newArrayList();
      int multiplicity = level.getMultiplicity();
      double coupling = level.getJCouplingHz();
      int sign;
      // This class only ever passes direction 0, so lines run from highest to lowest.
      if (direction == 0) {
         sign = 1;
      } else {
         sign = -1;
      }

      double first;
      if (multiplicity % 2 == 0) {
         first = center + sign * (coupling * ((multiplicity - 1) / 2.0F));
      } else {
         first = center + sign * (coupling * Math.floor(multiplicity / 2.0F));
      }

      for (int line = 0; line < multiplicity; ++line) {
         result.add(Double.valueOf(first - sign * (line * coupling)));
      }

      return result;
   }

   private ArrayList<Double> computeHeights() {
      ArrayList<Double> heights = Lists.newArrayList();
      ArrayList<Double> split = null;
      double total = this.getTotalJCoupling();
      double scaledHeight = total / this.getWidth();
      double height = this.getHeight();

      for (JLevel level : this.jLevels) {
         if (split == null) {
            // The cluster height is kept only with the base level alone and no peak volume.
            // Otherwise the start value is total volume over width; for example, volume 12 and
            // width 3 give 4.
            if (this.getLevelCount() != 1 || total != 0.0D) {
               height = scaledHeight;
            }

            // The base level has weights {1}, so the first pass passes the start height through
            // unchanged.
            split = this.computeMultiplet(level, height);
            heights = new ArrayList<Double>(split);
            continue;
         }

         split = Lists.newArrayList();
         // Each later level splits every line's height; for example H with multiplicities 2 then 3
         // gives [H/2, H/2], then [H/8, H/4, H/8, H/8, H/4, H/8], which still sums to H.
         for (Double value : heights) {
            split.addAll(this.computeMultiplet(level, value.doubleValue()));
         }
         heights = new ArrayList<Double>(split);
      }

      return heights;
   }

   // Distributes the height over the multiplet lines using binomial (Pascal's triangle) weights.
   private ArrayList<Double> computeMultiplet(JLevel level, double height) {
      ArrayList<Double> result = Lists.newArrayList();
      // Multiplicity m uses row m - 1; a multiplicity below 1 makes binomialRow throw.
      int[] weights = binomialRow(level.getMultiplicity() - 1);

      assert weights != null;

      int weightSum = 0;
      for (int weight : weights) {
         weightSum += weight;
      }

      // Weights sum to 2^(m-1); for m = 3 and height 8, the unit is 2 and the lines are 2, 4, 2.
      double unit = height / weightSum;
      for (int weight : weights) {
         result.add(Double.valueOf(weight * unit));
      }

      return result;
   }

   // Returns the given row of Pascal's triangle.
   static int[] binomialRow(int row) {
      if (row < 0) {
         throw new IllegalArgumentException("Bad row");
      } else {
         int[] coefficients;
         if (row == 0) {
            coefficients = new int[]{1};
         } else if (row == 1) {
            coefficients = new int[]{1, 1};
         } else {
            coefficients = new int[row + 1];
            coefficients[0] = 1;
            coefficients[row] = 1;
            int half = row / 2;
            int numerator = row;
            int denominator = 1;

            // Uses C(n,k) = C(n,k-1) * (n-k+1) / k and mirrors each value; the division is always
            // exact. Row 4 gives 4, then 4 * 3 / 2 = 6, so {1, 4, 6, 4, 1}.
            for (int k = 1; k <= half; ++k) {
               coefficients[k] = coefficients[k - 1] * numerator / denominator;
               coefficients[row - k] = coefficients[k];
               --numerator;
               ++denominator;
            }
         }

         return coefficients;
      }
   }

   @Override
   public ClusterData copyState() {
      // The copy protects this cluster's state from changes by the caller.
      return new ResonancePeak(this.data);
   }

   public int compareClusterId(LevelSnapShot other) {
      int result = 0;
      if (this.data.getClusterID() < other.data.getClusterID()) {
         result = -1;
      } else if (this.data.getClusterID() > other.data.getClusterID()) {
         result = 1;
      }

      return result;
   }

   @Override
   public String toString() {
      return StringUtils2.format("[TemplateClusterSnapShot: ID = %d, Proton Number = %d]", new Object[]{Integer.valueOf(this.getId()), Integer.valueOf(this.getProtonNumber())});
   }

   @Override
   public int compareTo(Object other) {
      // Any object that is not a LevelSnapShot throws ClassCastException.
      return this.compareClusterId((LevelSnapShot) other);
   }

   /**
    * The binomial coefficients of row n of Pascal's triangle: the relative intensities of the
    * n + 1 lines of a level split n times, e.g. row 2 is {1, 2, 1}.
    */
   public static int[] pascalRow(int n) {
      if (n < 0) {
         throw new IllegalArgumentException("negative row");
      }
      final int[] row = new int[n + 1];
      row[0] = 1;
      for (int k = 1; k <= n; k++) {
         // The same recurrence as binomialRow, but the product is taken in long, so the
         // intermediate value cannot overflow int before the division.
         row[k] = (int) ((long) row[k - 1] * (n - k + 1) / k);
      }
      return row;
   }
}
