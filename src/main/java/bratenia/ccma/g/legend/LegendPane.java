/*
 * A legend panel factory for the profiler window that builds a CompoundCategory for the
 * selection-lock key and leaves every other key to the inherited factory.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.OverlayPanelFactory;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;

public abstract class LegendPane extends OverlayPanelFactory {

	// -- Construction -------------------------------------------------------

	public LegendPane(final ProfilerWindow workspace) {
		super(workspace);
	}

	// -- Operations ---------------------------------------------------------

	protected ProfilerWindow getHost() {
		// Specializes return type.
		return (ProfilerWindow) super.getHost();
	}

	@Override
	protected LegendCategory createCategory(final Object key) {

		// Keys are compared by identity against the SELECTION_LOCK constant.
		if (key == OverlaySettings.SELECTION_LOCK) {
			return new CompoundCategory(this.getHost());
		} else {
			return super.createCategory(key);
		}
	}

	// -- OverlayPanelFactory Overrides --------------------------------------

	@Override
	protected Component getComponent() {
		return getHost();
	}

	/**
	 * Reaches the legend host through the profiler window.
	 */
	protected LegendHost getLegendHost() {
		return getHost().getLegendHost();
	}
}
