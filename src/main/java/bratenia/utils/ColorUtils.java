package bratenia.utils;

import javafx.scene.paint.Color;

/**
 * Conversions of JavaFX colors to and from packed integers and text, and simple color arithmetic. Packed colors
 * are 0xAARRGGBB.
 */
public final class ColorUtils
{
    private ColorUtils()
    {
    }

    private static int channel(final double value)
    {
        // This maps 0..1 to 0..255 rounded, so 0.5 becomes 127.5, which rounds to 128.
        return (int) Math.round(value * 255.0);
    }

    /**
     * @return the color packed as 0xAARRGGBB
     */
    public static int toArgb(final Color color)
    {
        // Opaque red gives 0xFF << 24 | 0xFF0000 = 0xFFFF0000, which is negative as an int.
        return (channel(color.getOpacity()) << 24) | toRgb(color);
    }

    public static int colorToInt(final Color color)
    {
        return toArgb(color);
    }

    public static int toInt(final Color color)
    {
        return toArgb(color);
    }

    /**
     * @return the color packed as 0xRRGGBB, without its opacity
     */
    public static int toRgb(final Color color)
    {
        return (channel(color.getRed()) << 16) | (channel(color.getGreen()) << 8) | channel(color.getBlue());
    }

    /**
     * @return the color of a packed 0xAARRGGBB value
     */
    public static Color toColor(final int argb)
    {
        // Alpha uses >>> so the sign bit of a negative packed value is not carried in. The other
        // channels are masked to their byte.
        return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, ((argb >>> 24) & 0xFF) / 255.0);
    }

    /**
     * @return the opaque color of a packed 0xRRGGBB value
     */
    public static Color fromRgb(final int rgb)
    {
        // ORing with 0xFF000000 always gives alpha 0xFF, whatever the high byte of rgb holds.
        return toColor(0xFF000000 | rgb);
    }

    /**
     * @return the color as "rrggbb", without the "#" that its callers put before it
     */
    public static String toHex(final Color color)
    {
        // %06x zero-pads, so 0x0000FF gives "0000ff".
        return String.format("%06x", toRgb(color));
    }

    /**
     * @return the color as "#rrggbb"
     */
    public static String toHexString(final Color color)
    {
        return "#" + toHex(color);
    }

    /**
     * @return the color as a web color "#rrggbbaa" that {@link Color#web(String)} reads back with its opacity
     */
    public static String toWebColor(final Color color)
    {
        // Half-opaque blue gives "#0000ff80", since 0.5 becomes 128, which is 0x80.
        return String.format("#%06x%02x", toRgb(color), channel(color.getOpacity()));
    }

    /**
     * @return the color as a CSS "rgba(r, g, b, opacity)" value
     */
    public static String toWebString(final Color color)
    {
        // Opacity is written by Double.toString, so 1.0 stays "1.0" and is not turned into 255.
        return String.format("rgba(%d, %d, %d, %s)", channel(color.getRed()), channel(color.getGreen()),
                             channel(color.getBlue()), Double.toString(color.getOpacity()));
    }

    /**
     * @return the color with its opacity replaced
     */
    public static Color withOpacity(final Color color, final double opacity)
    {
        // Opacity is clamped because the Color constructor rejects values outside 0..1.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0.0, Math.min(1.0, opacity)));
    }

    public static Color withAlpha(final Color color, final double alpha)
    {
        return withOpacity(color, alpha);
    }

    /**
     * @return a mixed into b by the fraction (0 gives b, 1 gives a), opacity included
     */
    public static Color blend(final Color a, final Color b, final double fraction)
    {
        // This interpolates from b toward a, which is why the arguments are swapped.
        return b.interpolate(a, fraction);
    }

    public static Color mix(final Color a, final Color b, final double fraction)
    {
        return blend(a, b, fraction);
    }
}
