package bratenia.ccma.annotation2;

import bratenia.ccma.a.c.c.path.DataPathWidget;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;

/**
 * Convenience class for the back spectrum path item.
 */
final class SpecLineItem extends DataPathWidget
{
    /**
     * Constructor selects the data line to watch for this segment.
     */
    public SpecLineItem(ProfilerWindow host)
    {
        super(host);
        // The back-spectrum line is chosen here so the path draws that line from the start.
        setLineId(OverlaySettings.LineId.SPEC_LINE_ID);
    }
}
