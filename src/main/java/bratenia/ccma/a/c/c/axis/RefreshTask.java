/*
 * Stores a graph settings object and a unit system, and when run, applies that unit system as the
 * settings' Y scale. This happens after the base task's run and a thread check.
 */
package bratenia.ccma.a.c.c.axis;

import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

public final class RefreshTask extends BackgroundTask {

    // ==========================================================================================================
    // VARIABLES

    private final GraphSettings controller;
    protected final UnitSystem view;

    // ==========================================================================================================
    // CONSTRUCTORS

    public RefreshTask(final GraphSettings controller, final UnitSystem view) {
        super(true, false);
        // Guava throws NullPointerException here for a null argument, so run can use both fields
        // without further checks.
        Preconditions.checkNotNull(controller);
        Preconditions.checkNotNull(view);
        this.controller = controller;
        this.view = view;
    }

    // ==========================================================================================================
    // OVERRIDDEN METHODS

    @Override
    public void run() {
        super.run();

        // The scale is written only after this check returns, so a run on the wrong thread stops
        // before the settings change.
        FxThread.assertThread(true);

        this.controller.setYScale(this.view);
    }
}
