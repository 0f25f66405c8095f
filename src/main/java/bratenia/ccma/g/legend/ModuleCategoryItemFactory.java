/*
 * Sets up the profiler's part of the legend: a compound legend presenter, plus a sum line item
 * filed under the placeholder category key. It also supplies the category that the placeholder key
 * stands for. The constructor adds the sum line item. dispose removes that item by the same key,
 * then disposes the presenter and finally the superclass.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.StringUtils2;

public final class ModuleCategoryItemFactory extends LegendTrack {
    /**
     * The profiler's legend presenter (overlays, subtraction line, the selected and pinned compound lines in
     * their colours), started as the other modules' legend factories start theirs.
     */
    private final CompoundLegend compoundLegend;

    public ModuleCategoryItemFactory(ProfilerWindow profiler){
        super(profiler);
        // Both overridden hooks are empty, so visibility and value notifications sent to the
        // presenter cause no extra work in this factory.
        compoundLegend = new CompoundLegend(profiler, "profiler.color.overlaylines", "profiler.show.subline", "profiler.color.subline") {
            @Override
            protected void onVisibilityChanged(boolean visible) {
            }

            @Override
            protected void onValueChanged(Object key) {
            }
        };
        // The sum line (the profile-sum-line widget) takes its colour and visibility from its legend item.
        profiler.getModel().getLegend().add(OverlaySettings.LineId.SUM_LINE_ID, LegendHost.placeholder, ProfilerMessages.legendSumLineLabel$,
                ProfilerMessages.legendSumLineDescriptionText$, Prefs.getColor("profiler.color.sumline"), Prefs.getBoolean("profiler.show.sumline"));
    }

    @Override
    public void dispose() {
        // Removal goes by the same SUM_LINE_ID key the constructor used, and happens before the
        // presenter and the superclass are torn down.
        getWorkspace().getModel().getLegend().remove(OverlaySettings.LineId.SUM_LINE_ID);
        compoundLegend.dispose();
        super.dispose();
    }

    @Override
    protected LegendCategory createCategory(Object itemKey) {
        // This is an identity test, so only the placeholder object that the sum line item is filed
        // under gets the category named after the profiler module.
        if (itemKey == LegendHost.placeholder) {
            return new LegendCategory(
                    getHost(), 
                    StringUtils2.format(CommonMessages.legendModuleCategoryName$, new Object[]{ModuleId.PROFILER.getModuleName()}), 
                    itemKey, 
                    0
            );
        }
        // Every other key gets the superclass's category.
        return super.createCategory(itemKey);
    }
}
