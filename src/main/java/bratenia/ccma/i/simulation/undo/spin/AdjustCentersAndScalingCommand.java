/*
 * Composite drag edit that runs a centres adjustment and a scaling adjustment built from the same
 * start and end points as one undoable step. Its inverse wraps the inverses of both parts, and
 * mergeWith folds another composite's parts into this one's so a series of drags can collapse into
 * one entry, unless the other composite was created with keepOnMerge. The result of a merge is
 * taken from the centres part, and the parts are expected to agree.
 */
package bratenia.ccma.i.simulation.undo.spin;

import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;

import javafx.geometry.Point2D;

public class AdjustCentersAndScalingCommand extends BackgroundTask
{
    private final Simulator host;
    private AdjustCentersCommand centersCommand;
    private AdjustScalingCommand scalingCommand;
    /**
     * When true on an incoming composite, mergeWith refuses to fold it in; the same flag is passed
     * to both parts.
     */
    private boolean keepOnMerge;
    
    
    
    public static AdjustCentersAndScalingCommand create(Simulator host, Point2D startDrag, Point2D endDrag,
            boolean keepOnMerge)
    {
        AdjustCentersCommand centersCommand = AdjustCentersCommand.create(host, startDrag, endDrag, keepOnMerge);
        AdjustScalingCommand scalingCommand = AdjustScalingCommand.create(host, startDrag, endDrag, keepOnMerge);
        return new AdjustCentersAndScalingCommand(host, centersCommand, scalingCommand, /* undo */false,
                keepOnMerge);
    }
    
    
    private AdjustCentersAndScalingCommand(Simulator h, AdjustCentersCommand c, AdjustScalingCommand s, boolean u,
            boolean keepOnMerge)
    {
        super(true, true, u);
        
        // Both parts must exist; run uses them without further checks.
        if (h == null || c == null || s == null)
        {
            throw new IllegalArgumentException();
        }
        
        setUndoName(SimulatorMessages.adjustCentersAndScalingFactorUndoMenuName$);
        setRedoName(SimulatorMessages.adjustCentersAndScalingFactorRedoMenuName$);
        
        host = h;
        centersCommand = c;
        scalingCommand = s;
        this.keepOnMerge = keepOnMerge;
    }
    
    
    @Override
    public void run()
    {
        super.run();
        
        assert centersCommand != null && scalingCommand != null;
        
        // Centres are adjusted before scaling on every run.
        centersCommand.run();
        scalingCommand.run();
        
        // the composite is only a no-op when both parts were no-ops
        
        if ((centersCommand.isNoOp()) && (scalingCommand.isNoOp()))
        {
            // The composite is marked as a no-op only when both parts report one.
            setNoOp(true);
        }
    }
    
    
    @Override
    public Command createInverse()
    {
        // Each part's inverse comes back as a Command and is cast to its concrete type.
        return new AdjustCentersAndScalingCommand(host, (AdjustCentersCommand)centersCommand.createInverse(),
                (AdjustScalingCommand)scalingCommand.createInverse(), !isUndo(), keepOnMerge);
    }
    
    
    @Override
    public boolean mergeWith(Command command)
    {
        boolean b = false;
        // The keepOnMerge test looks at the incoming command, not at this one.
        if (command instanceof AdjustCentersAndScalingCommand && !((AdjustCentersAndScalingCommand)command).keepOnMerge)
        {
            AdjustCentersAndScalingCommand c = (AdjustCentersAndScalingCommand)command;
            boolean centersWorks = true;
            
            if (c.centersCommand != null)
            {
                if (centersCommand != null)
                {
                    centersWorks = centersCommand.mergeWith(c.centersCommand);
                }
                else
                {
                    centersCommand = c.centersCommand;
                }
            }
            
            boolean scalingWorks = true;
            
            if (c.scalingCommand != null)
            {
                if (scalingCommand != null)
                {
                    scalingWorks = scalingCommand.mergeWith(c.scalingCommand);
                }
                else
                {
                    scalingCommand = c.scalingCommand;
                }
            }
            
            // Both parts are expected to accept or refuse the merge together; the centres part's
            // answer is returned.
            assert ((centersWorks == scalingWorks));
            b = centersWorks;
        }
        
        return b;
    }
}
