package bratenia.ccma.g.legend;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.StringUtils2;

public final class ModuleCategoryItemFactory extends LegendTrack {
    public ModuleCategoryItemFactory(ProfilerWindow profiler){
        super(profiler);
    }

    @Override
    protected LegendCategory createCategory(Object itemKey) {
        // The placeholder key is compared by identity and gets a category named after the profiler
        // module.
        if (itemKey == LegendHost.placeholder) {
            return new LegendCategory(
                    getHost(), 
                    StringUtils2.format(CommonMessages.legendModuleCategoryName$, new Object[]{ModuleId.PROFILER.getModuleName()}), 
                    itemKey, 
                    0
            );
        }
        // Every other key gets the category the parent class builds.
        return super.createCategory(itemKey);
    }
}
