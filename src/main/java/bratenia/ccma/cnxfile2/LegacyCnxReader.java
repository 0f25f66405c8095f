/*
 * Static entry points that each open a legacy CNX file, read one kind of content from it, and
 * dispose the file before returning. Each must be called off the FX thread. Each returns null when
 * the file cannot be opened or the needed section is missing or invalid.
 */
package bratenia.ccma.cnxfile2;

import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.library.Compound;
import bratenia.ccma.library.CompoundLibrary;
import bratenia.ccma.library.PeakDataConverter;
import bratenia.ccma.cluster.key.PeakKey;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;
import java.util.Map;

public class LegacyCnxReader
{
    /**
     * Returns the CnxDetails held by the version section, or null.
     */
    public static CnxDetails readHeader(Path file)
    {
        FxThread.assertThread(false);

        CnxDetails cnxDetails = null;
        LegacyCnxFile cnxFile = LegacyCnxFile.open(file);
        if (cnxFile != null)
        {
            VersionInfoReader version = cnxFile.getVersionInfo();
            if (version != null)
            {
                cnxDetails = version.getVersionInfo();
            }
            cnxFile.dispose();
        }

        return cnxDetails;
    }

    /**
     * Builds a MetaProfile from concentrations and peak factors. All three sections must be
     * readable; if the library is null, an empty profile is still returned.
     */
    public static MetaProfile readDataset(Path file)
    {
        FxThread.assertThread(false);

        MetaProfile profile = null;
        LegacyCnxFile cnxFile = LegacyCnxFile.open(file);
        if (cnxFile != null)
        {
            ConcentrationInfo concentrationInfo = cnxFile.getConcentrationInfo();
            TransformInfo transformInfo = cnxFile.getTransformInfo();
            AnalysisInfo analysisInfo = cnxFile.getAnalysisInfo();

            if (concentrationInfo != null && transformInfo != null && analysisInfo != null)
            {
                profile = new MetaProfile();

                CompoundLibrary library = analysisInfo.getLibrary();
                if (library != null)
                {
                    // Maps library compound ids to compound objects. Ids missing from this map are
                    // skipped in both loops below.
                    Map<Long, bratenia.ccma.compound.Compound> compoundMap = PeakDataConverter
                            .convertCompounds(library);

                    // Add concentrations to profile.
                    for (Map.Entry<Long, Double> entry : concentrationInfo.getConcentrationTable()
                            .getConcentrationMap().entrySet())
                    {
                        Long compoundId = entry.getKey();
                        // A null stored value becomes a null concentration instead of being
                        // dropped; stored values are read as millimolar.
                        Concentration concentration = (entry.getValue() == null) ? null : Concentration.ofMmol(entry
                                .getValue());
                        bratenia.ccma.compound.Compound compound = compoundMap.get(compoundId);

                        if (compound != null)
                        {
                            profile.setConcentration(compound.getKey(), concentration);
                        }
                    }

                    // Add factors to profile.
                    for (Map.Entry<PeakKey, Double> entry : transformInfo.getFactorTable().getFactorMap().entrySet())
                    {
                        PeakKey peakKey = entry.getKey();
                        Factor factor = (entry.getValue() == null) ? null : Factor.of(entry.getValue());
                        long compoundId = peakKey.getCompoundId();
                        bratenia.ccma.compound.Compound compound = compoundMap.get(compoundId);
                        // A factor is kept only if its compound exists in both the converted map
                        // and the original library, because the library compound is needed to
                        // translate the group index.
                        Compound libraryCompound = library.getCompound(compoundId);
                        if (compound != null && libraryCompound != null)
                        {
                            final bratenia.ccma.compound.Compound compoundKey = compound.getKey();
                            // The peak key's group index is translated through the library
                            // compound before it forms the ClusterKey.
                            int groupIndex = libraryCompound.groupIndexOf(peakKey.getGroupIndex());
                            ClusterKey key = new ClusterKey(compoundKey, groupIndex);
                            profile.setFactor(key, factor);
                        }
                    }
                }
            }
            cnxFile.dispose();
        }
        return profile;
    }

    /**
     * Loads the spectrum and stamps it with the version section's timestamp. Without version info,
     * the loaded spectrum is discarded and null is returned.
     */
    public static Spectrum2 readSpectrum(Path file)
    {
        FxThread.assertThread(false);

        Spectrum2 spectrum = null;
        LegacyCnxFile cnxFile = LegacyCnxFile.open(file);
        if (cnxFile != null)
        {
            SpectrumInfo spectrumInfo = cnxFile.getSpectrumInfo();
            if (spectrumInfo != null)
            {
                spectrum = spectrumInfo.loadSpectrum();
                if (spectrum != null)
                {
                    VersionInfoReader versionInfo = cnxFile.getVersionInfo();
                    if (versionInfo != null)
                    {
                        spectrum.setTimestamp(versionInfo.getVersionInfo().getTimestamp());
                    }
                    else
                    {
                        spectrum = null;
                    }
                }
            }
            cnxFile.dispose();
        }
        return spectrum;
    }

    /**
     * Returns the compound library from the analysis section, or null.
     */
    public static CompoundLibrary readAnalysis(Path file)
    {
        FxThread.assertThread(false);

        CompoundLibrary library = null;
        LegacyCnxFile cnxFile = LegacyCnxFile.open(file);
        if (cnxFile != null)
        {
            AnalysisInfo analysisInfo = cnxFile.getAnalysisInfo();
            if (analysisInfo != null)
            {
                library = analysisInfo.getLibrary();
            }
            cnxFile.dispose();
        }
        return library;
    }
}
