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
    
    public RefreshLegendTask(ProfilerWindow profiler, boolean withValues) {
        // Colors are set on every compound line shown in the legend, in the legend's current
        // order.
        super(true, false);
        Preconditions.checkNotNull(profiler);
        this.withValues = withValues;
        this.profiler = profiler;
    }

    @Override
    public void run() {
        super.run();
        final OverlaySettings overlay = profiler.getClusterModel();
        final LegendModel legend = overlay.getLegend();
        final ColorCycle colorCycler = legend.getColorCycler();        
        final List<Object> legendEntries = 
                legend.getChildren(OverlaySettings.SELECTION_LOCK);
        // Resetting the cycle makes the first legend line always get the cycle's first color.
        if (withValues){
            colorCycler.reset();
        }
        Compound key;
        Map<Compound, Color> colors = Maps.newHashMap();
        for (Object legendEntry : legendEntries){
            if (legendEntry instanceof CompoundKey2){
                key = ((CompoundKey2) legendEntry).getCompound();
            } else if (legendEntry instanceof CompoundKey){
                key = ((CompoundKey) legendEntry).getCompound();
            } else {
                assert OverlaySettings.LineId.SEL_LINE_ID == legendEntry;
                // The selection line is colored through the currently selected compound.
                key = overlay.getSelectedCompound();
            }
            // A compound listed twice keeps only the last color; in clear mode every compound maps
            // to null.
            colors.put(key, withValues ? colorCycler.nextColor() : null);
        }
        // All colors go in one command rather than one command per compound.
        profiler.submit(ColorAdjustCommand.createMany(profiler, colors));
    }
}
