/*
 * Extends a bin with a category and a non-negative index, and builds its label from both through
 * the targeted-bin message template. BinBuilder creates one per stored range of each category,
 * using the stored integer as the index. It collects them in a tree set, which sorts them by
 * category, then index, then range.
 */
package bratenia.ccma.binning2;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.range.DoubleRange;

import java.text.DecimalFormat;

/**
 * Derived bin used for Targeted Binning to associate a category and index
 */
class TargetedBin extends Bin
{
    private final String category;
    private final int index;


    /**
     * creates a bin with the given params
     */
    TargetedBin( String category, int index, DoubleRange range)
    {
        // The super call must come first, so the label is formatted before the checks below run;
        // Bin's constructor already rejects a null range.
        super( formatLabel( category, index), range);

        if (category == null || range == null || index < 0)
        {
            throw new IllegalArgumentException("recieved null params");
        }

        this.category = category;
        this.index = index;
    }


    private static String formatLabel( String category, int index)
    {
        DecimalFormat  df = new DecimalFormat();
        df.setMinimumFractionDigits(5);
        df.setMaximumFractionDigits(5);
        return ProfilerMessages.printf( ProfilerMessages.binningTargetedBinName$, category, index);
    }


    @Override
    public String toString()
    {
        return "[ " + (category != null ? category : "") + index + ", " + getRange() + " ]";
    }


    @Override
    public boolean equals( Object o)
    {
        boolean ret = false;

        if (o instanceof TargetedBin)
        {
            TargetedBin b = (TargetedBin) o;
            boolean ret2 = super.equals( b);
            ret = 	ret2 &&
                    b.category.equals( category) &&
                    b.index == index;
        }

        return ret;
    }


    @Override
    public int hashCode()
    {
        // Adds the category hash and the index times 100 to Bin's hash, so index 2 adds 200; equal
        // bins give equal sums.
        return super.hashCode() + category.hashCode() + index * 100;
    }


    @Override
    public int compareBin( Bin other)
    {
        // Only another TargetedBin can be compared; a plain Bin here throws
        // IllegalArgumentException.
        if( other == null || !(other instanceof TargetedBin) )
        {
            throw new IllegalArgumentException();
        }

        TargetedBin o = (TargetedBin) other;
        if( category.compareTo( o.category ) < 0 )
        {
            return -1;
        }
        else if( category.compareTo( o.category ) > 0 )
        {
            return 1;
        }
        else if( index < o.index )
        {
            return -1;
        }
        else if( index > o.index )
        {
            return 1;
        }
        return o.getRange().compareRange( getRange() );
    }


    @Override
    public int compareTo( Object o)
    {
        return compareBin( (Bin) o);
    }
}
