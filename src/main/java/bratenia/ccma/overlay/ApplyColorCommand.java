package bratenia.ccma.overlay;

import bratenia.ccma.legend2.ColorCycle;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Iterator;

import javafx.scene.paint.Color;

public final class ApplyColorCommand extends BackgroundTask
{
    private final Component component;
    private final boolean cycleColors;

    /** Creates a new instance using the parameters given.
     * @param component May NOT be null; the component whose legend entries are colored.
     * @param cycleColors true to color with the color cycle; false to use the preference color for all.
     * @throws NullPointerException if component is null.
     */
    public ApplyColorCommand(Component component, boolean cycleColors)
    {
        // Flags are passed through to BackgroundTask unchanged.
        super(true, false);
        Preconditions.checkNotNull(component);
        this.cycleColors = cycleColors;
        this.component = component;
    }

    @Override public void run()
    {
        super.run();
        LegendModel legend = component.getOverlayCommand().getLegend();
        Color color = Prefs.getColor(component.getOverlayCommand().getLabel());
        Iterator<Color> it;
        if (cycleColors) {
            final ColorCycle colorCycler = legend.getColorCycler();
            // The color cycle restarts so the first line always gets the cycle's first color.
            colorCycler.reset();
            it = colorCycler;
        }
        else {
            // Without cycling, an endless iterator repeats the preference color for every line.
            it = Iterables.cycle(new Color[] { color }).iterator();
        }
        for (Object line : legend.getChildren(OverlayCommand.OVERLAY_CATEGORY))
            legend.setColor(line, it.next());
    }
}
