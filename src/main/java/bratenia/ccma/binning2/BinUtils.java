package bratenia.ccma.binning2;

import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.ccma.binning.wizard.BinningConfig.Normalization;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Collection of methods that operate on bins
 */
public final class BinUtils
{

    /**
     * handles splitting away excluded ranges from the list of bins
     *
     * @param targetBins - the bins to split
     * @param excludedRanges - the excluded ranges to split away from the bins
     * @return the resulting bins
     */
    public static List<Bin> splitBins( List<Bin> targetBins, Set<DoubleRange> excludedRanges )
    {
        // merge and split the ranges to produce a single collection of ranges
        SortedSet<DoubleRange> pass = mergeRanges( excludedRanges );

        // do the initial split - set up a mapping of bins to the list of ranges they need
        LinkedListMultimap<Bin, DoubleRange> binSplits = LinkedListMultimap.create();
        // LinkedListMultimap keeps the insertion order, so the output follows the input order of
        // the bins and each bin's pieces stay in order.
        for( Bin b : targetBins )
        {
            binSplits.put( b, b.getRange() );
        }

        // split each of the resulting bins against each of the unique ranges
        for( DoubleRange exclude : pass )
        {
            LinkedListMultimap<Bin, DoubleRange> newSplits = LinkedListMultimap.create();

            for( Map.Entry<Bin, DoubleRange> entry : binSplits.entries() )
            {
                // Each pass replaces the pieces with what is left after removing one merged
                // exclusion, and pieces narrower than the 0.0001 delta disappear.
                SortedSet<DoubleRange> newRanges = splitRange( exclude, entry.getValue(), 0.0001 );
                for( DoubleRange temp : newRanges )
                {
                    assert temp.length() != 0.0;
                    newSplits.put( entry.getKey(), temp );
                }
            }

            binSplits = newSplits;
        }

        // collect the bins
        List<Bin> ret = Lists.newArrayList();
        // Bins that lose every piece have no entries and so are dropped from the result.
        for( Bin b : binSplits.keySet() )
        {
            List<DoubleRange> ranges = binSplits.get( b );
            if( ranges.size() == 1 )
            {
                ret.add( new Bin( b.getLabel(), ranges.iterator().next() ) );
            }
            else
            {
                // the bin was split, so each piece gets a new bin named with a letter suffix
                char c = 'a';
                for( DoubleRange range : ranges )
                {
                    final String name = ProfilerMessages.printf( ProfilerMessages.binningSplitBinName$, b.getLabel(), c++ );
                    ret.add( new Bin( name, range ) );
                }
            }
        }

        return ret;
    }

    /**
     * computes the bin values for this <code>Spectrum2</code>
     *
     * @param norm - the normalization to use
     * @param excludedRanges - the ranges to excluded from the spectrum calculations
     * @param bins - the target bins
     * @param sp - the spectrum to use
     * @return a map of values for each bin
     */
    public static LinkedHashMap<Bin, Double> computeBinValues( final Normalization norm, Set<DoubleRange> excludedRanges, List<Bin> bins,
                                                               final Spectrum2 sp, CancelCheck b1, ProgressListener f1 )
    {
        final double[] v = sp.getFrequencyData();
        if( v == null )
        {
            throw new IllegalArgumentException( "spectrum has no frequency data" );
        }

        // build the bins
        return buildBinValues( norm, excludedRanges, bins, sp, v, b1, f1 );
    }


    /**
     * computes the bin values for this <code>Spectrum2</code> from the resultant spectra of the processed peaks' profiles
     *
     * @param norm - the normalization to use
     * @param excludedRanges - the ranges to excluded from the spectrum calculations
     * @param bins - the target bins
     * @param sp - the spectrum to use
     * @param processedPeaks - the <code>Collection</code> of processed peaks to build the profiles from
     * @return a map of values for each bin
     */
    public static LinkedHashMap<Bin, Double> computeBinValuesFromSpectrum( final Normalization norm, Set<DoubleRange> excludedRanges,
                                                                           List<Bin> bins, final Spectrum2 sp, Set<Compound> processedPeaks,
                                                                           CancelCheck b1, ProgressListener f1 )
    {
        final double[] v = computeFrequencyDifference( processedPeaks, sp );
        return buildBinValues( norm, excludedRanges, bins, sp, v, b1, f1 );
    }


    /**
     * validates the given bins are within constraints
     *
     * @return true if the bins are valid
     */
    public static boolean validateBins( List<Bin> bins )
    {
        Preconditions.checkNotNull( bins );

        boolean valid = !bins.isEmpty();

        // verify all bins are in bounds
        int binNum = 0;
        for( Bin bin : bins )
        {
            DoubleRange binRange = bin.getRange();
            // verify this range is large enough
            if( binRange.length() < 0.0001 && Math.abs( binRange.length() - 0.0001 ) > 1e-08 )
            {
                Log.logFormat( "WARNING: bin %d is too small!\n", new Object[]{ binNum } );
                valid = false;
            }

            // verify this range is small enough
            if( !BinningConfig.DEFAULT_EXCLUDED_RANGE.encloses( (Range) binRange ) )
            {
                Log.logFormat( "WARNING: bin %d is too large!\n", new Object[]{ binNum } );
                valid = false;
            }

            // Checking stops at the first invalid bin, so only that bin is logged.
            if( !valid )
            {
                break;
            }

            binNum++;
        }

        return valid;
    }


    // computes the frequency differential between the given spectrum and profiles
    private static double[] computeFrequencyDifference( Set<Compound> processedPeaks, final Spectrum2 sp )
    {
        Preconditions.checkArgument( sp != null );
        Preconditions.checkArgument( processedPeaks != null );

        PeakOverlapTracker cache = new PeakOverlapTracker( sp, false );
        cache.getChangedProfiles( (Iterable) processedPeaks );
        double[] cached = cache.getValues();

        double[] ret = new double[cached.length];

        final double[] v = sp.getFrequencyData();

        // This assumes the cached profile array and the frequency data have the same length, and
        // the result is the spectrum minus the fitted profiles.
        for( int i = 0; i < ret.length; i++ )
        {
            ret[i] = v[i] - cached[i];
        }

        return ret;
    }


    // normalizes the bin values
    private static void normalizeBinValues( Normalization norm, final Set<DoubleRange> excludedRanges, LinkedHashMap<Bin, Double> values,
                                            final Spectrum2 sp, final double[] v, CancelCheck b1, ProgressListener f1 )
    {
        // argument validation
        final CancelCheck b = b1 == null ? CancelCheck.NONE : b1;
        final ProgressListener f = f1 == null ? ProgressListener.NONE : f1;

        // compute the divisor needed for the norm
        double divisor;
        switch( norm )
        {
            case STANDARDIZED_AREA:
                divisor = sp.getStandardArea();
                break;

            case TOTAL_AREA:
                // The total-area window runs from the lowest lower bound to the highest upper
                // bound among all bins, and an empty values map throws NoSuchElementException
                // here.
                Bin lowest = values.keySet().stream().min( (b2, b3) -> Double.compare( b2.getRange().lowerValue(), b3.getRange().lowerValue() ) ).get();
                double lowestPPM = lowest.getRange().lowerValue();
                Bin highest = values.keySet().stream().max( (b2, b3) -> Double.compare( b2.getRange().upperValue(), b3.getRange().upperValue() ) ).get();
                double highestPPM = highest.getRange().upperValue();
                divisor = computeTotalArea( excludedRanges, sp, v, new DoubleRange( lowestPPM, highestPPM ) );
                break;

            case NONORM_AREA:
                divisor = 1;
                break;

            default:
                // verify this normalization is handled correctly
                assert false : "this should never happen";
                divisor = 0;
        }

        // normalize the values against the computed divisor
        ProgressCounter counter = new ProgressCounter( f, values.size() );
        for( Map.Entry<Bin, Double> pairs : values.entrySet() )
        {
            if( b.isCancelled() )
            {
                break;
            }
            // A zero divisor makes every value 0.0 instead of infinity or NaN.
            if( divisor != 0.0 )
            {
                pairs.setValue( pairs.getValue() / divisor );
            }
            else
            {
                pairs.setValue( 0.0 );
            }
            counter.increment();
        }
    }


    // helper method for calculating the area for the given ranges
    private static double computeTotalArea( Set<DoubleRange> excludedRanges, final Spectrum2 sp, double[] v, DoubleRange pass )
    {
        double divisor = 0.0;

        SortedSet<DoubleRange> excluded = Sets.newTreeSet();
        SortedSet<DoubleRange> merged = mergeRanges( excludedRanges );
        DoubleRange next = pass;
        // The window is walked through the merged exclusions in order, and every gap between
        // exclusions that lies inside the window is collected. Only those gaps are integrated into
        // the divisor.
        for( DoubleRange split : merged )
        {
            if( next != null )
            {
                SortedSet<DoubleRange> result = splitRange( split, next, 0.0001 );
                if( result.isEmpty() )
                {
                    next = null;
                }
                else if( result.size() == 2 )
                {
                    excluded.add( result.first() );
                    next = result.last();
                }
                else
                {
                    assert result.size() == 1;
                    DoubleRange temp = result.first();
                    if( !temp.equals( next ) )
                    {
                        // A single piece that starts exactly where the exclusion ends is the part
                        // still to be walked, and any other single piece is the last gap before
                        // the window ends inside an exclusion.
                        if( temp.lowerValue() == split.upperValue() )
                        {
                            next = temp;
                        }
                        else
                        {
                            excluded.add( temp );
                            next = null;
                        }
                    }
                }
            }
        }
        if( next != null )
        {
            excluded.add( next );
        }

        for( DoubleRange exclude : excluded )
        {
            divisor = divisor + PeakMath.integrateOverRange( v, convertRange( exclude, sp ) );
        }
        return divisor;
    }


    // helper to build the bin values
    static LinkedHashMap<Bin, Double> buildBinValues( Normalization norm, Set<DoubleRange> excludedRanges, List<Bin> bins,
                                                      final Spectrum2 sp, final double[] v, CancelCheck b1, ProgressListener f1 )
    {
        // argument validation
        final CancelCheck b = b1 == null ? CancelCheck.NONE : b1;
        final ProgressListener f = f1 == null ? ProgressListener.NONE : f1;

        // process the split the bins
        List<Bin> splitBins = splitBins( bins, excludedRanges );
        // Pieces left after excluded ranges are removed must pass the size checks, otherwise an
        // IllegalArgumentException is thrown.
        Preconditions.checkArgument( BinUtils.validateBins( splitBins ), "invalid bins found!" );

        // calculate the value of each bin
        LinkedHashMap<Bin, Double> values = binValuesFor( splitBins, sp, v, b, new SubProgressMonitor(f, 0.8) );

        // normalize the values
        if( !b.isCancelled() )
        {
            normalizeBinValues( norm, excludedRanges, values, sp, v, b, new SubProgressMonitor(f, 0.2) );
        }

        return values;
    }


    // helper method for splitting off a single range
    static SortedSet<DoubleRange> splitRange( DoubleRange exclude, DoubleRange target, final double delta )
    {
        SortedSet<DoubleRange> ret = Sets.newTreeSet();
        // A target covered by the exclusion, within the delta, returns an empty set.
        if( !exclude.containsRangeWithDelta(target, delta) )
        {
            // An exclusion strictly inside the target can give two pieces, and each one is kept
            // only if it is longer than the delta.
            if( target.containsRangeWithDelta(exclude, delta) )
            {
                DoubleRange lower = new DoubleRange( target.lowerValue(), exclude.lowerValue() );
                if( lower.length() > delta )
                {
                    ret.add( lower );
                }

                DoubleRange higher = new DoubleRange( exclude.upperValue(), target.upperValue() );
                if( higher.length() > delta )
                {
                    ret.add( higher );
                }
            }
            else if( target.overlaps( (Range) exclude ) )
            {
                DoubleRange split;
                // With a partial overlap, the part of the target on the side away from the
                // exclusion is kept.
                if( target.compareRange(exclude) < 0 )
                {
                    assert target.contains( exclude.lowerValue().doubleValue() );
                    split = new DoubleRange( target.lowerValue(), exclude.lowerValue() );
                }
                else
                {
                    assert target.contains( exclude.upperValue().doubleValue() );
                    split = new DoubleRange( exclude.upperValue(), target.upperValue() );
                }
                ret.add( split );
            }
            else
            {
                ret.add( target );
            }
        }
        return ret;
    }


    static LinkedHashMap<Bin, Double> binValuesFor( List<Bin> bins, final Spectrum2 sp, final double[] v,
                                                    CancelCheck b1, ProgressListener f1 )
    {
        // argument validation
        final CancelCheck b = b1 == null ? CancelCheck.NONE : b1;
        final ProgressListener f = f1 == null ? ProgressListener.NONE : f1;

        ProgressCounter counter = new ProgressCounter( f, bins.size() );
        double flatTotal = 0.0;
        LinkedHashMap<Bin, Double> values = Maps.newLinkedHashMap();
        for( Bin bin : bins )
        {
            if( b.isCancelled() )
            {
                break;
            }
            DoubleRange range = convertRange( bin.getRange(), sp );
            double result = PeakMath.integrateOverRange( v, range );
            values.put( bin, result );
            counter.increment();
        }
        return values;
    }


    // converts a ppm range to a point range using the given spectrum
    static DoubleRange convertRange( DoubleRange range, final Spectrum2 sp )
    {
        final double ppm1 = range.lowerValue();
        final double ppm2 = range.upperValue();
        // Both ends are converted from ppm to points one at a time, and the DoubleRange
        // constructor is relied on to accept them in whichever order the conversion produces.
        double conv1 = sp.convert( Unit.PPM, Unit.PTS, ppm1 );
        double conv2 = sp.convert( Unit.PPM, Unit.PTS, ppm2 );
        return new DoubleRange( conv1, conv2 );
    }


    // merges ranges to minimize overlaps
    static SortedSet<DoubleRange> mergeRanges( Set<DoubleRange> excludedRanges )
    {
        SortedSet<DoubleRange> ret = Sets.newTreeSet();

        if( !excludedRanges.isEmpty() )
        {
            SortedSet<DoubleRange> sorted = Sets.newTreeSet();
            sorted.addAll( excludedRanges );

            Iterator<DoubleRange> itor = sorted.iterator();
            DoubleRange merged = itor.next();
            while( itor.hasNext() )
            {
                DoubleRange next = itor.next();
                // Ranges within 1e-05 of each other are joined, and since the input is sorted a
                // running union is enough. For example, 0.5 to 1.0 and 1.000005 to 2.0 become 0.5
                // to 2.0.
                if( !merged.overlapsWithDelta(next, 1e-05) )
                {
                    ret.add( merged );
                    merged = next;
                }
                else
                {
                    merged = merged.union( next );
                }
            }

            ret.add( merged );
        }

        return ret;
    }

}
