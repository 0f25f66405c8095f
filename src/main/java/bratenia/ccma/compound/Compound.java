package bratenia.ccma.compound;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.model.config.Spectrum;
import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.DoubleRange;

import java.util.UUID;
import java.util.stream.IntStream;

/**
 * A compound of a project or library: its identity, its properties and its peak clusters, with
 * the values of its peaks evaluated for a spectrum ({@link #setSpectrum}) and a profile
 * ({@link #setProfile}). A compound built from a UUID, a serial and a name stands as a key for
 * that compound.
 * <p>
 * Evaluated peak values: positions in ppm, including the cluster's transform; widths in Hz;
 * heights in standardized intensity at the compound's concentration.
 */
public class Compound extends PageModel implements Comparable<Compound>
{
    /** An empty compound, for places that need a compound when none is loaded. */
    public static final Compound UNKNOWN = new Compound();

    /** The default compound, for peaks that belong to no compound. */
    public static final Compound DEFAULT = new Compound();

    /**
     * Creates a new compound with a random UUID, the current time and the default name.
     */
    public Compound()
    {
        // The inherited constructor supplies a random UUID and the current time, so UNKNOWN and
        // DEFAULT are two separate compounds, each with its own UUID.
        super();
    }

    /**
     * Copy-constructs a compound, its identity, properties and peak clusters.
     *
     * @param other compound to copy
     */
    public Compound(Compound other)
    {
        super(other);
    }

    /**
     * Creates a compound with the given identity.
     *
     * @param uuid UUID of the compound
     * @param serial creation time (serial) of the compound
     * @param name name of the compound
     */
    public Compound(UUID uuid, long serial, String name)
    {
        super();
        // The random UUID and time set by super() are overwritten here. Two compounds built with
        // the same UUID and serial are therefore equal under compareKey, even when their names
        // differ.
        setUuid(uuid);
        setTimestamp(serial);
        setName(name);
    }

    // ------------------------------------------------------------ Identity

    /**
     * @return the serial of this compound, which is its creation time
     */
    public long getSerial()
    {
        // Serial, creation time and last save date are one stored value; setCreationTime and
        // setSaveTime both write it through setTimestamp.
        return getCreationTime();
    }

    /** @see #getBaseModel() */
    public CompoundKey getKey()
    {
        return getBaseModel();
    }

    /** @see #getBaseModel() */
    public CompoundKey getCompound()
    {
        return getBaseModel();
    }

    /** @return the key of the compound that owns this compound's clusters; see {@link #getBaseModel()} */
    public CompoundKey getClusterCompound()
    {
        return getBaseModel();
    }

    /**
     * Orders compounds by UUID, then by serial.
     *
     * @param that compound to compare with
     * @return a negative integer, zero or a positive integer as this compound sorts before, with
     *         or after that one
     */
    public int compareKey(Compound that)
    {
        // UUID.compareTo compares the two 64-bit halves as signed numbers, so this order is not
        // the order of the UUID strings.
        int result = getUuid().compareTo(that.getUuid());
        if (result == 0)
        {
            // The serial only breaks ties between compounds that share a UUID. Name and contents
            // never take part, so compareTo can return 0 for compounds that differ in everything
            // else.
            result = Long.compare(getSerial(), that.getSerial());
        }
        return result;
    }

    /** @see #compareKey(Compound) */
    @Override
    public int compareTo(Compound that)
    {
        return compareKey(that);
    }

    /**
     * @return whether the compound has a compound number (CCID)
     */
    public boolean hasBrateniaId()
    {
        // Zero and negative numbers both count as no compound number.
        return getCompoundNumber() > 0;
    }

    /**
     * @return whether the compound can take part in a transform: it has a compound number
     * @see #hasBrateniaId()
     */
    public boolean isValid()
    {
        // This overload concerns the compound's number; isValid(CellIndex) checks a peak's
        // position instead.
        return hasBrateniaId();
    }

    /** @see #getCompoundNumber() */
    public long getCcid()
    {
        return getCompoundNumber();
    }

    /** @see #getCompoundNumber() */
    public long getId()
    {
        return getCompoundNumber();
    }

    /** @see #setCompoundNumber(long) */
    public void setCcid(Long ccid)
    {
        // The Long is unboxed for setCompoundNumber(long), so a null ccid throws
        // NullPointerException rather than clearing the number.
        setCompoundNumber(ccid);
    }

    /** @see #getName() */
    public String getLabel()
    {
        return getName();
    }

    /** Names the compound after a spectrum's sample; a spectrum without one leaves the name as it is. */
    public void setSampleName(String sampleName)
    {
        if (!StringUtils2.isBlank(sampleName))
        {
            setName(sampleName);
        }
    }

    /** @see #getName() */
    public String getBackupName()
    {
        return getName();
    }

    /** @see #getCreationTime() */
    public long getLastSaveDateMs()
    {
        return getCreationTime();
    }

    /** @see #setTimestamp(long) */
    public void setCreationTime(long time)
    {
        setTimestamp(time);
    }

    /** @see #setTimestamp(long) */
    public void setSaveTime(long time)
    {
        setTimestamp(time);
    }

    // ------------------------------------------------------------ Properties

    /** @see #getDescription() */
    public String getAuthor()
    {
        return getDescription();
    }

    /** @see #getNotes() */
    public String getComment()
    {
        return getNotes();
    }

    /** @see #setNotes(String) */
    public void setComment(String comment)
    {
        setNotes(comment);
    }

    /** @see #setPeakWidth(double) */
    public void setScore(double score)
    {
        setPeakWidth(score);
    }

    /** @see #getMethod() */
    public FitStyle getFitStyle()
    {
        return getMethod();
    }

    /** @see #getMethod() */
    public FitStyle getType()
    {
        return getMethod();
    }

    /** @see #setConcentrationExpn(Expression) */
    public void setCalibrationConc(Expression expression)
    {
        setConcentrationExpn(expression);
    }

    // ------------------------------------------------------------ Model

    /**
     * Lays the compound on a spectrum: its expressions are evaluated with the spectrum's parameters and its
     * peaks at its calibration concentration, the heights as written (a profile applied later sets its own).
     *
     * @see #setParams(Spectrum)
     */
    public void setSpectrum(Spectrum spectrum)
    {
        setParams(spectrum);
        // Only this entry point resets the target to getScale(). applySpectrum, setConfig and
        // computeProfile set the parameters and keep whatever concentration a profile gave.
        setTarget(getScale());
    }

    /** @see #setParams(Spectrum) */
    public void applySpectrum(Spectrum spectrum)
    {
        setParams(spectrum);
    }

    /** @see #setParams(Spectrum) */
    public void setConfig(Spectrum spectrum)
    {
        setParams(spectrum);
    }

    /** @see #setParams(Spectrum) */
    public void computeProfile(Spectrum spectrum)
    {
        setParams(spectrum);
    }

    /**
     * @return the spectrometer frequency, in MHz, that the compound was made at
     * @see #getScore()
     */
    public double getSpectrumFrequency()
    {
        return getScore();
    }

    /**
     * @return the variables the peak expressions are evaluated with, the spectrum parameters
     * @see #getParams()
     */
    public ModelParams getVariables()
    {
        return getParams();
    }

    /** @see #getParams() */
    public ModelParams getModelParams()
    {
        return getParams();
    }

    /** @see #applyProfile(MetaProfile) */
    public void setProfile(MetaProfile profile)
    {
        applyProfile(profile);
    }

    /** @see #applyProfile(MetaProfile) */
    public void applyMetaProfile(MetaProfile profile)
    {
        applyProfile(profile);
    }

    /** @see #applyProfile(MetaProfile) */
    public void setMetaProfile(MetaProfile profile)
    {
        applyProfile(profile);
    }

    /** @see #applyProfile(MetaProfile) */
    public void setMetaprofile(MetaProfile profile)
    {
        applyProfile(profile);
    }

    /** @see #applyProfile(MetaProfile) */
    public void setAssignments(MetaProfile profile)
    {
        applyProfile(profile);
    }

    /** @see #applyProfile(MetaProfile) */
    public void setTransforms(MetaProfile profile)
    {
        applyProfile(profile);
    }

    /**
     * Captures this compound's fit, its concentration and the transform of each cluster, as a
     * profile of its own.
     *
     * @return a new profile holding this compound's concentration and cluster transforms
     */
    public MetaProfile createFit()
    {
        // The lock keeps the concentration and every cluster's transform in one consistent state,
        // as long as writers also lock on the compound, as setCluster does. A cluster removed
        // partway through would otherwise shift the indices that the keys are built from.
        synchronized (this)
        {
            final MetaProfile fit = new MetaProfile();
            final CompoundKey key = getBaseModel();
            fit.setConcentration(key, getTarget());
            // The cluster count is read once. Keys pair the compound key with indices 0 to
            // count-1, so a compound without clusters gives a profile holding only its
            // concentration. A fit applied after clusters are reordered lands each transform on
            // whichever cluster now has that index.
            for (int clusterIndex = 0, count = getClusterCount(); clusterIndex < count; ++clusterIndex)
            {
                fit.setFactor(new ClusterKey(key, clusterIndex), getDose(clusterIndex));
            }
            return fit;
        }
    }

    /**
     * Applies a fit made by {@link #createFit()}, evaluating the peaks again for the current
     * spectrum parameters.
     *
     * @see #applyProfile(MetaProfile)
     */
    public void applyFit(MetaProfile fit)
    {
        applyProfile(fit);
    }

    /** @see #setTarget(Concentration) */
    public void setConcentration(Concentration concentration)
    {
        setTarget(concentration);
    }

    /** @see #getTarget() */
    public Concentration getConcentration()
    {
        return getTarget();
    }

    /** @see #getTargetValue() */
    public double getValue()
    {
        return getTargetValue();
    }

    /** @see #getTargetValue() */
    public double getConcentrationValue()
    {
        return getTargetValue();
    }

    // ------------------------------------------------------------ Clusters

    /** @see #getClusterCount() */
    public int getSiteCount()
    {
        return getClusterCount();
    }

    /** @see #getClusterCount() */
    public int getTotalClusters()
    {
        return getClusterCount();
    }

    /** @see #getClusterCount() */
    public int getGroupCount()
    {
        return getClusterCount();
    }

    /** @see #addDefaultPeak() */
    public void addCluster()
    {
        addDefaultPeak();
    }

    /** @see #addDefaultPeak() */
    public void addGroup()
    {
        addDefaultPeak();
    }

    /** @see #removePeak(int) */
    public void removeCluster(int clusterIndex)
    {
        removePeak(clusterIndex);
    }

    /** @see #hasPeak(int) */
    public boolean hasCluster(int clusterIndex)
    {
        return hasPeak(clusterIndex);
    }

    /** @see #hasPeak(int) */
    public boolean containsPeak(int clusterIndex)
    {
        return hasPeak(clusterIndex);
    }

    /** @see #hasPeak(int) */
    public boolean isValidCluster(int clusterIndex)
    {
        return hasPeak(clusterIndex);
    }

    /**
     * @return whether the cluster and the peak within it exist
     */
    public boolean isValidPeak(int clusterIndex, int peakIndex)
    {
        synchronized (this)
        {
            // && short-circuits, so getPeakCount is called only for a cluster that hasPeak
            // accepts; negative peak indices are rejected as well.
            return hasPeak(clusterIndex) && peakIndex >= 0 && peakIndex < getPeakCount(clusterIndex);
        }
    }

    /** @see #isValidPeak(int, int) */
    public boolean isValid(CellIndex index)
    {
        return isValidPeak(index.getClusterIndex(), index.getPeakIndex());
    }

    /** @see #isValidPeak(int, int) */
    public boolean hasPeak(CellIndex index)
    {
        return isValid(index);
    }

    /** @see #isValidPeak(int, int) */
    public boolean contains(CellIndex index)
    {
        return isValid(index);
    }

    /** @see #isValidPeak(int, int) */
    public boolean containsCluster(CellIndex index)
    {
        return isValid(index);
    }

    /** @see #isValidPeak(int, int) */
    public boolean hasCluster(CellIndex index)
    {
        return isValid(index);
    }

    /** @see #getPeakView(int) */
    public ClusterKey getClusterKey(int clusterIndex)
    {
        return getPeakView(clusterIndex);
    }

    /** @see #getPeakView(int) */
    public ClusterKey clusterKeyAt(int clusterIndex)
    {
        return getPeakView(clusterIndex);
    }

    /** @see #clusterIndices() */
    public IntStream getClusterIndices()
    {
        return clusterIndices();
    }

    /** @see #peakIndices(int) */
    public IntStream getPeakIndices(int clusterIndex)
    {
        return peakIndices(clusterIndex);
    }

    /**
     * @return a copy of the cluster, to give back to {@link #setCluster}
     */
    public Object getCluster(int clusterIndex)
    {
        // The result is typed as Object, and setCluster casts it back to PeakCluster, so passing
        // anything else there throws ClassCastException.
        return new PeakCluster(getPeak(clusterIndex));
    }

    /** @see #getCluster(int) */
    public Object snapshotCluster(int clusterIndex)
    {
        return getCluster(clusterIndex);
    }

    /**
     * Inserts a cluster, copied with {@link #getCluster}, at the index; a caller that replaces a
     * cluster removes it first.
     *
     * @param clusterIndex index the cluster takes
     * @param cluster the copy
     */
    public void setCluster(int clusterIndex, Object cluster)
    {
        synchronized (this)
        {
            // A new PeakCluster is built from the snapshot on each call, so the object passed in
            // is not itself the one placed in the compound.
            insertPeak(clusterIndex, new PeakCluster((PeakCluster) cluster));
        }
    }

    /** @see #setCluster(int, Object) */
    public void restoreCluster(int clusterIndex, Object cluster)
    {
        setCluster(clusterIndex, cluster);
    }

    /**
     * @return a copy of the peak's expressions (position, height, width), to give back to
     *         {@link #insertPeak(int, int, Object)}
     */
    public Object getPeak(int clusterIndex, int peakIndex)
    {
        synchronized (this)
        {
            // The array order is position, height, width; insertPeak(int, int, Object) reads the
            // elements back in that order.
            return new Expression[] {getPosition(clusterIndex, peakIndex), getHeight(clusterIndex, peakIndex),
                getWidth(clusterIndex, peakIndex)};
        }
    }

    /**
     * Inserts a peak from a copy taken with {@link #getPeak(int, int)}.
     */
    public void insertPeak(int clusterIndex, int peakIndex, Object peak)
    {
        // An object not made by getPeak fails here with ClassCastException. An array of fewer than
        // three expressions fails on the next line with ArrayIndexOutOfBoundsException.
        final Expression[] expressions = (Expression[]) peak;
        insertPeak(clusterIndex, peakIndex, expressions[0], expressions[1], expressions[2]);
    }

    /** @see #removePeak(int, int) */
    public void removePeak(CellIndex index)
    {
        removePeak(index.getClusterIndex(), index.getPeakIndex());
    }

    /**
     * Removes several peaks at once.
     *
     * @see #removePeaks(int[], int[])
     */
    public void removePeaks(CellIndex[] indices)
    {
        // These are parallel arrays: element i of clusters and of peaks together name one peak. An
        // empty input gives two empty arrays, and a null element throws NullPointerException.
        final int[] clusters = new int[indices.length];
        final int[] peaks = new int[indices.length];
        for (int i = 0; i < indices.length; i++)
        {
            clusters[i] = indices[i].getClusterIndex();
            peaks[i] = indices[i].getPeakIndex();
        }
        removePeaks(clusters, peaks);
    }

    /** @see #heightValue(int, int) */
    public double getValueAt(int clusterIndex, int peakIndex)
    {
        // Unlike getValueAt(int), which gives the cluster's centre in ppm, this overload gives a
        // peak's height.
        return heightValue(clusterIndex, peakIndex);
    }

    // ------------------------------------------------------------ Cluster values

    /** @see #centre(int) */
    public double getValueAt(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getValue(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getClusterCenter(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getCenter(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getCentre(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getClusterPosition(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getClusterOrigin(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getClusterCenterPPM(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getSiteCenterPpm(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #centre(int) */
    public double getPeakValue(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @return the cluster's chemical shift (ppm) at the spectrum's pH, with its transform; see {@link #centre(int)} */
    public double getShift(int clusterIndex)
    {
        return centre(clusterIndex);
    }

    /** @see #getAmount(int) */
    public double getClusterShift(int clusterIndex)
    {
        // This returns the cluster's amount, as getFactor does. getShift gives the centre with the
        // transform applied instead.
        return getAmount(clusterIndex);
    }

    /** @see #getDose(int) */
    public Factor getTransform(int clusterIndex)
    {
        return getDose(clusterIndex);
    }

    /** @see #getAmount(int) */
    public double getFactor(int clusterIndex)
    {
        return getAmount(clusterIndex);
    }

    /** @see #setPageValue(int, Factor) */
    public void setFactor(int clusterIndex, Factor factor)
    {
        // Factors are written through setPageValue but read back through other accessors:
        // getTransform uses getDose, and getFactor returns the number from getAmount.
        setPageValue(clusterIndex, factor);
    }

    /** @see #setPageValue(int, Factor) */
    public void setClusterFactor(int clusterIndex, Factor factor)
    {
        setPageValue(clusterIndex, factor);
    }

    /**
     * @return the cluster's transform window, in ppm; see {@link #intervalAt(int)}
     */
    public DoubleRange getClusterRange(int clusterIndex)
    {
        return intervalAt(clusterIndex);
    }

    /** @see #getClusterRange(int) */
    public DoubleRange getRange(int clusterIndex)
    {
        return getClusterRange(clusterIndex);
    }

    /** @see #getClusterRange(int) */
    public DoubleRange getPeakRange(int clusterIndex)
    {
        return getClusterRange(clusterIndex);
    }

    /** @see #getClusterRange(int) */
    public DoubleRange getClusterBoundsPPM(int clusterIndex)
    {
        return getClusterRange(clusterIndex);
    }

    /**
     * @return the shifts (ppm) that the cluster may take: its transform window ({@link #intervalAt(int)}), in the
     *         frame of {@link #getShift(int)}
     */
    public DoubleRange getWindow(int clusterIndex)
    {
        return intervalAt(clusterIndex);
    }

    /**
     * @return the transforms (ppm) that the cluster may take: its transform window less its shift without
     *         transform, in the frame of {@link #getTransform(int)}
     */
    public DoubleRange getTransformRange(int clusterIndex)
    {
        // The untransformed shift is the centre less the transform amount. For example, a centre
        // of 3.05 ppm with an amount of 0.05 gives 3.00, so a window of 2.90 to 3.20 ppm becomes a
        // transform range of -0.10 to 0.20 ppm.
        final double untransformed = centre(clusterIndex) - getAmount(clusterIndex);
        return intervalAt(clusterIndex).shift(-untransformed, -untransformed);
    }

    /** @see #intervalAt(int) */
    public DoubleRange getClusterWindow(int clusterIndex)
    {
        return intervalAt(clusterIndex);
    }

    /** @see #intervalAt(int) */
    public DoubleRange getPeakBounds(int clusterIndex)
    {
        return intervalAt(clusterIndex);
    }

    /** @see #getLowerBoundExpression(int) */
    public Expression getWindowLow(int clusterIndex)
    {
        return getLowerBoundExpression(clusterIndex);
    }

    /** @see #getLowerBoundExpression(int) */
    public Expression getWindowLower(int clusterIndex)
    {
        return getLowerBoundExpression(clusterIndex);
    }

    /** @see #getUpperBoundExpression(int) */
    public Expression getWindowHigh(int clusterIndex)
    {
        return getUpperBoundExpression(clusterIndex);
    }

    /** @see #getUpperBoundExpression(int) */
    public Expression getWindowUpper(int clusterIndex)
    {
        return getUpperBoundExpression(clusterIndex);
    }

    /**
     * @return the expression of the lower bound of the cluster's transform window
     */
    public Expression getLowerBoundExpression(int clusterIndex)
    {
        // The lower bound is held as the cluster's centre expression, so setCenterExpn changes
        // what this returns. CompoundBean writes this value as lowerTransformBoundPpm.
        return getCenterExpn(clusterIndex);
    }

    /** @see #getLowerBoundExpression(int) */
    public Expression lowerExpression(int clusterIndex)
    {
        return getLowerBoundExpression(clusterIndex);
    }

    /** @see #getLowerBoundExpression(int) */
    public Expression getLowerXformExpn(int clusterIndex)
    {
        return getLowerBoundExpression(clusterIndex);
    }

    /**
     * Sets the expression of the lower bound of the cluster's transform window.
     */
    public void setLowerBoundExpression(int clusterIndex, Expression expression)
    {
        setCenterExpn(clusterIndex, expression);
    }

    /** @see #setLowerBoundExpression(int, Expression) */
    public void setLowerXformExpn(int clusterIndex, Expression expression)
    {
        setLowerBoundExpression(clusterIndex, expression);
    }

    /** @see #setLowerBoundExpression(int, Expression) */
    public void setLowerTransformBound(int clusterIndex, Expression expression)
    {
        setLowerBoundExpression(clusterIndex, expression);
    }

    /**
     * @return the expression of the upper bound of the cluster's transform window
     */
    public Expression getUpperBoundExpression(int clusterIndex)
    {
        // The upper bound is held as the cluster's width expression, so setWidthExpn and
        // setUpperBoundExpression change the same value. CompoundBean writes it as
        // upperTransformBoundPpm.
        return getWidthExpn(clusterIndex);
    }

    /** @see #getUpperBoundExpression(int) */
    public Expression upperExpression(int clusterIndex)
    {
        return getUpperBoundExpression(clusterIndex);
    }

    /** @see #getUpperBoundExpression(int) */
    public Expression getUpperXformExpn(int clusterIndex)
    {
        return getUpperBoundExpression(clusterIndex);
    }

    /**
     * Sets the expression of the upper bound of the cluster's transform window.
     */
    public void setUpperBoundExpression(int clusterIndex, Expression expression)
    {
        setWidthExpn(clusterIndex, expression);
    }

    /** @see #setUpperBoundExpression(int, Expression) */
    public void setUpperXformExpn(int clusterIndex, Expression expression)
    {
        setUpperBoundExpression(clusterIndex, expression);
    }

    /** @see #setUpperBoundExpression(int, Expression) */
    public void setUpperTransformBound(int clusterIndex, Expression expression)
    {
        setUpperBoundExpression(clusterIndex, expression);
    }

    // ------------------------------------------------------------ Peak values

    /**
     * @return the position, in ppm, of the peak, with the cluster's transform
     */
    public double positionValue(int clusterIndex, int peakIndex)
    {
        // All the peak-value aliases below reduce to three sources: positions come from valueAt,
        // widths from weightAt and heights from rateAt.
        return valueAt(clusterIndex, peakIndex);
    }

    /** @see #positionValue(int, int) */
    public double positionValue(CellIndex index)
    {
        return positionValue(index.getClusterIndex(), index.getPeakIndex());
    }

    /** @see #positionValue(int, int) */
    public double getPeakWx(int clusterIndex, int peakIndex)
    {
        return positionValue(clusterIndex, peakIndex);
    }

    /** @see #positionValue(int, int) */
    public double getPeakLocation(int clusterIndex, int peakIndex)
    {
        return positionValue(clusterIndex, peakIndex);
    }

    /** @see #positionValue(int, int) */
    public double getPeakPosition(int clusterIndex, int peakIndex)
    {
        return positionValue(clusterIndex, peakIndex);
    }

    /** @see #positionValue(CellIndex) */
    public double getPosition(CellIndex index)
    {
        return positionValue(index);
    }

    /** @see #getTotalPeakCount() */
    public int getPeakCount()
    {
        // With no argument this counts peaks across all clusters; getPeakCount(int) counts a
        // single cluster.
        return getTotalPeakCount();
    }

    /** @see #positionValue(int, int) */
    public double getPeakPositionPpm(int clusterIndex, int peakIndex)
    {
        return positionValue(clusterIndex, peakIndex);
    }

    /** @see #positionValue(int, int) */
    public double getPeakPPM(int clusterIndex, int peakIndex)
    {
        return positionValue(clusterIndex, peakIndex);
    }

    /** @see #positionValue(int, int) */
    public double getPeakCenter(int clusterIndex, int peakIndex)
    {
        return positionValue(clusterIndex, peakIndex);
    }

    /** @see #positionValue(int, int) */
    public double getCenter(int clusterIndex, int peakIndex)
    {
        return positionValue(clusterIndex, peakIndex);
    }

    /** @see #positionValue(CellIndex) */
    public double getCenter(CellIndex index)
    {
        return positionValue(index);
    }

    /** @see #positionValue(CellIndex) */
    public double getCenterPosition(CellIndex index)
    {
        return positionValue(index);
    }

    /** @see #positionValue(CellIndex) */
    public double getPeakCenter(CellIndex index)
    {
        return positionValue(index);
    }

    /**
     * @return the width, in Hz, of the peak
     */
    public double widthValue(int clusterIndex, int peakIndex)
    {
        return weightAt(clusterIndex, peakIndex);
    }

    /** @see #widthValue(int, int) */
    public double widthValue(CellIndex index)
    {
        return widthValue(index.getClusterIndex(), index.getPeakIndex());
    }

    /** @see #widthValue(int, int) */
    public double getWidthAt(CellIndex index)
    {
        return widthValue(index);
    }

    /** @see #widthValue(int, int) */
    public double getPeakWidth(int clusterIndex, int peakIndex)
    {
        return widthValue(clusterIndex, peakIndex);
    }

    /** @see #widthValue(CellIndex) */
    public double getPeakWidth(CellIndex index)
    {
        return widthValue(index);
    }

    /** @see #widthValue(CellIndex) */
    public double getWidth(CellIndex index)
    {
        return widthValue(index);
    }

    /**
     * @return the height of the peak at the compound's concentration
     */
    public double heightValue(int clusterIndex, int peakIndex)
    {
        return rateAt(clusterIndex, peakIndex);
    }

    /** @see #heightValue(int, int) */
    public double heightValue(CellIndex index)
    {
        return heightValue(index.getClusterIndex(), index.getPeakIndex());
    }

    /** @see #heightValue(int, int) */
    public double getPeakHeight(int clusterIndex, int peakIndex)
    {
        return heightValue(clusterIndex, peakIndex);
    }

    /** @see #heightValue(int, int) */
    public double getIntensity(int clusterIndex, int peakIndex)
    {
        return heightValue(clusterIndex, peakIndex);
    }

    /** The weight of a peak, as ClusterSnapper weighs the peaks it keeps: its height. */
    public double getPeakWeight(int clusterIndex, int peakIndex)
    {
        return heightValue(clusterIndex, peakIndex);
    }

    /** @see #widthValue(int, int) (ClusterSnapper draws a peak of this width) */
    public double getPeakIntensity(int clusterIndex, int peakIndex)
    {
        return widthValue(clusterIndex, peakIndex);
    }

    /** @see #heightValue(CellIndex) */
    public double getAmplitude(CellIndex index)
    {
        return heightValue(index);
    }

    /** @see #heightValue(CellIndex) */
    public double getAmplitudeValue(CellIndex index)
    {
        return heightValue(index);
    }

    /** @see #heightValue(CellIndex) */
    public double getIntensity(CellIndex index)
    {
        return heightValue(index);
    }

    // ------------------------------------------------------------ Peak expressions

    /** @see #getPosition(int, int) */
    public Expression getCenterExpression(CellIndex index)
    {
        // These CellIndex forms only unpack the cluster and peak indices and do no bounds check of
        // their own; isValid(CellIndex) is the check to make first.
        return getPosition(index.getClusterIndex(), index.getPeakIndex());
    }

    /** @see #setPosition(int, int, Expression) */
    public void setCenterExpression(CellIndex index, Expression expression)
    {
        setPosition(index.getClusterIndex(), index.getPeakIndex(), expression);
    }

    /** @see #getWidth(int, int) */
    public Expression getWidthExpression(CellIndex index)
    {
        return getWidth(index.getClusterIndex(), index.getPeakIndex());
    }

    /** @see #setWidth(int, int, Expression) */
    public void setWidthExpression(CellIndex index, Expression expression)
    {
        setWidth(index.getClusterIndex(), index.getPeakIndex(), expression);
    }

    /** @see #getHeight(int, int) */
    public Expression getAmplitudeExpression(CellIndex index)
    {
        return getHeight(index.getClusterIndex(), index.getPeakIndex());
    }

    /** @see #setHeight(int, int, Expression) */
    public void setAmplitudeExpression(CellIndex index, Expression expression)
    {
        setHeight(index.getClusterIndex(), index.getPeakIndex(), expression);
    }

    /** @see #setAmplitudeExpression(CellIndex, Expression) */
    public void setAmplitude(CellIndex index, Expression expression)
    {
        setAmplitudeExpression(index, expression);
    }

    /** @see #setAmplitudeExpression(CellIndex, Expression) */
    public void setHeightExpn(CellIndex index, Expression expression)
    {
        setAmplitudeExpression(index, expression);
    }

    @Override
    public String toString()
    {
        // The name is the whole string form, so compounds that share a name print the same even
        // though compareKey tells them apart.
        return getName();
    }
}
