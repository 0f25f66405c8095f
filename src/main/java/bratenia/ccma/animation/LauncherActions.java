/*
 * Controller for the launcher module holding its exit action; firing that action hands an
 * ExitRequest to the launcher's setOptions, which closes the launcher window.
 */
package bratenia.ccma.animation;

import bratenia.ccma.animation.exit.request.ExitRequest;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.module.ModuleController;

import com.google.common.base.Preconditions;

import javafx.event.ActionEvent;

public final class LauncherActions extends ModuleController {
    private Launcher launcher;
    /**
     * Built in a field initializer, before the constructor assigns launcher; that works because
     * the bound handler reads launcher only when the action fires.
     */
    public final Action exitAction = ActionBuilder.builder()
            .text(LauncherMessages.exitLauncherActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/exit.png")
            .tooltipText(LauncherMessages.printf(LauncherMessages.exitLauncherActionToolTip$,
                    ModuleId.LAUNCHER.getModuleName()))
            .onAction(this::exitLauncher)
            .create();

    /**
     * Creates a new instance of LauncherActions.
     *
     * @param launcher parent module
     */
    public LauncherActions(Launcher launcher) {
        super(launcher);
        this.launcher = launcher;
        // Throws NullPointerException for a null launcher, though super(launcher) has already run
        // with it.
        Preconditions.checkNotNull(this.launcher);
        collectModules();
    }

    @Override
    public void dispose() {
        registerListeners();
        super.dispose();
    }

    private void collectModules() {
    }

    private void registerListeners() {
    }

    @Override
    protected void onStateChanged() {
    }

    private void exitLauncher(final ActionEvent event) {
        // Passes an exit request to the launcher, which closes its window.
        launcher.setOptions(new ExitRequest(launcher));
    }
}
