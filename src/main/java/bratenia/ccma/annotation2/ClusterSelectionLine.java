package bratenia.ccma.annotation2;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.graph.node.StyledGraphNode.StyleFlag;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.overlay.OverlaySettings.LineId;
import bratenia.ccma.profiler.overlay.OverlaySettings.SettingKey;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The ClusterSelectionLine is an overlay line that repaints itself in response to changes in the
 * selected and hovered clusters values of an OverlaySettings instance, and that turns mouse
 * input over the selectable widgets into cluster hovering and selection.
 *
 * Clicking selects clusters; shift-pressing selects the range between the last clicked cluster
 * and the pressed one, and shortcut-pressing toggles a single cluster.
 */
final class ClusterSelectionLine extends CompoundOverlay {
    private StateListener clusterListener;
    private MouseSelectionHandler mouseFilter;
    private MouseHandler clickHandler;

    // anchor of the last click, used for shift range selection.
    private ClusterKey lastClicked = null;

    /**
     * Constructs a new ClusterSelectionLine allowing user selection of clusters.
     *
     * @param profiler  The profiler window that contains this selection line.
     */
    public ClusterSelectionLine(final ProfilerWindow profiler) {
        // The second constructor argument is false here and true for the other selection overlays.
        super(profiler, false);

        setStyleFlags(StyleFlag.HIDDEN);
        setFillLevel(FillLevel.HEAVY_ALPHA);
        setLineId(LineId.SEL_LINE_ID);

        installListeners();
    }

    /**
     * Disposes any resources in use by the ClusterSelectionLine.
     */
    @Override
    public void dispose() {
        // The anchor is dropped before the listeners are removed, so a late event cannot
        // range-select from a disposed line.
        lastClicked = null;
        removeListeners();
        super.dispose();
    }

    private void installListeners() {
        final OverlaySettings workspace = getWorkspace();
        final GraphCanvas canvas = getView();

        /*
         * Repaint on changes to the selected or hovered clusters, the selected compounds, the
         * spectrum or the metaprofile; the last three also drop the range selection anchor.
         */
        clusterListener = key -> {
            // Hover and selection changes only repaint; they keep the range anchor so
            // shift-presses can extend from it.
            if (SettingKey.SELECTED_CLUSTERS_PR.equals(key)) {
                requestRefresh();
            } else if (SettingKey.HOVERED_CLUSTER.equals(key)) {
                requestRefresh();
            } else if (SettingKey.SELECTED_COMPOUNDS_PR.equals(key)) { // compound selection change
                // A new compound, spectrum or metaprofile makes the old anchor's index refer to
                // other clusters, so range selection restarts.
                lastClicked = null;
                requestRefresh();
            } else if (ChangeKind.SPECTRUM.equals(key)) {
                lastClicked = null;
                requestRefresh();
            } else if (ChangeEvent.METAPROFILE.equals(key)) {
                lastClicked = null;
                requestRefresh();
            }
        };
        // Only these keys are delivered to the listener; a key added to the lambda must also be
        // registered here.
        workspace.addListener(clusterListener,
                              SettingKey.SELECTED_CLUSTERS_PR,
                              SettingKey.HOVERED_CLUSTER,
                              SettingKey.SELECTED_COMPOUNDS_PR,
                              ChangeKind.SPECTRUM,
                              ChangeEvent.METAPROFILE);

        /*
         * Filters on the canvas track hovering, clicks and presses over the selectable widgets.
         */
        mouseFilter = new MouseSelectionHandler();
        // Filters run before the widgets' own handlers, so hovering and selection are seen even
        // when a widget consumes the event.
        canvas.addEventFilter(MouseEvent.MOUSE_ENTERED_TARGET, mouseFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, mouseFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        canvas.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseFilter);

        /*
         * If we touch the canvas without clicking on any widget, we should deselect all clusters.
         */
        clickHandler = event -> {
            // Only a still primary click whose target is the canvas itself counts; clicks on any
            // widget, or at the end of a drag, keep the selection.
            if (event.isStillSincePress() && event.getTarget() == getView()
             && event.getButton() == MouseButton.PRIMARY) {
                workspace.setSelectedClusters((Set<ClusterKey>)null);
            }
        };
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    private void removeListeners() {
        final OverlaySettings workspace = getWorkspace();
        final GraphCanvas canvas = getView();

        // Every filter and handler added in installListeners must be removed here with the same
        // event type, or the canvas keeps this line alive.
        workspace.removeListener(clusterListener);
        canvas.removeEventFilter(MouseEvent.MOUSE_ENTERED_TARGET, mouseFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_EXITED_TARGET, mouseFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_MOVED, mouseFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_DRAGGED, mouseFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        canvas.removeEventFilter(MouseEvent.MOUSE_CLICKED, mouseFilter);
        canvas.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
    }

    @Override
    protected Compound getCompound() {
        return getWorkspace().getSelectedCompound();
    }

    @Override
    protected Set<ClusterKey> getClusters() {
        final OverlaySettings workspace = getWorkspace();
        // Copied so adding the hovered cluster does not change the workspace's own set.
        final Set<ClusterKey> keysToShow = new HashSet<>(workspace.getSelectedClusters());
        final ClusterKey hovered = workspace.getHoveredCluster();
        if (hovered != null) {
            keysToShow.add(hovered);
        }

        return keysToShow;
    }

    // whether the object is one of the widgets that clusters are picked from
    private boolean isSelectable(final Object candidate) {
        // These three widget types are the only sources of cluster picks; pickPoint and
        // handleMouse both rely on this test.
        return candidate instanceof CompoundSelectionLine ||
               candidate instanceof ClusterAxisTriangles ||
               candidate instanceof CompoundSelectionRects;
    }

    /*************************************************************************************************
     * An inner class to deal with the mouse.
     */
    private class MouseSelectionHandler implements MouseHandler {
        @Override
        public void handle(final MouseEvent event) {
            handleMouse(event);
        }

        public void handleMouse(final MouseEvent event) {
            final EventType<? extends MouseEvent> type = event.getEventType();

            /*
             * Find the widget under the mouse.
             */
            final Widget widget = WidgetPane.widgetOf((Node)event.getTarget());

            /*
             * Only selectable widgets are handled; path widgets are skipped as well when isNear
             * reports true for the mouse x position (except when the mouse exits).
             */
            boolean shouldNotProcess = !isSelectable(widget);
            // Exit events are never skipped for path widgets, so hovering is always cleared when
            // the mouse leaves.
            if (widget instanceof AbstractPathWidget && event.getEventType() != MouseEvent.MOUSE_EXITED_TARGET) {
                shouldNotProcess |= ((AbstractPathWidget)widget).isNear(event.getX());
            }
            if (shouldNotProcess) {
                // nothing to do.
                return;
            }

            if (type == MouseEvent.MOUSE_CLICKED) {
                /*
                 * A plain click makes the clicked cluster the whole selection, or clears the
                 * selection if the cluster was already selected.
                 */
                final OverlaySettings workspace = getWorkspace();

                /*
                 * The cluster is derived from the mouse position.
                 */
                final ClusterKey newSelection = pickPoint(event);
                // Modifier clicks are left to the press handling, and a click after dragging never
                // changes the selection.
                final boolean shouldSelect = newSelection != null &&
                                             event.getButton() == MouseButton.PRIMARY &&
                                             !event.isShortcutDown() &&
                                             !event.isShiftDown() &&
                                             event.isStillSincePress();

                if (shouldSelect) {
                    final Set<ClusterKey> selection = Sets.newHashSet();
                    // A click count of 2 or more replaces the selection with every cluster index
                    // of the compound, for example 0 to 4 for five clusters.
                    if (event.getClickCount() >= 2) {
                        // a multiple click selects all the clusters of the compound in one step.
                        final Compound myCompound = workspace.getCompoundData();
                        final Compound selectedCompound = workspace.getSelectedCompound();
                        // Double clicks are expected only while a compound with data is selected.
                        assert myCompound != null && selectedCompound != null;

                        for (int i = 0, n = myCompound.getClusterCount(); i < n; ++i) {
                            selection.add(new ClusterKey(selectedCompound, i));
                        }
                    } else if (workspace.isSelectedCluster(newSelection)) { // otherwise, normal click
                        // the clicked cluster was selected; the selection is cleared and the
                        // cluster stays hovered.
                        selection.remove(newSelection);
                        lastClicked = null;
                        workspace.setHoveredCluster(newSelection);
                    } else { // the clicked cluster becomes the selection.
                        selection.add(newSelection);
                        lastClicked = newSelection;
                    }

                    // The selection is replaced on every accepted click, never merged.
                    workspace.setSelectedClusters(selection);
                }
            } else if (type == MouseEvent.MOUSE_ENTERED_TARGET ||
                       type == MouseEvent.MOUSE_MOVED ||
                       type == MouseEvent.MOUSE_DRAGGED) {
                final OverlaySettings workspace = getWorkspace();
                /*
                 * When the mouse moves over the cluster selection regions, we need to limn the new
                 * location; we do that by setting the workspace's Hovered cluster, so that the
                 * associated property can be set.
                 */
                workspace.setHoveredCluster(pickPoint(event));
            } else if (type == MouseEvent.MOUSE_EXITED_TARGET) {
                final OverlaySettings workspace = getWorkspace();
                /*
                 * When the mouse exits the cluster selection region, we need to remove the limn
                 * property from the Hovered cluster, so that we notify the workspace to set the
                 * new (null) value.
                 */
                workspace.setHoveredCluster(null);
            } else if (type == MouseEvent.MOUSE_PRESSED) {
                final OverlaySettings workspace = getWorkspace();
                final ClusterKey startPoint = pickPoint(event);
                if (startPoint != null) {
                    if (event.getButton() == MouseButton.PRIMARY) {
                        if (event.isShiftDown()) { // just zone select b/w this item and last.
                            // Shift-pressing the anchor itself selects nothing, yet it still
                            // becomes the anchor.
                            if (lastClicked != null && !lastClicked.equals(startPoint)) {
                                selectRange(lastClicked, startPoint);
                            } // else: nothing; if the user clicks on themselves, you cant range select.
                            lastClicked = startPoint; // always becomes the new anchor.
                        } else if (event.isShortcutDown()) { // individual item selection
                            // Copied so the toggle does not alter the workspace's set before it is
                            // set back.
                            final Set<ClusterKey> selection = new HashSet<>(workspace.getSelectedClusters());
                            if (selection.contains(startPoint)) { // remove it
                                selection.remove(startPoint);
                            } else { // add it
                                selection.add(startPoint);
                            }
                            workspace.setSelectedClusters(selection);

                            lastClicked = startPoint; // save as last-selected for a potential zone selection.
                        } else { // regular press
                            // Pressing an already selected cluster keeps the selection so that a
                            // drag can move all of it.
                            if (!workspace.isSelectedCluster(startPoint)) {
                                /*
                                 * Pressing a cluster that isn't selected clears the previous
                                 * selection, whether or not the mouse is dragged afterwards.
                                 */
                                workspace.setSelectedClusters((Set<ClusterKey>)null);
                            }

                            // clear 'last selected' so we can't get range-selection now.
                            lastClicked = null;
                        }

                        workspace.setHoveredCluster(startPoint);
                    }
                } // else: no cluster under the mouse; do nothing.
            }
        }

        private final void selectRange(final ClusterKey zoneStart, final ClusterKey zoneEnd) {
            final OverlaySettings workspace = getWorkspace();

            final Compound myCompound = workspace.getCompoundData();
            final Compound selectedCompound = workspace.getSelectedCompound();
            assert myCompound != null && selectedCompound != null;

            final Set<ClusterKey> selected = Sets.newHashSet();

            // The range spans the two anchor positions in cluster position units, so every cluster
            // positioned between them is selected, not only those with indexes between.
            final DoubleRange selectionRange = new DoubleRange(myCompound.getClusterPosition(zoneStart.getIndex()),
                                                               myCompound.getClusterPosition(zoneEnd.getIndex()));
            for (int i = 0, n = myCompound.getClusterCount(); i < n; ++i) {
                if (selectionRange.contains(myCompound.getClusterPosition(i))) {
                    selected.add(new ClusterKey(selectedCompound, i));
                }
            }

            workspace.setSelectedClusters(selected);
        }

        private final ClusterKey pickPoint(final MouseEvent event) {
            final OverlaySettings workspace = getWorkspace();
            final GraphCanvas canvas = getView();

            /*
             * The mouse handler is on the GraphCanvas, and the originating widget might not
             * actually be our widget. So we retarget to see if we're *really* on top of it.
             */
            canvas.retarget(event);

            /*
             * Only the selectable widgets are of interest.
             */
            final Widget widget = WidgetPane.widgetOf((Node)event.getTarget());
            // Non-selectable targets become null so that the later branches and the
            // nearest-cluster search are skipped.
            final @SuppressWarnings("null") Widget targetWidget = isSelectable(widget) ? widget : null;

            /*
             * The compound line and the axis triangles can name the cluster index directly.
             */
            final Compound[] myCompound = new Compound[] { workspace.getCompoundData() };
            // -1 means no widget named a cluster index directly.
            int unlimningOrientation = -1;
            if (targetWidget instanceof AbstractRuler) {
                // a marker that isn't horizontal means no cluster is picked.
                final Marker m = ((ClusterAxisTriangles)targetWidget).getPickedMarker(event);
                // A marker that is not horizontal clears the compound, which makes this method
                // return null.
                if (m != null && m.getOrientation() != Orientation.HORIZONTAL) {
                    myCompound[0] = null;
                }
            }
            if (myCompound[0] != null) {
                if (targetWidget instanceof CompoundSelectionLine) {
                    // During a drag of the compound line its anchor cluster is reported, so the
                    // hover stays on the dragged cluster.
                    unlimningOrientation = ((CompoundSelectionLine)targetWidget).getAnchorIndex();
                } else if (targetWidget instanceof ClusterAxisTriangles) {
                    final Marker m = ((AbstractRuler)targetWidget).getActiveMarker();
                    if (m != null && m.getOrientation() == Orientation.HORIZONTAL) {
                        unlimningOrientation = m.getMarkerIndex();
                    }
                }
            }

            /*
             * Otherwise the cluster nearest to the mouse is used, as long as the target widget is
             * hovered and there is compound data.
             */
            int clusterIndex = unlimningOrientation;
            // The nearest-cluster search runs only when no index was named and the widget is
            // hovered.
            if (clusterIndex == -1 && myCompound[0] != null &&
                targetWidget != null && targetWidget.isHover()) {
                final double canvasX = canvas.toVisibleCoordinate(new Point2D(event.getX(),
                                                                              event.getY()).getX(),
                                                                  true);
                final Spectrum2 mySpectrum = workspace.getSpectrum();

                // The mouse x is in points and the cluster positions are in ppm, so it is
                // converted before the distances are compared.
                final double pos = mySpectrum.convert(Unit.PTS, Unit.PPM, canvasX);

                /*
                 * The closest cluster is taken, however far away it is.
                 */
                int newSelection = -1;
                double closestDist = Double.POSITIVE_INFINITY;
                for (int i = 0, n = myCompound[0].getClusterCount(); i < n; ++i) {
                    final double clusterPos = myCompound[0].getClusterPosition(i);
                    final double thisDist = Math.abs(clusterPos - pos);
                    // A strict comparison keeps the lowest index when two clusters are equally
                    // distant.
                    if (thisDist < closestDist) {
                        closestDist = thisDist;
                        newSelection = i;
                    }
                }
                // With no clusters the index stays -1, which isValidCluster decides below.
                if (newSelection != -1) {
                    clusterIndex = newSelection;
                }
            }

            /*
             * Make a ClusterKey if the index is associated with the data.
             */
            if (myCompound[0] != null && myCompound[0].isValidCluster(clusterIndex)) {
                return new ClusterKey(myCompound[0].getBaseModel(), clusterIndex);
            } else {
                // no cluster under the cursor
                return null;
            }
        }
    }
}
