package bratenia.ccma.binning2;

import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;

/**
 * helper class for building bins
 */
public final class BinBuilder
{
    // the mapping used for building bins
    private SortedMap<String, SortedMap<DoubleRange, Integer>> binsByCategory = Maps.newTreeMap();

    /**
     * creates an empty bin builder
     */
    private BinBuilder()
    { /* do nothing */ }


    /**
     * creates the bins for the given config
     */
    public static List<Bin> buildBins( final BinningConfig cfg, CancelCheck b, ProgressListener f1 )
    {
        // The assertion passes false, so this must not run on the FX thread, which lets the set
        // lookup below hand its work to that thread.
        FxThread.assertThread( false );

        // handle invalid params
        if ( cfg == null )
        {
            throw new IllegalArgumentException( "recieved null config!" );
        }
        final CancelCheck cb = b == null ? CancelCheck.NONE : b;
        final ProgressListener f = f1 == null ? ProgressListener.NONE : f1;

        // build bins
        List<Bin> ret = null;
        // A method with no case here leaves ret null and returns it.
        switch ( cfg.getMethod() )
        {
            case STANDARD:
                ret = standardBins( cfg.getSizeBins(), cfg.getBinningRange(), cfg.isNumberOfBins(), cb, f );
                break;

            case TARGETED:
                // fetch the compound set through an FxSupplier
                final SetLibrary cl = LibraryDatabase.getCompoundSets();
                final UUID compoundSetId = cfg.getCompoundSetId();
                class GetSetFunc extends FxSupplier
                {
                    public CompoundSet getCompoundSet()
                    {
                        assert cl.contains(compoundSetId);
                        return cl.get(compoundSetId);
                    }

                    @Override
                    public Object compute()
                    {
                        return getCompoundSet();
                    }
                }
                // The compound set is read through an FxSupplier so the library is only touched on
                // the FX thread, while the search below stays off it.
                final CompoundSet compoundSet = (CompoundSet) new GetSetFunc().evaluate();

                // pass to library and then bin the peaks
                Set<Compound> peaksByCmpnd = LibraryDatabase.getInstance().findCompounds( compoundSet, cb, new SubProgressMonitor(f, 0.9) );
                if( peaksByCmpnd == null || peaksByCmpnd.isEmpty() )
                {
                    ret = Collections.emptyList();
                }
                else
                {
                    ret = binFromPeaks( peaksByCmpnd, cb, new SubProgressMonitor(f, 0.1) );
                }
                break;

            case CUSTOM:
                throw new IllegalStateException("BinBuilder does not apply to" + "custom binning.");
        }

        return ret;
    }

    /**
     * creates the standard bins for the given range
     */
    static List<Bin> standardBins( final double binSize, final DoubleRange range, final boolean exactNumberOfBins,
                                   CancelCheck b1, ProgressListener f1 )
    {
        // handle invalid params
        final CancelCheck b = b1 == null ? CancelCheck.NONE : b1;
        final ProgressListener f = f1 == null ? ProgressListener.NONE : f1;

        // add bins from highest to lowest value
        BinBuilder builder = new BinBuilder();
        double high = range.upperValue();
        final double lowLimit = range.lowerValue();
        // Bins are cut from the top down, and the first bin is clipped at the lower limit when the
        // range is shorter than one bin.
        double low = Math.max( high - binSize, lowLimit );
        int binIndex = 0;
        // The expected step count is the rounded number of bins, for example a range of 10 with a
        // bin size of 0.04 gives 250.
        ProgressCounter counter = new ProgressCounter( new SubProgressMonitor(f, 0.15), (int) Math.round( range.length() / binSize ) );
        // The loop stops once low drops below the limit, which leaves a remainder from high down
        // to lowLimit for the step below.
        for( ; low >= lowLimit && !b.isCancelled(); high = low, low -= binSize )
        {
            builder.addBin( "**standard bin**", new DoubleRange( high, Math.max( lowLimit, low ) ), binIndex );
            counter.increment();
            binIndex++;
        }

        // add final bin
        if( high > lowLimit && !b.isCancelled() )
        {
            boolean addBin;
            if( exactNumberOfBins )
            {
                long testBins = Math.round( range.length() / binSize );
                // In exact-count mode a remainder bin is added only when the loop fell short of
                // the rounded count, so a tiny remainder can instead be left out.
                addBin = testBins != builder.binsByCategory.get( "**standard bin**" ).size();
            }
            else
            {
                // Otherwise a remainder narrower than 0.0001 is dropped, because validateBins
                // would reject a bin that small.
                addBin = Math.abs( lowLimit - high ) >= 0.0001;
            }
            if( addBin )
            {
                builder.addBin( "**standard bin**", new DoubleRange( high, lowLimit ), binIndex );
            }
        }

        // collect the bins
        return builder.collectStandardBins( b, new SubProgressMonitor(f, 0.85) );
    }

    /**
     * creates targeted bins from the peaks in the vector
     */
    static List<Bin> binFromPeaks( final Set<Compound> vector, CancelCheck b1, ProgressListener f1 )
    {
        // handle invalid params
        BinBuilder builder = new BinBuilder();
        final CancelCheck b = b1 == null ? CancelCheck.NONE : b1;
        final ProgressListener f = f1 == null ? ProgressListener.NONE : f1;

        // set up the reference spectrum used to compute the peak profiles
        Spectrum2 spectrum = Spectrum2.create(800.0);
        // The reference spectrum is 800 MHz and 12000 Hz wide; its digital resolution is 1.5 times
        // the frequency divided by 12000, so 1.5 × 800 / 12000 = 0.1 Hz per point.
        spectrum.setSpectralWidth(12000.0);
        final double hzResolution = 1.5 * spectrum.getFrequency() / 12000.0;
        spectrum.setFreqDomainSize( (int) Math.round( spectrum.getSpectralWidth() / hzResolution ) );
        spectrum.setScale( 100d );

        // add a bin for every peak in the dataset
        ProgressCounter counter = new ProgressCounter( new SubProgressMonitor(f, 0.5), vector.size() );
        for( Compound compound : vector )
        {
            if( b.isCancelled() )
            {
                break;
            }
            // Cancelling stops the adding of peaks but still collects whatever was already added.
            builder.addPeakBins( compound, spectrum );
            counter.increment();
        }

        // collect the bins
        return builder.collectTargetedBins( b, new SubProgressMonitor(f, 0.5) );
    }


    // helper method to add the bin to the map
    private void addBin( String category, DoubleRange range, int index )
    {
        SortedMap<DoubleRange, Integer> current;
        if( binsByCategory.containsKey( category ) )
        {
            current = binsByCategory.get( category );
        }
        else
        {
            // A new category gets a sorted map, so ranges within a category iterate in DoubleRange
            // order.
            current = Maps.newTreeMap();
        }
        // An equal range within the same category replaces the earlier index instead of making a
        // second bin.
        current.put( range, index );
        binsByCategory.put( category, current );
    }


    // computes a compound's profile at its high and low range limits and expands the bin to encompass them
    private void addPeakBins( Compound compound, Spectrum2 spectrum )
    {
        Preconditions.checkNotNull( compound );
        Preconditions.checkNotNull( spectrum );
        DoubleRange range = compound.getRange();

        // compute a profile at low and high range limits
        Compound lowCmp = new Compound( compound );
        // Profiles are computed on copies at each end of the compound's allowed range, so the
        // original compound is left unchanged.
        PhValue lowerPh = new PhValue( range.lowerValue().doubleValue() );
        spectrum.setPh( lowerPh );
        lowCmp.computeProfile( spectrum );

        Compound highCmp = new Compound( compound );
        PhValue upperPh = new PhValue( range.upperValue().doubleValue() );
        spectrum.setPh( upperPh );
        highCmp.computeProfile( spectrum );

        int clusters = compound.getClusterCount();
        for( int c = 0; c < clusters; c++ )
        {
            // The cast assumes every compound here is a PeakClusterSet, and clusters with no peaks
            // get no bin.
            if( ((PeakClusterSet) compound).getPeakCount( c ) <= 0 )
            {
                continue;
            }

            // compute the peak range given the high and low range limits of the peak, and create a bin
            DoubleRange binRange = computeShiftedRange( spectrum, lowCmp, c ).union( computeShiftedRange( spectrum, highCmp, c ) );
            // Infinite ranges come from clusters with no usable range information and are skipped
            // rather than turned into a bin.
            if( !binRange.isInfinite() )
            {
                addBin( compound.getName(), binRange.toDoubleRange(), c );
            }
        }
    }


    // helper method for computing the range of a peak's model at minimum and maximum, +/- a given added value
    private DoubleRange computeShiftedRange( final Spectrum2 spectrum, Compound compound, final int peak )
    {
        double lowAdj, highAdj;
        DoubleRange currentRange = compound.getClusterRange( peak );
        double currentCenter = compound.getClusterCenter( peak );
        if( currentRange.isInfinite() )
        {
            // when there is no range info, the peak position itself is used for the adjustment
            lowAdj = currentCenter;
            highAdj = currentCenter;
        }
        else
        {
            lowAdj = currentRange.lowerValue();
            highAdj = currentRange.upperValue();
        }
        // The cluster factor on the copy is set to baseline before its range is measured.
        compound.setClusterFactor( peak, Factor.BASELINE );
        DoubleRange baseRange = computeBaseRange( spectrum, compound, peak );

        // shift the base range by each limit's offset from the peak center and return the union of both
        double lowShift = lowAdj - currentCenter;
        double highShift = highAdj - currentCenter;
        // The base range is moved so it is centered on each end of the cluster range in turn. For
        // example, with a center of 1.30, limits of 1.28 and 1.33, and a base of 1.29 to 1.31, the
        // shifted ranges are 1.27 to 1.29 and 1.32 to 1.34, and their union covers both.
        return new DoubleRange( baseRange.lowerValue() + lowShift, baseRange.upperValue() + lowShift )
                .union( new DoubleRange( baseRange.lowerValue() + highShift, baseRange.upperValue() + highShift ) );
    }


    // helper method for computing the default range or a peaks model at the baseline
    private DoubleRange computeBaseRange( final Spectrum2 spectrum, Compound compound, final int peak )
    {
        DoubleRange range = null;

        final int peakCount = ((PeakClusterSet) compound).getPeakCount( peak );
        if( peakCount <= 2 )
        {
            // for two or fewer peaks, just take an aggregate of their individual ranges
            for( int p = 0; p < peakCount; p++ )
            {
                final double position = compound.getPeakPosition( peak, p );
                final double width = compound.getPeakWidth( peak, p ) * spectrum.getLineWidthScale();
                final double widthPpm = spectrum.convertWidth( Unit.PTS, Unit.PPM, width );
                // Each peak range is built from its position and its width in ppm, with the width
                // scaled by the spectrum's line-width scale and the constant 0.8 passed to
                // createPeakRange.
                DoubleRange _range = RangeFactory.createPeakRange( position, widthPpm, 0.8 );
                if( range != null )
                {
                    range = range.union( _range );
                }
                else
                {
                    range = _range;
                }
            }

            if( range == null )
            {
                // there was no range for this peak, so we create an infinite placeholder
                range = DoubleRange.INFINITE;
            }
        }
        else
        {
            // otherwise take the range at baseline using the current operation mode
            range = compound.getRange( peak, compound.getMethod() == FitStyle.REGION_BASED );
        }

        assert range != null;
        return range;
    }


    // collects bins added for standard binning
    private List<Bin> collectStandardBins( CancelCheck b, ProgressListener f )
    {
        SortedSet<Bin> bins = Sets.newTreeSet();
        if( !binsByCategory.isEmpty() )
        {
            // standard binning only has one category
            assert binsByCategory.size() == 1 : "standard binning should only have one category";
            // Standard bins always use this single category key, so any other key would be ignored
            // here.
            Set<DoubleRange> ranges = binsByCategory.get( "**standard bin**" ).keySet();
            ProgressCounter counter = new ProgressCounter( f, ranges.size() );
            for( DoubleRange range : ranges )
            {
                if( b.isCancelled() )
                {
                    break;
                }
                // add the bin
                DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(5);
                df.setMaximumFractionDigits(5);
                // The label is the range's midpoint written to five decimal places, so two ranges
                // that share a midpoint get the same label but stay distinct because their ranges
                // differ.
                String mid = df.format( (range.lowerValue() + range.upperValue()) / 2 );
                bins.add( new Bin( ProfilerMessages.printf( ProfilerMessages.binningMidPointBinName$, mid ), range ) );
                counter.increment();
            }
        }

        // The list comes back in Bin order (the reverse of compareRange).
        return new LinkedList<Bin>( bins );
    }

    // collects bins added for targeted binning
    private List<Bin> collectTargetedBins( CancelCheck b, ProgressListener f )
    {
        // build the target bins
        SortedSet<Bin> bins = Sets.newTreeSet();
        ProgressCounter counter = new ProgressCounter( f, binsByCategory.size() );
        categories:
        for( String category : binsByCategory.keySet() )
        {
            SortedMap<DoubleRange, Integer> ranges = binsByCategory.get( category );
            for( DoubleRange range : ranges.keySet() )
            {
                if( b.isCancelled() )
                {
                    break categories;
                }
                // use the integer stored in this map as the sort key
                int index = ranges.get( range );

                // create the bin
                bins.add( new TargetedBin( category, index, range ) );
            }
            counter.increment();
        }

        return new LinkedList<Bin>( bins );
    }


}
