package bratenia.ccma.core.ui.helpers;

import bratenia.ccma.ui.input.UiScale;

/**
 * Layout sizes in em units: multiples of the user's scaled default font size.
 */
public final class Sizes
{
    private Sizes()
    {
    }

    /**
     * Converts a size in em to pixels.
     * @param ems - size in multiples of the scaled default font size.
     * @return size in pixels.
     */
    public static double em(double ems)
    {
        // For example em(2) gives twice the scaled default font size, in pixels.
        return UiScale.scale(ems);
    }
}
