/*
 * Removes one overlay from a component's overlay store, or every overlay when none is given, on a
 * background thread. Setup saves the zoom and marks the line manager busy. The store change runs
 * on the FX thread and the caller waits for it. Cleanup in finally restores the zoom and clears
 * busy even if removal throws. A static flag makes an instance cancel itself when another one was
 * running at the time it was constructed.
 */
package bratenia.ccma.overlay;

import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

public final class RemoveOverlayCommand extends OverlayCommandBase
{
    private final FileLine overlay;
    /** Whether another instance was running when this one was created. */
    private final boolean alreadyRunning = running;
    /**
     * Set only inside run and cleared in finally, so a removal that throws still lets later
     * commands run.
     */
    private static boolean running = false;

    public RemoveOverlayCommand(Component component) { this(component, null); }

    /**
     * overlay may be null, which means remove all overlays.
     */
    public RemoveOverlayCommand(Component component, FileLine overlay)
    {
        super(component);
        this.overlay = overlay;
    }

    @Override public void run() {
        super.run();
        if (alreadyRunning) {
            Log.logObject("-- Skipping remove overlay (command already running)");
            setCancelled(true);
        }
        else {
            try {
                running = true;
                removeOverlay();
            }
            finally {
                running = false;
            }
        }
    }

    /** Removes the overlay given, or all overlays when none was given.
     * INVOKED ON BACKGROUND THREAD
     */
    private void removeOverlay()
    {
        FxThread.assertThread(false);

        // Setup
        final boolean all = overlay == null;
        saveSelection();
        setBusy(true);

        // Do the work
        try {
            // The store is read and changed on the FX thread; an overlay that is already gone
            // marks the command cancelled instead of failing.
            FxThread.runNowOrWait(() -> {
                OverlayStore store = this.getComponent().getOverlayCommand().getOverlayStore();
                if (all) {
                    Log.logObject("-- Removed " + store.size() + " overlays");
                    store.removeAll();
                }
                else if (store.contains(overlay)) {
                    Log.logObject("-- Removed overlay: " + store.getName(overlay));
                    store.remove(overlay);
                }
                else {
                    Log.logObject("-- Skipping remove overlay (already removed)");
                    setCancelled(true);
                }
            });
        }
        finally {
            // Cleanup
            restoreSelection();
            setBusy(false);
        }
    }
}
