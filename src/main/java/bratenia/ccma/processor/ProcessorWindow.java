/*
 * Main window of the processor module. The constructor builds the layout: a top bar, then the
 * analysis manager side bar wrapping a vertical split between the graph and an editor area, then
 * the status bar at the bottom. It then sets the default size and the preference key for geometry.
 * The split divider position is read from preferences when the split pane is created and written
 * back the first time the window hides.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.controls.FitScrollPane;
import bratenia.ccma.controls.RestoringSplitPane;
import bratenia.ccma.graph.canvas.GraphScrollPane;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.sidebar.SideBarSplitPane;
import bratenia.ccma.document.command.DocumentWindowTitle;

import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

public final class ProcessorWindow extends DocumentWindowTitle {
  public static final Dimension2D DEFAULT_SIZE3 = DEFAULT_SIZE;
  private final ProcessorModule context;
  private TopBar topBar;
  private SplitPane splitPane = null;
  private GraphScrollPane mainPanel;

  public ProcessorWindow(ProcessorModule context) {
    super(ModuleId.PROCESSOR, context.getOverlayLinesTab(), "/graphics/icons/processor/32x32/processor.png");
    this.context = context;
    buildLayout();
    setDefaultSize(DEFAULT_SIZE3);
    setPrefKey("processor.window.geometry");
    // The hiding handler reads splitPane, which buildLayout has assigned by this point.
    saveDividerOnHide();
  }

  @Override
  public void dispose() {
    fitToScreen();
    // topBar and mainPanel are created in buildLayout, so dispose depends on the constructor
    // having completed.
    topBar.dispose();
    mainPanel.clearImage();
    super.dispose();
  }

  private void saveDividerOnHide() {
    this.addEventHandler(WindowEvent.WINDOW_HIDING, new EventHandler<WindowEvent>() {
      @Override
      public void handle(WindowEvent event) {
        // Stores the position of the first divider, then removes the handler, so the preference is
        // written only on the first hide of this window.
        Prefs.setDouble("processor.splitpane.loc", splitPane.getDividerPositions()[0]);
        ProcessorWindow.this.removeEventHandler(WindowEvent.WINDOW_HIDING, this);
      }
    });
  }

  private void fitToScreen() {
  }

  private void buildLayout() {
    BorderPane root = new BorderPane();
    getContentPane().setContent(root);
    topBar = new TopBar(context);
    // The top bar and its tool bar are stacked vertically above the content.
    root.setTop(new VBox(topBar, topBar.getToolBar()));
    SideBarSplitPane analysisManager = context.getAnalysisManager();
    analysisManager.setContent(this.buildSplitPane());
    root.setCenter(analysisManager);
    root.setBottom(context.getStatusBar());
  }

  private Node buildSplitPane() {
    splitPane = new RestoringSplitPane(Prefs.getDouble("processor.splitpane.loc"));

    splitPane.setOrientation(Orientation.VERTICAL);

    mainPanel = new GraphScrollPane(context);
    Node editorArea = buildEditorArea();
    // The editor area is not resized with the split pane, so extra height goes to the graph panel.
    SplitPane.setResizableWithParent(editorArea, false);

    splitPane.getItems().addAll(mainPanel, editorArea);
    return splitPane;
  }

  /**
   * Editor area: the overview on the right edge and the side panel filling the centre.
   */
  private Node buildEditorArea() {
    BorderPane editorArea = new BorderPane();
    final GraphOverview overview = context.getOverview();
    editorArea.setRight(overview);

    BorderPane.setAlignment(overview, Pos.CENTER_RIGHT);

    // The side panel is wrapped so it fits both the width and the height of the centre region.
    final FitScrollPane cachePanel = new FitScrollPane(this.context.getSidePanel());
    cachePanel.setFitToWidth(true);
    cachePanel.setFitToHeight(true);
    editorArea.setCenter(cachePanel);

    return editorArea;
  }
}
