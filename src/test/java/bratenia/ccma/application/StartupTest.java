/*
 * Runs the whole program the way a user starts it, on a background thread against a local
 * activation server stub, and drives it from the test thread through the JavaFX toolkit. The start
 * method sets the profile, activation and updater properties before Startup.main runs. It then
 * polls until the evaluate button can be clicked and the launcher module is registered, and both
 * tests rely on that state. The open, clickButton and onFx helpers hand work to the FX thread, and
 * waitFor polls every 250 ms until a condition holds or a deadline passes.
 */
package bratenia.ccma.application;

import activationserver.ActivationServerStub;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.launcher.LauncherActions;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.ui.action.Action;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program as a user does (Startup.main with a fresh profile, the activation server's stand-in
 * refusing every activation), takes the evaluation edition at the activation question, then opens each
 * module from the launcher's actions.
 */
class StartupTest
{
    private static ActivationServerStub server;

    @BeforeAll
    static void start() throws Exception
    {
        // The real port is read back with getPort for the URLs below.
        server = new ActivationServerStub(0);
        server.start();
        // A new empty directory means no licence or settings from an earlier run are found.
        Path profile = Files.createTempDirectory("ccma-profile");
        // These properties must be set before the startup thread starts, because Startup.main
        // reads the process-wide settings.
        System.setProperty("platform.profile.location", profile.toString());
        System.setProperty("bratenia.activation.server", "http://127.0.0.1:" + server.getPort());
        // Update checks go to the same local server.
        System.setProperty("platform.updater.server.url", "http://127.0.0.1:" + server.getPort() + "/updates.xml");

        Thread main = new Thread(() -> Startup.main(new String[0]), "startup");
        // As a daemon, this thread does not keep the JVM alive after the tests end.
        main.setDaemon(true);
        main.start();

        // The refused activation leaves the user unlicensed: the start asks whether to evaluate.
        waitFor(() -> clickButton(ApplicationMessages.activationEvalActivateDialogEvaluateButtonText$), 120);
        // A registered launcher module shows the start has passed the activation question, which
        // both tests assume.
        waitFor(() -> !LauncherService.getInstance().getModules(ModuleId.LAUNCHER).isEmpty(), 120);
    }

    @AfterAll
    static void stop()
    {
        // Only the server is stopped; the program thread is left running.
        server.stop();
    }

    @Test
    void evaluationEditionStaysUnlicensed()
    {
        assertTrue(Activation.getInstance().isUnlicensed());
    }

    @Test
    void launcherOpensEachModule() throws Exception
    {
        // Each open waits for its window before the next action fires, so a timeout points to the
        // module being opened.
        LauncherActions actions = LauncherService.getInstance().getActions();
        open(actions.processorAction, ModuleId.PROCESSOR);
        open(actions.profilerAction, ModuleId.PROFILER);
        open(actions.customizerAction, ModuleId.CUSTOMIZER);
        open(actions.simulatorAction, ModuleId.SIMULATOR);
        open(actions.libManAction, ModuleId.LIBMAN);
        open(actions.prefManAction, ModuleId.PREFMAN);
    }

    static void open(Action action, ModuleId type) throws Exception
    {
        // Actions open windows, so they run on the FX application thread; onFx blocks until the
        // action returns.
        onFx(action::fire);
        waitFor(() -> {
            List<LaunchableModule> modules = LauncherService.getInstance().getModules(type);
            // Only the first module of the type is checked, and its window must exist and be
            // showing.
            return !modules.isEmpty() && modules.get(0).getWindow() != null && modules.get(0).getWindow().isShowing();
        }, 120);
    }

    /**
     * Returns false instead of throwing when the toolkit is not up or no matching button is shown,
     * so waitFor keeps polling while the start is still running.
     */
    static boolean clickButton(String text)
    {
        CompletableFuture<Boolean> clicked = new CompletableFuture<>();
        try
        {
            Platform.runLater(() -> {
            for (Window window : Window.getWindows())
            {
                if (window.isShowing() && window.getScene() != null)
                {
                    // The lookup matches nodes with the "button" style class, and the ButtonBase
                    // check keeps only those with text.
                    for (Node node : window.getScene().getRoot().lookupAll(".button"))
                    {
                        if (node instanceof ButtonBase button && text.equals(button.getText()))
                        {
                            // Only the first button whose text matches is fired; if none matches,
                            // the scan completes with false.
                            button.fire();
                            clicked.complete(true);
                            return;
                        }
                    }
                }
            }
            clicked.complete(false);
            });
        }
        catch (IllegalStateException toolkitNotYetStarted)
        {
            // Platform.runLater throws IllegalStateException before the toolkit has started.
            return false;
        }
        try
        {
            // If the FX thread takes longer than 10 s or the wait is interrupted, the button
            // counts as not clicked.
            return clicked.get(10, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    static void onFx(Runnable r) throws Exception
    {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // If r throws, done never completes, and get fails with a timeout after 30 s.
        Platform.runLater(() -> { r.run(); done.complete(null); });
        done.get(30, TimeUnit.SECONDS);
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        // Multiplying by the long 1000L keeps the product in long, so 120 gives 120000 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean())
        {
            // A condition already true returns at once; otherwise it is checked again every 250 ms
            // until the deadline passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + seconds + " s");
            Thread.sleep(250);
        }
    }
}
