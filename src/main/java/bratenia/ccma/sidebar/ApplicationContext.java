package bratenia.ccma.sidebar;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.preferences.ApplicationController;

/**
 * A module whose window has sidebars: it holds their state and the manager of their items.
 */
public abstract class ApplicationContext extends ApplicationController {

    /**
     * The module id goes to ApplicationController; subclasses supply the sidebar state and
     * manager.
     */
    protected ApplicationContext(final ModuleId module) {
        super(module);
    }

    /**
     * @return the visibility and the shown items of the module's sidebars
     */
    public abstract SidebarState getSidebarState();

    /**
     * @return the manager of the module's sidebar items and toggles
     */
    public abstract SidebarManager getSidebarManager();
}
