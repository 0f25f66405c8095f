/*
 * Draws a thick, medium-fill overlay for one fixed compound, tied to that compound's legend key,
 * and hides it while the compound is selected or has zero concentration. Listeners installed in
 * the constructor re-run the suppression checks when the compound's range changes or a batch ends,
 * and when the selected compounds change. A plain left press selects the compound and hands the
 * drag to the selection-line widget. dispose removes these listeners before the base disposes.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.graph.node.RefreshingGraphNode.RefreshTrigger;
import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.graph.node.StyledGraphNode.StyleFlag;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.widget.DragDelegator;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.g.legend.PinnedCompoundKey;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javafx.scene.input.MouseButton;

final class CompoundSelectionTrack extends CompoundOverlay {
    /**
     * The compound this track draws; it is set once, must not be null, and is compared by equals
     * to decide selection and suppression.
     */
    private final Compound compound;
    private ProfileListener rangeListener;
    private StateListener compoundsListener;
    private MouseHandler mousePressedHandler;

    public CompoundSelectionTrack(ProfilerWindow context, Compound compound) {
        super(context, true);

        // Checked before any listener is installed, because the listeners and the suppression
        // checks all call equals on this field.
        Preconditions.checkNotNull(compound);
        this.compound = compound;

        // Always thick
        setStyleFlags(new StyleFlag[]{StyleFlag.THICK});

        // Use fill opacity medium
        setFillLevel(FillLevel.MED_ALPHA);

        // Legend key of this compound, so the track follows its legend entry
        setKey(new PinnedCompoundKey(compound));

        // Fixed z-order for selected compound tracks
        WidgetPane.setZOrder(this, 37);

        // installListeners runs before the initial refresh is requested, so the first refresh
        // already sees the refresh triggers and the listeners.
        installListeners();

        // Force initial refresh
        requestRefresh();
    }

    @Override
    public void dispose() {
        // Listeners and the mouse handler are detached before the base disposes, so later range or
        // selection changes no longer reach this track.
        removeListeners();

        super.dispose();
    }

    private void installListeners() {
        // Removing first means a repeated install leaves only one copy of each listener attached.
        removeListeners();

        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);

        // Update when this compound's range changes or a batch ends
        rangeListener = new NoOpProfileListener() {
            @Override
            public void onRangeChanged(Compound compound, Double range, Double range1, boolean abatch) {
                // Range changes inside a batch are skipped; onBatch(false) re-runs
                // registerListeners once the batch ends.
                if (!abatch) {
                    // Only changes to this track's own compound matter. registerListeners re-runs
                    // the concentration and selection checks rather than refreshing directly.
                    if (compound.equals(CompoundSelectionTrack.this.compound))
                        registerListeners();
                }
            }

            @Override
            public void onBatch(boolean abatch) {
                if (!abatch) {
                    registerListeners();
                }
            }
        };
        getWorkspace().getOverlayFilter().addListener(false, rangeListener);

        // Track the currently selected compounds
        compoundsListener = change -> {
            // This listener only updates the already-selected check; the zero-concentration check
            // is re-run only through registerListeners.
            Compound selected = getWorkspace().getSelectedCompound();
            setSuppressed(compound.equals(selected), "cmpd-already-selected");
        };

        getWorkspace().addStateListener(compoundsListener, OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR);

        mousePressedHandler = event -> {
            // Only an unmodified primary press selects. Shift, shortcut or alt presses are left to
            // other handlers.
            if (event.getButton() == MouseButton.PRIMARY && !event.isShiftDown() && !event.isShortcutDown() && !event.isAltDown()) {
                // Replaces the whole selection with this compound. That change also makes the
                // compound listener suppress this track.
                getWorkspace().setSelectedCompounds(ImmutableSet.of(compound));
                Widget selectionLine = (Widget)getView().lookup("#compound-selection-line");
                assert selectionLine != null;
                // The press is passed on to the selection-line widget, looked up by id in the
                // view, so that widget handles the drag that follows.
                DragDelegator.delegatePress(event, this, selectionLine);
            }
        };
        setOnMousePressed(mousePressedHandler);
    }

    private void removeListeners() {
        getWorkspace().getOverlayFilter().removeListener(rangeListener);
        getWorkspace().removeStateListener(compoundsListener);
        setOnMousePressed(null);
    }

    @Override
    protected void registerListeners() {
        // The base checks run first; the two setSuppressed calls below each use their own reason
        // key.
        super.registerListeners();

        // Suppress if compound has no concentration
        MetaProfile profile = getWorkspace().getMetaProfile();
        // A missing meta profile counts the same as zero concentration, so the track stays hidden
        // until a profile exists.
        setSuppressed(profile == null || profile.concentrationOf(compound).isZero(), "conc-is-zero");

        // Suppress if compound is already selected
        Compound selected = getWorkspace().getSelectedCompound();
        setSuppressed(ObjectUtils.equal(compound, selected), "cmpd-already-selected");
    }

    @Override
    protected Set<ClusterKey> getClusters() {
        return null;
    }

    @Override
    protected Compound getCompound() {
        return compound;
    }
}
