package bratenia.ccma.graph.canvas;

import bratenia.ccma.a.c.c.axis.TickAxis;
import bratenia.ccma.a.c.c.axis.SpectrumTickOverlay;
import bratenia.ccma.a.c.c.axis.YAxis;
import bratenia.ccma.a.c.c.path.AbstractShapeWidget;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomBase;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.graph.animation.ZoomController.ZoomMode;
import bratenia.ccma.module.ModuleState.Cause;
import bratenia.ccma.model.config.DataSpectrum.DataType;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.widget.Widget;
import bratenia.utils.Geometry;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.svg.SvgUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Provides display of graph canvas.
 *
 */
@SuppressWarnings("rawtypes")
public class GraphCanvas extends ZoomBase
  {
    /**
     * Cursor shown over the graph.
     */
    public static final Cursor CROSSHAIR_CURSOR = Cursor.CROSSHAIR;

    /**
     * Property for the pointer position.
     */
    private ReadOnlyObjectWrapper<Point2D> pointerPosition = new UniqueObjectWrapper<>(null);

    /**
     * Axis along the bottom of the graph.
     */
    private SpectrumTickOverlay horizontalAxis;

    /**
     * Axis for y values of the spectra.
     */
    private YAxis verticalAxis;

    /**
     * Flag whether an inset update is pending.
     */
    private boolean relayoutPending = false;

    /**
     * Filter for various mouse events for mouse event handling.
     */
    private MouseHandler mouseFilter;

    /**
     * Listener for disabled changes.
     */
    private ChangeListener<Boolean> disabledListener;

    /**
     * Listener for current spectrum changes; updates the disabled state and
     * refreshes the series.
     */
    private StateListener spectrumListener;

    /**
     * Listener for frequency data changes; refresh series when it changes.
     */
    private Spectrum.Listener freqDataListener;

    /**
     * Listener for any changes to the axis layout bounds.
     */
    private ChangeListener<Bounds> layoutBoundsListener;

    /**
     * Listener for any changes to visibility of axes.
     */
    private ChangeListener<Boolean> visibilityListener;

    /**
     * Constructor.
     *
     * @param context Context for canvas to display.
     */
    public GraphCanvas(final ChartContext context)
      {
        super(context);
        Preconditions.checkNotNull(context);

        setFocusTraversable(true);
        setCursor(CROSSHAIR_CURSOR);
        getStyleClass().add("graph");

        // Assert that we are on the FX thread
        FxThread.assertThread(true);

        // Deferred to a later pulse, so the axes do not exist right after construction; dispose
        // called before then will fail on the null axes.
        FxThread.runLater(this::createChildren);
      }

    /**
     * Initialize the canvas.
     */
    public void createChildren()
      {
        // Add the axes
        Preconditions.checkState(horizontalAxis == null && verticalAxis == null, "createChildren() was called twice");
        horizontalAxis = new SpectrumTickOverlay(getGraph());
        verticalAxis = new YAxis(getGraph());

        getWidgets().add(horizontalAxis);
        getWidgets().add(verticalAxis);

        registerListeners();
      }

    /**
     * Dispose the graph.
     */
    @Override
    public void dispose()
      {
        unregisterListeners();
        horizontalAxis.dispose();
        verticalAxis.dispose();
        super.dispose();
      }

    /**
     * Register listeners.
     */
    private void registerListeners()
      {
        // Set the points object when the mouse moves on graph.  Handle graph mouse events
        // and interpret them as crosshairs and zoom position
        mouseFilter = (MouseEvent event) -> {
            // Stays null for exits, a disabled canvas, a canvas outside a window, or a null event,
            // so the pointer position is cleared in those cases.
            Point2D newPointerPos = null;
            Scene scene = getScene();
            Window window = (scene == null) ? null : scene.getWindow();

            // Skip if disabled, the event or window is null
            if (!isDisabled() && event != null && window != null)
              {
                // Handle mouse motion events
                EventType eventType = event.getEventType();
                if (eventType == MouseEvent.MOUSE_DRAGGED   ||
                    eventType == MouseEvent.MOUSE_MOVED     ||
                    eventType == MouseEvent.MOUSE_ENTERED)
                  {
                    // Have a mouse position so get it
                    MouseEvent mouseEvent = retarget(event);
                    newPointerPos = new Point2D(mouseEvent.getX(), mouseEvent.getY());
                  }
              }

            // Update the pointer position
            pointerPosition.set(newPointerPos);
          };

        addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_ENTERED, mouseFilter);
        addEventFilter(MouseEvent.MOUSE_EXITED, mouseFilter);

        // Listen to disabled property changes.  Send a null event to the mouse filter to
        // update pointer.
        disabledListener = (observable, oldValue, newValue) -> {
          // On re-enable the filter is called with a null event, which only clears the pointer
          // until the next mouse move supplies a position.
          if (!newValue)
            {
              mouseFilter.handle(null);
            }
          };
        disabledProperty().addListener(disabledListener);

        // Listen to changes to current spectrum being set
        GraphSettings graphSettings = getGraph().getSettings();
        spectrumListener = changeKind -> {
            // Disable this canvas if there is no spectrum or if settings are disabled
            boolean enabled = graphSettings.isEnabled();
            boolean spectrumSet = (graphSettings.getSpectrum() != null);
            setDisable(!enabled || !spectrumSet);

            // Refresh the series on changes to the active spectrum
            if (changeKind.equals(GraphSettings.ChangeKind.SPECTRUM))
              {
                refreshSeries();
              }
          };

        // Update the enabled state and register to listen to active spectrum changes
        spectrumListener.stateChanged(GraphSettings.ChangeKind.SPECTRUM);
        graphSettings.addListener(spectrumListener, GraphSettings.ChangeKind.SPECTRUM, Cause.USER_INPUT);

        // Listen for frequency data changes
        freqDataListener = (source, data) -> {
            if (DataType.FREQ_DATA.equals(data))
              {
                refreshSeries();
              }
          };
        graphSettings.getGraphModel().addListener(freqDataListener, DataType.FREQ_DATA);

        // Update the drawing insets when axes change size or visibility
        layoutBoundsListener = (observable, oldValue, newValue) -> {
            // Coalesces bursts of axis size and visibility changes into a single inset update on a
            // later pulse.
            if (!relayoutPending)
              {
                // Set the flag, then clear it later when the drawing insets are updated, so
                // that several axis changes lead to a single update.
                relayoutPending = true;
                FxThread.runLater(() -> {
                    // Rechecked because the flag may already have been cleared by the time the
                    // queued task runs.
                    if (relayoutPending)
                      {
                        relayoutPending = false;
                        updateInsets();
                      }
                  });
              }
          };

        horizontalAxis.layoutBoundsProperty().addListener(layoutBoundsListener);
        verticalAxis.layoutBoundsProperty().addListener(layoutBoundsListener);

        visibilityListener = (observable, oldValue, newValue) -> {
            // Simply trigger the listener above
            layoutBoundsListener.changed(null, null, null);
          };

        horizontalAxis.visibleProperty().addListener(visibilityListener);
        verticalAxis.visibleProperty().addListener(visibilityListener);
      }

    /**
     * Unregister listeners.
     */
    private void unregisterListeners()
      {
        // Remove the event filters
        removeEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        removeEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        removeEventFilter(MouseEvent.MOUSE_ENTERED, mouseFilter);
        removeEventFilter(MouseEvent.MOUSE_EXITED, mouseFilter);

        // Remove any disabled listeners
        disabledProperty().removeListener(disabledListener);

        // Remove the active spectrum listener and the frequency data listener
        GraphSettings graphSettings = getGraph().getSettings();
        graphSettings.removeListener(spectrumListener);
        graphSettings.getGraphModel().removeListener(freqDataListener);

        // Remove any axis listeners
        horizontalAxis.layoutBoundsProperty().removeListener(layoutBoundsListener);
        verticalAxis.layoutBoundsProperty().removeListener(layoutBoundsListener);
        horizontalAxis.visibleProperty().removeListener(visibilityListener);
        verticalAxis.visibleProperty().removeListener(visibilityListener);
      }

    /**
     * Update drawing insets.
     */
    private final void updateInsets()
      {
        // Update the insets to accommodate the axes
        setViewInsets(new Insets(
          -1.0,   // Top
          verticalAxis.isVisible() ? (int) verticalAxis.getLayoutBounds().getWidth() : 0.0,
          horizontalAxis.isVisible() ? (int) horizontalAxis.getLayoutBounds().getHeight() : 0.0,
          -1.0)); // Left
      }

    /**
     * Provides the pointer position as a read-only property.
     *
     * @return Read-only position of the pointer
     */
    public final ReadOnlyProperty<Point2D> pointerPositionProperty()
      {
        return pointerPosition.getReadOnlyProperty();
      }

    /**
     * Provides the pointer position.
     *
     * @return Position of the pointer
     */
    public final Point2D getPointerPosition()
      {
        return pointerPositionProperty().getValue();
      }

    /**
     * Set the loading flag.
     * @param isFocused Flag indicating whether flag is focused on.
     * @param flagName  Key for tracking state
     */
    public final void setLoading(final boolean isFocused, final String flagName)
      {
        // Find containing parent (need to allow for extra ScrollPanes)
        for (Node parent = getParent(); parent != null; parent = parent.getParent())
          {
            // Stops at the nearest GraphScrollPane, so inner scroll panes of other types are
            // skipped; with none found the flag is silently dropped.
            if (parent instanceof GraphScrollPane)
              {
                ((GraphScrollPane)parent).setStatusFlag(isFocused, flagName);
                break;
              }
          }
      }

    /**
     * Indicate the state of the containing scroll pane.
     * @return True if the containing scroll pane reports its state as set
     */
    public final boolean isLoading()
      {
        // Find containing parent (need to allow for extra ScrollPanes)
        for (Node parent = getParent(); parent != null; parent = parent.getParent())
          {
            if (parent instanceof GraphScrollPane)
              {
                return ((GraphScrollPane)parent).isFocusedState();
              }
          }

        // Without a GraphScrollPane ancestor the canvas never reports loading.
        return false;
      }

    /**
     * Provides series to show.
     */
    @Override
    protected List<Spectrum2> getSeries()
      {
        // Holds at most one entry, the active spectrum, and is empty when none is set.
        List<Spectrum2> series = Lists.newLinkedList();

        Spectrum2 spectrum = getGraph().getSettings().getSpectrum();
        if (spectrum != null)
          {
            series.add(spectrum);
          }

        return series;
      }

    /**
     * Export the graph canvas as SVG.
     *
     * @param viewBounds Bounds of the graph in view space - null to export current bounds
     * @param viewModel  Model holding zoom and scroll state
     * @param stylePaths Flag whether to style the paths - if true include all, if false
     *                       include none.  Parts with specific flags are styled based on
     *                       the flag.
     * @param filter     Filter to combine with the current filter, or null
     * @param exportDoc  Document to export to or null to create a new document
     *
     * @return SVG document export
     */
    public final SVGDocument exportSvg(final Rectangle2D viewBounds, final PhSample viewModel,
                                       final Predicate<Widget> filter, final boolean stylePaths, SVGDocument exportDoc)
      {
        // If not provided create a new document with a white background and a font family
        if (exportDoc == null)
          {
            Rectangle2D docBounds = (viewBounds == null) ? Geometry.toRectangle(getBoundsInLocal()) : viewBounds;
            exportDoc = SvgUtils.createDocument(docBounds.getWidth(), docBounds.getHeight(),
                                                Color.WHITE);
            String style = exportDoc.getDocumentElement().getAttribute("style") + " font-family: Arial, Helvetica, SansSerif;";
            exportDoc.getDocumentElement().setAttribute("style", style);
          }

        // Now do the common rendering for SVG and image
        return (SVGDocument)renderTo(viewBounds, viewModel, filter, stylePaths, exportDoc);
      }

    /**
     * Provide a snapshot of the chart as a JavaFx image.
     *
     * @param exportParms Parameters for image export parameters
     * @param viewBounds  Bounds of the graph in local coordinates - null to snapshot current bounds
     * @param viewModel   Model holding zoom and scroll state
     * @param stylePaths  Flag whether to style the paths - if true include all, if false
     *                        include none.  Parts with specific flags are styled based on
     *                        the flag.
     * @param filter      Filter to combine with the current filter, or null
     * @param exportImage Image to export to or null to create a new image
     *
     * @return snapshot as JavaFX image
     */
    public final WritableImage snapshotChart(SnapshotParameters exportParms, final Rectangle2D viewBounds,
                                        final PhSample viewModel, final Predicate<Widget> filter,
                                        final boolean stylePaths, WritableImage exportImage)
      {
        if (exportParms == null)
          {
            exportParms = new SnapshotParameters();
          }

        // Now do the common rendering for SVG and image
        return (WritableImage)renderTo(viewBounds, viewModel, filter, stylePaths, new Object[] {exportParms, exportImage});
      }

    /**
     * Renders to the given target.
     *
     * @param viewBounds Bounds to render or null to render current bounds
     * @param viewModel  Model holding zoom and scroll state
     * @param stylePaths Flag whether to style the paths - if true include all, if false
     *                       include none.  Parts with specific flags are styled based on
     *                       the flag.
     * @param filter     Filter to combine with the current filter, or null
     * @param target     Target to render to (document, or snapshot parameters and image)
     *
     * @return Object that was rendered to (document or snapshot image)
     */
    private final Object renderTo(Rectangle2D viewBounds, PhSample viewModel,
                                  final Predicate<Widget> filter, final boolean stylePaths, final Object target)
      {
        Preconditions.checkNotNull(target);

        // Handle empty or null bounds
        if (viewBounds == null || viewBounds.getWidth() <= 0.0 || viewBounds.getHeight() == 0.0)
          {
            viewBounds = Geometry.toRectangle(getBoundsInLocal());
          }

        // Handle empty or null view model
        if (viewModel == null)
          {
            viewModel = getZoomModel().getZoom();
          }

        // Mark as loading while rendering
        String flagName = "snapshot";
        setLoading(true, flagName);

        // Save and clear the filter, view model and disabled style
        PhSample oldViewModel = getZoomModel().getZoom();
        Predicate oldFilter = getFilter();
        // Fill levels are recorded per shape so they can be put back exactly; only filled when
        // stylePaths is false, which is why the restore below runs under the same condition.
        Map<AbstractShapeWidget, FillLevel> paintModes = new HashMap();
        PseudoClass disabledPseudoClass = PseudoClass.getPseudoClass("disabled");
        if (!stylePaths)
          {
            for (Widget widget : getWidgets())
              {
                if (widget instanceof AbstractShapeWidget)
                  {
                    AbstractShapeWidget ashape = (AbstractShapeWidget)widget;
                    paintModes.put(ashape, ashape.getFillLevel());
                    ashape.setFillLevel(FillLevel.NONE);
                  }
              }
          }

        // Set unmanaged so that we can adjust the graph canvas size
        setManaged(false);

        // Update size and view and reset pseudo-class
        setHeight(viewBounds.getHeight());
        setWidth(viewBounds.getWidth());
        getZoomModel().zoomTo(viewModel, ZoomMode.NONE, false);
        // Clears the disabled look so an export taken while the canvas is disabled still renders
        // normally; the real state is reapplied afterwards.
        pseudoClassStateChanged(disabledPseudoClass, false);

        // Combine the given filter with the current one
        setFilter((filter == null) ? oldFilter : (oldFilter == null) ? filter : filter.or(oldFilter));

        // Remove the axis padding
        Map<TickAxis, Double> oldAxisInfos = new HashMap();
        getWidgets().stream()
                    .filter(widget -> widget.isVisible() && widget instanceof TickAxis)
                    .forEach(widget -> {
                        TickAxis axis = (TickAxis)widget;
                        // The value stored is the axis padding, and it is handed
                        // back to setPadding after rendering; only axes visible at this point are
                        // touched and later restored.
                        oldAxisInfos.put(axis, axis.getPadding());
                        axis.setPadding(0.0);
                      });

        // Update the insets to account for the axes and padding
        updateInsets();

        // Now render the paths into the target document or image
        Object rVal = null;
        if (target instanceof SVGDocument)
          {
            SVGDocument svgDoc = (SVGDocument)target;
            Element rootElem = svgDoc.getDocumentElement();
            // Forces layout at the export size so the clip shapes read below reflect the new
            // width, height, view and insets rather than the on-screen ones.
            layout();
            Comparator<Widget> comparator = (arg0, arg1) -> {
                Integer zOrder1 = getZOrder(arg0).intValue();
                Integer zOrder2 = getZOrder(arg1).intValue();

                // Order pinned widgets to be behind by effectively 1000 in list
                if (arg0.isPinned())
                  {
                    zOrder1 -= 1000;
                  }

                // Order pinned widgets to be behind by effectively 1000 in list
                if (arg1.isPinned())
                  {
                    zOrder2 -= 1000;
                  }

                return zOrder1.compareTo(zOrder2);
              };
            getWidgets().stream()
                        .sorted(comparator)
                        .forEach(widget -> {
                            widget.getClipShapes().forEach( shape -> {
                                if (shape.isVisible())
                                  {
                                    Element svgElem = SvgUtils.toElement(svgDoc, shape);
                                    // Appending in sorted order makes later widgets paint over
                                    // earlier ones, since SVG draws in document order.
                                    rootElem.appendChild(svgElem);
                                  }
                              });
                          });

            rVal = svgDoc;
          }
        else if (target instanceof Object[])
          {
            Object arr[] = (Object[])target;
            WritableImage image = (WritableImage)arr[1];
            // Calls the JavaFX Node snapshot overload; a null image in the array lets it allocate
            // one sized to the canvas.
            rVal = snapshot((SnapshotParameters)arr[0], image);
          }
        else
          {
            // Any target other than an SVG document or an Object array is rejected before a result
            // is produced, but after the canvas size, view, filter and axis padding were already
            // changed above, and none of them are restored on this path.
            throw new UnsupportedOperationException();
          }

        // Reset this canvas to its original view and managed state
        setManaged(true);
        getZoomModel().zoomTo(oldViewModel, ZoomMode.NONE, false);

        // Now add the padding
        oldAxisInfos.forEach( (axis, padding) -> axis.setPadding(padding) );

        // Reset the filter and disabled pseudo-class
        setFilter(oldFilter);
        pseudoClassStateChanged(disabledPseudoClass, isDisabled());

        // Restore the fill levels if paths were not styled
        if (!stylePaths)
          {
            for (Widget widget : getWidgets())
              {
                if (widget instanceof AbstractShapeWidget)
                  {
                    AbstractShapeWidget ashape = (AbstractShapeWidget)widget;
                    assert paintModes.containsKey(ashape);
                    ashape.setFillLevel(paintModes.get(ashape));
                  }
              }
          }

        // Update the insets to account for the axes and padding
        updateInsets();

        // Clear the loading flag later on the FX thread
        FxThread.runLater(() -> setLoading(false, flagName));

        return rVal;
      }
  
    // ----------------------------------------------------------------------------------------
    // The chart's bounds and conversions under the names its users call them by
    // ----------------------------------------------------------------------------------------

    /** @see #contentBoundsProperty() */
    public final ReadOnlyObjectProperty<Rectangle2D> plotBoundsProperty()
      {
        return contentBoundsProperty();
      }

    /** @see #contentBoundsProperty() */
    public final ReadOnlyObjectProperty<Rectangle2D> viewportProperty()
      {
        return contentBoundsProperty();
      }

    /** The screen mapping of data to pixels changes with the content bounds. */
    public final ReadOnlyObjectProperty<Rectangle2D> transformProperty()
      {
        return contentBoundsProperty();
      }

    /** @see #boundsProperty() */
    public final ReadOnlyObjectProperty<Bounds> canvasProperty()
      {
        return boundsProperty();
      }

    /** The whole drawing area, in the base coordinates of the layers. @see #contentBoundsProperty() */
    public final ReadOnlyObjectProperty<Rectangle2D> fullRangeProperty()
      {
        return contentBoundsProperty();
      }

    /** @see #visibleBoundsProperty() */
    public final ReadOnlyObjectProperty<Rectangle2D> visibleRangeProperty()
      {
        return visibleBoundsProperty();
      }

    /** @see #getContentBounds() */
    public final Rectangle2D getPlotBounds()
      {
        return getContentBounds();
      }

    /** @see #getContentBounds() */
    public final Rectangle2D getPlotArea()
      {
        return getContentBounds();
      }

    /** @see #getContentBounds() */
    public final Rectangle2D getScreenBounds()
      {
        return getContentBounds();
      }

    /** @see #getVisibleBounds() */
    public final Rectangle2D getViewport()
      {
        return getVisibleBounds();
      }

    /** @see #getVisibleBounds() */
    public final Rectangle2D getVisibleRect()
      {
        return getVisibleBounds();
      }

    /** @return how many data points one pixel of the plot area spans horizontally */
    public final double getPointsPerPixel()
      {
        return getXScale();
      }

    /** @see #toVisiblePoint(Point2D) */
    public final Point2D toGraph(final Point2D screenPoint)
      {
        return toVisiblePoint(screenPoint);
      }

    /** @see #toVisiblePoint(Point2D) */
    public final Point2D toModelPoint(final Point2D screenPoint)
      {
        return toVisiblePoint(screenPoint);
      }

    /** @see #toVisiblePoint(Point2D) */
    public final Point2D toDataPoint(final Point2D screenPoint)
      {
        return toVisiblePoint(screenPoint);
      }

    /** @see #toBaseCoordinate(double, boolean) */
    public final double toScreenX(final double value, final boolean isXValue)
      {
        return toBaseCoordinate(value, isXValue);
      }

    /** @see #toVisibleCoordinate(double, boolean) */
    public final double toGraphX(final double screenValue, final boolean isXValue)
      {
        return toVisibleCoordinate(screenValue, isXValue);
      }

    /** @return where the pointer was last over the chart, where its context menu opens */
    public final Point2D getMenuAnchor()
      {
        return getPointerPosition();
      }



    /** @see #getZoomModel() */
    public final ZoomController getZoomController()
      {
        return getZoomModel();
      }

    /** The zoom controller animates the zoom changes. @see #getZoomModel() */
    public final ZoomController getZoomAnimator()
      {
        return getZoomModel();
      }
  }
