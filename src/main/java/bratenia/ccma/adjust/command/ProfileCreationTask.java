/*
 * Runs the creation of a new profiler profile as a background task. After a license check, it
 * shows a modal dialog where the user picks an empty start or a copy of an existing profile and
 * types a name. It then builds a MetaProfile from that choice and opens it in the profile setup
 * view. The dialog hands its answer back as a ProfileChoice result, or as a null result with the
 * dialog marked cancelled. The whole run is bracketed by startActivity and endActivity on the
 * window's model, keyed by the class name.
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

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

public final class ProfileCreationTask extends BackgroundTask
{
    /**
     * Requires a non-null window, which supplies the model, the stage and the setup view used by
     * run and by the dialog.
     */
    public ProfileCreationTask (final ProfilerWindow context)
    {
        super(false, false);
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    @Override
    public void run ()
    {
        super.run();

        // The class name is the activity key, so the same string reaches both startActivity and
        // endActivity.
        final String activity = this.getClass().getName();
        
        // The finally block ends the activity on every exit, including the early returns after
        // cancellation and any exception thrown on the way.
        try
        {
        	context.getModel().startActivity(activity);
	
	        // Make sure the feature is licensed
            if (!Activation.getInstance().isProfilerBatchEdit())
            {
                UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(context.getStage());
                // Marking the task cancelled instead of returning here lets the single check below
                // handle both this case and a cancellation set before run started.
                this.setCancelled(true);
            }
            
            // Check for cancellation
            if (this.isCancelled())
            {
                return;
            }

            // show() is followed straight away by reading the result, so it returns once the
            // dialog has closed. A non-OK button leaves a cancelled dialog with a null result,
            // which is why getResult() is read only after the check below.
            final ButtonDialog<ProfileChoice> dialog = new ProfileCreationDialog().show();
            if (dialog.isCancelled())
            {
                this.setCancelled(true);
            }

            if (this.isCancelled())
            {
                return;
            }

            // Create the new profile, either empty or as a copy of the chosen one
            final OverlaySettings overlaySettings = context.getModel();
            // getFromCopy holds whether the empty option was selected, so true yields a blank
            // profile. Otherwise the dialog has already turned the combo's 1-based number into a
            // 0-based index, so choosing 3 copies getProfiles().get(2).
            final MetaProfile profile = dialog.getResult().getFromCopy() ? 
                					new MetaProfile() : 
                					new MetaProfile(context.getModel().getProfiles().get(
                							dialog.getResult().getIndex()));            					

            profile.setLabel(dialog.getResult().getName());
            
            final ProfileSetup setup = ProfileSetup.create(context, profile);
	
	        // Be sure to go to edit as a result of the creation!
            context.showProfileSetup(setup);
            
            // Set the current profile index to the new profile on the FX thread
            FxThread.runNowOrWait(() -> overlaySettings.selectedProfileProperty().setValue(overlaySettings.getProfiles().size()));
        }
        finally
        {
        	context.getModel().endActivity(activity);
        }
    }
    
    
    
    
    
    /**
     * Carries the dialog's answer: the typed name, the flag saying whether the empty option was
     * selected, and the 0-based source index.
     */
    private final class ProfileChoice
    {
        private final String name;
        private int index;
        private boolean fromCopy;
        
        
        
        public ProfileChoice(final String name, final boolean emptySelected, final int index)
        {
            this.name = name;
            this.fromCopy = emptySelected;
            this.index = index;
        }

        
        public int getIndex() { return index; }
        
        public boolean getFromCopy() { return fromCopy; }
        
        public String getName() { return name; }
    }
    
    
    
    
    /**
     * Holds the choice controls as fields so that onButtonPressed can read them after buildContent
     * has laid them out.
     */
    private class ProfileCreationDialog extends ButtonDialog<ProfileChoice>
    {    
        ActionTextArea nameField;
        private Label infoLabel = new Label();
        private final RadioButton emptyOption = new RadioButton(ProfilerMessages.addFromEmptyProfileOption$);
        private final RadioButton copyOption  = new RadioButton(ProfilerMessages.addFromCopiedProfileOption$);
        private final ComboBox<Integer> sourceCombo = new ComboBox<>();
        
        /**
         * Constructor
         */
        public ProfileCreationDialog ()
        {
            super(context.getStage(), 
                  ProfilerMessages.profileCreationTitle$, 
                  new Image("/graphics/icons/profiler/24x24/document_gear.png"), true, true);
        }
        

        @Override
        protected Region buildContent()
        {
        	// Default to first profile in list
            // TODO Or is it already "active" profile
        	sourceCombo.getItems().addAll(0, IntStream.range(1, context.getModel().getProfiles().size() + 1).boxed().toList());
        	sourceCombo.setVisibleRowCount(6);
        	sourceCombo.setValue(1);
                        
            final ToggleGroup group = new ToggleGroup();
            group.getToggles().addAll(emptyOption, copyOption);
            // Both radio buttons share one toggle group, so selecting one clears the other, and
            // the empty option starts selected.
            emptyOption.setSelected(true);

            final HBox copyBox = new HBox(UiScale.scale(0.5), copyOption, sourceCombo);
            copyBox.setAlignment(Pos.BASELINE_LEFT);
            
            final VBox radioBox = new VBox(UiScale.scale(1.0), emptyOption, copyBox);
            final TitledBorderPane borderPane = new TitledBorderPane(ProfilerMessages.addProfilePaneTitle$, radioBox);
            borderPane.setMaxWidth(Double.MAX_VALUE);
            
            this.nameField = new ActionTextArea();
            
            // The count plus one, for example 5 with four profiles, is the number placed into the
            // info label text.
            final int nextProfileNumber = context.getModel().getProfiles().size() + 1;

            infoLabel.setText(ProfilerMessages.printf(ProfilerMessages.addProfileInfoLabel$, nextProfileNumber));            
            infoLabel.setPadding(new Insets(UiScale.scale(0.5), 0.0, 0.0, 0.0));

            final VBox vbox = new VBox(UiScale.scale(0.5), borderPane, infoLabel, nameField);
            vbox.setAlignment(Pos.TOP_LEFT);
            vbox.setPadding(new Insets (UiScale.scale(0.5), UiScale.scale(2.0), 0.0, UiScale.scale(2.0)));
            
            // buildDialog and removeListeners are empty hooks. cleanup calls addListeners to pair
            // with removeListeners.
            this.buildDialog();
            this.removeListeners();

            return(vbox);
        }


        @Override
        protected void cleanup()
        {
            this.addListeners();
            
            super.cleanup();
        }


        @Override
        protected void onButtonPressed (final ButtonBase button)
        {
            // OK stores the choice and closes with cancelled false. Any other button stores null
            // and closes with cancelled true, which run turns into task cancellation.
            if (button == this.getOkButton())
            {
                this.setResult(new ProfileChoice(nameField.getText(), emptyOption.isSelected(), sourceCombo.getValue() - 1));

                // Quit dialog
                this.close(false);
            }
            else
            {
                this.setResult((ProfileChoice)null);
                this.close(true);
            }
        }


        // Empty hook, called while building the content
        private void buildDialog()
        {                       
        }
        
        
        // Empty hook, called on cleanup
        private void addListeners() 
        {
          
        }
        
        // Empty hook, called while building the content
        private void removeListeners()
        {
           
        }
    }
    
    final private ProfilerWindow context;
}
