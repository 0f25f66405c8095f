package bratenia.ccma.application.activation;

import bratenia.ccma.license.LicenseFeature;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the evaluation (unactivated) edition refuses in the jobs of the Profiler, Customizer, Library Manager and
 * Reference Editor: the program installs Activation.UNLICENSED for the evaluating user and asks it for these
 * features before a save (SaveCompoundFileTask, SaveProfileCommand), the simulated .pack export (LibManMenuBar),
 * spectral binning and the restricted fit.
 */
class EvaluationEditionTest
{
    @Test
    void evaluationRefusesSavingCompoundsAndProfilesAndAuthoring()
    {
        // Each failing assertion names its feature, so one run reports which feature became
        // available.
        for (LicenseFeature refused : new LicenseFeature[] {LicenseFeature.CUSTOMIZER_SAVE, LicenseFeature.PROFILER_SAVE,
                LicenseFeature.CMX_AUTHORING, LicenseFeature.PROFILER_SPECTRAL_BINNING, LicenseFeature.PROFILER_DM_EXPORT,
                LicenseFeature.PROFILER_BATCH_EDIT})
            assertFalse(Activation.UNLICENSED.hasFeature(refused), refused.name());
    }

    @Test
    void evaluationKeepsRestrictedFittingAndSimulatorSave()
    {
        // The evaluation edition must keep these; a change to UNLICENSED's features shows up here.
        assertTrue(Activation.UNLICENSED.hasFeature(LicenseFeature.PROFILER_RESTRICTED_FITTING));
        assertTrue(Activation.UNLICENSED.hasFeature(LicenseFeature.SIMULATOR_SAVE));
    }
}
