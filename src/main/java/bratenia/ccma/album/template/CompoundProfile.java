/*
 * Holds the identity and basic settings of one compound: a CCID, a name, a molecular weight, a
 * spec frequency and a comment. Every setter validates its input, and the String overloads parse
 * and then delegate. The no-argument constructor fills defaults through those same setters, so
 * each field always satisfies its setter's rule. equals and hashCode cover all five fields, so two
 * profiles are equal only when every field matches.
 */
package bratenia.ccma.album.template;

import bratenia.utils.StringUtils2;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Very simple container for compound name and CCID.
 *
 */
@KeepPublicClassMembers
public final class CompoundProfile
{

    //-- public class attributes
    public static final String ILLEGAL_COMPOUND_NAME = "illegal";
    /**
     * Both default doubles are positive, so they pass the strictly positive checks in their
     * setters when initDefaults applies them.
     */
    public static final double DEFAULT_MOLECULAR_WEIGHT = 1.0;
    public static final double DEFAULT_SPEC_FREQUENCY = 800.0;
    public static final String DEFAULT_COMMENT = "";

    //-- private attributes
    private long ccid;
    private String name;
    private double molecularWeight;
    private double specFrequency;
    private String comment;

    /**
     * Defaults go through the validating setters, so a default that broke a rule, such as a
     * molecular weight of 0, would make construction throw.
     */
    public CompoundProfile()
    {
        initDefaults();
    }

    /**
     * Copies fields directly without revalidating them; the source's values already passed the
     * setters, so the copy keeps the same invariants and equals the source.
     */
    public CompoundProfile(CompoundProfile other)
    {
        if ( other == null )
            throw new IllegalArgumentException("received null argument");

        this.ccid = other.ccid;
        this.name = other.name;
        this.molecularWeight = other.molecularWeight;
        this.specFrequency = other.specFrequency;
        this.comment = other.comment;
    }

    public long getCCID()
    {
        return ccid;
    }

    public void setCCID(long ccid)
    {
        if ( ccid < 0 )
            throw new IllegalArgumentException("ccid must be >= 0");

        this.ccid = ccid;
    }

    /**
     * Long.valueOf throws NumberFormatException on text like "abc", and nothing here catches it.
     * Text like "-5" parses but then fails the ccid >= 0 check.
     */
    public void setCCID(String value) {
        if ( value == null )
            throw new IllegalArgumentException();
        setCCID( Long.valueOf( value ).longValue() );
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // can be illegal
        if ( name == null )
            throw new IllegalArgumentException("name argument cannot be null");

        this.name = name;
    }

    public double getMolecularWeight()
    {
        return molecularWeight;
    }

    public void setMolecularWeight(double molecularWeight)
    {
         // Zero is rejected along with negatives, NaN and infinities, so the stored weight is
         // finite and strictly positive. setSpecFrequency keeps the same range.
         if( Double.isInfinite(molecularWeight) || Double.isNaN(molecularWeight)
            || molecularWeight <= 0d )
            throw new IllegalArgumentException("invalid double value");

        this.molecularWeight = molecularWeight;
    }

    public void setMolecularWeight(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        setMolecularWeight( Double.valueOf( value ).doubleValue() );
    }

    public double getSpecFrequency()
    {
        return specFrequency;
    }

    public void setSpecFrequency(double specFrequency)
    {
        if( Double.isInfinite(specFrequency) || Double.isNaN(specFrequency)
            || specFrequency <= 0d )
            throw new IllegalArgumentException("invalid double value");

        this.specFrequency = specFrequency;
    }

    public void setSpecFrequency(String value)
    {
        if ( value == null )
            throw new IllegalArgumentException();
        setSpecFrequency( Double.valueOf( value ).doubleValue() );
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        // can be empty
        if ( comment == null )
            throw new IllegalArgumentException("received null argument");

        this.comment = comment;
    }


    //-- public methods

    @Override
    public boolean equals(Object o)
    {
        // If the object is compared with itself then return true
        boolean equal = (o == this);
        if ( !equal )
        {
            if ( o != null && o instanceof CompoundProfile )
            {

                CompoundProfile other = (CompoundProfile)o;
                // name and comment are dereferenced without null checks; this relies on the
                // setters and constructors never leaving them null. Double.compare agrees with the
                // doubleToLongBits hashing used in hashCode.
                equal = this.ccid == other.ccid &&
                    this.name.equals(other.name) &&
                    Double.compare(this.molecularWeight,
                                   other.molecularWeight) == 0 &&
                    Double.compare(this.specFrequency,
                                   other.specFrequency) == 0 &&
                    this.comment.equals(other.comment);
            }
        }

        return equal;
    }

    @Override
    public int hashCode()
    {
        // multiplier
        int m = 37;
        // seed
        long hcode = 17;

        // Each step multiplies the running long by 37 and adds the next field, so the order of
        // fields changes the result. Only the low 32 bits survive the final cast.
        hcode = m * hcode + (int)ccid;
        hcode = m * hcode + this.name.hashCode();
        hcode = m * hcode + Double.doubleToLongBits(this.molecularWeight);
        hcode = m * hcode + Double.doubleToLongBits(this.specFrequency);
        hcode = m * hcode + this.comment.hashCode();

        return (int)hcode;
    }

    /**
     * A somewhat descriptive title for the profile.
     * @return title with the name followed by the ccid
     */
    @Override
    public String toString()
    {
        // For a profile whose name was never set, this shows "illegal".
        return StringUtils2.format("[CompoundAlbumProfile: %s, CCID: %d ]",
                               getName(), getCCID());
    }

    //-- private methods

    private void initDefaults()
    {
        setCCID(0L);
        setName(ILLEGAL_COMPOUND_NAME); // must be overwritten with something valid
        setMolecularWeight(DEFAULT_MOLECULAR_WEIGHT);
        setSpecFrequency(DEFAULT_SPEC_FREQUENCY);
        setComment(DEFAULT_COMMENT);
    }

}
