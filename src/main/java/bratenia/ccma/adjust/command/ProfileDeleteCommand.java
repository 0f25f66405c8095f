/*
 * Deletes one profile or a contiguous range of profiles from a profiler window, as a background
 * task wrapped in an action block named after the class. After a batch-edit license check, run
 * shows DeleteProfileDialog, whose OK button turns the user's choice into a zero-based
 * IntegerRange held in a RangeHolder; a cancelled dialog cancels the task. The range goes to
 * ProfileSetup.fromRange and is executed through the window. The one-based selected index is then
 * moved so it points at the matching profile in the shortened list.
 */
package bratenia.ccma.adjust.command;

import static bratenia.ccma.profiler.ProfilerMessages.deleteCurrentProfile$;
import static bratenia.ccma.profiler.ProfilerMessages.deleteRangeOfProfile1$;
import static bratenia.ccma.profiler.ProfilerMessages.deleteRangeOfProfile2$;
import static bratenia.ccma.profiler.ProfilerMessages.printf;
import static bratenia.ccma.profiler.ProfilerMessages.profileDeletionPaneTitle$;
import static bratenia.ccma.profiler.ProfilerMessages.profileDeletionTitle$;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;

import java.util.stream.IntStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A command to delete an existing profile (or range of profiles).
 */
public final class ProfileDeleteCommand extends BackgroundTask {

    // fields
    private final ProfilerWindow context;

    /**
     * Constructor
     *
     * @param context Specifies the Profiler window context in which this command will operate.
     */
    public ProfileDeleteCommand (ProfilerWindow context) {
        super (false, false);

        // argument preconditions
        Preconditions.checkNotNull (context);

        // assignments
        this.context = context;
    }

    @Override
    public void run () {
        super.run ();

        // The same name is used for the start and for the end in the finally block, which runs
        // even when the task is cancelled or a step throws.
        final String actionBlockName = getClass ().getName ();
        try {
            context.getModel ().startActionBlock (actionBlockName);

            // check the license for the feature
            if (!Activation.getInstance ().isProfilerBatchEdit ()) {
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog (context.getStage ());
                // Cancelling here skips both the dialog and the deletion, while the action block
                // is still closed in finally.
                setCancelled (true);
            }

            if (!isCancelled ()) {

                // ask which profiles to delete
                ButtonDialog<RangeHolder> deleteProfileDialog = new DeleteProfileDialog ().show ();

                // A dialog closed by any button other than OK reports cancelled and carries a null
                // result, so this check must come before getResult is read.
                if (deleteProfileDialog.isCancelled ()) {
                    setCancelled (true);
                }

                if (!isCancelled ()) {
                    final OverlaySettings settings = context.getModel ();

                    // Remember where the selection was at
                    int currentSelection = settings.selectedIndexProperty ().getValue ().intValue () - 1;

                    // Create the profile setup object to remove the desired profile(s)
                    ProfileSetup profileDelete = ProfileSetup.fromRange (context, deleteProfileDialog.getResult ().getRange ());
                    context.execute (profileDelete);

                    // Move the current selection to the proper place
                    IntegerRange deleted = deleteProfileDialog.getResult ().getRange ();
                    // Converts the old zero-based selection to the new one-based index. Inside the
                    // deleted range it becomes lower + 1, the slot now holding the first profile
                    // after the range. Above the range it drops by upper minus lower: selection 7
                    // with range 2..4 gives 7 - (4 - 2) = 5, the one-based index of zero-based 4.
                    // Below the range it is just selection + 1.
                    int property = deleted.contains (currentSelection) ? deleted.getLower () + 1 : currentSelection > deleted.getUpper () ? currentSelection - (deleted.getUpper () - deleted.getLower ()) : currentSelection + 1;
                    // The value is held in its own effectively final local so the lambda can
                    // capture it. The property update goes through FxThread.runNowOrWait because
                    // run executes as a background task.
                    FxThread.runNowOrWait (() -> settings.selectedIndexProperty ().setValue (property));
                }

            }
        } finally {
            context.getModel ().endActionBlock (actionBlockName);
        }
    }

    /**
     * Dialog responsible for asking what profiles to delete from the current profiler.
     */
    private class DeleteProfileDialog extends ButtonDialog<RangeHolder> {

        // fields
        private final RadioButton rangeRadio = new RadioButton (printf (deleteCurrentProfile$, context.getModel ().selectedIndex.getValue ()));
        private final RadioButton entireRadio = new RadioButton (deleteRangeOfProfile1$);
        private final ComboBox<Integer> startBox = new ComboBox<Integer> ();
        private final ComboBox<Integer> endBox = new ComboBox<Integer> ();

        /**
         * Constructor
         */
        public DeleteProfileDialog () {
            super (context.getStage (), profileDeletionTitle$, new Image ("/graphics/icons/profiler/24x24/document_gear.png"), true, true);
        }

        @Override
        protected Region buildContent () {
            // retrieve current selection
            int currentSelection = (int)context.getModel ().selectedIndex.getValue ();

            // configure the combo boxes
            startBox.getItems ().addAll ((0), IntStream.range (1, context.getModel ().getProfiles ().size () + 1).boxed ().toList ());
            startBox.setVisibleRowCount (6);
            // Both boxes start at the current one-based selection, so switching to the range
            // option without edits still names only the selected profile.
            startBox.setValue (currentSelection);
            endBox.getItems ().addAll (0, IntStream.range (1, context.getModel ().getProfiles ().size () + 1).boxed ().toList ());
            endBox.setVisibleRowCount (6);
            endBox.setValue (currentSelection);

            // initialize the toggle group
            new ToggleGroup ().getToggles ().addAll (rangeRadio, entireRadio);
            // Both radios share one ToggleGroup, so only one can be selected at a time; the
            // current-profile option is the default.
            rangeRadio.setSelected (true);

            // build the titled range content
            HBox range = new HBox (UiScale.scale (0.5), entireRadio, startBox, new Label (deleteRangeOfProfile2$), endBox);
            range.setAlignment (Pos.BASELINE_LEFT);
            VBox rangeContent = new VBox (UiScale.scale (1.0), rangeRadio, range);
            TitledBorderPane rangeTitle = new TitledBorderPane (profileDeletionPaneTitle$, rangeContent);
            rangeTitle.setMaxWidth (Double.MAX_VALUE);

            // build the uppermost content box
            VBox content = new VBox (UiScale.scale (0.5), rangeTitle);
            content.setAlignment (Pos.TOP_LEFT);
            content.setPadding (new Insets (UiScale.scale (0.5), UiScale.scale (2.0), 0, UiScale.scale (2.0)));
            buildDialog ();
            removeListeners ();
            return content;
        }

        @Override
        protected void cleanup () {
            // Pairs with the removeListeners call made while the content was built, and runs
            // before the base cleanup.
            addListeners ();
            super.cleanup ();
        }

        @Override
        protected void onButtonPressed (ButtonBase button) {
            if (button == getOkButton ()) {
                // set the result from the selected option
                int currentSelection = (int)context.getModel ().selectedIndex.getValue ();
                int selection = currentSelection - 1;
                // Converts the one-based UI choice to a zero-based range. The rangeRadio option
                // gives a one-element range at the current selection; otherwise the box values
                // minus one are used, so start 2 and end 5 become 1..4.
                setResult (rangeRadio.isSelected () ? new RangeHolder ( new IntegerRange (selection, selection)) : new RangeHolder (new IntegerRange (startBox.getValue () - 1, endBox.getValue () - 1)));
                close (false);
            }
            else {
                // Closing with true marks the dialog cancelled, which run checks before it would
                // read this null result.
                setResult (null);
                close (true);
            }
        }

        private void buildDialog () {}

        private void addListeners () {}

        private void removeListeners () {}

    }

    /**
     * Result type of the dialog; its range is set only by the constructor.
     */
    private final class RangeHolder {

        // fields
        private IntegerRange range;

        /**
         * Constructor
         * @param range the range to hold
         */
        public RangeHolder (IntegerRange range) {
            this.range = range;
        }

        /**
         * @return the range to hold
         */
        public IntegerRange getRange () {
            return this.range;
        }

    }
}
