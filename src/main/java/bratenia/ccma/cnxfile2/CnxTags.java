package bratenia.ccma.cnxfile2;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The element names of a legacy CNX spectrum.stat stream. An element of this set whose
 * attributes the reader does not use is expected and not reported.
 */
final class CnxTags
{
    private CnxTags()
    {
    }

    /**
     * Names match exactly and case-sensitively, so "Spectrum" is not known. The set is immutable
     * and shared by every caller.
     */
    private static final Set<String> TAGS = ImmutableSet.of("cmxfile", "spectrum",
        "baselineCorrection", "chemicalShiftIndicator", "comment", "concentrationMMol", "definingConcMM", "description", "driftCorrection", "effectHistory", "exponential", "exponentialFidWeighting", "firstDelay", "firstPhase", "freqDomainSize", "height", "knot", "mainHeightSi", "mainLocationPpm", "mainWidthSw", "numberOfPoints", "numberOfTransients", "ph", "phasing", "pixelLocation", "productionDate", "pulseSequence", "refDeconvolution", "refName", "refVersion", "referenceCSI", "reverseSpectrum", "spectralWidth", "spectrometerFrequency", "spectrumStats", "temperatureKelvin", "uniqueID", "waterDeletion", "width", "zeroPhase");

    /** Whether the element name belongs to the spectrum.stat vocabulary. */
    static boolean isKnown(final String tag)
    {
        // A null name counts as unknown.
        return tag != null && TAGS.contains(tag);
    }
}
