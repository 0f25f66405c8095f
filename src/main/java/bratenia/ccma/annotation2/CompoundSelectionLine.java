package bratenia.ccma.annotation2;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.graph.node.StyledGraphNode.StyleFlag;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.profiler.CompoundsMenu;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.CompoundAdjustCommand;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.adjust.command.TransformAdjustCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.overlay.OverlaySettings.LineId;
import bratenia.ccma.profiler.overlay.OverlaySettings.SettingKey;
import bratenia.utils.range.DoubleRange;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The CompoundSelectionLine repaints itself in response to changes in the selected compounds of
 * an OverlaySettings instance. Dragging it moves the selected clusters and adjusts the
 * concentration of the selected compound.
 */
class CompoundSelectionLine extends CompoundOverlay {
    private StateListener compoundListener;
    private MouseHandler clickFilter;
    private MouseHandler releaseFilter;
    private MouseHandler pressFilter;

    /*
     * The state of the current drag; cleared when the mouse is released.
     */
    private CompoundSelection selectionCache = null;

    /**
     * Holds the anchor of a drag together with the clusters that the drag moves.
     */
    private static final class CompoundSelection {
        private final ClusterKey anchor;
        private final SortedSet<ClusterKey> set;

        /**
         * Constructs an immutable CompoundSelection, used as the drag state.
         * @param anchorKey
         *         The "anchor" key of the drag (the {@link ClusterKey} of the item that the drag
         *         began on).
         * @param keys
         *         The keys of all selected clusters.
         */
        public CompoundSelection(final ClusterKey anchorKey,
                                 final SortedSet<ClusterKey> keys) {
            anchor = anchorKey;
            set = keys;
        }

        /**
         * Retrieves the set that will be altered by this selection.
         * @return  Returns the set that will be transformed.
         */
        public SortedSet<ClusterKey> getSet() {
            return set;
        }
    }

    /**
     * Constructs a new CompoundSelectionLine allowing user selection of clusters.
     *
     * @param profiler   - The profiler window that contains this selection line.
     */
    CompoundSelectionLine(final ProfilerWindow profiler) {
        // True here marks this overlay as draggable, unlike the cluster selection line.
        super(profiler, true);

        setFillLevel(FillLevel.MED_ALPHA);
        setStyleFlags(StyleFlag.THICK);
        setLineId(LineId.SEL_LINE_ID);
        // CompoundSelectionRects finds this line by this id, so it must not change.
        setId("compound-selection-line");
        setContextMenu(new CompoundsMenu(profiler));

        installLineListeners();
    }

    /**
     * Disposes any resources in use by the CompoundSelectionLine.
     */
    @Override
    public void dispose() {
        uninstallLineListeners();
        ((CompoundsMenu)getContextMenu()).dispose();
        setContextMenu((ContextMenu)null);
        super.dispose();
    }

    private void installLineListeners() {
        final OverlaySettings workspace = getWorkspace();

        /*
         * We need to react to changes in the selected compounds; when it changes, we must always
         * repaint.
         */
        compoundListener = key -> {
            // Every registered key repaints, so no key check is needed.
            requestRefresh();
        };
        workspace.addListener(compoundListener,
                              SettingKey.SELECTED_COMPOUNDS_PR,
                              MetaProfileSelector.ChangeEvent.METAPROFILE);

        /*
         * A still primary click that hits no widget deselects the compounds.
         */
        clickFilter = event -> {
            if (event.isStillSincePress() && event.getButton() == MouseButton.PRIMARY
                 && getView().widgetAt(event, false) == null) {
                workspace.setSelectedCompounds((Set)null);
            }
        };
        getView().addEventHandler(MouseEvent.MOUSE_CLICKED, clickFilter);

        // Clearing the drag state on release makes getAnchorIndex return -1 again and makes the
        // next drag start fresh.
        releaseFilter = event -> { selectionCache = null; };
        addEventFilter(MouseEvent.MOUSE_RELEASED, releaseFilter);

        /*
         * For a peak based compound, the visible range is handed to the region handler while
         * the mouse is pressed.
         */
        pressFilter = event -> {
            final Compound data = getWorkspace().getCompoundData();
            // A missing compound counts as not peak based.
            final boolean hasAltsCompound = data == null ? false : data.getMethod() == FitStyle.PEAK_BASED;
            if (hasAltsCompound) {
                if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    final Rectangle2D visible = getView().getVisibleBounds();
                    final DoubleRange region = new DoubleRange(visible.getMinX(), visible.getMaxX());
                    getOwner().getRepository().setFilter(region);
                } else {
                    // The filter is registered only for pressed and released events, so anything
                    // else is released.
                    assert event.getEventType() == MouseEvent.MOUSE_RELEASED;
                    getOwner().getRepository().setFilter((DoubleRange)null);
                }
            }
        };
        addEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);
        // The same filter is registered for both events; both must be removed in
        // uninstallLineListeners.
        addEventFilter(MouseEvent.MOUSE_RELEASED, pressFilter);
    }

    private void uninstallLineListeners() {
        getWorkspace().removeListener(compoundListener);
        getView().removeEventHandler(MouseEvent.MOUSE_CLICKED, clickFilter);
        removeEventFilter(MouseEvent.MOUSE_RELEASED, releaseFilter);
        removeEventFilter(MouseEvent.MOUSE_PRESSED, pressFilter);
        removeEventFilter(MouseEvent.MOUSE_RELEASED, pressFilter);
    }

    @Override
    protected Compound getCompound() {
        return getWorkspace().getSelectedCompound();
    }

    @Override
    protected Set<ClusterKey> getClusters() {
        return null;
    }

    @Override
    public Object onWidgetDragged(final Node widget,
                                  final Point2D start, final Point2D end,
                                  Object state) {
        final ProfilerWindow profiler = getOwner();

        final OverlaySettings workspace = getWorkspace();
        final GraphCanvas canvas = getView();

        final Spectrum2 mySpectrum = workspace.getSpectrum();
        final Compound selectedCompound = workspace.getSelectedCompound();
        final Compound myCompound = workspace.getCompoundData();

        assert mySpectrum != null &&
               myCompound != null &&
               (selectedCompound != null);

        // A null state marks the first call of a drag; the commands use this to begin a new
        // adjustment.
        final boolean isStart = state == null;
        // The class object as state is turned into null so the selection is rebuilt, but isStart
        // stays false.
        if (state == CompoundSelectionLine.class) {
            state = null;
        }

        final Point2D startPt = canvas.toVisiblePoint(start);
        final Point2D endPt = canvas.toVisiblePoint(end);

        final CompoundSelection myState;
        if (state == null) {
            // first point of the drag: start from the current selection (and hovered cluster),
            // anchored at the cluster nearest to the press.

            final SortedSet<ClusterKey> newSelection = new TreeSet<>(workspace.getSelectedClusters());
            final ClusterKey hovered = workspace.getHoveredCluster();
            if (hovered != null) {
                newSelection.add(hovered);
            }

            final ClusterKey anchor = findNearestPoint(startPt.getX());

            // Returning null state when there is no anchor means the next call of the drag tries
            // again as a first point.
            if (anchor == null) {
                // no cluster to anchor the drag on.
                return null;
            } else if (newSelection.isEmpty()) {
                // always insert the anchor if there is no selection, so that we can turn it into
                // a selection if necessary.
                newSelection.add(anchor);
            }

            // The anchor is kept even when it is not in the set, so getAnchorIndex reports the
            // pressed cluster.
            myState = new CompoundSelection(anchor, newSelection);
        } else {
            // should ALWAYS be a compound selection here, if we're not-null.
            myState = (CompoundSelection)state;
        }

        final SortedSet<ClusterKey> unlimnedItems = myState.getSet();
        assert !unlimnedItems.isEmpty(); // must always have at least one element.

        /*
         * Move the clusters along the drag.
         */
        final TransformAdjustCommand cmd =
                TransformAdjustCommand.forDragRange(profiler,
                                                    unlimnedItems,
                                                    startPt, endPt,
                                                    isStart);

        // and adjust the concentration over the dragged range.
        final ConcentrationCommand scale =
                ConcentrationCommand.createInRange(profiler,
                                                   selectedCompound,
                                                   startPt, endPt,
                                                   isStart);

        // Both commands run as one compound command, so moving and scaling act as a single step.
        profiler.execute(new CompoundAdjustCommand(profiler, scale, cmd));

        /*
         * Kept until release, so that the anchor index can be reported during the drag.
         */
        selectionCache = myState;

        return myState;
    }

    /**
     * Returns the index of the cluster that anchored the current drag.
     *
     * @return  Returns the anchor's index, or -1 if there is no drag state.
     */
    protected int getAnchorIndex() {
        int index = -1;
        if (selectionCache != null) {
            index = selectionCache.anchor.getIndex();
        }
        return index;
    }

    private ClusterKey findNearestPoint(final double visibleX) {
        final OverlaySettings workspace = getWorkspace();
        final Spectrum2 mySpectrum = workspace.getSpectrum();
        final Compound myCompound = workspace.getCompoundData();

        final ClusterKey anchor;

        // With no compound or no clusters there is nothing to anchor, so null is returned.
        if (myCompound == null || myCompound.getClusterCount() == 0) {
            anchor = null;
        } else {
            // find the cluster closest to the given x position.

            final int clusterCount = myCompound.getClusterCount();
            final double baseY;
            {
                // Points are converted to ppm before comparing with cluster positions; ties keep
                // the lowest index.
                baseY = mySpectrum.convert(Unit.PTS, Unit.PPM, visibleX);
            }

            double closestDist = Double.POSITIVE_INFINITY;
            int selected = -1;
            for (int i = 0; i < clusterCount; ++i) {
                final double clusterX = myCompound.getClusterPosition(i);
                final double distance = Math.abs(clusterX - baseY);
                if (distance < closestDist) {
                    closestDist = distance;
                    selected = i;
                }
            }

            anchor = new ClusterKey(myCompound.getBaseModel(), selected);
        }

        return anchor;
    }
}
