package bratenia.ccma.ui.input;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.range.DoubleRange;

import javafx.scene.text.Font;

/**
 * Utility for getting information about the default scale for UI elements.
 */
public final class UiScale
{
    // UI scale from the preferences, clamped to 0.5 to 1.5.
    public static final double SCALE = new DoubleRange(0.5, 1.5).clamp(Prefs.getDouble("platform.ui.scale"));

    /**
     * Default font size times the scale, for example 13 × 1.2 = 15.6 pixels per unit.
     */
    public static final double BASE_SIZE = Font.getDefault().getSize() * SCALE;

    /**
     * Returns the number scaled to pixels based on the user's preferences.
     * @param size - size to scale to the user's default font size.
     * @return base size multiplied by the number.
     */
    public static double scale(double size)
    {
        return BASE_SIZE * size;
    }

    /**
     * Convenience method for scaling and performing math.round(x).
     * @param size - size to scale to the user's default font size.
     * @return round(baseSize * size)
     */
    public static int scaleRounded(double size)
    {
        // For example scaleRounded(2) with a base of 15.6 gives 31.2, rounded to 31.
        return (int) Math.round(UiScale.scale(size));
    }
}
