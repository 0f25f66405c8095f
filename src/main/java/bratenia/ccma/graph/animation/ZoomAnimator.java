/*
 * Animates a zoom viewport change by turning it into a queue of intermediate viewports, which a
 * background thread for each zoom posts to the FX thread every 30 ms. animateViewport uses evenly
 * spaced steps when the aspect stays the same and the area changes by less than 45%, and an
 * exponential approach otherwise. It then either starts a new AnimationThread or replaces the
 * pending steps of the running one. setViewportImmediately clears the queue and bumps the thread's
 * generation so that steps already posted are ignored. All queue and map changes happen under
 * LOCK, and the thread removes its own map entry under LOCK once its queue is empty.
 */
package bratenia.ccma.graph.animation;

import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import javafx.css.PseudoClass;

import static com.google.common.base.Preconditions.checkArgument;

/** Delegate for implementing animations when viewport changes */
class ZoomAnimator {
    // Data
    private static final Object LOCK = new Object();
    /**
     * Running animation for each zoom, keyed weakly; an entry lives from thread start until that
     * thread finds its queue empty, so each zoom has at most one registered thread.
     */
    private static WeakHashMap<ZoomBase, AnimationThread> animators = new WeakHashMap<>();

    /** Sets the viewport at once, dropping the pending steps of a running animation */
    static final synchronized void setViewportImmediately(ZoomBase zoom, PhSample viewport) {
        FxThread.assertThread(true);
        checkArgument(viewport != null);
        checkArgument(zoom != null);
        synchronized (LOCK) {
            // Only a registered thread needs stopping; with none, the model is simply set.
            AnimationThread animation = animators.get(zoom);
            if (animation != null) {
                animation.clearPendingSteps();
                // Steps already posted to the FX thread see the new generation and do nothing.
                animation.generation++;
            }
            zoom.getZoomModel().setZoom(viewport);
        }
    }

    /** Animates to the viewport, replacing the pending steps of a running animation */
    static final synchronized void animateViewport(ZoomBase zoom, PhSample newVP) {
        FxThread.assertThread(true);
        checkArgument(newVP != null);
        checkArgument(zoom != null);

        synchronized (LOCK) {
            LinkedList<ZoomStep> steps = null;
            // An empty target skips animation: the queue is dropped and steps stays null, so no
            // thread is started or fed.
            if (newVP.equals(PhSample.EMPTY)) {
                setViewportImmediately(zoom, newVP); // empty case: forget animation
            } else {
                PhSample oldVP = zoom.getZoomModel().getZoom();

                // Same aspect and small area change: even steps. Else, exponential approach
                double oldArea = oldVP.getWidth()*oldVP.getHeight(), areaChange = Math.abs(oldArea - newVP.getWidth()*newVP.getHeight())/oldArea;
                // Example: 100x100 to 80x80 at the same aspect gives an area change of
                // (10000-6400)/10000 = 0.36, below .45, so even steps; 70x70 gives 0.51, so the
                // exponential approach.
                if (oldVP.isSameAspect(newVP) && areaChange < .45) {
                    steps = buildEvenSteps(oldVP, newVP, zoom);
                } else {
                    steps = buildSteps(oldVP, newVP, zoom);
                }
            }

            // Update the animation queue
            if (steps != null && steps.size() > 0) {
                // Checking and registering under LOCK means a thread that is just finishing either
                // still takes these steps or has already left the map, in which case a new one is
                // started.
                AnimationThread animation = animators.get(zoom);
                if (animation == null) {
                    animation = new AnimationThread(zoom, steps);
                    animators.put(zoom, animation);
                    animation.start();
                } else {
                    animation.enqueueSteps(steps);
                }
            }
        }
    }

    /** Exponential approach */
    private static final LinkedList<ZoomStep> buildSteps(PhSample oldVP, PhSample newVP, ZoomBase zoom) {
        // Each step covers 40% of the remaining distance. Example: an edge one target width away
        // is 0.6^n widths away after n steps; 0.6^9 ≈ 0.0101 is still above the 0.01 tolerance, so
        // 10 steps run, then the exact target, with 30 steps as the cap.
        double percent = .4;

        LinkedList<ZoomStep> steps = Lists.newLinkedList();
        PhSample runningVP = oldVP;
        boolean nearEnough = isNear(runningVP, newVP, 0.01);
        for (int i = 0; !nearEnough && i < 30; i++) {
            // Step
            double incLeft = runningVP.getLeft() + (newVP.getLeft() - runningVP.getLeft()) * percent;
            double incRight = runningVP.getRight() + (newVP.getRight() - runningVP.getRight()) * percent;
            double incBottom = runningVP.getBottom() + (newVP.getBottom() - runningVP.getBottom()) * percent;
            double incTop = runningVP.getTop() + (newVP.getTop() - runningVP.getTop()) * percent;
            runningVP = new PhSample(incLeft, incRight, incBottom, incTop);

            // Inc Screen
            ZoomStep local = new ZoomStep(zoom, runningVP);
            steps.add(local);

            // Early exit condition
            nearEnough = newVP.equals(runningVP) || isNear(runningVP, newVP, 0.01);
        }

        // Final Step
        ZoomStep stop = new ZoomStep(zoom, newVP);
        // The exact target is always appended, so the animation ends on newVP even when the loop
        // stops merely near it or at its cap.
        steps.add(stop);
        return steps;
    }

    /** Step i moves (i+1)/30 of the remaining distance, for at most 29 steps */
    private static final LinkedList<ZoomStep> buildEvenSteps(PhSample oldVP, PhSample newVP, ZoomBase zoom) {
        LinkedList<ZoomStep> steps = Lists.newLinkedList();

        // Running
        PhSample runningVP = oldVP;
        boolean nearEnough = isNear(runningVP, newVP, 0.01);
        final int fps = 30;
        // fps is a step count, not a rate: at most 29 intermediate steps plus the final one, about
        // 30 × 30 ms ≈ 0.9 s. Step 0 moves 1/30 of the remaining distance, step 1 moves 2/30 of
        // what is left then.
        for (int i = 0; !nearEnough && i < fps - 1; i++) {
            // Step
            double incLeft = runningVP.getLeft() + (newVP.getLeft() - runningVP.getLeft()) * (i + 1) / fps;
            double incRight = runningVP.getRight() + (newVP.getRight() - runningVP.getRight()) * (i + 1) / fps;
            double incBottom = runningVP.getBottom() + (newVP.getBottom() - runningVP.getBottom()) * (i + 1) / fps;
            double incTop = runningVP.getTop() + (newVP.getTop() - runningVP.getTop()) * (i + 1) / fps;

            // Inc Screen
            runningVP = new PhSample(incLeft, incRight, incBottom, incTop);
            ZoomStep local = new ZoomStep(zoom, runningVP);
            steps.add(local);

            // Early exit criteria
            nearEnough = newVP.equals(runningVP) || isNear(runningVP, newVP, 0.01);
        }

        ZoomStep stop = new ZoomStep(zoom, newVP);
        steps.add(stop);
        return steps;
    }

    /** True when every edge and size of a is within the relative tolerance of b */
    private static final boolean isNear(PhSample a, PhSample b, double tolerance) {
        // Based on a percentage
        boolean rClose = Math.abs((a.getRight() - b.getRight()) / b.getWidth()) <= tolerance;
        // Horizontal values are measured against b's width and vertical ones against b's height.
        // Example: with b 200 wide, right edges 1.5 apart give 0.0075, which is within 0.01.
        boolean lClose = Math.abs((a.getLeft() - b.getLeft()) / b.getWidth()) <= tolerance;
        boolean bClose = Math.abs((a.getBottom() - b.getBottom()) / b.getHeight()) <= tolerance;
        boolean tClose = Math.abs((a.getTop() - b.getTop()) / b.getHeight()) <= tolerance;
        boolean hClose = Math.abs((a.getHeight() - b.getHeight()) / b.getHeight()) <= tolerance;
        boolean wClose = Math.abs(Math.abs((a.getWidth() - b.getWidth()) / b.getWidth())) <= tolerance;
        return (lClose && rClose && tClose && bClose && wClose && hClose);
    }

    /** Applies Step */
    private static class ZoomStep implements Runnable {
        private final ZoomBase graph;
        private final PhSample target;

        ZoomStep(ZoomBase graph, PhSample target) {
            this.graph = graph;
            this.target = target;
        }

        @Override public void run() {
            FxThread.assertThread(true);
            graph.getZoomModel().setZoom(target);
   }
    }

    /** Executes steps with a lock */
    private static class AnimationThread extends NamedThread {
        private final List<ZoomStep> pendingSteps = Lists.newLinkedList();
        private final ZoomBase graph;
        /** Changed under LOCK when the viewport is set at once; read by posted steps on the FX thread */
        private volatile int generation = 0;

        private AnimationThread(ZoomBase graph, List<ZoomStep> steps) {
            super("GraphZoomAnimation");
            if (graph == null || steps == null) throw new IllegalArgumentException();

            // Init
            this.graph = graph;
            // Non-daemon, so the JVM waits for a running animation to end before exiting.
            setDaemon(false);
            synchronized (ZoomAnimator.LOCK) {pendingSteps.addAll(steps);}
        }

        @Override public void run() {
            super.run();

            // Start: move focus away and disable input while animating
            final boolean[] focused = new boolean[] {false};
            try {
                // The focus state is read on the FX thread and passed out through the one-element
                // array, so the finally block can restore it.
                FxThread.runNowOrWait(new Runnable() {
                    @Override public void run() {
                        focused[0] = graph.isFocused();

                        if (focused[0]) graph.getScene().getRoot().requestFocus();

                        // Disabled, but keeps the enabled look
                        graph.setDisable(true);
                        graph.getZoomModel().setAnimating(true);
                        // Clearing the disabled pseudo-class keeps the enabled styling while input
                        // is blocked.
                        graph.pseudoClassStateChanged(PseudoClass.getPseudoClass("disabled"), false);
                    }
                });

                runSteps();

            }
            // Clean up
            finally { FxThread.runNowOrWait(new Runnable() {
                // Runs even if stepping throws, so the node is not left disabled or marked as
                // animating.
                @Override public void run() {
                    // Re-enable and restore focus
                    graph.getZoomModel().setAnimating(false);
                    graph.setDisable(false);
                    if (focused[0]) graph.requestFocus();
                }
            }); }
        }

        /** Posts each pending step to the FX thread, waiting 30 ms between steps */
        private void runSteps() {
            synchronized (LOCK) {
                // Holding LOCK across the loop still lets the FX thread replace or clear the queue
                // between steps, because LOCK.wait releases the lock.
                while (pendingSteps.size() > 0) {
                    final ZoomStep step = pendingSteps.remove(0);
                    // Captures the generation at post time; if setViewportImmediately bumps it
                    // before the FX thread runs the step, the step is skipped.
                    final int postedGeneration = generation;
                    FxThread.runLater(new Runnable() {
                        @Override public void run() {
                            if (postedGeneration == generation) step.run();
                        }
                    });
                    // An interruption is only logged; the loop then goes on with the next step.
                    try {LOCK.wait(30);} catch (InterruptedException ex) {Log.logObject("ERROR: unexpected interruption of animated zoom");}
                }
                // Removed while still holding the lock under which the queue was seen empty, so
                // enqueueSteps cannot add steps that this thread will never run.
                animators.remove(graph);
            }
        }
        public void enqueueSteps(List<ZoomStep> steps) {
            synchronized (LOCK) {
                // New steps replace the old ones instead of being appended; they were built from
                // the model's current zoom, so the animation carries on from where the viewport is
                // now.
                clearPendingSteps();
                pendingSteps.addAll(steps);
            }
        }
        public void clearPendingSteps() {
            synchronized (LOCK) {pendingSteps.clear();}
        }
    }
}
