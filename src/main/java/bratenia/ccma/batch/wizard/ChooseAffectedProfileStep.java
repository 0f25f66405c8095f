/*
 * Builds a wizard page whose radio buttons write the chosen profile scope into the wizard's shared
 * BatchSettings model, and keeps the selected button in line with that model. The constructor lays
 * out the buttons, attaches their handlers, then selects the button that matches the model's
 * current scope. A page refresh re-reads the model through refreshSelection, which also marks the
 * page valid. onDispose detaches the button actions and the page listener, so the model stops
 * receiving writes from a discarded page.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.profiler.ProfilerMessages;

import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Wizard step that lets the user choose which profiles a batch operation
 * applies to.
 * 
 */
public class ChooseAffectedProfileStep extends WizardPage<BatchSettings> {
    /**
     * Starts true, and any of the three button actions clears it to false.
     */
    private boolean defaultSelection = true;
    
    /**
     * All three buttons join one ToggleGroup, so selecting one deselects the others. The
     * new-profile button is in the group even when the layout leaves it out.
     */
    private final RadioButton mainOnlyButton = new RadioButton(ProfilerMessages.batchEditOnlyMainProfileLabel$);
    private final RadioButton allProfilesButton = new RadioButton(ProfilerMessages.batchEditAllProfileLabel$);
    private final RadioButton newProfileButton = new RadioButton(ProfilerMessages.batchEditNewProfileLabel$);

    private StateListener profileListener;
    private ListenerHandle stepListener;

    /**
     * Constructor.
     * 
     * Builds the step and selects the option matching the current profile scope.
     * 
     * @param wizard owning wizard class
     */
    public ChooseAffectedProfileStep(Wizard<BatchSettings> wizard) {
        super("chooseAffectedProfileStep", wizard, ProfilerMessages.batchEditAffectedProfileTitle$);

        // The buttons must be grouped and handlers attached before refreshSelection picks the
        // initial button. Calling setSelected fires no action event, so that first refresh copies
        // the model's scope into the buttons and never writes back to the model.
        buildLayout();
        bindHandlers();
        refreshSelection();
    }


    @Override
    protected void onDispose() {
        unbindHandlers();
    }

    private void buildLayout() {
        ToggleGroup profileGroup = new ToggleGroup();
        profileGroup.getToggles().addAll(mainOnlyButton, allProfilesButton, newProfileButton);
        
        String sectionTitle = "";
        // Profile imports get their own section title, and every other operation falls to the
        // default title.
        switch (getWizard().getModel().getOperation()) {
        case IMPORT_PROFILE:
            sectionTitle = ProfilerMessages.batchEditAffectedProfileGrPaneImportProfile$;
            break;
        default:
            sectionTitle = ProfilerMessages.batchEditAffectedProfileGrPaneDefault$;
            break;
        }
        
        
        VBox vbox;

        // Only profile imports offer the "new profile" option
        if (getWizard().getModel().getOperation() == BatchSettings.Operation.IMPORT_PROFILE) {
            vbox = new VBox(UiScale.scale(2.25), mainOnlyButton, allProfilesButton, newProfileButton);
        } else {
            vbox = new VBox(UiScale.scale(2.25), mainOnlyButton, allProfilesButton);
        }
        vbox.setAlignment(Pos.BASELINE_LEFT);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the box is capped at its preferred
        // size and does not stretch inside the pane.
        vbox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);


        TitledBorderPane profilePane = new TitledBorderPane(sectionTitle, vbox);
        // This minimum width is a fixed pixel value, while the spacing above goes through UiScale.
        profilePane.setMinWidth(400);


        getChildren().addAll(profilePane);
    }

    private void bindHandlers() {
        final BatchSettings model = getWizard().getModel();

        // Each action writes one scope to the model. For example, clicking "all profiles" stores
        // ProfileScope.ALL.
        mainOnlyButton.setOnAction(e -> {
            model.setScope(BatchSettings.ProfileScope.MAIN);
            defaultSelection = false;
        });

        allProfilesButton.setOnAction(e -> {
            model.setScope(BatchSettings.ProfileScope.ALL);
            defaultSelection = false;
        });

        newProfileButton.setOnAction(e -> {
            model.setScope(BatchSettings.ProfileScope.NEW);
            defaultSelection = false;
        });
        
        profileListener = s -> refreshSelection();
        // Runs when the wizard refreshes this page, so a scope changed elsewhere is shown again.
        stepListener = new PageRefreshListener() {
            @Override public void onRefresh() { refreshSelection(); }
        };

        addListener(stepListener);
    }

    /**
     * Called at teardown so a discarded step no longer writes to the shared model or receives page
     * refreshes.
     */
    private void unbindHandlers() {
        mainOnlyButton.setOnAction(null);
        allProfilesButton.setOnAction(null);
        newProfileButton.setOnAction(null);
        getWizard().getModel().removeListener(profileListener);
        removeListener(stepListener);
    }

    private void refreshSelection() {
        BatchSettings model = getWizard().getModel();
        
        // The scope must not be null, because a switch on a null enum throws NullPointerException.
        // Any unlisted constant leaves the current selection as it is.
        switch (model.getScope()) {
        case MAIN:
            mainOnlyButton.setSelected(true);
            break;
        case ALL:
            allProfilesButton.setSelected(true);
            break;
        case NEW:
            newProfileButton.setSelected(true);
            break;
        default:
            break;
        }

        // Every scope is an acceptable answer, so the page is always valid once refreshed.
        setValid(true);
        
        setStatus("Setup complete", MessageLevel.OK);

    }


}
