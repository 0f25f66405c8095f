package bratenia.ccma.preferences;

import static bratenia.ccma.core.CommonMessages.openPrefManActionName$;
import static bratenia.ccma.core.CommonMessages.printf;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.help.HelpActions;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;

import javafx.event.ActionEvent;

/**
 * Provides the action that launches PrefMan.
 */
public class PreferencesButton extends HelpActions
{
    /**
     * Creates a new <code>PreferencesButton</code>.
     * 
     * @param controller <code>ApplicationController</code>
     */
    public PreferencesButton(ApplicationController controller)
    {
        super(controller);
        this.controller = controller;
        // Checked after assignment, so a null controller fails here rather than at the first state
        // change or action.
        checkNotNull(this.controller);
    }

    /**
     * {@inheritDoc}
     * 
     * Update for the new module state.
     */
    @Override
    protected void onStateChanged()
    {
        super.onStateChanged();

        // The action is disabled when the module is not enabled.
        boolean disabled = !controller.getModuleState().isEnabled();
        preferencesAction.setDisabled(disabled);
    }

    /**
     * Run PreferencesTask with current application.
     * 
     * @param event ActionEvent
     */
    private void onPreferencesAction(ActionEvent event)
    {
        // A new task is built per click, so it always uses the application current at that moment.
        controller.runTask(new PreferencesTask(controller.getType()));
    }

    /** Main controller. */
    private ApplicationController controller = null;

    /** <code>Action</code> that launches PrefMan. */
    public final Action preferencesAction = ActionBuilder.builder()
            .text(printf(openPrefManActionName$, ModuleId.PREFMAN.getModuleName()))
            .graphicFromPath("/graphics/icons/common/24x24/preferences.png")
            .onAction(event -> onPreferencesAction(event)).create();
}
