package bratenia.ccma.graph.canvas;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.graph.zoom.GraphOverview;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.ccma.ui.window.TrackingScene;
import bratenia.utils.command.Command;
import bratenia.utils.command.CommandInvoker;

/**
 * The module that owns a spectrum chart, as seen by the chart's parts (axes, cursors, selections,
 * zoom, overlays and legends): it gives them the graph settings, the canvas and the other panes of
 * the chart, and runs their tasks.
 */
public interface ChartContext {

    /** @return the view settings of the chart (spectrum, scales, selected region) */
    GraphSettings getGraphSettings();

    /** @return the canvas that draws the chart */
    GraphCanvas getGraphCanvas();

    /** @return the toolbar of the chart */
    GraphToolbar getGraphToolbar();

    /** @return the overview that shows the whole spectrum and the zoomed part of it */
    GraphOverview getGraphOverview();

    /** @return the host of the chart's legend */
    LegendHost getLegendHost();

    /** @return the state of the document shown in the chart */
    DocumentState getDocumentState();

    /** @return the bar that shows short messages under the chart */
    FadingMessageBar getMessageBar();

    /** @return the window of the module */
    ModuleStage getWindow();

    /** @return the document window of the module, which shows the document's title */
    DocumentWindowTitle getDocumentWindow();

    /**
     * Another name for getDocumentWindow.
     */
    default DocumentWindowTitle getDocumentWindowTitle() {
        return getDocumentWindow();
    }

    /** @return where the file choosers of the module open and save its documents */
    FileLocation getDefaultDirectory();

    /** @return the scene of the module's window */
    TrackingScene getTrackingScene();

    /** @return the type of the module */
    ModuleId getType();

    /** Runs the given code once the module is ready. */
    void runWhenReady(Runnable onReady);

    /** @return the invoker that runs the module's commands and keeps its undo history */
    CommandInvoker getLifecycleRegistry();

    /**
     * This default and the three after it are short names for the getGraph... methods, so
     * implementations need to provide only those.
     */
    default GraphSettings getSettings() {
        return getGraphSettings();
    }

    default GraphCanvas getCanvas() {
        return getGraphCanvas();
    }

    default GraphToolbar getToolbar() {
        return getGraphToolbar();
    }

    default GraphOverview getOverview() {
        return getGraphOverview();
    }

    /** Adds a listener to the module's document: files opened, closed or saved, and edits. */
    void addListener(DocumentListener listener);

    /** Removes a listener added by {@link #addListener(DocumentListener)}. */
    void removeListener(DocumentListener listener);

    /**
     * Same as addListener, so a listener added through either method can be removed through
     * either.
     */
    default void addChangeListener(DocumentListener listener) {
        addListener(listener);
    }

    /**
     * Same as removeListener.
     */
    default void removeChangeListener(DocumentListener listener) {
        removeListener(listener);
    }

    /** @see #getType() */
    default ModuleId getModuleId() {
        return getType();
    }

    /** @see #getWindow() */
    default ModuleStage getOwnerWindow() {
        return getWindow();
    }

    /** The settings of the chart, which track the spectrum its tasks work on. @see #getSettings() */
    default GraphSettings getTaskTracker() {
        return getGraphSettings();
    }

    /** Queues the given command on the module's command invoker. */
    default void execute(Command command) {
        // The command is handed to invokeLater; whether it has run by the time this returns
        // depends on the invoker.
        getLifecycleRegistry().invokeLater(command);
    }
}
