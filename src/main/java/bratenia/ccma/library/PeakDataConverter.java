package bratenia.ccma.library;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compound.Compound;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

/**
 * Converts the compounds of a deplib file into {@link Compound}s.
 *
 */
public class PeakDataConverter
{
    // -------------------------------------------------------- INITIALIZATION

    /**
     * Hide the default public constructor.
     */
    private PeakDataConverter()
    {
        throw new UnsupportedOperationException("don't instantiate this");
    }

    // -------------------------------------------------------- Load Peak Data

    /** The display name of the last library that was converted. */
    private static String source = "";

    /**
     * Loads peak data from the given library file into a new map of {@link Compound}s.
     *
     * @return the new map of {@link Compound}s or <code>null</code> if none were found or could be loaded
     */
    public static final Map<Long, Compound> loadPeakData(Path depLibFile)
    {
        // Loading must not run on the FX thread, since it reads and converts a whole file.
        FxThread.assertThread(false);

        Map<Long, Compound> compounds = null;

        //----
        // Open the given deplib file
        //----
        LibraryFile depLibSpec = LibraryFile.open(depLibFile);

        // Any failure, including a partial conversion, leaves the result null, and the file is
        // still closed in the finally block.
        try
        {
            if (depLibSpec == null)
            {
                Log.logObject("ERROR: couldn't read depLibFile");
            }
            else
            {
                // load the library
                var depLibLibrary = depLibSpec.load();

                if (depLibLibrary == null)
                {
                    Log.logObject("ERROR: couldn't read depLibFile");
                }
                else
                {
                    compounds = convertCompounds(depLibLibrary);
                }
            }
        }
        catch (Throwable exception)
        {
            Log.logObjectWithThrowable("Error: couldn't convert " + depLibFile, exception);
            // Throws away a partly built map, so callers only ever get a full result or null.
            compounds = null;
        }
        finally
        {
            if (depLibSpec != null)
            {
                depLibSpec.close();
            }
        }

        return compounds;
    }

    /**
     * Converts the compounds of the given library into {@link Compound}s, keyed by their ids.
     *
     * @param depLibLibrary the library to grab compounds from
     * @return the new map of {@link Compound}s or <code>null</code> if none were found or could be converted
     */
    public static final Map<Long, Compound> convertCompounds(CompoundLibrary depLibLibrary)
    {
        Map<Long, Compound> compounds = Maps.newHashMap();

        for (bratenia.ccma.library.Compound depLibCompound : depLibLibrary)
        {
            // Each compound is caught on its own, so one bad entry is logged and skipped without
            // stopping the rest.
            try
            {
                // do the conversion so each fails/succeeds separately
                Compound compound = convertCompound(depLibCompound);
                // Keyed by CCID, so if two compounds share an id the later one replaces the
                // earlier one in the map.
                compounds.put(depLibCompound.getCCID(), compound);
            }
            catch (Throwable exception)
            {
                Log.logObject("Couldn't import " + depLibCompound.getName() + " because: " + exception.getMessage());
            }
        }

        //
        // Finished
        //
        if (compounds.size() == 0)
        {
            // An empty result becomes null, and the source name is kept from the previous library.
            compounds = null;
        }
        else
        {
            source = depLibLibrary.getDisplayName();
        }

        return compounds;
    }

    /** Gets the display name of the last library that was converted. */
    public static final String getSource()
    {
        return source;
    }

    // -------------------------------------------------------- Convert Peak Data

    /**
     * Produces a new {@link Compound} from the given deplib compound.
     *
     * @param depLibCompound the compound to convert
     * @return a new {@link Compound}, never <code>null</code>
     */
    private static final Compound convertCompound(bratenia.ccma.library.Compound depLibCompound)
    {
        //----
        // Make a Compound from the given library compound
        //----
        CompoundLibrary depLibLibrary = depLibCompound.getLibrary();
        Compound compound = new Compound();

        // name
        compound.setName(depLibCompound.getName());

        // build date
        compound.setTimestamp(depLibLibrary.getBuildDate());

        // uuid
        compound.setUuid(toUuid(depLibCompound));

        // compound id; ids that fit in 32 bits get the default author name
        long ccid = depLibCompound.getCCID();

        // Non-positive ids become -1, the only non-positive value setCompoundNumber accepts.
        if (ccid <= 0)
        {
            ccid = -1;
        }
        else if (fitsIn32Bits(ccid))
        {
            compound.setFormula(CommonMessages.compoundDefaultBrateniaAuthorName$);
        }

        compound.setCompoundNumber(ccid);

        // spectrometer freq
        compound.setPeakWidth(depLibLibrary.getSpectrometerFrequency());

        // pulse sequence, blank if unknown
        PulseSequence pseq = depLibLibrary.getPulseSequence();

        // UNKNOWN is compared by reference and shown as a blank description.
        compound.setPulseSequence(pseq == PulseSequence.UNKNOWN_PULSE_SEQUENCE ? "" : pseq.getName());

        // transformable range
        compound.setRange(depLibLibrary.getTransformablePhRange());

        // lib conc
        compound.setConcentrationExpn(depLibCompound.getLibraryConc());

        // convert peaks next: groups
        int clusterCount = depLibCompound.getClusterCount();
        int groupCount = depLibCompound.getGroupCount();

        for (int g = 0; g < groupCount; ++g)
        {
            // new group
            compound.addDefaultPeak();
        }

        // convert the clusters and their peaks into the groups
        for (int p = 0; p < clusterCount; ++p)
        {
            Cluster depLibCluster = depLibCompound.getClusterById(p);
            // Clusters are looked up by index 0..clusterCount-1, so a gap in that range stops this
            // compound's conversion.
            if (depLibCluster == null) { throw new RuntimeException("couldn't find cluster " + p); }
            // The groups were already created above, so g indexes a peak cluster that exists.
            int g = depLibCompound.groupIndexOf(p);

            // shouldn't ever have a groupless peak with this conversion
            assert (g != -1) : "bad groupless cluster conversion";

            compound.setCenterExpn(g, depLibCluster.getLowerTransformRange());
            compound.setWidthExpn(g, depLibCluster.getUpperTransformRange());

            for (DepLibPeak depLibPeak : depLibCluster)
            {
                compound.addPeak(g, depLibPeak.getCenter(), depLibPeak.getHeight(), depLibPeak.getWidth());
            }
        }

        // did we do it right?
        assert (compound.getPeakCount() == depLibCompound.getPeakCount()) : "wrong total # of peaks";

        // done
        return compound;
    }

    /**
     * Makes a {@link UUID} out of the given deplib compound's group id and compound id.
     *
     * @return the new {@link UUID}
     */
    private static final UUID toUuid(bratenia.ccma.library.Compound compound)
    {
        if (compound == null) { throw new IllegalArgumentException(); }

        //----
        // Get the library's group id
        //----
        long groupId = compound.getLibrary().getLibraryID();

        //----
        // For compound ids that fit in 32 bits, replace a non-legacy group id by the matching legacy one, if any
        //----
        long compoundId = compound.getCCID();

        // Only 32-bit compound ids get a legacy group id; an id that is already legacy is kept as
        // it is.
        if (fitsIn32Bits(compoundId) && !isLegacyGroupId(groupId))
        {
            CompoundLibrary library = compound.getLibrary();
            DoubleRange transformRange = library.getTransformablePhRange();
            double spectFrequency = library.getSpectrometerFrequency();
            int legacyId = matchPulseSequence(spectFrequency, transformRange);

            if (legacyId != -1)
            {
                groupId = legacyId;
            }
        }

        //----
        // Convert the legacy group ids to groups
        //----
        long conversionShift = 1000000L;
        // For example, legacy group 30 gives an upper half of 30,000,000, and CCID 1234 gives
        // UUID(30000000, 1234).
        long adjustedGroup = groupId * conversionShift;

        //----
        // Make a new UUID
        //----
        long longLower = compoundId;
        long longUpper = adjustedGroup;

        // The UUID depends only on the group and the CCID, so converting the same compound again
        // gives the same UUID.
        UUID uuid = new UUID(longUpper, longLower);

        //----
        // Return the new UUID
        //----
        return uuid;
    }

    /**
     * Gets whether or not the given ID takes 32 bits or less.
     *
     * @param id to check
     * @return <code>true</code> if the id fits in 32 bits
     */
    private static final boolean fitsIn32Bits(long id)
    {
        boolean lessThan32Bits = false;

        // check <= 32
        long shifted = id >> 32;
        // The int cast keeps only bits 32..63 of the original value; for ids that shift to values
        // below 2^31 this is the same as checking the whole shifted value.
        int shiftedInt = (int)shifted;

        if (shiftedInt == 0)
        {
            lessThan32Bits = true;
        }

        return (lessThan32Bits);
    }

    /** Maps a spectrometer frequency and transformable range to a legacy group id, or -1 if none matches. */
    private static final int matchPulseSequence(double spectrometerFrequency, DoubleRange transformRange)
    {
        int legacyId = -1;

        // A null range never matches, so the group id is left unchanged.
        if (transformRange != null)
        {
            DoubleRange transRange1 = new DoubleRange(4, 9);
            DoubleRange transRange2 = new DoubleRange(6, 8);
            // Frequencies and range ends are compared within a tolerance, because exact equality
            // on doubles from a file could miss.
            double epsilon = 0.0001;

            if (Math.abs(spectrometerFrequency - 400) < epsilon)
            {
                if (transformRange.equalsWithDelta(transRange1, epsilon))
                {
                    legacyId = 90;
                }
                else if (transformRange.equalsWithDelta(transRange2, epsilon))
                {
                    legacyId = 100;
                }
            }
            else if (Math.abs(spectrometerFrequency - 500) < epsilon)
            {
                if (transformRange.equalsWithDelta(transRange1, epsilon))
                {
                    legacyId = 30;
                }
                else if (transformRange.equalsWithDelta(transRange2, epsilon))
                {
                    legacyId = 40;
                }
            }
            else if (Math.abs(spectrometerFrequency - 600) < epsilon)
            {
                if (transformRange.equalsWithDelta(transRange1, epsilon))
                {
                    legacyId = 10;
                }
                else if (transformRange.equalsWithDelta(transRange2, epsilon))
                {
                    legacyId = 20;
                }
            }
            else if (Math.abs(spectrometerFrequency - 700) < epsilon)
            {
                if (transformRange.equalsWithDelta(transRange1, epsilon))
                {
                    legacyId = 50;
                }
                else if (transformRange.equalsWithDelta(transRange2, epsilon))
                {
                    legacyId = 60;
                }
            }
            else if (Math.abs(spectrometerFrequency - 800) < epsilon)
            {
                if (transformRange.equalsWithDelta(transRange1, epsilon))
                {
                    legacyId = 70;
                }
                else if (transformRange.equalsWithDelta(transRange2, epsilon))
                {
                    legacyId = 80;
                }
            }
        }

        return legacyId;
    }

    /** Gets whether the given id is one of the legacy group ids. */
    private static final boolean isLegacyGroupId(long id)
    {
        // Must stay in step with the ids that matchPulseSequence returns.
        return id == 10 || id == 20 || id == 30 || id == 40 || id == 50 || id == 60 || id == 70 || id == 80 || id == 90
               || id == 100;
    }
}
