/*
 * Loads a 1D spectrum from an Mnova file and exposes it as a SpectrumFile through the open
 * factory, which returns null whenever loading fails. Construction checks the path and then calls
 * load, which uses findSpectrum to walk pages, page items and spectrum lists until it reaches the
 * first uncompressed 1D frequency-domain spectrum. load then copies the axis frequency, sweep
 * width and scale into fields and decodes the float data into the points array that getTraces
 * returns. Most acquisition metadata getters return fixed sentinel values instead of reading the
 * file.
 */
package bratenia.ccma.mnova;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class MnovaReader
    extends SpectrumFile
{
    /**
     * Fatal error reported when the file holds no uncompressed 1D frequency-domain spectrum.
     */
    private static class UncompressedError implements ConversionError
    {

        @Override
        public String getDescription()
        {
            String marketingName = BuildInfo.getMarketingName();
            return ConverterMessages.printf( ConverterMessages.convErrorMnovaCompressedDesc$, marketingName );
        }

        @Override
        public boolean isFatal()
        {
            return true;
        }

    }

    /**
     * Any Throwable is caught here, including the IllegalArgumentException raised by the path
     * check and the RuntimeException that wraps load's IOException, so callers must check for
     * null.
     */
    public static final SpectrumFile open( Path path )
    {
        try
        {
            return new MnovaReader( path );
        }
        catch( Throwable t )
        {
            // the file is not usable, so log the error and return no reader
            Log.printThrowable( t );
            return null;
        }
    }

    /**
     * A null path short-circuits to false before any Files call is made. The extension is
     * compared, dot included, with String.equals against whatever FileUtils.getExtension returns.
     */
    public static final boolean isMnovaFile( Path path )
    {
        return path != null && Files.exists( path ) && !Files.isDirectory( path ) &&
               FileUtils.getExtension( path ).equals( ".mnova" );
    }

    public static final BaselineOptionsView createReader()
    {
        return new MnovaOptionsView();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                                  INSTANCE
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // default to 'everything shown' if we can't figure that out from the data
    private double maxValue = Double.MAX_VALUE;
    /**
     * sweepWidth and offset stay at -1.0 and points stays null until load assigns them.
     */
    private double sweepWidth = -1.0;
    private double offset = -1.0;
    private Complex[] points = null;

    private MnovaReader( Path path )
    {
        // Fails with IllegalArgumentException for paths that isMnovaFile rejects, before the file
        // is opened.
        Preconditions.checkArgument( isMnovaFile( path ) );
        try
        {
            load( path );
        }
        catch( IOException e )
        {
            // The IOException is wrapped in an unchecked exception so it can leave the
            // constructor, where open catches it.
            throw new RuntimeException( e );
        }
    }

    @Override
    public double getSweepWidth()
    {
        return sweepWidth;
    }

    @Override
    public double getObservationFrequency()
    {
        // Returns the axis frequency that load stored in offset, not a separately read observation
        // frequency.
        return offset;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                             NOT ADDRESSED
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public long getAcquisitionDate()
    {
        // These metadata getters return -1, an empty string or PLACEHOLDER as fixed sentinels,
        // because load reads only the spectrum data and its axis.
        return -1;
    }

    @Override
    public String getPulseSequence()
    {
        return PLACEHOLDER;
    }

    @Override
    public int getTransients()
    {
        return -1;
    }

    @Override
    public double getAcquisitionTemp()
    {
        return -1;
    }

    @Override
    public double getFirstDelay()
    {
        return -1;
    }

    @Override
    public String getTitle()
    {
        return "";
    }

    /**
     * Returns the scale derived from the spectrum axis, or the whole length of the spectrum when the axis gives none.
     */
    @Override
    public double getScale()
    {
        return maxValue;
    }

    @Override
    public Complex[] getTraces()
    {
        // Returns the array that load built, not a copy, so any changes made by a caller are seen
        // by later callers.
        return points;
    }

    @Override
    public boolean isComplex()
    {
        // Reports false even though the traces are Complex values.
        return false;
    }

    /**
     * Header entries are not read from Mnova files.
     */
    @Override
    public List<CorrectionFilter> getHeaderEntries()
    {
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                                 PRIVATE
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void load( Path path ) throws IOException
    {
        // try-with-resources closes the channel on every exit, including the IOExceptions thrown
        // inside the block.
        try( FileChannel chan = FileChannel.open( path, StandardOpenOption.READ ) )
        {
            MnovaFormat.Spectrum spectrum = findSpectrum( chan );
            // Axis index 1 is the one used for frequency, width and point count. The null check on
            // spectrum comes first so that spectrum.axes is never read from null.
            MnovaFormat.Axis axis = spectrum == null ? null : spectrum.axes[1];
            
            if( spectrum == null || axis == null )
            {
                // The fatal UncompressedError is recorded in the inherited currentReader field
                // before throwing, so the error object is set whenever this branch runs.
                this.currentReader = new UncompressedError();
                throw new IOException( "No uncompressed 1D spectrum available" );
            }

            offset = axis.frequency;
            sweepWidth = axis.sweepWidth;
            if( axis.shift != 0.0f )
            {
                // The shift is converted from frequency units to points and added to the last
                // point index, then normalised by the point count. For example, with 1000 points,
                // a shift of 50 and a sweep width of 5000, this gives 999 + 10 = 1009, and 1009 /
                // 1000 = 1.009.
                maxValue = axis.pointCount - 1 + axis.shift * axis.pointCount / axis.sweepWidth;
                maxValue /= axis.pointCount;
            }

            // dataSize must cover 4 bytes per point for real-only data and 8 bytes per point
            // otherwise. If it does not, getFloat throws BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.allocate( spectrum.dataSize );
            // A byteOrder of 0 means big endian, and any other value means little endian.
            buffer.order( spectrum.byteOrder == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN );

            chan.position( spectrum.dataOffset );
            chan.read( buffer );
            // read advances the buffer's position, so rewind resets it to 0 and the floats below
            // are read from the start of the data.
            buffer.rewind();

            boolean frequencyDomain = spectrum.domain == 0;
            // Real-only data is accepted only in the frequency domain. It holds one float per
            // point and is turned into points by fidFromSignal.
            if( spectrum.realOnly )
            {
                if( !frequencyDomain )
                {
                    throw new IOException( "expecting freq domain data!" );
                }
                double[] real = new double[axis.pointCount];
                for( int i = 0; i < axis.pointCount; i++ )
                {
                    real[i] = buffer.getFloat();
                }
                points = FidUtils.fidFromSignal( real );
            }
            else if( frequencyDomain )
            {
                double[] real = new double[axis.pointCount];
                double[] imaginary = new double[axis.pointCount];
                // The floats are stored as interleaved real and imaginary pairs. applyPhaseRamp,
                // with a default Phasing, fills corrected from both parts, and only corrected is
                // passed on to fidFromSignal.
                double[] corrected = new double[axis.pointCount];
                for( int i = 0; i < axis.pointCount; i++ )
                {
                    real[i] = buffer.getFloat();
                    imaginary[i] = buffer.getFloat();
                }
                FidUtils.applyPhaseRamp( new Phasing(), real, imaginary, corrected );
                points = FidUtils.fidFromSignal( corrected );
            }
            else
            {
                points = new Complex[axis.pointCount];
                for( int i = 0; i < axis.pointCount; i++ )
                {
                    // Java evaluates constructor arguments from left to right, so the first float
                    // of each pair becomes the real part.
                    points[i] = new Complex( buffer.getFloat(), buffer.getFloat() );
                }
            }
        }
    }

    /**
     * Returns the first spectrum that is uncompressed, one-dimensional and in the frequency
     * domain, in order of page, then item, then spectrum. It returns null if no spectrum
     * qualifies, including when the header lists no pages.
     */
    private MnovaFormat.Spectrum findSpectrum( FileChannel chan ) throws IOException
    {
        MnovaFormat.Spectrum spectrum = null;

        MnovaFormat.FileHeader header = MnovaFormat.readHeader( chan );
        for( int i = 0; i < header.pageCount; i++ )
        {
            MnovaFormat.Page page = MnovaFormat.readPage( chan, header, i );
            for( int j = 0; j < page.itemCount; j++ )
            {
                MnovaFormat.PageItem item = MnovaFormat.readItem( chan, page, j );

                // only items of this type hold spectra
                if( item.type == 109 )
                {
                    MnovaFormat.SpectrumList series = MnovaFormat.readSpectrumList( chan, item );
                    for( int k = 0; k < series.spectrumCount; k++ )
                    {
                        MnovaFormat.Spectrum candidate = MnovaFormat.readSpectrumEntry( chan, series, k ).spectrum;

                        boolean is1D = candidate.dimensionCount == 1;
                        boolean isFreq = candidate.domain == 0;
                        // A candidate is chosen only if all three conditions hold; the branches
                        // below log the first reason a candidate is rejected.
                        boolean tryThis = !candidate.compressed && is1D && isFreq;

                        String msg = "Page " + i + ", item " + j + ", spectrum " + k + ": ";

                        if( tryThis )
                        {
                            msg += "chose this spectrum to convert.";
                            spectrum = candidate;
                            Log.logObject( msg );
                            // This break leaves only the spectrum loop. The null checks after the
                            // item and page loops are what stop the outer two loops once a
                            // spectrum is found.
                            break;
                        }
                        else if( candidate.compressed )
                        {
                            msg += "we don't know how to uncompress this spectrum!";
                        }
                        else if( !is1D )
                        {
                            msg += "this is not a 1D spectrum!";
                        }
                        else if( !isFreq )
                        {
                            msg += "this spectrum is not in the frequency domain!";
                        }
                        else
                        {
                            msg += "unexpected error!";
                        }

                        // Every rejected candidate is logged with its position and reason, which
                        // helps explain an UncompressedError later.
                        Log.logObject( msg );
                    }
                }
                if( spectrum != null )
                {
                    break;
                }
            }
            if( spectrum != null )
            {
                break;
            }
        }

        return spectrum;
    }
}
