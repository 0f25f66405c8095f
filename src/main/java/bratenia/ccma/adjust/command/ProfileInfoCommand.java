/*
 * Lets the user view and edit the label of a profiler window's selected profile. run opens
 * ProfileInfoDialog inside an action block named after the class. The dialog fills a text area
 * with the current label; OK returns the edited text, while any other button cancels the task. A
 * changed label is written back to the selected profile and the model is marked stale, and an
 * unchanged one leaves the model untouched.
 */
package bratenia.ccma.adjust.command;

import static bratenia.ccma.profiler.ProfilerMessages.printf;
import static bratenia.ccma.profiler.ProfilerMessages.profileDescription$;
import static bratenia.ccma.profiler.ProfilerMessages.profileInfoTitle$;

import bratenia.ccma.annotation.AnnotationSetBase;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A command to show and edit information about the selected profile.
 */
public final class ProfileInfoCommand extends BackgroundTask {

    // fields
    private final ProfilerWindow context;

    /**
     * Constructor
     *
     * @param context Specifies the Profiler window context in which this command will operate.
     */
    public ProfileInfoCommand (ProfilerWindow context) {
        super (false, false);

        // argument preconditions
        Preconditions.checkNotNull (context);

        // assignments
        this.context = context;
    }

    @Override
    public void run () {
        super.run ();

        final String actionBlockName = getClass ().getName ();
        // Started before the try, so the finally block only ends a block that was actually
        // started.
        this.context.getModel ().startActionBlock (actionBlockName);
        try {

            // show the profile information dialog
            ButtonDialog<String> profileInfoDialog = new ProfileInfoDialog ().show ();

            // Any button other than OK closes the dialog cancelled with a null result, so the
            // label step below is skipped.
            if (profileInfoDialog.isCancelled ()) {
                setCancelled (true);
            }

            if (!isCancelled ()) {
                OverlaySettings settings = this.context.getModel ();

                // Comparing first means that pressing OK without edits does not mark the model
                // stale. The label is set through AnnotationSetBase, so the selected profile must
                // be of that type or the cast throws.
                if (!settings.getSelectedProfile ().getLabel ().equals (profileInfoDialog.getResult ())) {
                    ((AnnotationSetBase) settings.getSelectedProfile ()).setLabel (profileInfoDialog.getResult ());
                    settings.setStale (true);
                }
            }
        } finally {
            this.context.getModel ().endActionBlock (actionBlockName);
        }
    }

    /**
     * Dialog responsible for displaying and editing the profile info.
     */
    private class ProfileInfoDialog extends ButtonDialog<String>
    {
        // fields
        ActionTextArea editor;
        Label descriptionLabel = new Label ();

        /**
         * Constructor
         */
        public ProfileInfoDialog () {
            // The dialog is owned by the profiler window's stage, and no icon is passed.
            super (ProfileInfoCommand.this.context.getStage (), profileInfoTitle$, null, true, true);
        }

        @Override
        protected Region buildContent () {
            // initialize the editor
            editor = new ActionTextArea ();

            // retrieve settings object
            OverlaySettings settings = ProfileInfoCommand.this.context.getModel();

            // retrieve current selection
            int currentSelection = (int) settings.selectedIndex.get() - 1;

            // retrieve the profile
            descriptionLabel.setText (printf(profileDescription$, currentSelection + 1));
            // The one-based selectedIndex was turned into a zero-based list index above, so a
            // selection of 1 reads the first profile while the label still shows 1.
            MetaProfile profile = settings.getProfiles ().get (currentSelection);
            assert profile != null;
            editor.setText (profile.getLabel ());


            // build the uppermost content box
            VBox content = new VBox (UiScale.scale (0.5), descriptionLabel, editor);
            content.setAlignment (Pos.TOP_LEFT);
            content.setPadding (new Insets (UiScale.scale (0.5), UiScale.scale (2.0), 0, UiScale.scale (2.0)));
            buildDialog ();
            removeListeners ();
            return content;
        }

        @Override
        protected void cleanup () {
            // Pairs with the removeListeners call made in buildContent, and runs before the base
            // cleanup.
            addListeners ();
            super.cleanup ();
        }

        @Override
        protected void onButtonPressed (ButtonBase button) {
            if (button == getOkButton ()) {
                // The result is the raw text area content; run compares it with the current label
                // before applying it.
                setResult (editor.getText ());
                close (false);
            }
            else {
                setResult (null);
                close (true);
            }
        }

        private void buildDialog () {}

        private void addListeners () {}

        private void removeListeners () {}

    }

}
