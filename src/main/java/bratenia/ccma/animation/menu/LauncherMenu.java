package bratenia.ccma.animation.menu;

import bratenia.ccma.module.ModuleState;

/**
 * The state of the launcher's menu of modules: the launcher's buttons are enabled only while no task holds its
 * input lock, and the launcher window follows it.
 */
public final class LauncherMenu extends ModuleState {

    /**
     * Adds no state of its own; all of it is ModuleState's.
     */
    public LauncherMenu() {
        super();
    }
}
