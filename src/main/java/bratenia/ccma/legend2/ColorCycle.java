package bratenia.ccma.legend2;

import bratenia.ccma.model.math.ResourceUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;

/** Provides colors to use in the legend. */
public final class ColorCycle implements Iterator<Color> {
    
    // The palette of colors to cycle through
    private static final List<Color> palette = ResourceUtils.getPalette(); 

    private final LegendModel legend;

    private final Set<Color> reserved = new HashSet<Color>();
    
    // Cycles through the palette endlessly
    private Iterator<Color> cycle;
    
    private Set<Color> used = new HashSet<Color>();
    
    ColorCycle(LegendModel legend) {
        Preconditions.checkNotNull(legend);
        this.legend = legend;
        // Each ColorCycle starts at the first palette color.
        this.cycle = Iterables.cycle(palette).iterator();
    }
    
    /**
     * Set a list of colors that this ColorCycle can't use.
     * @param colors The colors reserved for use by the user. 
     */
    public void setReserved(Color... colors) {
        if (colors == null) {
            colors = new Color[0];
        }
        
        // Replaces the reserved set rather than adding to it; a null argument clears it.
        reserved.clear();
        reserved.addAll(Arrays.asList(colors));
    }
    
    /** Forgets the used colors and restarts the palette from its beginning. */
    public void reset() {
        used.clear();
        cycle = Iterables.cycle(palette).iterator();
    }
    
    @Override
    public boolean hasNext() {
        // The palette cycles endlessly, so there is always a next color.
        return true;
    }
    
    /** Return the next color. */
    public Color nextColor() {
        // Loops until an untaken color appears. If every palette color is reserved and the legend
        // has at least one line, this never returns.
        Color previousColor = null;
        while (true) {
            previousColor = cycle.next();
            if (!isTaken(previousColor)) {
                return previousColor;
            }
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Check if the given color is reserved or currently used by a line in the legend.
     * @param color color to check.
     * @return true if it is.
     */
    private boolean isTaken(Color color) {
        boolean taken = false;
        for (Object key : legend.keys()) {
            Color lineColor = legend.getColor(key);
            boolean found = lineColor.equals(color);
            // A reserved color is always taken. A color held by a legend line is taken only until
            // it has been offered once; with an empty legend nothing is taken, not even a reserved
            // color.
            if (reserved.contains(color) || (found && !used.contains(lineColor) )) {
                taken = true;
                break;
            }
        }
        // Every color offered is recorded as used, so once this line's color has been handed out
        // it no longer blocks later picks; reset() clears the record.
        used.add(color);
        return taken;
    }

    @Override
    public Color next() {
        return nextColor();
    }
}
