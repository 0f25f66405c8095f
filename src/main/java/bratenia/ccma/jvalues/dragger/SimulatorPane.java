package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.ZoomMenu;
import bratenia.ccma.graph.animation.ZoomBox;
import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.a.c.c.cursor.PointerMarker;
import bratenia.ccma.chart.gridlines.GridLines;
import bratenia.ccma.common.graph.canvas.path.SpectrumPath;
import bratenia.ccma.a.c.c.selection.RegionSelectionWidget;
import bratenia.ccma.a.c.c.selection.SelectRegionTool;
import bratenia.ccma.ui.subtraction.SubtractionController;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.simulation.undo.spin.SpinNudgeCommand;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.scene.control.ContextMenu;
import javafx.scene.input.KeyCodeCombination;

/**
 * The spectrum pane of the simulator, holding its overlay widgets.
 */
public final class SimulatorPane extends SubtractionController {

    /** Grid marker widgetry */
    private GridLines gridLines;

    /** Grid selection widgetry */
    private RegionSelectionWidget regionSelection;

    /** Info text widgetry */
    private GraphInfoLines graphInfo;

    private JValuesDragger jValuesDragger;

    private SpinDefAxisGuide spinDefAxisPane;

    private SpinDefSelectionLine selectionLine;

    private PointerMarker contextMenuPane;

    private ClusterNavigator clusterNavigatorPane;

    private SpectrumPath spectrumPane;

    private ZoomBox zoomBox;

    private SpinDefAxisPane axisPane;

    /** Adding mode tool */
    private AddingModeTool addingModeHandle;

    private SelectRegionTool selectRegionTool;

    /** The parent simulator instance */
    private final Simulator simulator;

    /** Listen for changes in zoom prefs */
    private PreferenceListener zoomPreferenceListener;

    /**
     * Constructs a new instance using the provided arguments.
     * 
     * @param simulator The parent simulator instance
     */
    public SimulatorPane(final Simulator simulator) {
        super(simulator);
        this.simulator = simulator;

        // The check runs after super(simulator) and the field assignment, so a null simulator may
        // already have failed in the superclass.
        Preconditions.checkArgument(simulator != null);

        // update the insets using values from Prefs
        this.updateZoomRange();

        // set up the context menu for this graph instance (one for each graph)
        this.setContextMenu(new ZoomMenu(simulator));

        // install the key nudge feature on this graph only
        KeyNudge.install(simulator, this, (final ChartContext mode, final KeyCodeCombination key) -> {
            // Arrow key nudges on this graph become undoable spin nudge commands; the chart mode
            // argument is not used.
            return new SpinNudgeCommand(simulator, key);
        });
    }

    /** {@inheritDoc} */
    @Override
    public void createChildren() {
        // create the superclass stuff first
        super.createChildren();

        // listen for prefs changes
        this.registerListeners();

        // bring in grid marker(s) widget
        this.gridLines = new GridLines(this.simulator);
        // Z-order values set stacking: higher numbers draw above lower ones, so the grid lines
        // (15) sit under everything else added here.
        WidgetPane.setZOrder(this.gridLines, Integer.valueOf(15));
        this.getWidgets().add(this.gridLines);

        // bring in grid selection widget
        this.regionSelection = new RegionSelectionWidget(this.simulator);
        WidgetPane.setZOrder(this.regionSelection, Integer.valueOf(20));
        this.getWidgets().add(this.regionSelection);

        this.graphInfo = new GraphInfoLines(this.simulator);
        WidgetPane.setZOrder(this.graphInfo, Integer.valueOf(21));
        this.getWidgets().add(this.graphInfo);

        this.jValuesDragger = new JValuesDragger(this.simulator);
        WidgetPane.setZOrder(this.jValuesDragger, Integer.valueOf(31));
        // The drag tool sits at 31, under the spin definition axis guide, selection line and
        // navigator.
        this.getWidgets().add(this.jValuesDragger);

        // part of simulation
        this.spinDefAxisPane = new SpinDefAxisGuide(this.simulator);
        WidgetPane.setZOrder(this.spinDefAxisPane, Integer.valueOf(34));
        this.getWidgets().add(this.spinDefAxisPane);

        // part of simulation
        this.selectionLine = new SpinDefSelectionLine(this.simulator);
        WidgetPane.setZOrder(this.selectionLine, Integer.valueOf(40));
        this.getWidgets().add(this.selectionLine);

        // add pointer widget
        this.contextMenuPane = new ContextMenuPointer(this.simulator);
        WidgetPane.setZOrder(this.contextMenuPane, Integer.valueOf(41));
        this.getWidgets().add(this.contextMenuPane);

        // part of simulation
        this.clusterNavigatorPane = new ClusterNavigator(this.simulator);
        WidgetPane.setZOrder(this.clusterNavigatorPane, Integer.valueOf(42));
        this.getWidgets().add(this.clusterNavigatorPane);

        // part of simulation
        this.spectrumPane = new SpectrumPath(this.simulator);
        WidgetPane.setZOrder(this.spectrumPane, Integer.valueOf(50));
        this.getWidgets().add(this.spectrumPane);

        this.zoomBox = new ZoomBox(this.simulator);
        WidgetPane.setZOrder(this.zoomBox, Integer.valueOf(80));
        this.getWidgets().add(this.zoomBox);

        // part of simulation
        this.axisPane = new SpinDefAxisPane(this.simulator);
        WidgetPane.setZOrder(this.axisPane, Integer.valueOf(93));
        this.getWidgets().add(this.axisPane);

        // add the widget for click adding action
        this.addingModeHandle = new AddingModeTool(this.simulator);
        // The adding mode tool and the region selection tool share z-order 100, the top layer.
        WidgetPane.setZOrder(this.addingModeHandle, Integer.valueOf(100));
        this.getWidgets().add(this.addingModeHandle);

        this.selectRegionTool = new SelectRegionTool(this.simulator);
        WidgetPane.setZOrder(this.selectRegionTool, Integer.valueOf(100));
        this.getWidgets().add(this.selectRegionTool);
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // stop listening
        this.unregisterListeners();

        // release the context menu and detach it
        final ZoomMenu contextMenu = (ZoomMenu) this.getContextMenu();
        // The menu is disposed before being detached; the cast assumes only a ZoomMenu was ever
        // set, as the constructor does.
        if (contextMenu != null) {
            contextMenu.dispose();
        }
        this.setContextMenu((ContextMenu) null);

        // remove the key nudge feature
        KeyNudge.uninstall(this);
        
        // cleanup any sub-components that may require it
        this.gridLines.dispose();
        this.regionSelection.dispose();
        this.graphInfo.dispose();
        this.jValuesDragger.dispose();
        this.spinDefAxisPane.dispose();
        this.selectionLine.dispose();
        this.contextMenuPane.dispose();
        this.clusterNavigatorPane.dispose();
        this.spectrumPane.dispose();
        this.zoomBox.dispose();
        this.axisPane.dispose();
        this.addingModeHandle.dispose();
        this.selectRegionTool.dispose();

        // The superclass disposes last, after all child widgets are released.
        super.dispose();
    }

    /**
     * Observe changes of the zoom preferences.
     * 
     * <p>
     * Zoom listener will update the zoom range from the preferences.
     */
    private void registerListeners() {
        this.zoomPreferenceListener = key -> {
            // Only the three initial zoom keys change the insets; other keys passed to the
            // listener are ignored.
            if ("simulator.initial.zoom.left".equals(key) || "simulator.initial.zoom.right".equals(key)
                    || "simulator.initial.zoom.enabled".equals(key)) {
                this.updateZoomRange();
            }
        };
        Prefs.addListenerFor(this.zoomPreferenceListener, "simulator.initial.zoom.enabled",
                "simulator.initial.zoom.left", "simulator.initial.zoom.right");
    }

    /** Clean up */
    private void unregisterListeners() {
        Prefs.removeListener(this.zoomPreferenceListener);
    }

    /**
     * Update zoom based on prefs
     */
    private void updateZoomRange() {
        // When initial zoom is disabled the zoom range is unbounded.
        DoubleRange range = DoubleRange.INFINITE;
        if (Prefs.getBoolean("simulator.initial.zoom.enabled")) {
            final double lo = Prefs.getDouble("simulator.initial.zoom.left");
            final double hi = Prefs.getDouble("simulator.initial.zoom.right");
            // Left and right prefs are taken as lower and upper bounds in that order.
            range = new DoubleRange(lo, hi);
        }
        this.getZoomModel().setRange(range);
    }
}
