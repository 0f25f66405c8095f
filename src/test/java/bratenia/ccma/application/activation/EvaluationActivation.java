package bratenia.ccma.application.activation;

import activationserver.ActivationServerStub;
import bratenia.ccma.application.AppPaths;
import java.nio.file.Files;

/** Test support: the unactivated (evaluation) user, activated once against the refusing server stand-in. */
public final class EvaluationActivation
{
    private EvaluationActivation()
    {
    }

    /** The evaluation edition's licence, which the start installs when the user goes on evaluating. */
    public static void evaluate() throws Exception
    {
        ensure();
        Activation.getInstance().installLicense(Activation.UNLICENSED, true);
    }

    /**
     * Synchronized so tests running together activate only once; getInstance throwing
     * IllegalStateException means Activation is not initialised yet.
     */
    public static synchronized void ensure() throws Exception
    {
        try
        {
            Activation.getInstance();
            return;
        }
        catch (IllegalStateException notYet)
        {
            // activate below
        }
        // A profile already chosen by another test in this JVM is kept.
        if (System.getProperty("platform.profile.location") == null)
            System.setProperty("platform.profile.location", Files.createTempDirectory("ccma-profile").toString());
        AppPaths.initProfileLocation();
        ActivationServerStub server = new ActivationServerStub(0);
        server.start();
        try
        {
            System.setProperty("bratenia.activation.server", "http://127.0.0.1:" + server.getPort());
            Activation.initialize();
        }
        finally
        {
            // The server is needed only during initialize and is stopped even if that throws.
            server.stop();
        }
    }
}
