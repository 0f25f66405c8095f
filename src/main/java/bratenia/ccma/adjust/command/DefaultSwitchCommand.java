/*
 * Runs, as a background task, the steps that make a profiler window's selected profile the
 * default. Inside an action block named after the class, it first checks the batch-edit license.
 * It then asks the user to confirm through a warning dialog that names the profile by its
 * one-based number. On a yes answer it builds a ProfileSetup from the zero-based selected index
 * and passes it to the window's execute method. A missing license shows the unlicensed-feature
 * dialog and marks the task cancelled, so no question is asked.
 */
package bratenia.ccma.adjust.command;

import static bratenia.ccma.profiler.ProfilerMessages.defaultSwitchQuestion$;
import static bratenia.ccma.profiler.ProfilerMessages.printf;
import static bratenia.ccma.profiler.ProfilerMessages.switchingDefaultProfileTitle$;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerDocumentWindow;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

/**
 * Command for making the selected profile the default profile.
 */
public final class DefaultSwitchCommand extends BackgroundTask {

    // fields
    private final ProfilerWindow context;

    /**
     * Constructor
     * @param context Specifies the Profiler window context in which this command will operate.
     */
    public DefaultSwitchCommand (ProfilerWindow context)
    {
        super (false, false);

        // argument preconditions
        Preconditions.checkNotNull (context);

        // assignments
        this.context = context;
    }

    @Override
    public void run () {
        super.run ();

        // The class name is used as the block name, so the end call in the finally block matches
        // the block started here.
        String actionBlockName = getClass ().getName ();
        this.context.getModel().startActionBlock (actionBlockName);

        final ProfilerDocumentWindow window = this.context.getStage ();

        // selectedIndex is one-based; for example, a value of 3 gives currentSelection 2 for
        // ProfileSetup, and the question adds 1 back so the user sees 3.
        final int currentSelection = (int)context.getModel ().selectedIndex.getValue () - 1;

        // answer of the confirmation dialog
        String result;

        try {
            context.getModel ().startActionBlock (getClass ().getName ());

            // check the license for the feature
            if (!Activation.getInstance ().isProfilerBatchEdit ()) {
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog (context.getStage ());
                setCancelled (true);
            }


            if (!isCancelled ()) {

                result = MessageDialog.askQuestionWithIcon (window, printf (defaultSwitchQuestion$, currentSelection+1), switchingDefaultProfileTitle$, MessageDialog.warningIcon, false);
                if(result == MessageDialog.yesButtonName) {
                    // make the selected profile the default
                    ProfileSetup profileDelete = ProfileSetup.fromIndex (context, currentSelection);
                    context.execute (profileDelete);
                }
            }
        }
        finally {
            context.getModel ().endActionBlock (actionBlockName);
        }
    }
}
