package bratenia.ccma.processor;

import bratenia.ccma.FxToolkit;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.math.Complex;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test support: a Processor module of the evaluation user (not shown), and calls on the FX thread. */
public final class TestProcessor
{
    /**
     * Holds static helpers only and is never instantiated.
     */
    private TestProcessor()
    {
    }

    public static ProcessorModule start() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
        while (LauncherService.getInstance().getActions() == null)   // the module menu lists the launch actions
            Thread.sleep(50);
        return onFx(ProcessorModule::new);
    }

    /** A 400 MHz spectrum of 4096 points over 4800 Hz from a flat FID: one line, in the middle. */
    public static Spectrum2 lineSpectrum()
    {
        // 4800 Hz over 4096 points is 1.171875 Hz, about 0.00293 ppm, per point. The FID has half
        // as many points as the frequency domain.
        Spectrum2 sp = Spectrum2.withFrequency(400);
        sp.setSpectralWidth(4800);
        sp.setFreqDomainSize(4096);
        Complex[] fid = new Complex[2048];
        // Every element is the same Complex instance.
        Arrays.fill(fid, new Complex(1, 0));
        sp.setReadOnlyFid(PointData.fromPoints(fid));
        sp.updateData(true, true);
        return sp;
    }

    /** Opens the spectrum in the processor's window, shown, and waits until its view takes it up. */
    public static void show(ProcessorModule processor, Spectrum2 sp) throws Exception
    {
        // All set-up and the show happen in one FX call, so the window shows a fully set-up
        // spectrum.
        onFx(() -> {
            processor.getOverlayLinesTab().setCnxDetails(new CnxDetails());
            processor.getOverlayLinesTab().setMetaProfile(new MetaProfile());
            processor.getOverlayLinesTab().setSpectrum(sp);
            processor.getSettings().setSpectrum(sp);
            processor.getWindow().show();
            return null;
        });
        // Waits up to 10 s for the view to get a width; it returns quietly if the width never
        // arrives.
        for (int i = 0; i < 100 && processor.getProcessorView().getVisibleBounds().getWidth() < 2; i++)
            Thread.sleep(100);
    }

    /** Waits up to a minute for a shown dialog of the owner window with a button of that text, and presses it. */
    public static void press(Window owner, String text) throws Exception
    {
        // 600 × 100 ms = 60 s. The sleep runs only after a miss, because a press returns first.
        for (int i = 0; i < 600; i++, Thread.sleep(100))
        {
            boolean pressed = onFx(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof Stage s && s.getOwner() == owner)
                        for (Node n : w.getScene().getRoot().lookupAll(".button"))
                            if (n instanceof ButtonBase b && text.equals(b.getText()))
                            {
                                // Only the first matching button is fired.
                                b.fire();
                                return true;
                            }
                return false;
            });
            if (pressed)
                return;
        }
        throw new AssertionError("no button " + text);
    }

    public static <T> T onFx(Callable<T> c) throws Exception
    {
        // Never call this on the FX thread: runLater would queue the call behind the waiting
        // thread, and get would time out after 60 s.
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught, so failed assertions on the FX thread also reach the caller,
            // wrapped in an ExecutionException.
            try { done.complete(c.call()); } catch (Throwable t) { done.completeExceptionally(t); }
        });
        return done.get(60, TimeUnit.SECONDS);
    }
}
