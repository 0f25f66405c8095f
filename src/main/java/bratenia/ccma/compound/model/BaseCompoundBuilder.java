/*
 * Each setter parses one string value; when parsing fails it stores a sentinel rather than
 * throwing, except for the display name and author. validate compares every field with its
 * sentinel, logs one line per problem and keeps going, so all problems are reported together.
 * getCompoundDetails then returns a BaseCompound built from the fields, or null if validation
 * fails. Subclasses override both methods, and because this class calls this.validate(), the
 * subclass checks also run when a subclass calls super.getCompoundDetails().
 */
package bratenia.ccma.compound.model;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.experiment.PhValue;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Collects compound values from input; they are validated only when the details are requested.
 */
@KeepPublicClassMembers
abstract class BaseCompoundBuilder {

    /**
     * All the unset constants are null and validate compares against them by reference; setters
     * store them when parsing fails.
     */
    private static final UUID unsetUuid = null;
    private static final FitStyle unsetFitStyle = null;
    private static final String unsetPulseSequence = null;
    private static final Double unsetPhLow = null;
    private static final Double unsetPhHigh = null;
    private static final String unsetComment = null;

    /**
     * These defaults let a compound with no fit style or pH values set still validate; the pH
     * defaults are the two ends of PhValue.RANGE.
     */
    private static final FitStyle defaultFitStyle = FitStyle.PEAK_BASED;
    private static final Double defaultPhLow = PhValue.RANGE.lowerValue().doubleValue();
    private static final Double defaultPhHigh = PhValue.RANGE.upperValue().doubleValue();

    /**
     * The display name starts at a placeholder literal that validate compares by reference, so the
     * name is reported missing only when setDisplayName was never called.
     */
    private String displayName = "adflh2039sdlkcxcfvdfkh";
    private String author = "";
    private UUID uuid = BaseCompoundBuilder.unsetUuid;
    private FitStyle fitStyle = BaseCompoundBuilder.defaultFitStyle;
    private long lastSaveDateMs = -1;
    private double magnetFrequencyMHz = -1;
    private String pulseSequence = "";
    private Double validPhLow = BaseCompoundBuilder.defaultPhLow;
    private Double validPhHigh = BaseCompoundBuilder.defaultPhHigh;
    private String comment = "";
    /**
     * The CCID starts at -1, which validate accepts; only an unparseable value, stored as
     * Long.MIN_VALUE, is reported.
     */
    private long ccid = -1;


    public BaseCompoundBuilder() {
    }


    /**
     * No check stops early, so every problem is logged and not just the first one.
     */
    protected boolean validate() {
        boolean okay = true;

        if (this.displayName == "adflh2039sdlkcxcfvdfkh") {
            Log.logObject(" * missing compound name");
            okay = false;
        }

        if (this.uuid == BaseCompoundBuilder.unsetUuid) {
            Log.logObject(" * missing UUID");
            okay = false;
        }

        if (this.fitStyle == BaseCompoundBuilder.unsetFitStyle) {
            Log.logObject(" * bad fitstyle value");
            okay = false;
        }

        if (this.lastSaveDateMs == -1) {
            Log.logObject(" * missing last saved date");
            okay = false;
        }

        if (this.magnetFrequencyMHz == -1.0) {
            Log.logObject(" * missing magnet frequency");
            okay = false;
        }

        if (this.pulseSequence == BaseCompoundBuilder.unsetPulseSequence) {
            Log.logObject(" * bad pulse sequence");
            okay = false;
        }

        if (this.validPhLow == BaseCompoundBuilder.unsetPhLow) {
            Log.logObject(" * bad optimal low pH range");
            okay = false;
        }

        if (this.validPhHigh == BaseCompoundBuilder.unsetPhHigh) {
            Log.logObject(" * bad optimal high pH range");
            okay = false;
        }

        if (this.comment == BaseCompoundBuilder.unsetComment) {
            Log.logObject(" * missing comment");
            okay = false;
        }

        if (this.ccid == Long.MIN_VALUE) {
            Log.logObject(" * bad CCID");
            okay = false;
        }

        return okay;
    }


    public final void setDisplayName(final String value) {
        // Unlike the other setters, a null, empty or whitespace-only name throws at once instead
        // of being stored as a sentinel; a valid value is stored untrimmed.
        if ((value == null) || "".equals(value.trim())) {
            throw new IllegalArgumentException("compound display name cannot be empty!");
        }
        else {
            this.displayName = value;
        }
    }


    public final void setAuthor(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }

        this.author = value;
    }


    public final void setUUID(final String value) {
        try {
            this.uuid = UUID.fromString(value);
        }
        catch (final IllegalArgumentException ex) {
            this.uuid = BaseCompoundBuilder.unsetUuid;
        }
    }


    public final void setFitStyle(final String value) {
        this.fitStyle = FitStyle.fromString(value);
    }


    public final void setLastSaveDateMs(final String value) {
        try {
            this.lastSaveDateMs = Long.parseLong(value);
            // Negative times are clamped to -1, so "-5" and "-1" both end up reported as a missing
            // date, while "0" is accepted.
            this.lastSaveDateMs = Math.max(-1, this.lastSaveDateMs);
        }
        catch (final NumberFormatException ex) {
            this.lastSaveDateMs = -1;
        }
    }


    public final void setMagnetFrequencyMHz(final String value) {
        try {
            this.magnetFrequencyMHz = Double.parseDouble(value);
        }
        catch (final NumberFormatException ex) {
            this.magnetFrequencyMHz = -1.0;
        }
    }


    public final void setPulseSequence(final String value) {
        // A null value here matches the unset sentinel and fails validation, whereas the empty
        // default passes.
        this.pulseSequence = value;
    }


    public final void setValidPHLow(final String value) {
        try {
            this.validPhLow = Double.parseDouble(value);
        }
        catch (final NumberFormatException ex) {
            // A bad number replaces the valid PhValue default with null, so the field fails
            // validation even though it started out valid.
            this.validPhLow = BaseCompoundBuilder.unsetPhLow;
        }
    }


    public final void setValidPHHigh(final String value) {
        try {
            this.validPhHigh = Double.parseDouble(value);
        }
        catch (final NumberFormatException ex) {
            this.validPhHigh = BaseCompoundBuilder.unsetPhHigh;
        }
    }


    public final void setComment(final String value) {
        this.comment = value;
    }


    public final void setCCID(final String value) {
        try {
            this.ccid = Long.parseLong(value);
        }
        catch (final NumberFormatException ex) {
            this.ccid = Long.MIN_VALUE;
        }
    }


    public PeakClusterSource getCompoundDetails() {
        BaseCompound baseCompound = null;

        // this.validate() dispatches to the subclass override, so a subclass that calls this
        // method through super repeats its full validation and logging.
        if (!this.validate()) {
            Log.logObject("WARNING: invalid compound data");
        }
        else {
            // The key combines the UUID, save date and display name; BaseCompound gets that key
            // along with the other fields and a trailing 0.
            final CompoundKey key = new CompoundKey(this.uuid, this.lastSaveDateMs, this.displayName);

            baseCompound = new BaseCompound(this.displayName, key, this.fitStyle, this.magnetFrequencyMHz,
                                       this.pulseSequence, new DoubleRange(this.validPhLow, this.validPhHigh),
                                       this.comment, this.ccid, this.author, 0);
        }

        return baseCompound;
    }

}
