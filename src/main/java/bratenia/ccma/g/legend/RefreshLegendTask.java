/*
 * Recolours, as one command, the compound lines filed under one legend category. run resolves each
 * child entry of the category to its compound through compoundOf. When withValues is true, each
 * compound is paired with the next colour of the legend's colour cycle; otherwise it is paired
 * with null. The cycle is reset before the loop only when colours are handed out. The whole map
 * goes to the profiler as a single ColorAdjustCommand built by createMany.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.legend2.ColorCycle;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.ColorAdjustCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * Assigns colors from the legend's color cycle to the compounds shown in the
 * legend, or clears their colors.
 *
 */
public final class RefreshLegendTask extends BackgroundTask {
    private final ProfilerWindow profiler;
    private final boolean withValues;
    private final Object category;
    
    public RefreshLegendTask(ProfilerWindow profiler, boolean withValues) {
        // Defaults to SELECTION_LOCK, the category under which CompoundLegendController files its
        // pinned and selection lines.
        this(profiler, withValues, OverlaySettings.SELECTION_LOCK);
    }

    /**
     * @param category the legend key whose compound lines are colored
     */
    public RefreshLegendTask(ProfilerWindow profiler, boolean withValues, Object category) {
        super(true, false);
        Preconditions.checkNotNull(profiler);
        Preconditions.checkNotNull(category);
        this.withValues = withValues;
        this.profiler = profiler;
        this.category = category;
    }

    /**
     * Returns the compound that a compound line of the legend stands for; the selection line
     * stands for the currently selected compound.
     */
    static Compound compoundOf(OverlaySettings overlay, Object legendEntry) {
        // Both key types carry their own compound. Any other entry is treated as the selection
        // line, which is checked only when assertions are enabled.
        if (legendEntry instanceof PinnedCompoundKey){
            return ((PinnedCompoundKey) legendEntry).getCompound();
        } else if (legendEntry instanceof CompoundKey){
            return ((CompoundKey) legendEntry).getCompound();
        } else {
            assert OverlaySettings.LineId.SEL_LINE_ID == legendEntry;
            return overlay.getSelectedCompound();
        }
    }

    @Override
    public void run() {
        super.run();
        final OverlaySettings overlay = profiler.getClusterModel();
        final LegendModel legend = overlay.getLegend();
        final ColorCycle colorCycler = legend.getColorCycler();        
        final List<Object> legendEntries = 
                legend.getChildren(category);
        if (withValues){
            colorCycler.reset();
        }
        Compound key;
        // The map is keyed by compound. If two entries resolve to the same compound, the later
        // entry's colour replaces the earlier one, although both drew a colour from the cycle.
        Map<Compound, Color> colors = Maps.newHashMap();
        for (Object legendEntry : legendEntries){
            key = compoundOf(overlay, legendEntry);
            // Example: three entries with withValues true take the cycle's next three colours in
            // legend order; with false, all three map to null.
            colors.put(key, withValues ? colorCycler.nextColor() : null);
        }
        profiler.submit(ColorAdjustCommand.createMany(profiler, colors));
    }
}
