package bratenia.ccma.prefman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.PrefModeOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.prefman.actions.tasks.SwitchModeTask;

import bratenia.utils.command.Command;

import com.google.common.base.Preconditions;

/**
 * @ClassName PreferencesManager.java
 * @Description Implementation of Preferences Manager Module: Main Class manager for ModuleBase
 */
public final class PreferencesManager extends ModuleBase {

    /** The preference settings state */
    private final PreferenceManager settings = new PreferenceManager();

    /** The button actions */
    private final PreferencesButtons buttons;

    /** The preferences window */
    private final PrefManWindow window;


    /**
     * Instantiates a new preferences manager.
     */
    public PreferencesManager() {
        // The buttons are built before the window because the window's button bar reads them from
        // getButtons().
        super(ModuleId.PREFMAN);
        buttons = new PreferencesButtons(this);
        window = new PrefManWindow(this);
    }

    /**
     * Method name: dispose<br>
     * Description: Disposes the buttons, the window and the settings<br>
     * 
     * @see bratenia.ccma.module.ModuleBase#dispose()
     */
    @Override
    public void dispose() {
        // Reverse of construction order: the buttons and window are disposed while the settings
        // they listen to still exist.
        buttons.dispose();
        window.dispose();
        settings.dispose();
        super.dispose();
    }

    @Override
    public void close() {
        // Closing behaves exactly like pressing Cancel, so any pending changes are discarded by
        // the same task.
        getButtons().cancelButton.fire();
    }

    @Override
    public void setOptions(BaseOptions options) {
        // Showing and raising the window come before the mode switch.
        getPrefManWindow().show();
        getPrefManWindow().toFront();
        // No options opens the General page; any non-null options must be PrefModeOptions or the
        // cast fails.
        PrefMode mode = options == null ? PrefMode.GENERAL : ((PrefModeOptions)options).getPrefMode();
        openMode(mode);
    }

    /**
     * @return Constructed PrefManWindow
     */
    public PrefManWindow getPrefManWindow() {
        return window;
    }

    /**
     * Method name: getSettings<br>
     * Description: Getter for PreferenceManager Settings Class<br>
     * 
     * @return PreferenceManager
     */
    public PreferenceManager getSettings() {
        return settings;
    }


    /**
     * Method name: getButtons<br>
     * Description: Getter for PreferencesButtons Class<br>
     * 
     * @return PreferencesButtons
     */
    public PreferencesButtons getButtons() {
        return buttons;
    }

    /**
     * Method name: openMode<br>
     * Description: Executes a SwitchModeTask<br>
     * 
     * @param mode {@link PrefMode} Preference of Mode to Open Preferences with
     */
    public void openMode(PrefMode mode) {
        assert mode == null || mode != null;
        // A null mode is rejected here, before any task is queued.
        Preconditions.checkNotNull(mode);
        execute(new SwitchModeTask(this, mode));
    }

    /**
     * Queues the command on the module's command invoker.
     *
     * @param command the task or command to run
     */
    public void execute(final Command command) {
        getLifecycleRegistry().invokeLater(command);
    }

    @Override
    public ModuleStage getWindow() {
        // The module's window is the same PrefManWindow built in the constructor.
        return getPrefManWindow();
    }

    @Override
    public ModuleState getState() {
        return getSettings();
    }

}
