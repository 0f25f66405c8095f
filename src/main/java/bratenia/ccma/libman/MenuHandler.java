package bratenia.ccma.libman;

import bratenia.ccma.app.ui.refpane.RefPane;
import bratenia.ccma.application.preferences.LibManPrefs;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.ui.compoundset.CompoundSetList;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.collect.Maps;

import java.util.Map;

import javafx.scene.Node;

/**
 * The side bar split pane of the Library Manager: the compound set list and the reference pane of
 * the selected compound.
 */
public final class MenuHandler extends SideBarSplitPane {

    /** The preferred width of the left side bar. */
    private static final double SIDEBAR_WIDTH = UiScale.scale(23.0);

    /** Shows the reference card of the single selected compound. */
    private final CompoundSetSelectionTracker refPane;

    MenuHandler(final LibmanModule libMan) {
        super(libMan, LibManPrefs.LEFT_SIDEBAR_SPLITPANE_LOC, LibManPrefs.RIGHT_SIDEBAR_SPLITPANE_LOC);

        refPane = new CompoundSetSelectionTracker(libMan);

        // Maps each side bar entry to the node it shows; the same entries name the initial panels
        // below.
        final Map<SideBarItem, Node> sidebars = Maps.newHashMap();
        sidebars.put(CompoundSetList.PANEL, libMan.getCompoundSetHandler().getWrapper());
        sidebars.put(RefPane.SIDEBAR_ENTRY, refPane);

        // The compound sets open first on the left, the reference pane on the right.
        initSideBars(sidebars, LibManPrefs.LEFT_SIDEBAR_PANEL, CompoundSetList.PANEL,
                LibManPrefs.RIGHT_SIDEBAR_PANEL, RefPane.SIDEBAR_ENTRY);

        // The width is set after initSideBars has built the side bars.
        getLeftSideBar().setPrefWidth(SIDEBAR_WIDTH);
    }

    @Override
    public void dispose() {
        // The reference pane is created here, so it is disposed here, after the split pane.
        super.dispose();
        refPane.dispose();
    }
}
