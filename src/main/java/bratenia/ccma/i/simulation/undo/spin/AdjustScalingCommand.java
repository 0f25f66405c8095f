package bratenia.ccma.i.simulation.undo.spin;

import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/**
 * Scales the intensity of the selected spin system by a vertical drag: the intensity is
 * multiplied by the ratio of the end height to the start height of the drag.
 */
public final class AdjustScalingCommand extends EditCommandBase
{
    private final Simulator host;
    private final int spinSystemIndex;
    private double targetValue;
    /**
     * NaN until run records the intensity in place before the change; the inverse restores this
     * value.
     */
    private double previousValue = Double.NaN;
    /** Commands created with this flag stay separate undo steps and are never merged. */
    private final boolean keepOnMerge;

    /**
     * Creates an AdjustScalingCommand from the start and end points of a drag, in document
     * coordinates.
     */
    public static AdjustScalingCommand create(Simulator simulator, Point2D startDrag, Point2D endDrag,
            boolean keepOnMerge)
    {
        Preconditions.checkNotNull(simulator);
        Preconditions.checkNotNull(startDrag);
        Preconditions.checkNotNull(endDrag);

        SimulationOverlay overlay = simulator.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        int spinSystemIndex = overlay.getSelectedSpinSystemIndex();
        // Without a spin system or a selected one there is nothing to scale.
        if (spinSystems == null || spinSystemIndex < 0)
        {
            throw new IllegalStateException();
        }

        double intensity = spinSystems.getIntensity(spinSystemIndex);
        // A drag starting at or below zero height gives no usable ratio; the intensity is kept.
        double ratio = (startDrag.getY() > 0.0) ? endDrag.getY() / startDrag.getY() : 1.0;
        // Example: intensity 2 and a drag from height 100 to 150 give ratio 1.5 and target 3.
        double target = intensity * ratio;
        // A target that is NaN, infinite or negative, as from a drag ending below zero, keeps the
        // current intensity.
        if (Double.isNaN(target) || Double.isInfinite(target) || target < 0.0)
        {
            target = intensity;
        }
        return new AdjustScalingCommand(simulator, spinSystemIndex, target, keepOnMerge, false);
    }

    private AdjustScalingCommand(Simulator h, int spinSystemIndex, double targetValue, boolean keepOnMerge,
            boolean undo)
    {
        super(true, true, undo);
        Preconditions.checkNotNull(h);
        setUndoName(SimulatorMessages.adjustScalingFactorUndoMenuName$);
        setRedoName(SimulatorMessages.adjustScalingFactorRedoMenuName$);
        host = h;
        this.spinSystemIndex = spinSystemIndex;
        this.targetValue = targetValue;
        this.keepOnMerge = keepOnMerge;
    }

    @Override
    public boolean mergeWith(Command command)
    {
        boolean b = false;
        if (command instanceof AdjustScalingCommand)
        {
            AdjustScalingCommand c = (AdjustScalingCommand)command;
            // Merges only with a command on the same spin system, and only if that command was
            // created without keepOnMerge.
            b = !c.keepOnMerge && spinSystemIndex == c.spinSystemIndex;
            if (b)
            {
                // Keeps the earlier command's original value, so one undo goes back to where the
                // whole drag started.
                previousValue = c.previousValue;
            }
        }
        return b;
    }

    @Override
    public Command createInverse()
    {
        // The inverse targets previousValue, which run records, and has its undo flag flipped.
        return new AdjustScalingCommand(host, spinSystemIndex, previousValue, keepOnMerge, !isUndo());
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);

        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        assert spinSystems != null;

        // Read before clamping, so the inverse restores the exact earlier intensity.
        previousValue = spinSystems.getIntensity(spinSystemIndex);
        // The target is clamped to the wide signed range and then to zero or more; the result is
        // stored, so a redo repeats the same value.
        Double checkedValue = Ranges.WIDE_SIGNED_RANGE.clamp(targetValue);
        targetValue = Math.max(0.0, checkedValue);

        // An unchanged intensity makes the command a no-op and leaves the save flag alone.
        if (Double.compare(previousValue, targetValue) != 0)
        {
            spinSystems.setIntensity(spinSystemIndex, targetValue);
            overlay.setSaveNeeded(true);
        }
        else
        {
            setNoOp(true);
        }
    }
}
