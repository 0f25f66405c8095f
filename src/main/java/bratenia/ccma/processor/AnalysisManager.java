package bratenia.ccma.processor;

import bratenia.ccma.application.preferences.ProcessorPrefs;
import bratenia.ccma.files.AbstractFilesPane;
import bratenia.ccma.legend.LegendBase;
import bratenia.ccma.processor.store.DocumentStore;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.spectrum.details.SpectrumDetailsPane;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.collect.Maps;

import java.util.Map;

import javafx.scene.Node;

/**
 * The side bar split pane of the processor window: the legend, the processing effects, the
 * spectrum details and the files.
 */
final class AnalysisManager extends SideBarSplitPane {

    /** The preferred width of the left side bar. */
    private static final double SIDEBAR_WIDTH = UiScale.scale(23.0);

    AnalysisManager(final ProcessorModule processor, final DocumentStore effects, final SpectrumDetailsPane details) {
        // The two preference keys are for the left and right split pane locations.
        super(processor, ProcessorPrefs.LEFT_SIDEBAR_SPLITPANE_LOC, ProcessorPrefs.RIGHT_SIDEBAR_SPLITPANE_LOC);

        // The map's order does not matter; the panel that opens first is set by the arguments to
        // initSideBars.
        final Map<SideBarItem, Node> sidebars = Maps.newHashMap();
        sidebars.put(LegendBase.legendTab, processor.getLegendItemFactory());
        sidebars.put(DocumentStore.sidebarEntry, effects);
        sidebars.put(SpectrumDetailsPane.paneInfo, details);
        sidebars.put(AbstractFilesPane.filesSidebarEntry, processor.getFilesPane());

        // The effects open first on the left, the legend on the right.
        initSideBars(sidebars, ProcessorPrefs.LEFT_SIDEBAR_PANEL, DocumentStore.sidebarEntry,
                ProcessorPrefs.RIGHT_SIDEBAR_PANEL, LegendBase.legendTab);

        // Set after initSideBars has built the side bars. SIDEBAR_WIDTH is 23 scaled units, fixed
        // when the class loads.
        getLeftSideBar().setPrefWidth(SIDEBAR_WIDTH);
    }
}
