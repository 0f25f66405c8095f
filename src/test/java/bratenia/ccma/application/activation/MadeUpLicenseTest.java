package bratenia.ccma.application.activation;

import bratenia.ccma.license.binding.LicenseBinding;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * License Activation > Browse...: the dialog reads the chosen file (LicenseBinding) and validates it
 * (Activation.validateLicense); a made-up licence file is refused.
 */
class MadeUpLicenseTest
{
    @TempDir
    Path dir;

    @Test
    void madeUpLicenseFileIsRefused() throws Exception
    {
        // Activation is initialised first; ensure returns at once when it already is.
        EvaluationActivation.ensure();
        Path file = Files.writeString(dir.resolve("made-up.cnxlic"),
                "<?xml version=\"1.0\"?>\n<license><holder>Made Up</holder><expires>2099-01-01</expires></license>\n");
        // The status, not an exception, is asserted: reading succeeds and validation refuses.
        assertEquals(Activation.ActivationStatus.INVALID, Activation.validateLicense(new LicenseBinding().readFile(file)));
    }
}
