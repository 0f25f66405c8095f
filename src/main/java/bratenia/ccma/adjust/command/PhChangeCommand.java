package bratenia.ccma.adjust.command;

import static bratenia.ccma.profiler.ProfilerMessages.pHChangeCmdDelayTxt$;
import static bratenia.ccma.profiler.ProfilerMessages.pHChangeCmdRedo$;
import static bratenia.ccma.profiler.ProfilerMessages.pHChangeCmdUndo$;
import static bratenia.ccma.profiler.ProfilerMessages.printf;

import bratenia.ccma.experiment.PhMeasurement;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.model.math.PhChangeUtils;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Command encapsulates pH changes made by a user from the UI, applying any modifications of profile state that are
 * dictated by a pH shift.
 * <p>
 * The command hold two unique pH values, an original pH value and an adjusted pH value.  These values can be used to
 * toggle between before and after pH shift for the purpose of viewing the effect of the shift.
 */
public final class PhChangeCommand extends BackgroundTask {


    // fields
    private PhMeasurement originalValue;
    private PhMeasurement targetValue;
    private Object target;

    /**
     * Factory to create command.  Encapsulates string generation for undo / redo stacks.
     * @param target A profiler or processor containing spectrum and overlay profiles.
     * @param from The original pH measurement.
     * @param fromError The original uncertainty.
     * @param to The target pH measurement.
     * @param toError The target uncertainty.
     * @return the new command
     */
    public static PhChangeCommand create (Object target, double from, double fromError, double to, double toError) {
        // Undo and redo names are built here from both measurements, so every command created
        // through create has them.
        PhMeasurement fromMeasurement = new PhMeasurement(new PhValue(from), fromError);
        PhMeasurement toMeasurement = new PhMeasurement(new PhValue(to), toError);
        PhChangeCommand result = new PhChangeCommand (target, fromMeasurement, toMeasurement , false);
        result.setUndoName (printf (pHChangeCmdUndo$, fromMeasurement.getPhValue ().getValue (), fromMeasurement.getUncertainty (), toMeasurement.getPhValue ().getValue (), toMeasurement.getUncertainty ()));
        result.setRedoName (printf (pHChangeCmdRedo$, fromMeasurement.getPhValue ().getValue (), fromMeasurement.getUncertainty (), toMeasurement.getPhValue ().getValue (), toMeasurement.getUncertainty ()));
        return result;
    }

    /**
     * Constructor - Use the static factory create method to construct a PhChangeCommand.
     */
    private PhChangeCommand (Object target, PhMeasurement originalValue, PhMeasurement adjustedValue, boolean toTarget) {
        super (false, true, toTarget);

        // argument preconditions
        Preconditions.checkNotNull (target);
        this.target = target;
        this.originalValue = originalValue;
        this.targetValue = adjustedValue;
    }

    @Override
    public void run () {
        super.run ();

        String actionBlockName = getClass ().getName ();
        List<MetaProfile> profiles = new ArrayList<MetaProfile> ();
        OverlaySettings settings = null;
        OverlayLinesTab processor = null;
        Spectrum2 dataSet = null;
        // The target must be a ProcessorModule or a ProfilerWindow; any other type leaves dataSet
        // null and fails.
        if (!isCancelled ()) {

            if (target instanceof ProcessorModule) {
                // retrieve everything we need for the pH shift
                processor = ((ProcessorModule) target).getOverlayLinesTab ();
                processor.startActionBlock (actionBlockName);
                profiles = processor.getProfiles ();
                dataSet = processor.getSpectrum ();
            }
            else if (target instanceof ProfilerWindow) {
                // retrieve everything we need for the pH shift
                settings = ((ProfilerWindow) target).getModel ();
                settings.startActionBlock (actionBlockName);
                profiles = settings.getProfiles ();
                dataSet = settings.getSpectrum ();
            }

            double finalPh = targetValue.getPhValue ().getValue();
            double finalPhError = targetValue.getUncertainty();
            double initialPh = dataSet.getPh ().getValue ();
            // The pH change is skipped only when both the shift and the pH difference are zero.
            double simpleDelta = PhChangeUtils.deltaForPhShift (dataSet, finalPh);

            // progress dialog creation
            ProgressHandle phChange = profiles.size () > 1 ?
                    ProgressHandle.create (printf (pHChangeCmdDelayTxt$, profiles.size ()), ((ChartContext) target).getOwnerWindow (), ProgressHandle.CancelMode.NONE, false) :
                    ProgressHandle.EMPTY;

            List<MetaProfile> optimizedProfiles = new ArrayList<MetaProfile> ();


            for (MetaProfile profile : profiles) {

                // start from a copy of the input profile
                MetaProfile optimizedProfile = new MetaProfile(profile);

                // apply the pH change only if there is a shift or the pH differs from the spectrum pH
                if (simpleDelta != 0 || finalPh != initialPh) {
                    optimizedProfile = (PhChangeUtils.applyPhChange (dataSet, profile, finalPh, simpleDelta));
                }
                optimizedProfiles.add (optimizedProfile);
            }
            if (target instanceof ProfilerWindow) {
                settings.setProfiles (optimizedProfiles);
            }
            else if (target instanceof ProcessorModule) {
                processor.setProfiles (optimizedProfiles);
            }

            // update the spectrum pH and its uncertainty
            dataSet.setPh (new PhValue (finalPh));
            dataSet.setPhUncertainty (finalPhError);

            // mark the profiles stale and end the action block
            if (target instanceof ProfilerWindow) {
                settings.setStale (true);
                settings.endActionBlock (actionBlockName);
            }
            else if (target instanceof ProcessorModule) {
                processor.setStale (true);
                processor.endActionBlock (actionBlockName);
            }

            // close the dialog
            phChange.close ();
        }
    }

    @Override
    public Command createInverse () {
        // The copy swaps the original and target values and flips the reversed flag, so running
        // the copy goes back to the original pH.
        PhChangeCommand copy = new PhChangeCommand (this.target, this.targetValue, this.originalValue, !isUndo ());
        copy.setUndoName (getUndoName ());
        copy.setRedoName (getRedoName ());
        return copy;
    }
}
