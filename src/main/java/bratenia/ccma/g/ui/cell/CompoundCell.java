/*
 * Table row that restyles itself when its compound's profile membership, transforms, annotations
 * or cache load state change. The constructor attaches a profile listener to the overlay filter
 * and a listener to the compound cache; events about the row's compound, plus every annotation
 * change and each batch end, call updateDecorations so the styles are recomputed. dispose must run
 * to detach both listeners.
 */
package bratenia.ccma.g.ui.cell;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.ui.decorated.DecoratedTableRow;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.profiler.overlay.OverlaySettings;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Table row for compounds. For compounds that are part of the current metaprofile it adds the following style
 * decorations:
 * <ul>
 * <li>Faded, italicized and minimal when the compound is not loaded in the compound cache</li>
 * <li>Bold and green when the compound has clusters of interest (clusters given a transform)</li>
 * <li>Bold otherwise</li>
 * </ul>
 */
public final class CompoundCell extends DecoratedTableRow {

    /**
     * Shared unmodifiable style sets, so every row returns the same instances instead of building
     * new ones.
     */
    private static final Set<Decoration> BOLD_STYLES = Collections.unmodifiableSet(EnumSet.of(Decoration.BOLD));
    private static final Set<Decoration> FADED_STYLES = Collections
            .unmodifiableSet(EnumSet.of(Decoration.FADED, Decoration.ITALICIZED, Decoration.MINIMAL));
    private static final Set<Decoration> GREEN_STYLES = Collections
            .unmodifiableSet(EnumSet.of(Decoration.BOLD, Decoration.GREEN));

    private final ProfilerWindow context;
    private CompoundCacheListener cacheListener;
    private ProfileListener itemListener;

    /**
     * Create a new compound cell for the given overlay context.
     */
    public CompoundCell(ProfilerWindow context) {
        Preconditions.checkNotNull(context);

        this.context = context;
        registerListener();
    }

    @Override
    public void dispose() {
        unregisterListener();
        super.dispose();
    }

    private void registerListener() {

        final OverlaySettings m = context.getModel();
        itemListener = new NoOpProfileListener() {
            @Override
            public void onConcChanged(Compound concKey, boolean present, boolean batch) {
                // Changes inside a batch are skipped; onBatch(false) refreshes once at the end.
                if (!batch) {
                    BaseCompound compound = getItem();
                    if (compound != null && compound.getBaseModel().equals(concKey)) {
                        updateDecorations();
                    }
                }
            }

            @Override
            public void onBatch(boolean batch) {
                if (!batch) {
                    updateDecorations();
                }
            }

            @Override
            public void onAnnChanged(Compound compound, Annotations ai, Annotations annotations, boolean trackUndo) {
                // An annotation change refreshes the row whatever compound it concerns.
                updateDecorations();
            }
        };

        m.getOverlayFilter().addListener(false, itemListener);

        cacheListener = new CompoundCacheListenerAdapter() {

            @Override
            public void onCompoundChanged(Compound concKey, boolean loaded) {
                // Load and unload events arrive for every compound; only the one shown in this row
                // triggers a refresh, since the faded style depends on its load state.
                BaseCompound compound = getItem();
                if (compound != null && compound.getBaseModel().equals(concKey)) {
                    updateDecorations();
                }
            }
        };

        final CompoundCache cache = m.getCompoundModel();
        cache.addListener(cacheListener);
    }

    /**
     * Mirrors registerListener so a disposed row stops receiving events.
     */
    private void unregisterListener() {
        final OverlaySettings m = context.getModel();
        m.getOverlayFilter().removeListener(itemListener);

        final CompoundCache cache = m.getCompoundModel();
        cache.removeListener(cacheListener);
    }

    @Override
    protected Set<Decoration> computeDecorations() {

        Set<Decoration> styles = null;
        final BaseCompound compound = getItem();
        if (compound != null) {
            final OverlaySettings model = context.getModel();
            final MetaProfile profile = model.getMetaProfile();
            final Compound concKey = compound.getBaseModel();
            // Compounds outside the current metaprofile get no special style and fall through to
            // the base decorations.
            if (profile != null && profile.containsConc(concKey)) {
                final boolean hasClustersOfInterest = !profile.xformsFor(concKey).isEmpty();
                final CompoundCache cache = model.getCompoundModel();
                // Not being loaded takes precedence, so an unloaded compound is faded even when it
                // has transformed clusters.
                if (cache.getEntry(concKey) == null) {
                    styles = FADED_STYLES;
                } else {
                    // A loaded compound is green and bold when the profile has transforms for it,
                    // otherwise plain bold.
                    if (hasClustersOfInterest) {
                        styles = GREEN_STYLES;
                    } else {
                        styles = BOLD_STYLES;
                    }
                }
            }
        }

        // Also reached for an empty row.
        if (styles == null) {
            styles = super.computeDecorations();
        }

        return styles;
    }

    /**
     * Shows the given compound in this row, as the table does when it lays the row out; used to
     * render a row outside a table.
     */
    public void setRowItem(final BaseCompound item, final boolean empty) {
        updateItem(item, empty);
    }
}
