/*
 * Draws the selected compound as a dashed, translucent "ghost" line when the meta profile has no
 * defined concentration for it. The ghost is scaled to a computed concentration that makes its
 * largest peak fill a set fraction of the graph height. refreshGhost recomputes this state on
 * selection, meta profile, concentration, transform, cache and refresh events, and restyles only
 * when the state differs. While the ghost is active, getModel hands the superclass the rescaled
 * compound to draw. Pressing a selection widget, or selecting clusters, calls pushGhostUpdate,
 * which executes a command that commits the ghost concentration and then refreshes.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.node.StyledGraphNode;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.a.b.filter.Refreshable;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.adjust.command.CompoundAdjustCommand;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.adjust.command.TransformAdjustCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Compound selection / adjust widget for a Profiler window.
 *
 */
final class GhostLineLayer // NOPMD
        extends CompoundSelectionLine
{

    /** Fallback concentration when no ghost compound is available. */
    private static final Concentration defaultScale = Concentration.ofMmol(1.0);

    /**
     * True only after refreshGhost has found a loaded compound with an undefined concentration;
     * ghostRatio and ghostConc are non-null exactly while this is true.
     */
    private boolean ghostActive = false;
    private Concentration ghostRatio = null;
    private Map<ClusterKey, Factor> ghostCounts = null;
    private LoadedCompound ghostConc = null;
    /**
     * Set when a press commits the ghost and cleared on release; onWidgetDragged reads it through
     * isDragging.
     */
    private boolean mousePressed = false;

    private StateListener selectionListener;
    private ProfileListener compoundListener;
    private CompoundCacheListener ghostListener;
    private MouseHandler mouseFilter;
    private Refreshable rebuildTask;

    /**
     * Constructs a new line.
     * @param parent Profiler container.
     */
    GhostLineLayer(final ProfilerWindow parent) {
        super(parent);

        // Creates and attaches every listener; it must run before
        // refreshGhost so later changes are tracked.
        addListeners();
        refreshGhost();
    }

    @Override
    public void dispose() {
        removeListeners();
        ghostConc = null;
        super.dispose();
    }

    private void addListeners() {
        final OverlaySettings settings = getWorkspace();

        // A change of selected compound or of meta profile recomputes the ghost; a change to a
        // non-empty cluster selection commits it instead.
        selectionListener = what -> {
            if (what.equals(OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR)) {
                refreshGhost();
            } else if (ChangeEvent.METAPROFILE.equals(what)) {
                refreshGhost();
            } else if (OverlaySettings.SettingKey.SELECTED_CLUSTERS_PR.equals(what)
                        && !settings.getSelectedClusters().isEmpty()) {
                pushGhostUpdate();
            }
        };
        settings.addListener(selectionListener,
                             OverlaySettings.SettingKey.SELECTED_CLUSTERS_PR,
                             OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR,
                             ChangeEvent.METAPROFILE);

        compoundListener = new NoOpProfileListener() {
            @Override
            public void onStateChanged(
                    final Compound comp,
                    final Concentration oldVal,
                    final Concentration newVal,
                    final boolean isBatch) {
                // Only events for this line's own compound matter, and the batch flag is ignored,
                // so each change in a batch refreshes.
                if (comp.equals(getCompound())) {
                    refreshGhost();
                }
            }

            @Override
            public void onXformChanged(
                    final ClusterKey key,
                    final Factor oldE,
                    final Factor newE,
                    final boolean isBatch) {
                // Transform events are keyed by cluster; the refresh happens when the key's
                // cluster equals this line's compound.
                if (key.getCluster().equals(getCompound())) {
                    refreshGhost();
                }
            }
        };
        settings.getOverlayFilter().addListener(false, compoundListener);

        ghostListener = new CompoundCacheListenerAdapter() {
            @Override
            public void onCompoundChanged(
                    final Compound comp,
                    final boolean isBatch) {
                if (comp.equals(getCompound())) {
                    refreshGhost();
                }
            }
        };
        settings.getCompoundModel().addListener(ghostListener);

        // Commit the ghost when a selection widget is pressed; clear the drag flag on release.
        mouseFilter = event -> {
            // Finds the widget that owns the event target; presses on any other widget neither
            // commit the ghost nor clear the drag flag.
            final Widget widget = WidgetPane.widgetOf((Node) event.getTarget());
            if (widget instanceof CompoundSelectionLine
|| widget instanceof CompoundSelectionRects
|| widget instanceof ClusterAxisTriangles) {
                if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                    pushGhostUpdate();
                } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
                    mousePressed = false;
                }
            }
        };
        // These are event filters, which JavaFX runs before the handlers of the target nodes, so
        // the ghost is committed before the widget starts handling the press.
        getView().addEventFilter(MouseEvent.MOUSE_PRESSED, mouseFilter);
        getView().addEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);

        // Kept as a field so the same instance can be removed from the refresh list in
        // removeListeners.
        rebuildTask = this::refreshGhost;
        getOwner().getProfileChooser().getSelector().addRefreshable(rebuildTask);
    }

    private void removeListeners() {
        final OverlaySettings settings = getWorkspace();

        settings.removeListener(selectionListener);
        settings.getOverlayFilter().removeListener(compoundListener);
        settings.getCompoundModel().removeListener(ghostListener);
        getView().removeEventFilter(MouseEvent.MOUSE_PRESSED,  mouseFilter);
        getView().removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseFilter);
        getOwner().getProfileChooser().getSelector().removeRefreshable(rebuildTask);
    }

    @Override
    public Object onWidgetDragged(final Node target, final Point2D start, final Point2D pos, final Object curState) {
        // While a press has committed the ghost, the superclass gets CompoundSelectionLine.class
        // as the state in place of the incoming curState.
        if (isDragging()) {
            return super.onWidgetDragged(target, start, pos, CompoundSelectionLine.class);
        } else {
            return super.onWidgetDragged(target, start, pos, curState);
        }
    }

    @Override
    protected LoadedCompound getModel(final LoadedCompound loadedCompound) {
        // While the ghost is active, the argument is ignored and the rescaled copy built in
        // refreshGhost is returned, so the line draws at the ghost concentration.
        if (ghostActive) {
            assert ghostConc != null;
            return ghostConc;
        } else {
            return super.getModel(loadedCompound);
        }
    }

    private void refreshGhost() {
        final OverlaySettings settings = getOwner().getModel();
        final MetaProfile metaProfile = settings.getMetaProfile();
        final Compound ghostComp = getCompound();
        // getEntry may return null when the compound is not in the cache; that case turns the
        // ghost off below.
        final LoadedCompound model = ghostComp == null ? null : settings.getCompoundModel().getEntry(ghostComp);

        final boolean useGhost;
        final Concentration newRatio;
        final LoadedCompound newConc;
        final Map<ClusterKey, Factor> newCount;

        // All four conditions must hold: a selected compound, a meta profile, a cache entry, and
        // an undefined concentration for the compound in the profile. If any one fails, the ghost
        // turns off and normal drawing resumes.
        if (ghostComp != null && metaProfile != null && model != null && metaProfile.getConcentration(ghostComp).isUndefined()) {
            // Show the line, scaled to a concentration that keeps the compound visible.
            useGhost = true;

            newRatio = computeGhostRatio();
            assert newRatio != null && !newRatio.isZero() : "bad ghostConc " + newRatio;
            // The ghost concentration is set on a new LoadedCompound built from the cache entry,
            // not on the entry itself.
            newConc = new LoadedCompound(model);
            newConc.setConcentration(newRatio);
            newCount = null;
        } else {
            useGhost = false;
            newRatio = null;
            newConc = null;
            newCount = null;
        }

        // Update overlay if something has changed.
        final boolean hasChanged = !(useGhost == ghostActive
            && ObjectUtils.equal(newRatio, ghostRatio)
            && ObjectUtils.equal(newConc,  ghostConc)
            && ObjectUtils.equal(newCount, ghostCounts));
        if (hasChanged) {
            ghostActive = useGhost;
            ghostRatio = newRatio;
            ghostConc = newConc;
            ghostCounts = newCount;

            // Ghost style is light alpha with dashed and alpha flags; the normal line goes back to
            // heavy alpha with no style flags.
            if (ghostActive) {
                setFillLevel(StyledGraphNode.FillLevel.LIGHT_ALPHA);
                setStyleFlags(StyledGraphNode.StyleFlag.DASHED, StyledGraphNode.StyleFlag.ALPHA);
            } else {
                setFillLevel(StyledGraphNode.FillLevel.HEAVY_ALPHA);
                setStyleFlags();
            }
            requestRefresh();
        }
    }

    private Concentration computeGhostRatio() {
        final ProfilerView panel = getOwner().getProfilerView();
        final OverlaySettings settings = getOwner().getModel();
        final Spectrum2 spec = settings.getSpectrum();
        final Compound ghostName = getCompound();
        final LoadedCompound ghostConc = ghostName == null ? null : settings.getCompoundModel().getEntry(ghostName);
        final Concentration scaleConc;
        if (ghostConc != null) {
            // Temporarily assign 1 mM to calculate relative intensities for compound prior to using calculated scale.
            final LoadedCompound tempConc = new LoadedCompound(ghostConc);
            tempConc.setConcentration(Concentration.ofMmol(1));

            // The x range in points runs from the left edge of the visible bounds to that edge
            // plus its width.
            final Rectangle2D visibleBounds = panel.getVisibleBounds();
            final DoubleRange ptsRange = new DoubleRange(visibleBounds.getMinX(), visibleBounds.getMinX() + visibleBounds.getWidth());
            final ZoomMode zoom;
            // The zoom mode is chosen in order. A zero zoom model, or visible bounds with no
            // positive height, gives FULLZOOM. Otherwise peaks of the 1 mM copy inside the visible
            // range give ZOOMEDIN, and no such peaks give HIDDEN.
            if (panel.getZoomModel().isZero()) {
                zoom = ZoomMode.FULLZOOM;
            } else if (visibleBounds.getMaxY() <= 0.) {
                zoom = ZoomMode.FULLZOOM;
            } else if (hasVisiblePeaks(ptsRange, tempConc, spec)) {
                zoom = ZoomMode.ZOOMEDIN;
            } else {
                zoom = ZoomMode.HIDDEN;
            }
            scaleConc = computeScaleForZoom(tempConc, zoom);
        } else {
            // With no selected compound or no cache entry, the fixed 1 mM fallback is used.
            scaleConc = defaultScale;
        }
        return scaleConc;
    }

    /**
     * Computes the concentration for this compound associated with the most intense peak in range, after
     * considering the current zoom factor.
     * @param comp the compound, specified for location at an nominal concentration of 1 mM
     * @param zoom whether ghost line is completely zoomed out, or more or less matching the zoomed spectrum.
     * @return the concentration that would make this compound's most intense peak fill a certain
     * fraction of the visible spectrum.
     */
    private Concentration computeScaleForZoom(final LoadedCompound comp, final ZoomMode zoom) {

        // comp must be the 1 mM copy, so the peak height found below is per millimolar and the
        // division yields a concentration directly.
        Preconditions.checkNotNull(comp);

        final ProfilerView panel = getOwner().getProfilerView();
        final OverlaySettings settings = getOwner().getModel();
        final Spectrum2 spec = settings.getSpectrum();

        final Rectangle2D bounds;
        // ZOOMEDIN measures against what is on screen; FULLZOOM and HIDDEN use the clamped bounds.
        if (zoom == ZoomMode.ZOOMEDIN) {
            bounds = panel.getVisibleBounds();
        } else {
            bounds = panel.getClampedBounds();
        }
        final DoubleRange ptsRange = new DoubleRange(bounds.getMinX(), bounds.getMinX() + bounds.getWidth());

        final double largestPeak;
        if (hasVisiblePeaks(ptsRange, comp, spec)) {
            final PeakListBuilder peakList = new PeakListBuilder(comp, null, getOwner());
            // getExtremes fills these two-element arrays for the range; the larger of the two
            // peakFreqRtn entries becomes largestPeak.
            final double[] peakScoreRtn = new double[2];
            final double[] peakFreqRtn = new double[2];
            peakList.getExtremes(ptsRange.lowerValue(), ptsRange.upperValue(), peakScoreRtn, peakFreqRtn);
            largestPeak = Math.max(peakFreqRtn[0], peakFreqRtn[1]);
        } else {
            // A value of -1 sends the calculation to the 1 mM default below.
            largestPeak = -1;
        }
        // Use that peak to compute a scaling factor for the ghost line
        double newScale;
        if (largestPeak > 0) {
            // Example: bounds 200 high in FULLZOOM (0.3) give targetY 60; with largestPeak 20 at 1
            // mM, newScale is 60 / 20 = 3, returned as 3 mM.
            final double targetY = (zoom.getFraction()) * bounds.getHeight();

            // When zoomed in, the target height is offset by the bottom of the visible bounds;
            // a non-positive target falls back to a minimal height.
            double minY = 0.;
            double scaleAt = targetY;

            if (zoom == ZoomMode.ZOOMEDIN) {
                // Example: ZOOMEDIN (0.7) with height 100 and minY 50 gives 70 + 50 = 120. If a
                // negative minY pushes the sum to zero or below, the offset is taken back out; a
                // target that is still non-positive becomes 1.
                scaleAt += bounds.getMinY();
                if (scaleAt <= minY) {
                    scaleAt -= bounds.getMinY();
                }
            }
            if (scaleAt <= minY) {
                scaleAt = 1.;
            }

            newScale = scaleAt / largestPeak;

            // In HIDDEN mode the scale is never below the compound's current positive cache
            // concentration. Example: a computed 0.5 with a cached 2 gives 2.
            if (zoom == ZoomMode.HIDDEN) {
                final CompoundCache cache = settings.getCompoundModel();
                final Compound ghostComp = getCompound();
                if (ghostComp != null) {
                    final Concentration prev = cache.getState(ghostComp);
                    if (!prev.isUndefined() && !prev.isZero()) {
                        newScale = Math.max(newScale, prev.getValue());
                    }
                }
            }
        } else {
            // No positive peak in range gives the 1 mM default.
            newScale = defaultScale.getValue();
        }
        return Concentration.ofMmol(newScale);
    }

    private boolean hasVisiblePeaks(final DoubleRange ptsRange, final LoadedCompound comp, final Spectrum2 spec) {
        final int clusterCount = comp.getClusterCount();
        // Each peak position is converted from PPM to points; the loop stops at the first peak
        // that lies in range and has a positive height.
        for (int ndx = 0; ndx < clusterCount; ++ndx) {
            final int peakCount = comp.getPeakCount(ndx);
            for (int i = 0; i < peakCount; ++i) {
                final double peakPos = spec.convert(Unit.PPM, Unit.PTS, comp.positionValue(ndx, i));
                if (ptsRange.contains(peakPos) && comp.heightValue(ndx, i) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void pushGhostUpdate() {
        // Does nothing without an active ghost. It also sets the drag flag when called from a
        // cluster selection, where no mouse release will clear it.
        if (ghostActive) {
            mousePressed = true;
            final ProfilerWindow window = getOwner();
            final Compound compound = getCompound();
            final MetaProfile profile = window.getModel().getMetaProfile();
            assert profile != null;
            final ConcentrationCommand undoConc;
            // The concentration command and the transform command are executed together through
            // window.execute, wrapped in one CompoundAdjustCommand.
            undoConc = ConcentrationCommand.createForConcentration(window, compound, ghostRatio, true);
            final TransformAdjustCommand undoZoom;
            if (ghostCounts == null || ghostCounts.isEmpty()) {
                undoZoom = TransformAdjustCommand.forEmptySelection(window, true);
            } else {
                undoZoom = TransformAdjustCommand.forSelection(window, ghostCounts);
            }
            window.execute(new CompoundAdjustCommand(window, undoConc, undoZoom));
            // Recomputes the ghost from the updated state, so once the committed concentration is
            // defined in the meta profile the ghost style is dropped.
            refreshGhost();
        }
    }

    /** @return true when user is actively dragging the ghost line. */
    boolean isDragging() {
        return mousePressed;
    }

    /**
     * Each mode's fraction is the share of the bounds' height that the largest peak should reach;
     * the constructor rejects fractions outside (0, 1].
     */
    private static enum ZoomMode {
        /** Spectrum is zoomed out or has no visible height. */
        FULLZOOM(3. / 10.),
        /** Compound has peaks in the visible range. */
        ZOOMEDIN(7. / 10.),
        /** Compound has no peaks in the visible range. */
        HIDDEN(6. / 100.);

        final double fraction;

        private ZoomMode(final double frac) {
            if (frac > 1 || frac <= 0) {
                throw new IllegalArgumentException();
            }
            this.fraction = frac;
        }

        public double getFraction() {
            return fraction;
        }
    }
}
