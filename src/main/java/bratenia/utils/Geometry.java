package bratenia.utils;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Helpers for points, bounds and rectangles of the JavaFX geometry package.
 */
public final class Geometry
{
    private Geometry()
    {
    }

    /**
     * @return the point moved to the nearest place inside the rectangle (edges included)
     */
    public static Point2D clamp(final Point2D p, final Rectangle2D r)
    {
        // The point (15, -3) in the rectangle (0, 0, 10, 10) becomes (10, 0).
        final double x = Math.max(r.getMinX(), Math.min(r.getMaxX(), p.getX()));
        final double y = Math.max(r.getMinY(), Math.min(r.getMaxY(), p.getY()));
        return new Point2D(x, y);
    }

    public static Point2D clampPoint(final Point2D p, final Rectangle2D r)
    {
        return clamp(p, r);
    }

    public static Point2D clampToBounds(final Point2D p, final Rectangle2D r)
    {
        return clamp(p, r);
    }

    public static Rectangle2D toRectangle(final Bounds b)
    {
        // Bounds can have negative width or height when empty, and Rectangle2D rejects those, so
        // they become zero.
        return new Rectangle2D(b.getMinX(), b.getMinY(), Math.max(0.0, b.getWidth()), Math.max(0.0, b.getHeight()));
    }

    public static Rectangle2D toRectangle2D(final Bounds b)
    {
        return toRectangle(b);
    }

    /**
     * @return true if the rectangle has no area
     */
    public static boolean isEmpty(final Rectangle2D r)
    {
        // Zero width or height counts as empty, so a line or a point is empty.
        return r.getWidth() <= 0.0 || r.getHeight() <= 0.0;
    }

    /**
     * @return the smallest rectangle holding all the given rectangles (nulls skipped), or null if there are none
     */
    public static Rectangle2D union(final Rectangle2D... rects)
    {
        // Infinite starting bounds let the first rectangle set them. The flag tells "no
        // rectangles" apart from any real result.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        boolean any = false;
        for (final Rectangle2D r : rects)
        {
            if (r != null)
            {
                any = true;
                minX = Math.min(minX, r.getMinX());
                minY = Math.min(minY, r.getMinY());
                maxX = Math.max(maxX, r.getMaxX());
                maxY = Math.max(maxY, r.getMaxY());
            }
        }
        // Null is returned for an empty array or one holding only nulls.
        return any ? new Rectangle2D(minX, minY, maxX - minX, maxY - minY) : null;
    }

    /**
     * @return the overlap of the two rectangles, or null if they do not overlap
     */
    public static Rectangle2D intersection(final Rectangle2D a, final Rectangle2D b)
    {
        final double minX = Math.max(a.getMinX(), b.getMinX());
        final double minY = Math.max(a.getMinY(), b.getMinY());
        final double maxX = Math.min(a.getMaxX(), b.getMaxX());
        final double maxY = Math.min(a.getMaxY(), b.getMaxY());
        // Rectangles that only touch give a zero-size overlap, not null. For example, (0, 0, 5, 5)
        // and (5, 0, 5, 5) give (5, 0, 0, 5).
        if (maxX < minX || maxY < minY)
        {
            return null;
        }
        return new Rectangle2D(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * @return the overlap of the two rectangles, or {@link Rectangle2D#EMPTY} if they do not overlap
     */
    public static Rectangle2D intersect(final Rectangle2D a, final Rectangle2D b)
    {
        final Rectangle2D overlap = intersection(a, b);
        // EMPTY stands in for no overlap where callers cannot take null.
        return overlap == null ? Rectangle2D.EMPTY : overlap;
    }

    /**
     * @return the rectangle shrunk to at most the size of the area and moved to lie inside it
     */
    public static Rectangle2D fitWithin(final Rectangle2D r, final Rectangle2D area)
    {
        final double width = Math.min(r.getWidth(), area.getWidth());
        final double height = Math.min(r.getHeight(), area.getHeight());
        // The size is capped first, so the upper limit never falls below the area's minimum. For
        // example, (95, 10, 20, 20) in (0, 0, 100, 100) moves to x = 80.
        final double x = Math.max(area.getMinX(), Math.min(area.getMaxX() - width, r.getMinX()));
        final double y = Math.max(area.getMinY(), Math.min(area.getMaxY() - height, r.getMinY()));
        return new Rectangle2D(x, y, width, height);
    }
}
