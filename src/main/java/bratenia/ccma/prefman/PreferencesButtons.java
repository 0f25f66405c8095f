package bratenia.ccma.prefman;

import bratenia.ccma.module.ModuleController;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.prefman.actions.tasks.ApplyPreferencesTask;
import bratenia.ccma.prefman.actions.tasks.CommandBatchTask;
import bratenia.ccma.prefman.actions.tasks.ExecuteCommandTask;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;

import com.google.common.base.Preconditions;

import javafx.event.ActionEvent;

/**
 * @ClassName PreferencesButtons.java
 * @Description Performs Accept, Cancel, Advanced, and Updates Actions
 */
public final class PreferencesButtons extends ModuleController {

    /**
     * The owning preferences manager.
     */
    private PreferencesManager owner = null;

    /** OK Action */
    public final Action okButton = ActionBuilder.builder().text(PrefManMessages.closePrefManCommandOKActionName$).onAction(event -> onOk(event)).create();
    /** Cancel Action */
    public final Action cancelButton = ActionBuilder.builder().text(PrefManMessages.closePrefManCommandCancelActionName$).onAction(event -> onCancel(event)).create();
    /** Advanced Action */
    public final Action advancedButton = ActionBuilder.builder().text(PrefManMessages.generalAdvancedButtonText$).onAction(event -> onAdvanced(event)).create();
    /** Updates Action */
    public final Action checkUpdatesButton = ActionBuilder.builder().text(PrefManMessages.generalUpdatesCheckButtonText$).onAction(event -> onCheckUpdates(event)).create();

    /**
     * Initialize this a new instance of PreferencesButtons class.
     * 
     * @param owner is Constructing PreferencesManager Instance
     */
    PreferencesButtons(PreferencesManager owner) {
        super(owner);
        this.owner = owner;
        Preconditions.checkNotNull(this.owner);
        // Sets the initial enabled state at once rather than waiting for the first state change.
        onStateChanged();
    }

    /**
     * Method name: onStateChanged<br>
     * Description: Called when updates occur in Preference Manager <br>
     * 
     * @see bratenia.ccma.module.ModuleController#onStateChanged()
     */
    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        PreferenceManager settings = owner.getSettings();
        boolean isEnabled = settings.isEnabled();
        // OK is enabled only when there is something to apply and nothing blocks it; Cancel and
        // Advanced need only isEnabled.
        okButton.setEnabled(isEnabled && settings.hasChangesPending() && !settings.isOkBlocked());
        cancelButton.setEnabled(isEnabled);
        advancedButton.setEnabled(isEnabled);
    }

    /**
     * Method name: onCheckUpdates<br>
     * Description: Execute Task to Check Updates<br>
     * 
     * @param event ActionEvent to Check Updates
     */
    private void onCheckUpdates(ActionEvent event) {
        owner.execute(new ExecuteCommandTask(owner));
    }

    /**
     * Method name: onAdvanced<br>
     * Description: Execute Task to Show the Advanced Dialog on Preferences Manager<br>
     * 
     * @param event to Show the Advanced Dialog on Preferences Manager
     */
    private void onAdvanced(ActionEvent event) {
        // The Advanced button runs ApplyPreferencesTask.
        owner.execute(new ApplyPreferencesTask(owner));
    }

    /**
     * Method name: onCancel<br>
     * Description: Execute task to Cancel Putting Changes to Manager<br>
     * 
     * @param event to Cancel Putting Changes to Manager
     */
    private void onCancel(ActionEvent event) {
        // false discards the pending changes; onOk passes true to apply them.
        owner.execute(new CommandBatchTask(owner, false));
    }

    /**
     * Method name: onOk<br>
     * Description: Execute Task to Accept Changes to Preference Manager<br>
     * 
     * @param event to Accept Changes to Preference Manager
     */
    private void onOk(ActionEvent event) {
        owner.execute(new CommandBatchTask(owner, true));
    }

}
