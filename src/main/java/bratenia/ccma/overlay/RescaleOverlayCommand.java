/*
 * Recomputes the scaling ratio of every overlay against the component's main spectrum, on a
 * background thread. The included and excluded regions come either from a range given at
 * construction, with no exclusions, or from ScalingOptionsDialog; a cancelled dialog cancels the
 * command. For each overlay, the ratio from PeakMath.computeRatio is stored in both the overlay
 * store and OverlayValues. This work runs between saving and restoring the zoom, with the line
 * manager marked busy. A static flag skips an instance created while another was running.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

public final class RescaleOverlayCommand extends OverlayCommandBase
{
    /**
     * Null means the regions are asked of the user; otherwise it holds the one range given, which
     * is used with no excluded regions.
     */
    private final DoubleRange[] ranges;
    Component component;

    /** Whether another instance was running when this one was created. */
    private final boolean alreadyRunning = running;
    private static boolean running = false;

    public RescaleOverlayCommand(Component component) { this(component, null); }

    public RescaleOverlayCommand(Component component, DoubleRange range)
    {
        super(component);
        this.component = component;
        if (range != null)
            ranges = new DoubleRange[] { range };
        else
            ranges = null;
    }

    @Override public void run()
    {
        super.run();
        if (alreadyRunning) {
            Log.logObject("-- Skipping Rescale overlay (command already running)");
            setCancelled(true);
        }
        else {
            try {
                running = true;
                rescale();
            }
            finally {
                running = false;
            }
        }
    }

    /** Performs the rescaling work of this delegate. */
    private void rescale()
    {
        FxThread.assertThread(false);

        // Setup
        saveSelection();
        setBusy(true);

        // Get ranges from UI as needed
        try {
            Result r;
            if (ranges == null) {
                ScalingOptionsDialog dialog = new ScalingOptionsDialog(component);
                r = dialog.show().getResult();
            }
            else {
                DoubleRange[] included = this.ranges;
                DoubleRange[] excluded = new DoubleRange[0];
                r = new Result(included, excluded);
            }
            // The dialog returns null for any button but OK.
            if (r == null)
                // dialog was cancelled
                setCancelled(r==null);

            if (!isCancelled()) {
                // With the dialog's default choice both arrays are null, and they are passed to
                // computeRatio as they are.
                DoubleRange[] included = r.getIncluded();
                DoubleRange[] excluded = r.getExcluded();

                OverlayStore store = component.getOverlayCommand().getOverlayStore();
                OverlayValues values = component.getOverlayCommand().getValues();
                Spectrum2 spec0 = component.getOverlayCommand().getSpectrum();

                values.getIds().forEach(id -> {
                    double cur = PeakMath.computeRatio(spec0, store.getSpectrum(id), included, excluded);
                    store.setRatio(id, cur);
                    // The ratio goes into the store here on the background thread.
                    // OverlayValues.setValue notifies listeners only when the value changed, and
                    // only after asserting the FX thread, so it is run through an FxSupplier
                    // instead.
                    new FxSupplier<Boolean>() { @Override public Boolean compute() { values.setValue(id, cur); return true; } }
                        .evaluate();
                });
            }
        }
        finally {
            // Cleanup
            restoreSelection();
            setBusy(false);
        }
    }

    protected final static class Result
    {
        private final DoubleRange[] included;
        private final DoubleRange[] excluded;

        public Result(DoubleRange[] included, DoubleRange[] excluded) {
            this.included = included;
            this.excluded = excluded;
        }

        public DoubleRange[] getIncluded() {
            return included;
        }

        public DoubleRange[] getExcluded() {
            return excluded;
        }
    }
}
