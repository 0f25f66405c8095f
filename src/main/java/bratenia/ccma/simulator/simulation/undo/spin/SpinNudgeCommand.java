package bratenia.ccma.simulator.simulation.undo.spin;

import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.common.graph.canvas.path.SpectrumPath;
import bratenia.ccma.i.simulation.undo.spin.AdjustCentersCommand;
import bratenia.ccma.i.simulation.undo.spin.AdjustScalingCommand;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCodeCombination;

/**
 * Keyboard nudge of the simulation: up and down scale the intensity of the selected spin system,
 * left and right move its selected spin definitions. Repeated presses merge into one undoable
 * edit.
 */
public final class SpinNudgeCommand extends KeyNudge {

    private final Simulator simulator;

    public SpinNudgeCommand(final Simulator simulator, final KeyCodeCombination keys) {
        super(simulator, keys);
        Preconditions.checkNotNull(simulator);
        this.simulator = simulator;
    }

    @Override
    protected void nudgeDown(final double dy) {
        final SimulationOverlay model = simulator.getModel();
        // Without a spin system or a selected one there is nothing to scale.
        if (model.getSpinSystem() == null || model.getSelectedSpinSystemIndex() < 0) {
            setCancelled(true);
            return;
        }
        // The line's top moves by dy: the intensity is scaled by (top + dy) / top.
        final double top = Arrays.stream(SpectrumPath.addSystemLine(model, model.getSelectedSpinSystemIndex(), null)).max().orElse(0.0);
        // Worked example: top 100 and dy 10 scale the intensity by 110 / 100 = 1.1. A new undo
        // step starts only when no nudge came shortly before, so repeated presses merge.
        simulator.execute(AdjustScalingCommand.create(simulator, new Point2D(0.0, top), new Point2D(0.0, top + dy),
                !wasRecentlyNudged()));
    }

    @Override
    protected void nudgeLeft(final double dx) {
        final SimulationOverlay model = simulator.getModel();
        // Moving centers also needs the spectrum and at least one selected definition.
        if (model.getSpectrum() == null || model.getSpinSystem() == null
                || model.getSelectedSpinSystemIndex() < 0 || model.getSelectedSpinDefs().isEmpty()) {
            setCancelled(true);
            return;
        }
        // A drag from the origin to (dx, 0) shifts the centers by dx only.
        simulator.execute(AdjustCentersCommand.create(simulator, new Point2D(0.0, 0.0), new Point2D(dx, 0.0),
                !wasRecentlyNudged()));
    }
}
