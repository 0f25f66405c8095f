/*
 * Undoable edit that sets the centre ppm of chosen spin definitions within one spin system. create
 * turns the distance between two drag points into a ppm delta and subtracts it from each selected
 * definition's current centre; createSingle sets one definition to a given value. run records the
 * current centres in previousValues, clamps the targets to a wide signed range, writes only those
 * that differ and marks the command a no-op when nothing changed. createInverse uses the recorded
 * previous centres as targets, so it depends on run having happened first, and mergeWith lets
 * repeated drags on the same definitions collapse into one step.
 */
package bratenia.ccma.i.simulation.undo.spin;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

public final class AdjustCentersCommand extends EditCommandBase
{
    private Simulator host;
    private int spinSystemIndex;
    private int[] spinDefIndices;
    private double[] targetValues;
    private double[] previousValues;
    /**
     * When the incoming command has this set, mergeWith refuses to merge it.
     */
    private boolean singleSpin;
    
    
    
    // === Public Methods =====================================================================================
    
    
    
    /**
     * Creates an AdjustCentersCommand from simulator based on start and drag point coordinates.
     */
    public static AdjustCentersCommand create(Simulator simulator, Point2D startDragAtLastRelease,
            Point2D endDragAtRelease, boolean singleSpin)
    {
        Preconditions.checkNotNull(startDragAtLastRelease);
        Preconditions.checkNotNull(endDragAtRelease);
        Preconditions.checkNotNull(simulator);
        
        SimulationOverlay overlay = simulator.getModel();
        Spectrum2 spectrum = overlay.getSpectrum();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        int spinSystemIndex = overlay.getSelectedSpinSystemIndex();
        // A copy of the current selection, so later selection changes do not alter this command.
        List<Integer> spinDefIndices = new ArrayList<>(overlay.getSelectedSpinDefs());
        
        // requires a spectrum, spin systems and a selection to adjust
        
        if (spectrum == null || spinSystems == null || spinSystemIndex < 0 || spinDefIndices.size() == 0)
        {
            throw new IllegalStateException();
        }
        
        // The distance between the drag points is taken as points and converted to a ppm delta;
        // with a delta of 0.05 ppm a centre at 7.20 gets the target 7.15.
        double delta = deltaOf(startDragAtLastRelease, endDragAtRelease);
        double deltaPpm = spectrum.convertDelta(Unit.PTS, Unit.PPM, delta);
        
        int count = spinDefIndices.size();
        int[] indices = new int[count];
        double[] targetValues = new double[count];
        
        for (int i = 0; i < count; ++i)
        {
            int index = spinDefIndices.get(i);
            indices[i] = spinDefIndices.get(i);
            targetValues[i] = spinSystems.getCenterPpm(spinSystemIndex, index) - deltaPpm;
        }
        
        return new AdjustCentersCommand(simulator, spinSystemIndex, indices, targetValues, singleSpin, false);
    }
    
    
    /**
     * Always built with singleSpin true, so such a command is never merged into another, though it
     * can still take in one.
     */
    public static AdjustCentersCommand createSingle(Simulator simulator, int spinSystemIndex, int spinDefIndex,
            double targetValue)
    {
        Preconditions.checkNotNull(simulator);
        
        int[] indices = new int[] {spinDefIndex};
        double[] targetValues = new double[] {targetValue};
        return new AdjustCentersCommand(simulator, spinSystemIndex, indices, targetValues, true, false);
    }
    
    
    
    // === Private Methods ====================================================================================
    
    
    
    private AdjustCentersCommand(Simulator h, int spinSystemIndex, int[] spinDefIndices, double[] targetValues,
            boolean singleSpin, boolean undo)
    {
        super(true, true, undo);
        
        Preconditions.checkNotNull(h);
        
        // Menu names use the plural form when more than one definition is adjusted.
        boolean plural = targetValues.length > 1;
        setUndoName(SimulatorMessages.pluralize(SimulatorMessages.adjustCentersUndoMenuName$, plural));
        setRedoName(SimulatorMessages.pluralize(SimulatorMessages.adjustCentersRedoMenuName$, plural));
        
        host = h;
        this.spinSystemIndex = spinSystemIndex;
        this.spinDefIndices = spinDefIndices;
        this.targetValues = targetValues;
        
        // Sized to the targets and filled by run; until then every entry is 0.0.
        previousValues = new double[targetValues.length];
        
        this.singleSpin = singleSpin;
    }
    
    
    @Override
    public boolean mergeWith(Command command)
    {
        boolean b = false;
        if (command instanceof AdjustCentersCommand)
        {
            AdjustCentersCommand c = (AdjustCentersCommand)command;
            // Merging needs a non-single incoming command on the same spin system with the same
            // definition indices in the same order.
            b = !c.singleSpin && spinSystemIndex == c.spinSystemIndex
                    && spinDefIndices.length == c.spinDefIndices.length;
            
            // check that the lists match
            
            for (int i = 0; b && i < spinDefIndices.length; ++i)
            {
                if (spinDefIndices[i] != c.spinDefIndices[i])
                {
                    Log.logObject("spin def index " + spinDefIndices[i] + " != " + c.spinDefIndices[i]);
                    b = false;
                }
            }
            
            // take over the centers from before the merged command and return true
            
            if (b)
            {
                // Only previousValues is taken from c; this command keeps its own targets, so its
                // inverse restores the centres c recorded.
                previousValues = c.previousValues;
            }
        }
        
        return b;
    }
    
    
    @Override
    public Command createInverse()
    {
        // The previous centres become the targets of the inverse, which flips the undo flag.
        return new AdjustCentersCommand(host, spinSystemIndex, spinDefIndices, previousValues, singleSpin, !isUndo());
    }
    
    
    @Override
    public void run()
    {
        super.run();
        
        FxThread.assertThread(true);
        
        SimulationOverlay overlay = host.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        assert spinSystems != null;
        
        for (int i = 0; i < spinDefIndices.length; ++i)
        {
            // The current centres are read on every run, so each redo records fresh values for its
            // own inverse.
            previousValues[i] = spinSystems.getCenterPpm(spinSystemIndex, spinDefIndices[i]);
        }
        
        // and make sure the values we are adding are sanitised
        
        DoubleRange range = Ranges.WIDE_SIGNED_RANGE;
        
        for (int i = 0; i < targetValues.length; ++i)
        {
            // Targets outside the range are replaced by the clamped value, so the stored target
            // matches what is written.
            Double checkedValue = range.clamp(targetValues[i]);
            assert checkedValue != null;
            
            if (targetValues[i] != checkedValue)
            {
                targetValues[i] = checkedValue;
            }
        }
        
        // now make sure we have actual work to do
        
        boolean overwrite = false;
        for (int i = 0; i < spinDefIndices.length; ++i)
        {
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0; a centre
            // already at 7.15 with target 7.15 is left untouched.
            if (Double.compare(previousValues[i], targetValues[i]) != 0)
            {
                spinSystems.setCenterPpm(spinSystemIndex, spinDefIndices[i], targetValues[i]);
                overwrite = true;
            }
        }
        
        if (overwrite)
        {
            overlay.setSaveNeeded(true);
        }
        else
        {
            // With no centre changed the command is marked as a no-op and the save flag is left
            // alone.
            setNoOp(true);
        }
    }
}
