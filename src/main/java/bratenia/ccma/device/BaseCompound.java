package bratenia.ccma.device;

import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import java.util.UUID;

/**
 * Immutable holder of base compound properties. Useful for building compound
 * summaries. The hash code is determined from the {@link CompoundKey compound key}.
 */
public final class BaseCompound implements PeakClusterSource {

    private final String name;
    private final String description;
    private final CompoundKey key;
    private final FitStyle type;
    private final double weight;
    private final String pulseSequence;
    private final DoubleRange range;
    private final String notes;
    private final long ccid;
    private final boolean valid;
    private final int count;

    /**
     * Constructs an immutable holder of base compound properties.
     * 
     * @param peakClusterSource base compound properties
     */
    public BaseCompound(PeakClusterSource peakClusterSource) {
        // The source getters map by position onto the constructor parameters, in the order key,
        // method, score, units, range, notes, timestamp; reordering the arguments silently swaps
        // fields of the same type.
        this(peakClusterSource.getName(), peakClusterSource.getBaseModel(), peakClusterSource.getMethod(), peakClusterSource.getScore(),
            peakClusterSource.getPulseSequence(), peakClusterSource.getRange(), peakClusterSource.getNotes(), peakClusterSource.getCompoundNumber(),
            peakClusterSource.getDescription(), peakClusterSource.getClusterCount());
    }

    /**
     * Constructs an in-memory instance of a compound having the specified properties.
     * 
     * @param name compound name
     * @param key compound key
     * @param type fitting method
     * @param weight score
     * @param pulseSequence pulse sequence
     * @param range optimal pH range
     * @param notes notes
     * @param ccid CCID, or -1
     * @param description description
     * @param count number of clusters
     */
    public BaseCompound(String name, CompoundKey key, FitStyle type, double weight, String pulseSequence, DoubleRange range, String notes, long ccid,
        String description, int count) {
        // Rules: the name is non-blank, the weight is finite and positive, the range lies within
        // PhValue.RANGE, the count is -1 or more, and the ccid is positive or exactly -1 as the
        // unset marker.
        if (StringUtils2.isBlank(name) || key == null || type == null || weight <= 0 || Double.isInfinite(weight) || Double.isNaN(weight)
            || pulseSequence == null || range == null || !PhValue.RANGE.encloses((Range) range) || notes == null || count <= -2 || description == null
            || (ccid <= 0 && ccid != -1)) {
            throw new IllegalArgumentException();
        }
        // Strings are interned, so many compounds with repeated names or authors share one
        // instance.
        this.name = name.intern();
        this.description = description.intern();
        this.key = key;
        this.type = type;
        this.weight = weight;
        // The pulse sequence is trimmed before storage, so the padded and unpadded forms compare equal
        // here.
        this.pulseSequence = pulseSequence.trim().intern();
        this.range = range;
        this.notes = notes.intern();
        this.ccid = ccid;
        this.count = count;
        // Validity is computed once from the description; the object is immutable, so the flag
        // never goes stale.
        this.valid = ResourceUtils.isValid(getDescription());
    }

    /**
     * Whether this compound is valid.
     * 
     * @return true if valid
     */
    public boolean isValid() {
        return valid;
    }

    @Override
    public String getName() {
        assert name != null;
        return name;
    }

    @Override
    public String getDescription() {
        assert description != null;
        return description;
    }

    @Override
    public CompoundKey getBaseModel() {
        return key;
    }

    @Override
    public long getCreationTime() {
        return key.getCreationTime();
    }

    @Override
    public UUID getUuid() {
        return key.getUuid();
    }

    @Override
    public FitStyle getMethod() {
        return type;
    }

    @Override
    public double getScore() {
        return weight;
    }

    @Override
    public String getPulseSequence() {
        return pulseSequence;
    }

    @Override
    public DoubleRange getRange() {
        return range;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public long getCompoundNumber() {
        return ccid;
    }

    /**
     * @return the compound number (CCID), or -1 when it is not set
     */
    public long getId() {
        return ccid;
    }

    @Override
    public int getClusterCount() {
        return count;
    }

    /**
     * True only for 0 up to count-1; a count of 0 or -1 admits no index.
     */
    public boolean hasIndex(int index) {
        return index >= 0 && index < getClusterCount();
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object arg) {
        boolean equal = false;
        if (arg == this) {
            equal = true;
        } else if (arg instanceof BaseCompound) {
            BaseCompound base = (BaseCompound) arg;
            // The fit style is not compared, so two instances that differ only in type are equal.
            equal = name.equals(base.getName()) && description.equals(base.getDescription()) && key.equals(base.getBaseModel())
                && weight == base.getScore() && pulseSequence.equals(base.getPulseSequence()) && range.equals(base.getRange()) && notes
                .equals(base.getNotes()) && ccid == base.getCompoundNumber() && count == base.count;
        }
        return equal;
    }

    @Override
    public String toString() {
        return "[BaseCompound: " + getName() + "]";
    }

    /** @see #getBaseModel() */
    public CompoundKey getKey() {
        return key;
    }

    /** @see #getBaseModel() */
    public CompoundKey getCompound() {
        return key;
    }
}
