/*
 * Draws one rectangle per cluster range of the compound that the compound selection line's
 * getModel returns, and turns a drag on a rectangle into a single command that both moves clusters
 * and scales concentration. The rects follow the line found by its id: any change to its
 * visibility re-runs registerListeners, which suppresses the rects while the line is hidden or
 * while the compound isn't region based. updateContent rebuilds the ranges from the workspace's
 * compound and spectrum before the base class redraws them. drag returns the set of dragged
 * cluster keys, and the next call receives that set back as its state.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.graph.node.StyledGraphNode.StyleFlag;
import bratenia.ccma.spectrum.range.RangeOverlay;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.CompoundAdjustCommand;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.adjust.command.TransformAdjustCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.overlay.OverlaySettings.LineId;
import bratenia.utils.range.DoubleRange;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Shows the cluster ranges of a region based compound and lets them be dragged.
 */
class CompoundSelectionRects extends RangeOverlay {
    private final CompoundSelectionLine compoundLine;
    private InvalidationListener visibilityListener;

    public CompoundSelectionRects(final ProfilerWindow profiler) {
        super(profiler, true);

        setFillLevel(FillLevel.LIGHT_ALPHA);
        setStyleFlags(StyleFlag.DASHED);
        setLineId(LineId.SEL_LINE_ID);

        // the compound line is found by its id; these rects follow its visibility.
        compoundLine = (CompoundSelectionLine)getView().lookup("#compound-selection-line");
        // The lookup only finds a node that is already under the view with this id, so these rects
        // must be created after the CompoundSelectionLine has been added.
        assert compoundLine != null;
        setId("compound-selection-rects");

        attachToLine();
    }

    @Override
    public void dispose() {
        detachFromLine();
        super.dispose();
    }

    private void attachToLine() {
        addDependent(compoundLine);
        // Every invalidation of the line's visibility re-runs registerListeners, which recomputes
        // both suppression flags.
        visibilityListener = observable -> registerListeners();
        compoundLine.visibleProperty().addListener(visibilityListener);
    }

    /**
     * This removes the listener held in the field, so the field must still hold the one that
     * attachToLine installed.
     */
    private void detachFromLine() {
        removeDependent(compoundLine);
        compoundLine.visibleProperty().removeListener(visibilityListener);
    }

    @Override
    protected void updateContent() {
        final OverlaySettings workspace = (OverlaySettings)getEventBus();
        final Compound myCompound = compoundLine.getModel(workspace.getCompoundData());
        final Spectrum2 mySpectrum = workspace.getSpectrum();

        final List<DoubleRange> ranges;
        if (myCompound == null || mySpectrum == null) {
            ranges = Collections.emptyList();
        } else {
            // Each cluster index yields one range, kept in the order that clusterIndices produces.
            // The cast requires the model to be a PageModel.
            ranges = myCompound.clusterIndices()
                               .mapToObj(Integer::valueOf)
                               .map(clusterIndex -> {
                                    return ((PageModel)myCompound).getRange(clusterIndex.intValue(), true);
                                })
                               .map(rangeMicroPPM -> {
                                    // Each range is converted from PPM into points, the units the
                                    // drag and hit test work in, and then passed through
                                    // shift(-1.0, 1.0).
                                    return mySpectrum.convertRange(Unit.PPM, Unit.PTS, rangeMicroPPM)
                                                     .shift(-1.0, 1.0);
                                })
                               .collect(Collectors.toList());
        }
        // setAll replaces every earlier range. If the compound or the spectrum is null, the list
        // is empty, so all rects are cleared.
        getRanges().setAll(ranges);

        super.updateContent();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();

        setSuppressed(!compoundLine.isVisible(), "compoundline isn't visible");

        final OverlaySettings workspace = (OverlaySettings)getEventBus();
        // When the compound is null, the region-based condition below is false, so only the
        // visibility check can suppress the rects.
        final Compound myCompound = compoundLine.getModel(workspace.getCompoundData());

        // suppressed while the compound isn't region based.
        setSuppressed(myCompound != null && myCompound.getMethod() != FitStyle.REGION_BASED, "sel-comp-isnt-regionbased");
    }

    @Override
    public Object drag(final Node widget,
                       final Point2D start, final Point2D end,
                       Object state) {
        final ProfilerWindow profiler = (ProfilerWindow)getContext();
        final OverlaySettings workspace = profiler.getOverlaySettings();
        final GraphCanvas canvas = getView();

        final Spectrum2 mySpectrum = workspace.getSpectrum();
        final Compound dragAnchor = workspace.getSelectedCompound();
        final Compound myCompound = compoundLine.getModel(workspace.getCompoundData());

        assert mySpectrum != null &&
               myCompound != null &&
               (dragAnchor != null);

        // A null state marks the first call of a drag. isStart is passed to both commands so they
        // can tell the start of a drag from its later steps.
        final boolean isStart = state == null;

        final Point2D startPt = canvas.toVisiblePoint(start);
        final Point2D endPt = canvas.toVisiblePoint(end);

        final SortedSet<ClusterKey> myState;
        if (state == null) {
            // first point of the drag: the current selection (and hovered cluster) is dragged,
            //  or the rect under the press alone if nothing is selected.

            final SortedSet<ClusterKey> newSelection = new TreeSet<>(workspace.getSelectedClusters());
            final ClusterKey hovered = workspace.getHoveredCluster();
            if (hovered != null) {
                newSelection.add(hovered);
            }

            // The anchor only decides whether the drag goes ahead, and it is what gets moved when
            // nothing is selected or hovered. Unlike in CompoundSelectionLine, it isn't stored.
            final ClusterKey anchor = findPointAt(startPt);

            if (anchor == null) {
                // no rect under the press, nothing to move.
                return null;
            } else if (newSelection.isEmpty()) {
                // always insert the anchor if there is no selection, so that we can turn it into
                // a selection if necessary.
                newSelection.add(anchor);
            }

            // This set is returned and handed back on every later call, so selection changes made
            // during the drag don't change which clusters move.
            myState = newSelection;
        } else {
            // should ALWAYS be the dragged set here, if we're not-null.
            myState = (SortedSet<ClusterKey>)state;
        }

        assert !myState.isEmpty(); // must always have at least one element.

        /*
         * Move the clusters along the drag.
         */
        final TransformAdjustCommand cmd =
            TransformAdjustCommand.forDragRange(profiler,
                                                myState,
                                                startPt, endPt,
                                                isStart);
        // and scale the concentration by the vertical displacement.
        final ConcentrationCommand scale =
            ConcentrationCommand.createScaled(profiler,
                                              dragAnchor,
                                              endPt.getY() - startPt.getY(),
                                              isStart);

        // Both commands run as one CompoundAdjustCommand. For example, a drag from y=100 to y=130
        // gives the scale command a displacement of 30.
        profiler.execute(new CompoundAdjustCommand(profiler, scale, cmd));

        return myState;
    }

    private ClusterKey findPointAt(final Point2D pt) {
        final ClusterKey anchor;
        // The visible point is first converted to base coordinates for the hit test. A negative
        // index means no rect lies under the press.
        final int selected = findRangeIndex(getView().toBasePoint(pt));
        if (selected < 0) {
            anchor = null;
        } else {
            // the range index is the cluster index within the selected compound.
            final Compound selectedCompound = ((ProfilerWindow)getContext()).getOverlaySettings().getSelectedCompound();

            if (selectedCompound == null) {
                anchor = null;
            } else {
                // The range index is used as the cluster index, which holds only if the ranges
                // list follows cluster order. The key is built from the selected compound, while
                // the ranges came from compoundLine.getModel.
                anchor = new ClusterKey(selectedCompound, selected);
            }
        }

        return anchor;
    }
}
