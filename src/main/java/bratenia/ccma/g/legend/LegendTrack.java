/*
 * Legend pane for a profiler window. It creates a LegendAnnotationItem for the CHANGE_LOCK
 * category and leaves every other key to the base class, and it reports the window as both its
 * component and its host.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.overlay.Component;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;

public abstract class LegendTrack extends LegendPane {

    /** The profiler window whose legend this is (getHost and getComponent resolve to it, so neither may ask the other). */
    private final ProfilerWindow workspace;

    public LegendTrack(ProfilerWindow context) {
        super(context);
        workspace = context;
    }

    protected ProfilerWindow getWorkspace() {
        return workspace;
    }

    @Override
    protected LegendCategory createCategory(Object key) {
        // The key is compared by identity, so only the CHANGE_LOCK constant itself selects the
        // annotation category.
        if (key == OverlaySettings.CHANGE_LOCK) {
            return new LegendAnnotationItem(getWorkspace());
        }
        return super.createCategory(key);
    }

    @Override
    protected Component getComponent() {
        return getWorkspace();
    }

    @Override
    protected ProfilerWindow getHost() {
        return getWorkspace();
    }
}
