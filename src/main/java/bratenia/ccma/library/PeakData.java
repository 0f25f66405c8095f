/*
 * Mutable holder for one library peak's id and its center, height, width and "required"
 * expressions. The fields are filled in by setters, and isValid checks the whole record. Each
 * expression setter has a String overload that compiles the text with Expression.parse, then
 * passes the result to the Expression setter, which rejects null. A new instance has id -1 and
 * null center, height and width, so it is invalid until all four are set, while "required" starts
 * at Expression.ONE_COPY. No method is synchronized.
 */
package bratenia.ccma.library;

import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ParseError;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Peak info for a library: the peak id and its center, height, width and "required" expressions.
 */
@KeepPublicClassMembers
public final class PeakData
{
    // ------------------------------------------------------------- Constants

    /** No default center expression is supplied. */
    private static final Expression NO_CENTER_EXPN = null;

    /** No default height expression is supplied. */
    private static final Expression NO_HEIGHT_EXPN = null;

    /** No default width expression is supplied. */
    private static final Expression NO_WIDTH_EXPN = null;

    /** Used if the peak doesn't have anything specified. */
    private static final Expression DEFAULT_REQUIRED_EXPN = Expression.ONE_COPY;

    // ---------------------------------------------------------- Construction

    /** The peak id, or -1 if not set. */
    private int peakID = -1;

    /** The peak "required" expression. */
    private Expression requiredExpn = DEFAULT_REQUIRED_EXPN;

    /** The peak center expression. */
    private Expression centerExpn = NO_CENTER_EXPN;

    /** The peak height expression. */
    private Expression heightExpn = NO_HEIGHT_EXPN;

    /** The peak width expression. */
    private Expression widthExpn = NO_WIDTH_EXPN;

    /**
     * Creates a new, blank <code>PeakData</code>.
     */
    public PeakData()
    {
        // nothing to do
    }

    // ------------------------------------------------------------ Validation

    /**
     * Gets whether this peak data is complete and valid.
     */
    public boolean isValid()
    {
        // Every check runs and logs its own line instead of stopping at the first failure. For
        // example, a blank instance logs four lines and returns false.
        boolean valid = true;

        if (peakID == -1)
        {
            Log.logObject(" * missing peak id");

            valid = false;
        }

        // The NO_*_EXPN sentinels are null, so these tests check for an expression that was never
        // set.
        if (centerExpn == NO_CENTER_EXPN)
        {
            Log.logObject(" * missing peak center expression");

            valid = false;
        }

        if (heightExpn == NO_HEIGHT_EXPN)
        {
            Log.logObject(" * missing peak height expression ");

            valid = false;
        }

        if (widthExpn == NO_WIDTH_EXPN)
        {
            Log.logObject(" * missing peak width expression ");

            valid = false;
        }

        // "Required" cannot be null here, because it starts non-null and its setter rejects null.
        assert (requiredExpn != null);

        return valid;
    }

    // ------------------------------------------------------------ Properties

    /**
     * Copy constructor.
     *
     * @param other the peak data to copy
     */
    public PeakData(PeakData other)
    {
        // The copy takes the same Expression references rather than duplicating them, so both
        // instances share those objects.
        if (other == null)
        {
            throw new IllegalArgumentException("received null argument");
        }

        this.peakID = other.peakID;
        this.centerExpn = other.centerExpn;
        this.heightExpn = other.heightExpn;
        this.widthExpn = other.widthExpn;
        this.requiredExpn = other.requiredExpn;
    }

    // ---------------------------------------------------------- ACCESS

    /** @see #peakID */
    public int getPeakID()
    {
        // With assertions disabled, an unset id comes back as -1.
        assert (peakID >= 0);

        return peakID;
    }

    /** @see #peakID */
    public void setPeakID(int peakID)
    {
        // Zero is accepted. Because negatives are rejected, the unset marker -1 can never be set
        // again once an id has been set.
        if (peakID < 0)
        {
            throw new IllegalArgumentException("found negative peak id: " + peakID);
        }

        this.peakID = peakID;
    }

    /** @see #peakID */
    public void setPeakID(String text)
    {
        try
        {
            // A parse failure is rewrapped with the text in its message, while a parsed negative
            // number fails inside setPeakID(int). For example, "12" sets 12, "abc" or null gives
            // "cant parse peak id", and "-3" gives "found negative peak id: -3".
            setPeakID(Integer.parseInt(text));
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("cant parse peak id: " + text);
        }
    }

    /** @see #requiredExpn */
    public Expression getRequiredExpn()
    {
        return requiredExpn;
    }

    /** @see #requiredExpn */
    public void setRequiredExpn(Expression requiredExpn)
    {
        if (requiredExpn == null)
        {
            throw new IllegalArgumentException("can't set null peak 'required' expression");
        }

        this.requiredExpn = requiredExpn;
    }

    /** @see #requiredExpn */
    public void setRequiredExpn(String text)
    {
        // The one-element array is an out-parameter that the parser fills with the error. A null
        // result signals failure, and errors[0] is then quoted in the message.
        var errors = new ParseError[1];
        Expression compiled = Expression.parse(text, errors);

        if (compiled == null)
        {
            throw new IllegalArgumentException("couldn't compile peak 'required' expression: " + text + ", because: "
                                               + errors[0]);
        }

        // Delegating to the Expression overload keeps the null check in one place.
        setRequiredExpn(compiled);
    }

    /** @see #centerExpn */
    public Expression getCenterExpn()
    {
        return centerExpn;
    }

    /** @see #centerExpn */
    public void setCenterExpn(Expression centerExpn)
    {
        if (centerExpn == null)
        {
            throw new IllegalArgumentException("can't set null peak 'center' expression");
        }

        this.centerExpn = centerExpn;
    }

    /** @see #centerExpn */
    public void setCenterExpn(String text)
    {
        var errors = new ParseError[1];
        // This follows the same parse, report and delegate steps as setRequiredExpn(String).
        Expression compiled = Expression.parse(text, errors);

        if (compiled == null)
        {
            throw new IllegalArgumentException("couldn't compile peak 'center' expression: " + text + ", because: "
                                               + errors[0]);
        }

        setCenterExpn(compiled);
    }

    /** @see #heightExpn */
    public Expression getHeightExpn()
    {
        return heightExpn;
    }

    /** @see #heightExpn */
    public void setHeightExpn(Expression heightExpn)
    {
        if (heightExpn == null)
        {
            throw new IllegalArgumentException("can't set null peak 'height' expression");
        }

        this.heightExpn = heightExpn;
    }

    /** @see #heightExpn */
    public void setHeightExpn(String text)
    {
        var errors = new ParseError[1];
        // This follows the same parse, report and delegate steps, here for the height.
        Expression compiled = Expression.parse(text, errors);

        if (compiled == null)
        {
            throw new IllegalArgumentException("couldn't compile peak 'height' expression: " + text + ", because: "
                                               + errors[0]);
        }

        setHeightExpn(compiled);
    }

    /** @see #widthExpn */
    public Expression getWidthExpn()
    {
        return widthExpn;
    }

    /** @see #widthExpn */
    public void setWidthExpn(Expression widthExpn)
    {
        if (widthExpn == null)
        {
            throw new IllegalArgumentException("can't set null peak 'width' expression");
        }

        this.widthExpn = widthExpn;
    }

    /** @see #widthExpn */
    public void setWidthExpn(String text)
    {
        var errors = new ParseError[1];
        // This follows the same parse, report and delegate steps, here for the width.
        Expression compiled = Expression.parse(text, errors);

        if (compiled == null)
        {
            throw new IllegalArgumentException("couldn't compile peak 'width' expression: " + text + ", because: "
                                               + errors[0]);
        }

        setWidthExpn(compiled);
    }

    // -------------------------------------------------------------- Methods

    @Override
    public String toString()
    {
        // getPeakID asserts that the id is set, so with assertions enabled this throws
        // AssertionError for a blank instance.
        return StringUtils2.format("[peakData: id=%d]", getPeakID());
    }

    public String toDebugString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\n................ PEAK DATA ................\n");
        buffer.append("id: " + getPeakID() + "\n");
        // Expressions that were never set print as "null" through string concatenation.
        buffer.append("height: " + getHeightExpn() + "\n");
        buffer.append("centre: " + getCenterExpn() + "\n");
        buffer.append("width: " + getWidthExpn() + "\n");
        buffer.append("required: " + getRequiredExpn() + "\n");
        buffer.append("...........................................");

        return buffer.toString();
    }
}
