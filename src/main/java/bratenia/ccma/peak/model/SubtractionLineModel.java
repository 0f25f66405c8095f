package bratenia.ccma.peak.model;

import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * The line of the difference of two drawn lines: the minuend's line minus the subtrahend's.
 */
public final class SubtractionLineModel implements LineView {

    private final AbstractPathWidget minuend;
    private final AbstractPathWidget subtrahend;

    /**
     * @param minuend the line subtracted from
     * @param subtrahend the line subtracted
     */
    public SubtractionLineModel(AbstractPathWidget minuend, AbstractPathWidget subtrahend) {
        // Both widgets are required, so a null fails here rather than on the first getY.
        this.minuend = Preconditions.checkNotNull(minuend);
        this.subtrahend = Preconditions.checkNotNull(subtrahend);
    }

    private static double valueOf(AbstractPathWidget widget, double x) {
        // The model is fetched on every call, so the line follows the widget's current model.
        final LineView line = widget.getModel(DoubleRange.INFINITE);
        // A missing or empty line counts as 0, so with an empty subtrahend the result is the
        // minuend's line.
        return (line == null || line.isEmpty()) ? 0.0 : line.getY(x);
    }

    private static boolean isEmpty(AbstractPathWidget widget) {
        final LineView line = widget.getModel(DoubleRange.INFINITE);
        return line == null || line.isEmpty();
    }

    @Override
    public double getY(double x) {
        return valueOf(minuend, x) - valueOf(subtrahend, x);
    }

    @Override
    public boolean isEmpty() {
        // Empty only when both sides are. An empty minuend still draws the negated subtrahend.
        return isEmpty(minuend) && isEmpty(subtrahend);
    }
}
