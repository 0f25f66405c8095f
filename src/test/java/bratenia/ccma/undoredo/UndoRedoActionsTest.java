/*
 * Builds a ProcessorModule on the FX thread and gives its overlay lines tab a line spectrum. It
 * applies one line broadening through the lifecycle registry, then fires undo and redo and checks
 * that the spectrum's effect history goes 1, 0, 1. The actions are queued with Platform.runLater,
 * so the test thread only polls the history size.
 */
package bratenia.ccma.undoredo;

import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.f.a.a.a.effects.LineBroadeningEffectCommand;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.TestProcessor;
import bratenia.utils.fxthread.FxThread;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Processor's undo and redo (toolbar, ctrl+Z/Y) step an effect back and forth without freezing. */
class UndoRedoActionsTest
{
    @Test
    void undoAndRedoStepAnEffect() throws Exception
    {
        EvaluationActivation.ensure();
        // Waits in 50 ms steps for as long as it takes; there is no upper limit.
        while (LauncherService.getInstance().getActions() == null)      // the module's menus need them
            Thread.sleep(50);
        AtomicReference<ProcessorModule> module = new AtomicReference<>();
        // A lambda cannot assign a local variable, so the AtomicReference carries the new module
        // out of the FX call.
        FxThread.runNowOrWait(() -> module.set(new ProcessorModule()));
        ProcessorModule processor = module.get();
        Spectrum2 sp = TestProcessor.lineSpectrum();
        processor.getOverlayLinesTab().setCnxDetails(new CnxDetails());
        processor.getOverlayLinesTab().setMetaProfile(new MetaProfile());
        processor.getOverlayLinesTab().setSpectrum(sp);
        processor.getLifecycleRegistry().invokeAndWait(new LineBroadeningEffectCommand(processor, new LineBroadening(1.0, 4800), -1));
        assertEquals(1, historySizeAfterChange(sp, 0));

        // runLater only queues the fire and returns at once, so the helper waits until the size
        // leaves 1.
        Platform.runLater(processor.getUndoRedoActions().undoAction::fire);
        assertEquals(0, historySizeAfterChange(sp, 1));
        Platform.runLater(processor.getUndoRedoActions().redoAction::fire);
        assertEquals(1, historySizeAfterChange(sp, 0));
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), until the size differs from before, then
     * returns the size it has. If the size never changes, it returns before, which fails the
     * assert that expects another value.
     */
    private static int historySizeAfterChange(Spectrum2 sp, int before) throws InterruptedException
    {
        for (int i = 0; i < 100 && sp.getEffectHistory().size() == before; i++)
            Thread.sleep(100);
        return sp.getEffectHistory().size();
    }
}
