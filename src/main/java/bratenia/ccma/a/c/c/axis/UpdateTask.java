/*
 * Stores a graph settings object and a unit, and when run, applies that unit as the settings' X
 * scale. This happens after the base task's run and a thread check.
 */
package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class UpdateTask extends BackgroundTask {

    // ==========================================================================================================
    // VARIABLES

    private final GraphSettings controller;
    protected final Unit payload;

    // ==========================================================================================================
    // CONSTRUCTORS

    public UpdateTask(final GraphSettings controller, final Unit payload) {
        super(true, false);
        // Guava throws NullPointerException here for a null argument, so run can use both fields
        // without further checks.
        Preconditions.checkNotNull(controller);
        Preconditions.checkNotNull(payload);
        this.controller = controller;
        this.payload = payload;
    }

    // ==========================================================================================================
    // OVERRIDDEN METHODS

    @Override
    public void run() {
        super.run();

        // The scale is written only after this check returns, so a run on the wrong thread stops
        // before the settings change.
        FxThread.assertThread(true);

        this.controller.setXScale(this.payload);
    }
}
