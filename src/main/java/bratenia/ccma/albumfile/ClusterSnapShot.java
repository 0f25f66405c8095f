/*
 * Models one multiplet cluster of a spectrum as a stored record plus an ordered list of J-coupling
 * levels, from which it derives a sorted set of peaks. Peak centers and heights come from walking
 * the levels from level 0 outward: each level splits every line of the previous level by its
 * splitting factor and its coupling in Hz. The splitting factor is read from the template cluster
 * with the same id in the profile's titration. Setters validate, update the record, rebuild or
 * move the peaks, and fire change events on the owning ClusterSet. Levels can be linked to levels
 * of other clusters through that set, and a coupling change is pushed to the linked level.
 */
package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.ClusterData;
import bratenia.ccma.album.template.CouplingData;
import bratenia.ccma.album.template.PeakRecord;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Level 0 is the base level: insertLevel refuses to insert there once levels exist, and
 * updateLevel refuses to edit it. Peaks are derived through updatePeaks, and comparison is by
 * cluster id.
 */
public final class ClusterSnapShot implements Spectrum, Comparable {

    /**
     * Starts an empty cluster: a fresh record and one base level of 0 Hz. Peaks are built only if
     * the titration already has a template for the record's cluster id.
     */
    public ClusterSnapShot(ClusterSet set) {
        if (set == null) {
            throw new IllegalArgumentException("received null argument");
        }
        owner = set;
        data = new PeakRecord();
        initialize();
    }

    /**
     * Copies another cluster. The record and every level are copied, and each level's index is
     * refreshed to its new list position. Peaks are then rebuilt from the template, and the
     * offsets are copied over.
     */
    public ClusterSnapShot(ClusterSet set, Spectrum peak) {
        if (set == null || peak == null) {
            throw new IllegalArgumentException("received null argument");
        }
        owner = set;
        data = new PeakRecord(peak.copyState());
        jLevels = Lists.newArrayList();
        for (Iterator iterator = peak.levelIterator(); iterator.hasNext();) {
            JLevel jlevel = (JLevel)iterator.next();
            JLevelSnapShot level = new JLevelSnapShot(this, jlevel);
            jLevels.add(level);
            // Must follow the add, since updateIndex reads the level's position in jLevels.
            level.updateIndex();
        }

        Spectrum template = findTemplate();
        if (template != null) {
            updatePeaks(true);
        }
        // After the peaks are rebuilt from the template, the per-peak offsets are copied from the
        // source by id. A source peak whose id was not rebuilt has no counterpart and is skipped.
        for (Peak p : peak) {
            Peak peak1 = getPeak(p.getIndex());
            if (peak1 == null)
                continue;
            peak1.setCouplingCenter(p.getCouplingCenter(Unit.HZ), Unit.HZ);
            peak1.setCenterOffset(p.getCenterOffset(Unit.HZ), Unit.HZ);
            peak1.setHeightOffset(p.getHeightOffset());
            peak1.setWidthOffset(p.getWidthOffset());
        }

    }

    /**
     * Delegates to the owning set, so every cluster in a set shares its profile and frequency
     * converter.
     */
    @Override
    public Profile getProfile() {
        if (owner != null)
            return owner.getProfile();
        else
            return null;
    }

    @Override
    public ClusterSet getClusterSet() {
        return owner;
    }

    /**
     * Looks up the template multiplet with this cluster's id in the profile's titration. It
     * returns null when there is none, and the constructors and initialize then skip building
     * peaks.
     */
    private Spectrum findTemplate() {
        // getProfile can return null only when owner is null, which the constructors reject, so
        // the titration lookup is reached with a profile.
        int clusterId = getId();
        TemplatePHSnapShot titration = getProfile().getTitration();

        assert titration != null;

        Spectrum tmp = titration.findMultipletById(clusterId);

        assert tmp == null || tmp instanceof LevelSnapShot;

        return tmp;
    }

    @Override
    public int getId() {
        return data.getClusterID();
    }

    /**
     * Negative ids are rejected, and an unchanged id does nothing and fires nothing. Peaks are
     * built for the new id only when the cluster has none yet, so existing peaks keep their
     * layout.
     */
    public void setClusterID(int value) {
        if (value < 0)
            throw new IllegalArgumentException("All Cluster IDs must be >= 0");
        if (data.getClusterID() != value) {
            data.setClusterID(value);
            if (getPeakCount() == 0)
                updatePeaks(true);
            getClusterSet().fireClusterIdChanged(this);
        }
    }

    /**
     * Read from the template on each call; returns 0, with a log line, when no template matches
     * the id.
     */
    @Override
    public int getProtonNumber() {
        Spectrum clusterTemplate = findTemplate();
        if (clusterTemplate == null) {
            Log.logObject("No template for cluster ID " + getId());
            return 0;
        } else {
            return clusterTemplate.getProtonNumber();
        }
    }

    /**
     * The center is kept in PPM in the record and converted on each read through the profile's
     * frequency converter.
     */
    public double getCenter(Unit toUnit) {
        if (toUnit == null)
            throw new IllegalArgumentException("received null parameter");
        else
            return getConverter().convertPosition(Unit.PPM, toUnit, data.getCenterPPM());
    }

    public void setCenter(double value, Unit toUnit) {
        if (Double.isInfinite(value) || Double.isNaN(value))
            throw new IllegalArgumentException("invalid double value");
        if (toUnit == null)
            throw new IllegalArgumentException("received null parameter");
        // Converted to PPM first so that comparison and storage use the record's unit; an equal
        // value returns without moving peaks or firing.
        double newCenterPPM = getConverter().convertPosition(toUnit, Unit.PPM, value);
        if (Double.compare(data.getCenterPPM(), newCenterPPM) != 0) {
            data.setCenterPPM(newCenterPPM);
            // false only moves the existing peaks to their new centers, keeping ids and offsets,
            // because the level structure has not changed.
            updatePeaks(false);
            getClusterSet().fireClusterCenterChanged(this);
        }
    }

    @Override
    public double getHeight() {
        return data.getHeightSi();
    }

    /**
     * Zero is allowed; negative, NaN and infinite values are rejected.
     */
    public void setHeight(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value) || value < 0.0D)
            throw new IllegalArgumentException("invalid double value");
        if (Double.compare(data.getHeightSi(), value) != 0) {
            data.setHeightSi(value);
            Peak peak;
            // A peak whose height reads below zero gets an offset of minus the new cluster height;
            // for a height of 5 that offset is -5.
            for (Iterator iterator = iterator(); iterator.hasNext();)
                if ((peak = (Peak)iterator.next()).getHeight() < 0.0D)
                    peak.setHeightOffset(0.0D - data.getHeightSi());

            getClusterSet().fireClusterHeightChanged(this);
        }
    }

    @Override
    public double getWidth() {
        return data.getWidthSw();
    }

    /**
     * Width must be finite and strictly positive; it is also the divisor for the root height in
     * computeHeights.
     */
    public void setWidth(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value))
            throw new IllegalArgumentException("invalid double value: " + value);
        if (value <= 0.0D)
            throw new IllegalArgumentException("invalid width.");
        if (Double.compare(data.getWidthSw(), value) != 0) {
            data.setWidthSw(value);
            Peak peak;
            // A peak whose width reads under 0.003 gets an offset of 0.003 minus the cluster
            // width; with a width of 0.002 the offset is 0.001.
            for (Iterator iterator = iterator(); iterator.hasNext();)
                if ((peak = (Peak)iterator.next()).getWidth() < 0.003D)
                    peak.setWidthOffset(0.003D - data.getWidthSw());

            getClusterSet().fireClusterWidthChanged(this);
        }
    }

    public DoubleRange getTransformWindow() {
        return data.getTransformWindowPPM();
    }

    public void setTransformWindow(DoubleRange value) {
        if (value == null)
            throw new IllegalArgumentException("received null argument");
        // Compared with equals, so an equal range held in a new object fires nothing.
        if (!getTransformWindow().equals(value)) {
            data.setTransformWindowPPM(value);
            owner.fireTransformWindowChanged(this);
        }
    }

    /**
     * Unlike the center, height and width setters, these three setters store without validation or
     * a change check and fire their event on every call.
     */
    public void setExchangeFactor(double value) {
        data.setExchangeFactor(value);
        getClusterSet().fireExchangeFactorChanged(this);
    }

    public void setAFactor(double value) {
        data.setAFactor(value);
        getClusterSet().fireAFactorChanged(this);
    }

    public void setT2(double value) {
        data.setT2(value);
        getClusterSet().fireT2Changed(this);
    }

    /**
     * Moves the peaks back to the computed centers without rebuilding; ids, height, width and
     * center offsets stay as they are.
     */
    @Override
    public void reset() {
        updatePeaks(false);
    }

    /**
     * Sums getVolume over the current peaks and returns 0 when there are none. computeHeights
     * divides this by the width, so it must be read before the peaks are cleared.
     */
    public double getTotalJCoupling() {
        double total = 0.0D;
        Peak peak;
        for (Iterator iterator = iterator(); iterator.hasNext(); total += peak.getVolume())
            peak = (Peak)iterator.next();
        return total;
    }

    /**
     * Calls getProtonNumber, so printing a cluster without a template logs a line and shows 0.
     */
    @Override
    public String toString() {
        return StringUtils2.format("[ClusterSnapShot: ID = %d, Proton Number = %d]", new Object[] {
                Integer.valueOf(getId()), Integer.valueOf(getProtonNumber())
        });
    }

    /**
     * Inserts a level at position nlevels. factor is the fallback splitting factor, replaced by
     * the template level's factor at that position when one exists.
     */
    public void addLevel(int nlevels, int factor, double value, Unit scale) {
        int splittingFactor = factor;

        Spectrum template = findTemplate();
        if (template != null) {
            TemplateLevel level = (TemplateLevel)template.getLevel(nlevels);
            if (level != null)
                splittingFactor = level.getSplittingFactor();
        }
        insertLevel(nlevels, splittingFactor, value, scale, null);
    }

    public void insertLevel(int index, int splittingFactor, double value, Unit scale,
                            JLevel link) {
        // Position 0 holds the base level, so inserting there is refused unless the list is empty.
        if (jLevels.size() > 0 && index == 0)
            throw new IllegalArgumentException("cannot insert a JLevel at level 0");
        if (scale == null)
            throw new IllegalArgumentException("null scale");
        // Couplings are spacings, so convertSpacing is used rather than convertPosition, and the
        // value is stored in Hz.
        double hz = getConverter().convertSpacing(scale, Unit.HZ, value);
        JLevelSnapShot jLevel = new JLevelSnapShot(this, hz);
        jLevels.add(index, jLevel);
        // Inserting shifts every later level, so all stored indexes are refreshed before getIndex,
        // which asserts they match positions, is used.
        Iterator iterator = levelIterator();
        while (iterator.hasNext())
            ((JLevel)iterator.next()).updateIndex();
        // A new level multiplies the number of lines, so the peaks are rebuilt rather than moved.
        updatePeaks(true);
        getClusterSet().fireCouplingInserted(jLevel);
        // The link is first detached from any former partner and then paired with the new level.
        // If their couplings differ, the linked cluster is updated to this Hz with jLevel as its
        // link, and that call pushes back here. The exchange stops once both levels hold the same
        // Hz.
        if (link != null) {
            owner.unlinkCoupling(link);
            owner.linkCouplings(jLevel, link);
            if (Double.compare(hz, link.getJCouplingHz()) != 0)
                link.getCluster().updateLevel(link.getIndex(), link.getSplittingFactor(), hz, Unit.HZ, jLevel);
        }
    }

    /**
     * Changes the coupling at a nonzero level and rebuilds or moves the peaks. It then reconciles
     * the level's link with link, where null removes it, and pushes the Hz to the linked level
     * when anything changed. An index past the list end throws from ArrayList.get.
     */
    @Override
    public void updateLevel(int index, int splittingFactor, double value, Unit scale,
                    JLevel link) {
        if (index == 0)
            throw new IllegalArgumentException("cannot modify the JCoupling at level 0");
        if (scale == null)
            throw new IllegalArgumentException("null scale");
        boolean changed = false;
        JLevel jlevel = jLevels.get(index);
        // Used as a flag: 1 when a template exists whose peak count differs from this cluster's,
        // meaning the peaks must be rebuilt. A template with 4 peaks against 2 here gives 1.
        int splittingfactor = 0;
        double hz = getConverter().convertSpacing(scale, Unit.HZ, value);
        Spectrum template = findTemplate();
        if (template != null && template.getPeakCount() != getPeakCount())
            splittingfactor = 1;
        else
            splittingfactor = 0;

        if (Double.compare(jlevel.getJCouplingHz(), hz) != 0) {
            changed = true;
            jlevel.setJCouplingHz(hz);
        }
        // With neither a new coupling nor a count mismatch, nothing is rebuilt or fired; a
        // coupling change alone only moves the peaks.
        if (splittingfactor != 0 || changed) {
            updatePeaks(splittingfactor == 1);
            getClusterSet().fireCouplingChanged(this, jlevel, splittingfactor == 1);
        }
        // An existing link is dropped when link is null, or replaced when it differs; with no
        // existing link, a given link is attached. In both attach cases, a coupling that differs
        // from the new partner's marks changed, so it is synchronised below.
        JLevel oldLink = owner.findLinkedCoupling(jlevel);
        if (oldLink != null) {
            if (link == null)
                owner.unlinkCoupling(jlevel);
            else if (oldLink != link) {
                owner.unlinkCoupling(link);
                owner.unlinkCoupling(jlevel);
                owner.linkCouplings(jlevel, link);
                if (hz != link.getJCouplingHz())
                    changed = true;
            }
        } else if (link != null) {
            owner.unlinkCoupling(link);
            owner.linkCouplings(jlevel, link);
            if (hz != link.getJCouplingHz())
                changed = true;
        }
        // The partner receives this level as its link, so its own link check finds nothing to
        // change. The back-and-forth calls end once both couplings are equal.
        if (changed) {
            JLevel linkCoup = owner.findLinkedCoupling(jlevel);
            if (linkCoup != null)
                linkCoup.getCluster().updateLevel(linkCoup.getIndex(), linkCoup.getSplittingFactor(), hz, Unit.HZ, jlevel);
        }
    }

    public int getLevelCount() {
        return jLevels.size();
    }

    /**
     * Orders by cluster id only; the cast throws ClassCastException when obj is not a
     * ClusterSnapShot.
     */
    @Override
    public int compareTo(Object obj) {
        return compareClusterId((ClusterSnapShot)obj);
    }

    @Override
    public Iterator<JLevel> levelIterator() {
        return jLevels.iterator();
    }

    @Override
    public JLevel getLevel(int levelIndex) {
        return jLevels.get(levelIndex);
    }

    /**
     * Builds a new map on each call, with entries only for the levels the owning set reports as
     * linked.
     */
    @Override
    public Map<JLevel,JLevel> getLinkMap() {
        Map dictionary = Maps.newHashMap();
        ClusterSet set = getClusterSet();
        for (Iterator i = levelIterator(); i.hasNext();) {
            JLevel jLevel = (JLevel)i.next();
            JLevel link = set.findLinkedCoupling(jLevel);
            if (link != null)
                dictionary.put(jLevel, link);
        }

        return dictionary;
    }

    /**
     * Returns the smallest non-negative id not yet used: with ids 0, 1 and 3 present it returns 2,
     * and right after clearPeaks it returns 0.
     */
    private int nextPeakId() {
        SortedSet<Integer> ids = collectPeakIds();

        int id;
        for (id = 0; ids.contains(Integer.valueOf(id)); id++)
            ;

        return id;
    }

    /**
     * Collects the peak ids in order and throws when two peaks share an id, so a duplicate
     * surfaces as an exception instead of being hidden by the set.
     */
    private SortedSet<Integer> collectPeakIds() {
        SortedSet<Integer> ids = Sets.newTreeSet();
        Integer id;
        for (Iterator iterator = peaks.iterator(); iterator.hasNext(); ids.add(id)) {
            id = Integer.valueOf(((Peak)iterator.next()).getIndex());
            if (ids.contains(id))
                throw new IllegalStateException("Cluster has two peaks with same id #" + id);
        }

        return ids;
    }

    private Peak createPeak() {
        return new PeakSnapShot(this);
    }

    /**
     * Returns the TreeSet's add result, which is false when the set already holds a peak comparing
     * equal.
     */
    private boolean addPeak(Peak peak) {
        if (peak == null)
            throw new IllegalArgumentException("received null argument");
        else
            return peaks.add(peak);
    }

    private void clearPeaks() {
        peaks.clear();
    }

    @Override
    public Iterator<Peak> iterator() {
        return peaks.iterator();
    }

    @Override
    public int getPeakCount() {
        return peaks.size();
    }

    /**
     * Read-only view; peaks change through the rebuild and move paths of updatePeaks.
     */
    @Override
    public SortedSet<Peak> getPeaks() {
        return Collections.unmodifiableSortedSet(peaks);
    }

    /**
     * Linear search by peak id; returns null when no peak has it.
     */
    public Peak getPeak(int id) {
        Peak returnValue = null;
        Iterator iterator = peaks.iterator();
        boolean found = false;
        while (!found && iterator.hasNext()) {
            returnValue = (Peak)iterator.next();
            if (returnValue.getIndex() == id)
                found = true;
        }

        if (found)
            return returnValue;
        return null;
    }

    /**
     * Returns -1, 0 or 1 by comparing cluster ids, so two clusters with the same id compare as
     * equal.
     */
    public int compareClusterId(ClusterSnapShot other) {
        int returnValue = 0;
        if (data.getClusterID() < other.data.getClusterID())
            returnValue = -1;
        else if (data.getClusterID() > other.data.getClusterID())
            returnValue = 1;
        return returnValue;
    }

    /**
     * Called only by the first constructor. The base level is created with 0 Hz and indexed before
     * findTemplate, and peaks are built only when a template exists.
     */
    private void initialize() {
        JLevelSnapShot jLevel = new JLevelSnapShot(this, 0.0D);
        jLevels = Lists.newArrayList();
        jLevels.add(0, jLevel);
        jLevel.updateIndex();
        Spectrum template = findTemplate();
        if (template != null)
            updatePeaks(true);
    }

    /**
     * The profile's frequency converter, used for PPM/Hz conversion of both positions and
     * spacings.
     */
    private Spectrum2 getConverter() {
        return getClusterSet().getProfile().getFrequency();
    }

    /**
     * @param flag true to rebuild all peaks from the J levels, false to only
     *            move the existing peaks to their new centers
     */
    private void updatePeaks(boolean flag) {
        // Centers are in Hz despite the method's name, because the walk starts from
        // getCenter(Unit.HZ) and spreads by Hz couplings.
        ArrayList<Double> list = computeCenterPPMs();
        if (flag) {
            // Heights are computed before clearPeaks because they depend on the current peaks'
            // volumes through getTotalJCoupling.
            ArrayList<Double> heights = computeHeights();
            assert list.size() == heights.size() : "don't have a height for every peak center";
            clearPeaks();
            Iterator<Double> iterator = heights.iterator();
            for (Double center : list) {
                Peak peak = createPeak();
                // After clearPeaks, each call returns the next free id, so ids run from 0 to n-1
                // in the order of list.
                peak.setIndex(nextPeakId());
                peak.setCouplingCenter(center.doubleValue(), Unit.HZ);
                // The height offset is stored relative to the cluster height from getHeight, so a
                // later setHeight shifts every peak together.
                peak.setHeightOffset(iterator.next().doubleValue() - getHeight());
                addPeak(peak);
            }

        } else {
            // Uses the peak id as a position in list. This holds while the level structure is the
            // one used at the last rebuild, since that rebuild numbered the peaks in list order.
            for (Peak peak1 : this)
                peak1.setCouplingCenter(list.get(peak1.getIndex()).doubleValue(), Unit.HZ);
        }
    }

    /**
     * Expands the levels in order: level 0 splits the cluster center, then each later level splits
     * every line so far, giving as many lines as the product of the splitting factors. With a
     * center of 100 Hz, level 0 with factor 1, and level 1 with factor 2 and 7 Hz, the lines are
     * 103.5 and 96.5. A level 2 with factor 3 and 2 Hz then gives 105.5, 103.5, 101.5, 98.5, 96.5
     * and 94.5.
     */
    private ArrayList<Double> computeCenterPPMs() {
        ArrayList centers = Lists.newArrayList();
        ArrayList next = null;
        for (JLevel jLevel : jLevels) {
            if (next == null) {
                next = spreadCenters(getCenter(Unit.HZ), jLevel, 0);
                centers = new ArrayList(next);
            } else {
                next = Lists.newArrayList();
                for (Double center : (ArrayList<Double>)centers)
                    next.addAll(spreadCenters(center.doubleValue(), jLevel, 0));

                centers = new ArrayList(next);
            }
        }

        return centers;
    }

    /**
     * @param nwindex
     *            0 lists the lines from the highest value down, any other
     *            value from the lowest value up
     */
    private ArrayList<Double> spreadCenters(double center, JLevel level, int nwindex) {
        ArrayList spread = Lists.newArrayList();
        double start = center;
        int splittingFactor = level.getSplittingFactor();
        double distance = level.getJCouplingHz();
        int flag = 0;
        if (nwindex == 0)
            flag = 1;
        else
            flag = -1;
        if (splittingFactor % 2 == 0)
            start += (double)flag * (distance * ((splittingFactor - 1) / 2.0F));
        else
            start += (double)flag * (distance * Math.floor(splittingFactor / 2.0F));
        for (int i = 0; i < splittingFactor; i++)
            spread.add(Double.valueOf(start - (double)flag * (distance * (double)i)));

        return spread;
    }

    /**
     * Builds heights with the same level walk as computeCenterPPMs, so the two lists line up entry
     * by entry. The root height is the cluster height only for a single level with zero total
     * volume. Otherwise it is total volume over width, for example 12 over 3 gives 4, and this
     * applies even when the result is 0.
     */
    private ArrayList<Double> computeHeights() {
        ArrayList heights = Lists.newArrayList();
        ArrayList next = null;
        double totalJCoupling = getTotalJCoupling();
        double split = totalJCoupling / getWidth();
        double height = getHeight();
        for (JLevel jLevel : jLevels) {
            if (next == null) {
                if (getLevelCount() != 1 || totalJCoupling != 0.0D)
                    height = split;
                next = computeMultiplet(jLevel, height);
                heights = new ArrayList(next);
            } else {
                next = Lists.newArrayList();
                for (Double parent : (ArrayList<Double>)heights)
                    next.addAll(computeMultiplet(jLevel, parent.doubleValue()));

                heights = new ArrayList(next);
            }
        }

        return heights;
    }

    /**
     * Shares parent among the lines of one multiplet in proportion to the row from pascalRow, so
     * the parts add back up to parent. For a row of 1, 2, 1 the sum is 4, and a parent of 8 gives
     * 2, 4 and 2.
     */
    private ArrayList<Double> computeMultiplet(JLevel jLevel, double parent) {
        ArrayList subpeaks;
        subpeaks = Lists.newArrayList();
        int levels[] = LevelSnapShot.pascalRow(jLevel.getSplittingFactor() - 1);

        assert levels != null;
        // sum of the relative intensities of the multiplet lines
        int sum = 0;
        for (int i = 0; i < levels.length; i++)
            sum += levels[i];
        // the parent height is shared out in proportion to these intensities
        double incrementer = parent / (double)sum;
        for (int i = 0; i < levels.length; i++)
            subpeaks.add(Double.valueOf((double)levels[i] * incrementer));
        return subpeaks;
    }

    /**
     * Returns a new PeakRecord built from the current record.
     */
    @Override
    public ClusterData copyState() {
        return new PeakRecord(data);
    }

    /**
     * One coupling level of a cluster. The Hz value lives in its own JCouplingData, the index is
     * the level's position in the cluster's list, and the splitting factor comes from the matching
     * template level.
     */
    public static final class JLevelSnapShot implements JLevel {

        @Override
        public Spectrum getCluster() {
            return cluster;
        }

        /**
         * Follows the profile, the titration, the template cluster with this id, then the level at
         * this index; any missing step logs and returns null.
         */
        public TemplateLevel getTemplateLevel() {
            Profile profile = getCluster().getProfile();
            int clusterId = getCluster().getId();
            int levelIndex = getIndex();
            TemplatePHSnapShot snapshot = profile.getTitration();
            if (snapshot == null) {
                Log.logObject("Can't find template");
                return null;
            }
            Spectrum peak = snapshot.findMultipletById(clusterId);
            if (peak == null) {
                Log.logObject("No cluster " + clusterId + " in template");
                return null;
            }
            JLevel level = peak.getLevel(levelIndex);
            if (level == null) {
                Log.logObject("No C" + clusterId + "J" + levelIndex + " found");
                return null;
            } else
                return (TemplateLevel)level;
        }

        /**
         * The list position is authoritative, and the assertion checks that updateIndex was called
         * after the last insertion.
         */
        @Override
        public int getIndex() {
            int index = cluster.jLevels.indexOf(this);
            assert index == data.getJLevelIndex();
            return index;
        }

        @Override
        public void updateIndex() {
            int index = cluster.jLevels.indexOf(this);
            data.setJLevelIndex(index);
        }

        /**
         * Returns -1, with warnings, when no template level is found.
         */
        @Override
        public int getSplittingFactor() {
            TemplateLevel level = getTemplateLevel();
            if (level == null) {
                Log.logObject("WARNING! Null template found!!");
                return -1;
            } else {
                return level.getSplittingFactor();
            }
        }

        /**
         * Only logs a warning; the splitting factor is read from the template.
         */
        @Override
        public void setSplittingFactor(int value) {
            Log.logObject("Can't set splitting factor. Set template instead.");
        }

        @Override
        public double getJCouplingHz() {
            return data.getJCouplingHz();
        }

        /**
         * Negative, NaN and infinite couplings are rejected before storing.
         */
        @Override
        public void setJCouplingHz(double value) {
            if (Double.isInfinite(value) || Double.isNaN(value) || value < 0.0D) {
                throw new IllegalArgumentException("invalid jCoupling value " + value);
            } else {
                data.setJCouplingHz(value);
                return;
            }
        }

        @Override
        public CouplingData copyState() {
            return new JCouplingData(data);
        }

        /**
         * Validates the coupling as setJCouplingHz does; the stored index stays -1 until
         * updateIndex is called.
         */
        public JLevelSnapShot(ClusterSnapShot snapShot, double value) {
            if (snapShot == null) {
                throw new IllegalArgumentException("received null parameter");
            } else {
                if (Double.isInfinite(value) || Double.isNaN(value) || value < 0.0D)
                    throw new IllegalArgumentException("invalid jCoupling value");
                cluster = snapShot;
                data = new JCouplingData(value);
                return;
            }
        }

        /**
         * Copies the other level's data, including its stored index, which the caller then
         * refreshes with updateIndex.
         */
        public JLevelSnapShot(ClusterSnapShot snapShot, JLevel rValue) {
            if (snapShot == null || rValue == null) {
                throw new IllegalArgumentException("received null parameter");
            } else {
                cluster = snapShot;
                data = new JCouplingData(rValue.copyState());
                return;
            }
        }

        private ClusterSnapShot cluster;

        private final JCouplingData data;
    }

    /**
     * Mutable store for one level's index and coupling, where -1 in either field means not set.
     * The String setters parse text: they throw on null and log unparseable input while keeping
     * the old value.
     */
    @KeepPublicClassMembers
    public static final class JCouplingData implements CouplingData {

        @Override
        public int getJLevelIndex() {
            return jLevelIndex;
        }

        @Override
        public void setJLevelIndex(int value) {
            jLevelIndex = value;
        }

        public void setJLevelIndex(String value) {
            if (value == null)
                throw new IllegalArgumentException();
            try {
                int index = Integer.valueOf(value).intValue();
                setJLevelIndex(index);
            } catch (NumberFormatException ex) {
                Log.logObject("Bad index: " + value);
            }
        }

        /**
         * Splitting factors belong to the template; this only logs a warning.
         *
         * @return always 0
         */
        @Override
        public int getSplittingFactor() {
            Log.logObject("WARNING! Should get splitting factor from template!");
            return 0;
        }

        /**
         * Ignored apart from a warning; the splitting factor is set on the
         * template.
         */
        public void setSplittingFactor(int factor) {
            Log.logObject("WARNING! Setting splitting factor should be in the template!");
        }

        public void setSplittingFactor(String value) {
            if (value == null)
                throw new IllegalArgumentException();
            try {
                int factor = Integer.valueOf(value).intValue();
                setSplittingFactor(factor);
            } catch (NumberFormatException ex) {
                Log.logObject("Bad factor string: " + value);
            }
        }

        @Override
        public double getJCouplingHz() {
            return jCouplingHz;
        }

        public void setJCouplingHz(double value) {
            jCouplingHz = value;
        }

        public void setJCouplingHz(String value) {
            if (value == null)
                throw new IllegalArgumentException();
            try {
                double hz = Double.valueOf(value).doubleValue();
                setJCouplingHz(hz);
            } catch (NumberFormatException ex) {
                Log.logObject("Bad Hz string: " + value);
            }
        }

        /**
         * True only when both the coupling and the index have been set to something other than -1.
         */
        public boolean isValid() {
            if (jCouplingHz == -1D)
                return false;
            return jLevelIndex != -1;
        }

        /**
         * Both fields start at -1, so isValid is false until both are set.
         */
        public JCouplingData() {
            jLevelIndex = -1;
            jCouplingHz = -1D;
        }

        /**
         * Only the coupling is set; isValid stays false until the index is assigned.
         */
        public JCouplingData(double hz) {
            jLevelIndex = -1;
            jCouplingHz = hz;
        }

        public JCouplingData(CouplingData rFile) {
            jLevelIndex = rFile.getJLevelIndex();
            jCouplingHz = rFile.getJCouplingHz();
        }

        private int jLevelIndex = -1;

        private double jCouplingHz;
    }

    /**
     * Owning set: it supplies the profile and converter, receives every change event and keeps the
     * links between levels.
     */
    private ClusterSet owner;

    /**
     * Record holding the cluster id, center in PPM, height, width, transform window and factors;
     * copyState copies it.
     */
    private final ClusterData data;

    /**
     * Levels in order, with position 0 as the base level; the peaks are derived from this list.
     */
    private ArrayList<JLevel> jLevels;

    /**
     * Derived peaks, replaced as a whole on rebuild and moved in place otherwise.
     */
    private final SortedSet<Peak> peaks = new TreeSet<>();
}
