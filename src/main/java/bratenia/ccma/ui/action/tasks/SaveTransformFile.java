/*
 * Builds the transform table from the current spectrum and meta-profile and writes it to a fixed
 * file in the user's home directory, then reports the outcome in a message dialog. The overlay is
 * marked busy, keyed by the class name, while the table is built and written. It is released
 * before the dialog opens.
 */
package bratenia.ccma.ui.action.tasks;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.experiment.LockedCompounds;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;

import java.nio.file.Paths;
import java.util.SortedMap;

/**
 * Writes the current transforms to currentTransforms.tsv in the user's home directory.
 */
public final class SaveTransformFile extends BackgroundTask
{

    private final ProfilerWindow controller;
    /**
     * Passed through to buildTransforms and fixed when the task is created.
     */
    private final boolean halfWindowMode;

    public SaveTransformFile( ProfilerWindow controller, boolean isHalfWindowMode )
    {
        super( false, false );

        if( controller == null )
        {
            throw new IllegalArgumentException();
        }

        this.controller = controller;
        halfWindowMode = isHalfWindowMode;
    }

    @Override
    public void run()
    {
        super.run();

        OverlaySettings overlay = controller.getModel();
        MetaProfile profile = overlay.getMetaProfile();
        Spectrum2 spectrum = overlay.getSpectrum();

        String actor = getClass().getName();

        overlay.beginBusy( actor );

        // The minimum half-window comes from the preference platform.library.xform.halfwindow.min,
        // read again on each run.
        SortedMap transforms = LockedCompounds.buildTransforms( spectrum, profile, halfWindowMode,
                Prefs.getDouble( "platform.library.xform.halfwindow.min" ) );

        // The target path is the same on every run. The boolean result of write decides which
        // dialog is shown below.
        boolean saved = LockedCompounds.write( Paths.get( System.getProperty( "user.home" ), "currentTransforms.tsv" ), transforms );

        // Busy state ends before the dialog, so the overlay is already released while the message
        // is shown.
        overlay.endBusy( actor );

        // Both outcomes open a dialog on the window's stage; only the text and icon differ.
        if( !saved )
        {
            MessageDialog.showMessage( controller.getStage(), "Error writting file.", "Overwrite transform file",
                    MessageDialog.errorIcon, true );
        }
        else
        {
            MessageDialog.showMessage( controller.getStage(), "The file was saved", "Overwrite transform file",
                    MessageDialog.infoIcon, true );
        }
    }
}
