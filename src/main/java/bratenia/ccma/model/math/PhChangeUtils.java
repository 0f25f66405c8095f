/*
 * Recomputes compound cluster factors for a spectrum moved to a new pH. resolveSpecies finds a
 * compound for an id by trying three sources in order: the options' library cache, the options'
 * match map, and then the shared library database. Database loads are written back into the match
 * map. deltaForPhShift gives the change in the calibration phase value between the spectrum's
 * current pH and a new one, using a copy. applyPhChange resolves each compound of a profile this
 * way and writes adjusted per-cluster factors into a copy of the profile.
 */
package bratenia.ccma.model.math;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.fit.ops.AutofitTask.Options;

import java.util.Map;

public class PhChangeUtils {
    public static Compound resolveSpecies(final Compound id, final Options options) {
        Compound species = null;

        // A null id returns null without touching the database or the options.
        if (id != null) {
            final LibraryDatabase database = LibraryDatabase.getInstance();
            final Map<Compound, LoadedCompound> matches = options.getMatches();
            final CompoundCache library = options.getLibrary();

            if (species == null && library != null) {
                species = library.getEntry(id);

                if (species != null) {
                    //we should be copying the entry to a new species..
                    species = new Compound(species);
                }
            }

            if (species == null) {
                if (matches != null && matches.containsKey(id)) {
                    species = matches.get(id);
                }
            }

            if (species == null) {
                if (database.containsCompound(id)) {
                    final LoadedCompound loaded = database.loadCompound(id);
                    species = loaded;

                    if (species != null && matches != null) {
                        // Database loads go into the match map, so a later call sharing the same
                        // Options finds them in the second step without reloading.
                        matches.put(id, loaded);
                    }
                }
            }

        } // end if

        return species;
    }


    // Works on a copy; the passed in spectrum keeps its original pH.
    public static double deltaForPhShift(final Spectrum2 _spectrum, final double pH) {
        final Spectrum2 spectrum = new Spectrum2(_spectrum);
        final double prev = spectrum.getCalibration().getPhase().valueAt(spectrum.getPh());
        spectrum.setPh(new PhValue(pH));
        final double curr = spectrum.getCalibration().getPhase().valueAt(spectrum.getPh());
        // Example: phase values 0.10 at the old pH and 0.16 at the new one give 0.06; the result
        // is negative when the value falls.
        return (curr - prev);
    }


    // Returns a copy of the profile with every cluster shifted for the new pH

    public static
    MetaProfile applyPhChange(final Spectrum2 _spectrum, final MetaProfile source, final double pH, final double delta) {
        final String tag = "pHChangeUtils";

        final Spectrum2 spectrum = new Spectrum2(_spectrum);
        // Only this copy carries the new pH; _spectrum keeps the old one, so each species can be
        // evaluated under both.
        spectrum.setPh(new PhValue(pH));

        final MetaProfile result  = new MetaProfile(source);

        // The profile copy receives the new factors and is flagged as updating under the tag until
        // the loop ends.
        result.setUpdating(tag, true);

        final MetaProfile profile = new MetaProfile();

        source.getCompounds().forEach(oldKey -> {
            // Each key is resolved with a fresh Options, so no library cache or match map is
            // shared between keys.
            final Compound species = resolveSpecies(oldKey, new Options());

            if (species != null) {
                species.setSpectrum(_spectrum);
                species.setProfile(source);

                // The copy is taken while the species is bound to the old spectrum and the source
                // profile; the species is then rebound to the new-pH spectrum.
                final Compound shifted = new Compound(species);

                species.setSpectrum(spectrum);
                species.setProfile(profile);

                species.forEachCluster(species1 -> {
                    final ClusterKey clusterKey = species.getClusterKey(species1);
                    final double conc1 = species.getShift(species1);
                    final double conc2 = shifted.getShift(species1);
                    // The copy's shift minus the rebound species' shift, plus delta; shifts 3.20
                    // and 3.25 with delta 0.06 give 0.01.
                    final double value = (conc2 - conc1) + delta;

                    final Factor factor = source.getFactor(clusterKey);

                    // Units and type come from the source factor for that cluster key; only the
                    // value is replaced.
                    result.setFactor(clusterKey, Factor.of(value, factor.getUnits(), factor.getType()));
                });
            }
        });


        result.setUpdating(tag, false);

        return result;
    }

}
