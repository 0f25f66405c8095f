/*
 * Pairs a non-blank label with a range and gives bins value equality, hashing and an ordering over
 * both fields. The constructor checks its arguments once so that equals, hashCode and compareBin
 * can use both fields without null checks. compareTo casts its argument and delegates to
 * compareBin, which subclasses may override.
 */
package bratenia.ccma.binning2;

import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;

public class Bin implements Comparable
{
    private final String label;
    private final DoubleRange range;


    /**
     * creates a bin with the given label and range
     */
    public Bin( String label, DoubleRange range)
    {
        if (label == null || StringUtils2.isBlank(label) || range == null)
        {
            throw new IllegalArgumentException("recieved null params");
        }

        this.label = label;
        this.range = range;
    }


    /**
     * returns the bin label
     */
    public String getLabel()
    {
        return label;
    }


    /**
     * returns the range of the bin
     */
    public DoubleRange getRange()
    {
        return range;
    }


    @Override
    public String toString()
    {
        return "[ " + label + ", " + range + " ]";
    }


    @Override
    public boolean equals( Object o)
    {
        boolean ret = false;

        if (o instanceof Bin)
        {
            Bin b = (Bin) o;
            ret = 	b.range.equals( range) &&
                    b.label.equals( label);
        }

        return ret;
    }


    @Override
    public int hashCode()
    {
        return range.hashCode() + label.hashCode() * 3;
    }


    /**
     * compares this bin to the given bin
     */
    public int compareBin (Bin b)
    {
        if ( b == null)
        {
            throw new IllegalArgumentException();
        }

        // Range order decides first, with the other bin's range making the call and this bin's
        // range as the argument; only bins whose ranges compare equal are ordered by label.
        int ret = b.range.compareRange( range);
        if (ret == 0)
        {
            ret = label.compareTo( b.label);
        }
        return ret;
    }


    @Override
    public int compareTo( Object o)
    {
        // An argument that is not a Bin fails the cast with ClassCastException.
        return compareBin( (Bin) o);
    }
}
