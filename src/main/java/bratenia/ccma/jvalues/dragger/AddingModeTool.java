/*
 * Turns clicks on the spectrum into new spin definitions while the simulation overlay is in adding
 * mode. Two listeners on the model's adding-mode change keep the tool in step: one re-runs
 * registerListeners so the tool is suppressed outside adding mode, and the other installs or
 * clears an Escape action that toggles adding mode off. A click above zero height, with a spin
 * system loaded, is converted from points to ppm and run as an AddSpinDefinitionCommand. dispose
 * removes both listeners before the superclass cleanup.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.a.c.c.cursor.CrosshairClickHandle;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.i.simulation.undo.spin.AddSpinDefinitionCommand;
import bratenia.ccma.simulator.action.toggle.ToggleAddModeIntroAction;

import javafx.geometry.Point2D;

/**
 * Handles clicks in adding mode by adding a new spin definition.
 */
final class AddingModeTool extends CrosshairClickHandle {
    /** The parent simulator instance */
    private final Simulator simulator;
    private StateListener addingModeListener;
    private StateListener refreshListener;

    /**
     * Creates the tool.
     * 
     * @param simulator The parent simulator instance
     */
    AddingModeTool(final Simulator simulator) {
        super(simulator);
        this.simulator = simulator;
        this.installListeners();
    }

    @Override
    public void dispose() {
        this.removeListeners();
        super.dispose();
    }

    /**
     * Install listeners that will likely result in a refresh.
     */
    private void installListeners() {
        SimulationOverlay model = this.simulator.getModel();

        // Re-runs registerListeners on each adding-mode change, so the suppression there follows
        // the current mode.
        this.refreshListener = o -> this.registerListeners();
        model.addListener(this.refreshListener, SimulationOverlay.ChangeKind.ADDING_MODE_SS);
        this.addingModeListener = kind -> {
            if (SimulationOverlay.ChangeKind.ADDING_MODE_SS.equals(kind)) {
                if (model.isAddingMode()) {
                    // The action checks the mode again when Escape is pressed, so a press after
                    // adding mode has already ended does nothing.
                    this.setEscapeAction(() -> {
                        if (model.isAddingMode()) {
                            ToggleAddModeIntroAction toggleAction =
                                    new ToggleAddModeIntroAction(this.simulator);
                            this.simulator.execute(toggleAction);
                        }
                    });
                }
                else {
                    this.setEscapeAction(null);
                }
            }
        };
        model.addListener(this.addingModeListener, SimulationOverlay.ChangeKind.ADDING_MODE_SS);
    }

    /**
     * Remove the listeners created by the constructor.
     */
    private void removeListeners() {
        SimulationOverlay model = this.simulator.getModel();
        model.removeListener(this.refreshListener);
        model.removeListener(this.addingModeListener);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        SimulationOverlay model = this.simulator.getModel();
        // The tool is suppressed whenever adding mode is off, under its own reason key.
        this.setSuppressed(!model.isAddingMode(), "not-adding-mode");
    }

    @Override
    protected void onPointClicked(final Point2D pos, final boolean onAxis) {
        // Add a spin definition at the clicked position when a simulation is loaded.
        SimulationOverlay model = this.simulator.getModel();
        // Clicks at zero or negative height are ignored, as are clicks made with no spin system
        // loaded.
        if ((model.getSpinSystem() != null) && (pos.getY() > 0)) {
            // The click's x is in points and is converted to the ppm value where the new
            // definition is placed.
            double ppm = model.getSpectrum().convert(Unit.PTS, Unit.PPM, pos.getX());
            AddSpinDefinitionCommand addAction =
                    new AddSpinDefinitionCommand(this.simulator, ppm);
            this.simulator.execute(addAction);
        }
    }
}
