package bratenia.ccma.customizer;

import bratenia.ccma.application.preferences.CustomizerPrefs;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.legend.LegendBase;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.collect.Maps;

import java.util.Map;

import javafx.scene.Node;

/**
 * The side bar split pane of the Customizer window: the legend and the recent files.
 */
final class SelectionHandler extends SideBarSplitPane {

    /** The preferred width of the left side bar. */
    private static final double SIDEBAR_WIDTH = UiScale.scale(23.0);

    SelectionHandler(final CustomizerController controller) {
        super(controller, CustomizerPrefs.LEFT_SIDEBAR_SPLITPANE_LOC, CustomizerPrefs.RIGHT_SIDEBAR_SPLITPANE_LOC);

        // Maps each side bar entry to the pane it shows.
        final Map<SideBarItem, Node> sidebars = Maps.newHashMap();
        sidebars.put(LegendBase.legendTab, controller.getLegendHeaderFactory());
        sidebars.put(AbstractFilesPane.filesSidebarEntry, controller.getFilesPane());

        // The legend opens first on the left, the files on the right.
        initSideBars(sidebars, CustomizerPrefs.LEFT_SIDEBAR_PANEL, LegendBase.legendTab,
                CustomizerPrefs.RIGHT_SIDEBAR_PANEL, AbstractFilesPane.filesSidebarEntry);

        // Only the left side bar gets a preferred width here.
        getLeftSideBar().setPrefWidth(SIDEBAR_WIDTH);
    }
}
