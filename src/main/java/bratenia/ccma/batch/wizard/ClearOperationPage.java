/*
 * Wizard page that picks which clear operations a batch CLEAR edit performs: either every
 * operation through one radio, or a chosen subset through checkboxes. Every control shares one
 * action handler. It rebuilds an EnumSet of ClearOperation from the controls, writes it to the
 * BatchSettings model and refreshes the page. A model listener on CLEAR_OPERATIONS and
 * EDIT_OPERATION also triggers refreshFromModel. That method makes the page applicable only for
 * the CLEAR operation and complete only when the set is non-empty. onDispose detaches the handlers
 * and the model listener.
 */
package bratenia.ccma.batch.wizard;

import java.util.EnumSet;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.batch.wizard.BatchSettings.ClearOperation;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;
import bratenia.ccma.batch.wizard.BatchSettings.Property;

final class ClearOperationPage extends WizardPage<BatchSettings> 
{
    private final RadioButton clearAllRadio   = new RadioButton(ProfilerMessages.batchEditWiz2aClearAllChoice$);
    private final RadioButton clearOnlyRadio  = new RadioButton(ProfilerMessages.batchEditWiz2aClearOnlyChoice$);
    private final CheckBox    fitCheck        = new CheckBox(ProfilerMessages.batchEditWiz2aClearFitCheckbox$);
    private final CheckBox    starsCheck      = new CheckBox(ProfilerMessages.batchEditWiz2aClearStarsCheckbox$);
    private final CheckBox    concLocksCheck  = new CheckBox(ProfilerMessages.batchEditWiz2aClearConcLocksCheckbox$);
    private final CheckBox    transfLocksCheck= new CheckBox(ProfilerMessages.batchEditWiz2aClearTransfLocksCheckbox$);
    private final CheckBox    peakAnnotationsCheck = new CheckBox(ProfilerMessages.batchEditWiz2aClearPeakAnnotationsCheckbox$);
    private final CheckBox    pinsCheck       = new CheckBox(ProfilerMessages.batchEditWiz2aClearPinsCheckbox$);
    private final CheckBox    colorsCheck     = new CheckBox(ProfilerMessages.batchEditWiz2aClearColorsCheckbox$);
    
    /**
     * Kept so that removeListeners can detach this exact instance from the model.
     */
    private StateListener operationListener;
    
    public ClearOperationPage(Wizard<BatchSettings> wizard) 
    {
        super("chooseClearOperation", wizard, ProfilerMessages.batchEditWiz2aSummary$);
        
        // The controls are laid out and wired before the first refresh, so the handlers and the
        // model listener are already in place when the state is synced.
        bindCheckboxes();
        addListeners();
        
        // Sync UI to model
        refreshFromModel();
        
        // Add radios to the same group so only one is selected
        ToggleGroup clearAllGroup = new ToggleGroup();
        // The group is formed before clearAllRadio.fire() below. Firing selects that radio and
        // runs the shared handler, so the model starts with every ClearOperation and the
        // checkboxes start disabled.
        clearAllGroup.getToggles().addAll(clearAllRadio, clearOnlyRadio);
        
        // Set clear all to the default
        clearAllRadio.fire();
    }

    @Override
    protected void onDispose()
    {
        removeListeners();
    }
    
    private void bindCheckboxes()
    {
        // Disable checkboxes while "clear all" is selected
        fitCheck        .disableProperty().bind(clearAllRadio.selectedProperty());
        starsCheck      .disableProperty().bind(clearAllRadio.selectedProperty());
        concLocksCheck  .disableProperty().bind(clearAllRadio.selectedProperty());
        transfLocksCheck.disableProperty().bind(clearAllRadio.selectedProperty());
        peakAnnotationsCheck    .disableProperty().bind(clearAllRadio.selectedProperty());
        pinsCheck       .disableProperty().bind(clearAllRadio.selectedProperty());
        colorsCheck     .disableProperty().bind(clearAllRadio.selectedProperty());
        
        // Two-column tile grid with scaled gaps. The argument order sets the on-screen order of
        // the checkboxes, independent of the enum order.
        TilePane tiles = new TilePane(UiScale.scale(2), UiScale.scale(1), fitCheck, starsCheck, pinsCheck, colorsCheck, concLocksCheck, transfLocksCheck, peakAnnotationsCheck);
        tiles.setTileAlignment(Pos.BASELINE_LEFT);
        tiles.setPrefColumns(2);
        
        VBox options = new VBox(UiScale.scale(3), 
                clearAllRadio,
                new HBox(UiScale.scale(2), clearOnlyRadio, tiles));
        options.setAlignment(Pos.BASELINE_LEFT);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the options box keeps its preferred size
        // instead of stretching to fill the page.
        options.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        
        getChildren().add(options);
    }
    
    private void addListeners()
    {
        final BatchSettings model = getWizard().getModel();
        
        // Rebuild the clear operations from the selected controls
        ActionHandler actionHandler = e-> {
            // Example: with clear-only selected and only fitCheck and pinsCheck ticked, ops
            // becomes {FIT, PIN}.
            final EnumSet<ClearOperation> ops = EnumSet.noneOf(ClearOperation.class);
            // The source check matters. A click on clearOnlyRadio falls through and reads the
            // current checkboxes, so with none ticked the set is empty and the page becomes
            // incomplete.
            if (e.getSource() == clearAllRadio && clearAllRadio.isSelected()) {
                ops.addAll(EnumSet.allOf(ClearOperation.class));
            } else {
                if (fitCheck.isSelected()) ops.add(ClearOperation.FIT);
                if (starsCheck.isSelected()) ops.add(ClearOperation.STAR);
                if (concLocksCheck.isSelected()) ops.add(ClearOperation.CONC_LOCKS);
                if (transfLocksCheck.isSelected()) ops.add(ClearOperation.TRANSF_LOCKS);
                if (peakAnnotationsCheck.isSelected()) ops.add(ClearOperation.PEAK_ANNOTATIONS);
                if (pinsCheck.isSelected()) ops.add(ClearOperation.PIN);
                if (colorsCheck.isSelected()) ops.add(ClearOperation.COLOR);
            }
            
            model.setClearOperations(ops);
            // refreshFromModel can also run through operationListener after this write. Running it
            // twice is harmless, because it only copies model state into the controls and page
            // flags.
            refreshFromModel();
        };
        
        clearAllRadio.setOnAction(actionHandler);
        clearOnlyRadio.setOnAction(actionHandler);
        fitCheck.setOnAction(actionHandler);
        starsCheck.setOnAction(actionHandler);
        concLocksCheck.setOnAction(actionHandler);
        transfLocksCheck.setOnAction(actionHandler);
        peakAnnotationsCheck.setOnAction(actionHandler);
        pinsCheck.setOnAction(actionHandler);
        colorsCheck.setOnAction(actionHandler);
        
        // Add model listener
        operationListener = (source) -> refreshFromModel();
        // The listener is registered for CLEAR_OPERATIONS and EDIT_OPERATION changes.
        // removeListeners must pass this same instance.
        model.addListener(operationListener, Property.CLEAR_OPERATIONS, Property.EDIT_OPERATION);
    }
    
    private void removeListeners()
    {
        clearAllRadio   .setOnAction(null);
        clearOnlyRadio  .setOnAction(null);
        fitCheck        .setOnAction(null);
        starsCheck      .setOnAction(null);
        concLocksCheck  .setOnAction(null);
        transfLocksCheck.setOnAction(null);
        peakAnnotationsCheck.setOnAction(null);
        pinsCheck       .setOnAction(null);
        colorsCheck     .setOnAction(null);
        // Detaching the model listener stops a disposed page from being refreshed by later model
        // changes.
        getWizard().getModel().removeListener(operationListener);
    }
    
    /**
     * Refresh the UI from the model
     */
    private void refreshFromModel()
    {
        final BatchSettings model = getWizard().getModel();
        // The page only takes part in the wizard when the batch operation is CLEAR.
        setApplicable(model.getOperation() == Operation.CLEAR);
        
        EnumSet<ClearOperation> set = model.getClearOperations(); 
        
        // Update checkboxes from the model
        if (clearOnlyRadio.isSelected()) {
            // The checkboxes mirror the model only under clear-only. Under clear-all they keep
            // their last ticks, so switching back to clear-only writes that earlier subset to the
            // model again.
            fitCheck.setSelected(set.contains(ClearOperation.FIT));
            starsCheck.setSelected(set.contains(ClearOperation.STAR));
            concLocksCheck.setSelected(set.contains(ClearOperation.CONC_LOCKS));
            transfLocksCheck.setSelected(set.contains(ClearOperation.TRANSF_LOCKS));
            peakAnnotationsCheck.setSelected(set.contains(ClearOperation.PEAK_ANNOTATIONS));
            pinsCheck.setSelected(set.contains(ClearOperation.PIN));
            colorsCheck.setSelected(set.contains(ClearOperation.COLOR));
        }
        
        // Show an error and block completion when nothing is selected
        StatusMessage message = null;
        if (set.isEmpty()) {
            message = new StatusMessage(ProfilerMessages.batchEditWiz2aNoClearOpsMsg$, MessageLevel.ERR);
        }
        // A null message clears any earlier error once the set is non-empty.
        setStatusMessage(message);
        setComplete(!set.isEmpty());
    }

}
