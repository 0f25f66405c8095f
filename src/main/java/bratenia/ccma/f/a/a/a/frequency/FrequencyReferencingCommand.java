package bratenia.ccma.f.a.a.a.frequency;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.XformProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

/**
 * Shifts the calibration peak and the metaprofiles by the difference between
 * two frequencies.
 */
public class FrequencyReferencingCommand extends BackgroundTask
{
    /**
     * Per instance: each instance, including the inverse, keeps its own values, which it
     * reads in run and inverse.
     */
    private double frequencyStart;
    private double frequencyEnd;
    private ProcessorModule workspace;
    
    public static FrequencyReferencingCommand create(ProcessorModule workspace, double start, double end)
    {
        FrequencyReferencingCommand command = new FrequencyReferencingCommand(workspace, start, end, false);
        command.setUndoName("Undo Frequency Referencing");
        command.setRedoName("Redo Frequency Referencing");
        return command;
    }
    
    private FrequencyReferencingCommand(ProcessorModule workspace, double start, double end, boolean undoable)
    {
        super(false, true, undoable);
        Preconditions.checkNotNull(workspace);
        
        this.workspace = workspace;
        frequencyStart = start;
        frequencyEnd   = end;
    }
    
    @Override
    public void run() 
    {
        super.run();
        
        final OverlayLinesTab dirs = workspace.getOverlayLinesTab();
        
        final MetaProfile metaProfile = dirs.getMetaProfile();
        Preconditions.checkNotNull(metaProfile);
        
        final Spectrum2 currentSpectrum = dirs.getSpectrum();
        Preconditions.checkNotNull(currentSpectrum); 
        
        if (!isCancelled()) {
            // The calibration peak position is in points: start 4.70, end 4.80 gives a delta of
            // -0.1 ppm, so the position moves by 0.1 ppm worth of points and the line at 4.70 reads 4.80.
            double freqDelta = frequencyStart - frequencyEnd;
            double deltaPpm  = freqDelta * currentSpectrum.getPointsPerPpm();
            double freq      = currentSpectrum.getCalibrationPeak().getPosition() - deltaPpm;
            currentSpectrum.setCalibrationPeak(currentSpectrum.getCalibrationPeak().withPosition(freq));
            
            for (final MetaProfile profile : dirs.getMetaProfiles()) {
                ((XformProfile)profile).shiftFreq(freqDelta);
            }
        }
    }
    
    @Override
    public Command createInverse() 
    {
        // Swapping start and end negates the delta, so running the inverse shifts the peak and
        // metaprofiles back.
        FrequencyReferencingCommand command = new FrequencyReferencingCommand(workspace, frequencyEnd, frequencyStart, !isUndo());
        command.setUndoName(getUndoName());
        command.setRedoName(getRedoName());
        return command;
    }
}
