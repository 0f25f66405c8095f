/*
 * Launcher module owning its actions, window and menu; the menu serves as module state and the
 * window as its stage. close(), the exit action and an ExitRequest all lead to setOptions closing
 * the window; other options show it and bring it forward.
 */
package bratenia.ccma.animation;

import bratenia.ccma.animation.exit.request.ExitRequest;
import bratenia.ccma.animation.menu.LauncherMenu;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.module.ModuleState;
import bratenia.utils.fxthread.FxThread;

public final class Launcher extends ModuleBase {
    private final LauncherWindow window;
    private final LauncherActions actions;
    private final LauncherMenu menu = new LauncherMenu();

    public Launcher() {
        super(ModuleId.LAUNCHER);
        // Actions are built first because the window's constructor reads getActions().exitAction
        // while laying out buttons.
        actions = new LauncherActions(this);
        window = new LauncherWindow(this);
    }

    @Override
    public void dispose() {
        actions.dispose();
        window.dispose();
        menu.dispose();
        super.dispose();
    }

    @Override
    public void close() {
        // Same path as clicking the exit button: exitLauncher hands an ExitRequest to setOptions.
        getActions().exitAction.fire();
    }

    @Override
    public void setOptions(BaseOptions options) {
        // Must be called on the FX thread; an exit request closes the window, which ends the module.
        FxThread.assertThread(true);
        if (options instanceof ExitRequest) {
            getLauncherWindow().close();
            return;
        }
        getLauncherWindow().show();
        getLauncherWindow().toFront();
    }

    /**
     * Returns the launcher window.
     */
    public LauncherWindow getLauncherWindow() { return window; }
    public LauncherMenu getMenu() { return menu; }

    public LauncherActions getActions() { return actions; }

    @Override
    public ModuleState getState() { return getMenu(); }

    @Override
    public ModuleStage getWindow() { return getLauncherWindow(); }
}
