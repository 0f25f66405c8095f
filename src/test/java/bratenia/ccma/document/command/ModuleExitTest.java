/*
 * Each test starts the Processor through TestProcessor, opens a module window on the FX thread,
 * calls close, and polls until the window hides. The simulator test first marks the document as
 * changed, so that close asks whether to save. It answers Cancel and checks that the window and
 * the changed flag remain, then closes again and answers No. Autosave is turned off before all
 * tests, together with activation.
 */
package bratenia.ccma.document.command;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.simulator.Simulator;
import bratenia.utils.fxthread.BackgroundTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Closing the Processor, Profiler or Spin Simulator window (its close request runs File > Exit) closes the document,
 * then the window, unless Cancel is chosen in the save question.
 */
class ModuleExitTest
{
    /** Autosave off before any module starts its timer: the simulator below is marked changed with no spectrum, which no autosave can write. */
    @BeforeAll
    static void noAutosave() throws Exception
    {
        EvaluationActivation.ensure();
        Prefs.setBoolean("platform.autosave", false);
    }

    @Test
    void processorCloseClosesTheWindow() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        // The window is shown and returned in one FX call, so the test keeps a reference to it
        // after close.
        Window window = onFx(() -> { processor.getWindow().show(); return processor.getWindow(); });
        onFx(() -> { processor.close(); return null; });
        closed(window);
    }

    @Test
    void profilerCloseClosesTheWindow() throws Exception
    {
        TestProcessor.start();
        LibraryDatabase.getInstance().initialize();
        ProfilerWindow profiler = onFx(ProfilerWindow::new);
        Window window = onFx(() -> { profiler.getWindow().show(); return profiler.getWindow(); });
        onFx(() -> { profiler.close(); return null; });
        closed(window);
    }

    @Test
    void simulatorCancelKeepsTheWindowAndNoClosesIt() throws Exception
    {
        EvaluationActivation.evaluate();   // its simulator save asks whether to save
        TestProcessor.start();
        Simulator simulator = onFx(Simulator::new);
        Window window = onFx(() -> {
            simulator.getWindow().show();
            // Marking the document as needing a save makes close raise the save question.
            simulator.getDocumentState().setSaveNeeded(true);
            return simulator.getWindow();
        });

        onFx(() -> { simulator.close(); return null; });
        // Pressing Cancel in the save question should stop the exit.
        TestProcessor.press(window, MessageDialog.cancelButtonName);
        CompletableFuture<Void> exited = new CompletableFuture<>();   // queued after the exit
        simulator.getLifecycleRegistry().invokeLater(new BackgroundTask<Void>(false, false) {
            @Override
            public void run() { exited.complete(null); }
        });
        // Waits up to 60 s; a timeout throws and fails the test.
        exited.get(60, TimeUnit.SECONDS);
        assertTrue(onFx(window::isShowing));
        // Cancel must also leave the document marked as changed.
        assertTrue(simulator.getDocumentState().isSaveNeeded());

        onFx(() -> { simulator.close(); return null; });
        // No closes the window without saving.
        TestProcessor.press(window, MessageDialog.noButtonName);
        closed(window);
    }

    /**
     * Polls the window on the FX thread for up to 600 × 100 ms = 60 s, then fails if it is still
     * showing.
     */
    private static void closed(Window window) throws Exception
    {
        for (int i = 0; i < 600 && onFx(window::isShowing); i++)
            Thread.sleep(100);
        assertFalse(onFx(window::isShowing), "the window is still open");
    }
}
