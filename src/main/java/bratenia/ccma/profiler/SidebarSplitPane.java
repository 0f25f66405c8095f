package bratenia.ccma.profiler;

import bratenia.ccma.profiler.FilesPane;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.ui.compoundset.CompoundSetList;
import bratenia.ccma.spectrum.details.SpectrumDetailsPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.legend.LegendBase;
import bratenia.ccma.app.ui.refpane.RefPane;

import bratenia.ccma.sidebar.SideBarItem;

import com.google.common.collect.Maps;

import java.util.Map;

import javafx.scene.Node;

/**
 * The sidebar split pane for chemical profiler module.
 *
 */
public final class SidebarSplitPane extends SideBarSplitPane {

    /**
     * The preferred width of the left sidebar.
     */
    private static final double SIDEBAR_WIDTH = UiScale.scale(23.0);

    /**
     * Construct the sidebar for chemical profiler module
     *
     * @param context The context for chemical profiler module.
     * @param compoundEditing The spectrum details pane.
     */
    SidebarSplitPane(final ProfilerWindow context, SpectrumDetailsPane compoundEditing) {
        // The two keys are the stored locations of the left and right dividers.
        super(context, "profiler.sidebar.splitpane.loc.left", "profiler.sidebar.splitpane.loc.right");

        Map<SideBarItem, Node> sidebars = Maps.newHashMap();
        sidebars.put(LegendBase.legendTab, context.getCategoryItemFactory());
        sidebars.put(CompoundSetList.PANEL, context.getCsetListView().getPanel());
        sidebars.put(RefPane.SIDEBAR_ENTRY, context.getPeakSelectionSync());
        sidebars.put(SpectrumDetailsPane.paneInfo, compoundEditing);
        sidebars.put(FilesPane.filesSidebarEntry, context.getFilesPane());

        // The legend tab opens first on the left and the reference pane first on the right. Both
        // must be keys already put in the map above.
        this.initSideBars(sidebars, "profiler.sidebar.panel.left", LegendBase.legendTab, "profiler.sidebar.panel.right", RefPane.SIDEBAR_ENTRY);

        // The width goes through UiScale, so 23.0 is in scaled units, not raw pixels.
        getLeftSideBar().setPrefWidth(SIDEBAR_WIDTH);
    }

}
