package bratenia.ccma.model.math;

import bratenia.ccma.batch.wizard.BatchSettings;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.PhValue;

import java.util.Set;
import java.util.SortedMap;

public class FidMerger
{
    /**
     * Merges the analytes of specProfile, recalibrated to targetPh, into a copy of baseProfile and
     * returns that copy. specProfile is changed along the way, because analytes are detached from
     * it.
     */
    public static MetaProfile mergeFids(MetaProfile baseProfile,
                                        boolean wipeSpectrumProfile,
                                        boolean ignoreFit,
                                        boolean concentrationLock,
                                        boolean transformationLock,
                                        boolean peakAnnotationRemoval,
                                        Spectrum2 idealSpectrum,
                                        MetaProfile specProfile,
                                        Set<Compound> compounds,
                                        PhValue targetPh
                                        )
    {
        //Filter analytes
        //Keep only user selected analytes
        Set<Compound> concsToRetain = specProfile.getConcs();

        // This mutates whatever set getConcs returns. If that is the live key set, removals here
        // also reach specProfile.
        concsToRetain.retainAll( compounds );

        //Go through analytes in spec profile
        for( Compound compound : specProfile.getConcs() )
        {
            //Keep only analytes in compound set
            if( !concsToRetain.contains( compound ) )
            {
                //Discard other analytes
                specProfile.detachConc( compound );
            }
        }

        // With ignoreFit set, analytes already present in the base profile keep their base values.
        if ( ignoreFit ) {
        //go through analytes in specProfile
            for( Compound compound : specProfile.getConcs() )
            {
                //if the analyte is already in the base profile
                if( baseProfile.containsConc( compound ) )
                {
                    //discard
                    specProfile.detachConc( compound );
                }
            }
        }

        // Apply the target pH to a copy of the ideal spectrum and shift the profile from its pH
        Spectrum2 calibratedSpectrum = new Spectrum2(idealSpectrum);

        // The pH must be read before setPh overwrites it, because the shift is computed from the
        // old value to the target.
        double pHSpectrum = calibratedSpectrum.getPh().getValue();
        calibratedSpectrum.setPh(targetPh);

        MetaProfile calibratedProfile = PhChangeUtils.applyPhChange(
                calibratedSpectrum,
                specProfile,
                pHSpectrum,
                PhChangeUtils.deltaForPhShift(calibratedSpectrum, pHSpectrum)
                );

        specProfile = null;

        //Copy base profile
        MetaProfile outputProfile = new MetaProfile(baseProfile);

        if ( wipeSpectrumProfile ) {
            outputProfile.detachAll();
        }

        // replace any existing concentration of the calibrated analytes
        for( Compound compound : calibratedProfile.getConcs() ) {

            // Clears old entries so that values from the calibrated profile replace them instead
            // of mixing with them.
            outputProfile.detachConc( compound );

        }

        //copy all analytes, with their annotations; with peakAnnotationRemoval set, without their peak annotations
        final SortedMap<Compound, Annotations> annotations = calibratedProfile.getAllAnnotations();
        if ( peakAnnotationRemoval ) {
            annotations.replaceAll(( compound, annot ) -> annot.withPeakAnnotated( false ));
        }
        outputProfile.updateAnnotations( annotations );

        if ( !concentrationLock ) {
            outputProfile.setConcentrations( calibratedProfile.getConcentrations() );
        } else {
            // Concentrations are re-created from value and estimated flag, unlocked. The
            // annotations of analytes that were locked are copied with locked set to false.
            calibratedProfile.getConcentrations().forEach((compound, concentration) -> {
                outputProfile.setConcentration(compound, Concentration.ofMmol(concentration.getValue(), concentration.isEstimated()) );

                if ( concentration.isLocked() )
                {
                    Annotations annot = calibratedProfile.getAnnotations(compound);

                    if ( annot != Annotations.DEFAULT )
                    {
                        outputProfile.setAnnotations(compound, annot.withLocked( false ));
                    }
                }
            });
        }

        if( !transformationLock ) {
            outputProfile.putAllXforms(calibratedProfile.getTransformations());
        } else {
            // Transformations are re-created with locked set to false.
            calibratedProfile.forEachXform(( cluster, transformation ) -> {
                outputProfile.setXform( cluster, Factor.of( transformation.getValue(), transformation.isEstimated(), false /* locked */ ) );
            });
        }

        return outputProfile;
    }

    public static MetaProfile mergeFidsFromConfig(BatchSettings batchConfig,
            MetaProfile baseProfile,
            Spectrum2 idealSpectrum)
    {
            return FidMerger.mergeFids(
                baseProfile,
                batchConfig.isWipeProfile(),
                batchConfig.isIgnoreFit(),
                batchConfig.isRemoveConcLocks(),
                batchConfig.isRemoveTransfLocks(),
                batchConfig.isRemovePeakAnnotations(),
                idealSpectrum,
                batchConfig.getProfile(),
                batchConfig.getCompounds(),
                batchConfig.getSpectrum().getPh()
                );
    }
}
