package bratenia.ccma.help;

import bratenia.utils.OperatingSystem;

import javafx.scene.control.MenuBar;

/**
 * Base class of the application's menu bars: on macOS the menus go to the system menu bar at the top of the
 * screen.
 */
public class MenuBarBase extends MenuBar {

    public MenuBarBase() {
        super();
        // On every other system the menu bar stays inside its window.
        setUseSystemMenuBar(OperatingSystem.isMac());
    }
}
