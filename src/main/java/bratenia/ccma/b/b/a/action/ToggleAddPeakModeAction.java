/*
 * Flips the add-peak mode of the customizer state on the FX thread. When the mode turns on, it
 * moves focus to the compound line panel and may show an introduction. The introduction runs as a
 * separate task through the document, bracketed by beginTask and endTask on the document store.
 * The preference that gates it is cleared before that task is queued, so licensed users see it
 * once. Unlicensed activations see it on every switch to on, because that condition ignores the
 * preference.
 */
package bratenia.ccma.b.b.a.action;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.scene.input.KeyCode;

/**
 * Toggles the add peak mode.
 */
public final
class ToggleAddPeakModeAction
    extends BackgroundTask
{
    //----------------------------------------------------------------------
    // INSTANCE FIELDS
    //----------------------------------------------------------------------

    private final CustomizerController document;

    //----------------------------------------------------------------------
    // CONSTRUCTORS
    //----------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param document  the causing document
     */
    public ToggleAddPeakModeAction(
        final CustomizerController document)
    {
        super(true, false);

        //==============
        // Preconditions
        //==============

        Preconditions.checkNotNull(document);

        //======
        // Logic
        //======

        this.document = document;
    }

    //----------------------------------------------------------------------
    // IMPLEMENTATION - BackgroundTask
    //----------------------------------------------------------------------

    @Override
    public void
    run()
    {
        //----------------
        // Ensure FX thread
        //----------------

        super.run();
        // The thread assertion gets true here, matching the true first flag given to the
        // superclass constructor.
        FxThread.assertThread(true);

        //======
        // Logic
        //======

        // Grab the compound out of the document
        final OverlayLinesCustomizer state = document.getDocumentStore();
        final Compound compound = state.getDataset();

        // With no dataset nothing is toggled, and the task is marked cancelled instead of failing.
        if (compound == null)
        {
            // There is no compound; cancel
            setCancelled(true);
        }
        else
        {
            // Toggle the adding mode
            final boolean addingMode = !state.isAddingMode();

            state.setAddingMode(addingMode);

            // Only the switch to on moves focus and shows the introduction; turning the mode off
            // just stores the new flag.
            if (addingMode)
            {
                // Request focus later on the FX thread
                FxThread.runLater(() ->
                {
                    // The focus request is queued through runLater instead of being made inline in
                    // this run.
                    document.getCompoundLinePanel().requestFocus();
                });

                // Show the add mode introduction if needed
                showAddModeIntroduction();
            }
        }
    }

    //----------------------------------------------------------------------
    // PRIVATE INSTANCE METHODS
    //----------------------------------------------------------------------

    /**
     * Shows the introduction to the add peak mode.
     */
    private
    void showAddModeIntroduction()
    {
        // conditions under which the dialog appears
        if (Activation.getInstance().isUnlicensed() || Prefs.getBoolean("customizer.introduce.addmode")) {
        	// prevents subsequent displays
        	Prefs.setBoolean("customizer.introduce.addmode", false);

        	// show the modal dialog
        	document.execute(new BackgroundTask(false, false)
        	{
        		@Override
        		public
        		void run()
        		{
        			super.run();

        			// The anonymous class's name is the task key for both beginTask and endTask,
        			// so the two calls pair up.
        			document.getDocumentStore().beginTask(getClass().getName());

        			// The finally block runs endTask even if showing the dialog throws, so the
        			// store is not left with an open task.
        			try {
        				// The message gets the platform's shortcut key name, Command on macOS and
        				// Control elsewhere, plus the name of the action that turns the mode off.
        				MessageDialog.showInfo(
        						document.getFrame(),
        						CustomizerMessages.printf(
        								CustomizerMessages.toggleAddPeakModeIntroduceText$,
        								OperatingSystem.isMac() ? KeyCode.COMMAND.getName() : KeyCode.CONTROL.getName(),
        										CustomizerMessages.toggleAddPeakModeOffActionName$),
        										CustomizerMessages.toggleAddPeakModeIntroduceTitle$, true);
        			} finally {
        				document.getDocumentStore().endTask(getClass().getName());
        			}
        		}
        	});
        }
    }

    //----------------------------------------------------------------------
}
