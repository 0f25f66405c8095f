/*
 * Computes two rectangles for a spectrum graph pane: the clamped bounds, in data coordinates,
 * derived from the sample indices and values of the series that subclasses supply through
 * getSeries, and the content bounds, in pane coordinates, obtained by taking the view insets off
 * the pane bounds. Each property is created lazily on first access. Content bounds follow the pane
 * bounds and insets through a binding, while clamped bounds change only when refreshSeries runs.
 * Null or empty clamped bounds become a unit rectangle, and a content width or height of zero or
 * less becomes 1.
 */
package bratenia.ccma.graph.canvas;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.utils.Geometry;
import bratenia.utils.range.DoubleRange;

import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;

/**
 * Models the bounds of the visible portions of a spectrum in a graph canvas.
 */
public abstract class PlotBounds extends WidgetPane {

    /**
     * Unit rectangle used as the start value of both bound properties and as the replacement for
     * null or empty clamped bounds.
     */
    private static final Rectangle2D DEFAULT_BOUNDS = new Rectangle2D(0, 0, 1, 1);

    /**
     * When set, refreshSeries uses the raw value range for Y, with no padding.
     */
    protected boolean reversed = false;

    /**
     * Created on first access; written only through its normalizing set.
     */
    private ReadOnlyObjectWrapper<Rectangle2D> clampedBounds;
    private ReadOnlyObjectWrapper<Rectangle2D> contentBounds;
    private ObjectProperty<Insets> insets;

    /**
     * Recomputes the clamped bounds from the value and index ranges of the current series. Unless {@link #reversed}
     * is set, the value range is padded and always includes zero.
     */
    protected final void refreshSeries() {
        List<Spectrum2> series = getSeries();

        // Starting both ranges at 0..0 means every union below still contains zero.
        DoubleRange valueRange = new DoubleRange(0, 0);
        DoubleRange indexRange = valueRange;
        if (series != null && !series.isEmpty()) {
            Spectrum2 first = series.get(0);
            assert first != null;

            valueRange = valueRange.union(first.getRange());
            indexRange = indexRange.union(new DoubleRange(0, first.getSize() - 1));
            for (int i = 1; i < series.size(); i++) {
                Spectrum2 awg = series.get(i);
                if (awg != null) {
                    DoubleRange range2 = awg.getRange();
                    // The other series' value limits are converted into the first series' units,
                    // so all ranges share one scale.
                    double pointX = first.convert(UnitSystem.PTS, awg, range2.lowerValue().doubleValue());
                    double pointY = first.convert(UnitSystem.PTS, awg, range2.upperValue().doubleValue());
                    valueRange = valueRange.union(new DoubleRange(pointX, pointY));

                    // Maps the other series' sample indices 0 and size-1 into the first series'
                    // point coordinates.
                    indexRange = indexRange.union(new DoubleRange(first.convert(Unit.PTS, awg, 0.0), first.convert(Unit.PTS, awg, awg.getSize() - 1)));
                }
            }
            // A single-point index range falls back to the zero range, which still yields valid
            // bounds below; a flat value range (a blank spectrum) keeps the index range, as the
            // padding below gives it a height.
            if (indexRange.isPoint()) {
                valueRange = new DoubleRange(0, 0);
                indexRange = valueRange;
            }
        }

        double patMinX;
        double patMinY;
        double patMaxX;
        double patMaxY;
        {
            patMinX = indexRange.lowerValue();
            patMaxX = indexRange.upperValue();

            if (reversed) {
                patMinY = valueRange.lowerValue();
                patMaxY = valueRange.upperValue();
            } else {
                double regionMin = valueRange.lowerValue();
                double regionMax = valueRange.upperValue();
                // A flat range gets width 1 so the padding below is never zero.
                double wdt = regionMax - regionMin;
                if (wdt == 0) {
                    wdt = 1;
                }
                if (regionMax <= 0) {
                    regionMax = wdt / 1000;
                }
                if (regionMin >= 0) {
                    regionMin = wdt / -1000;
                }
                // Example: values 2..10 give wdt 8; regionMin becomes -0.008, so patMinY =
                // min(-0.4, -0.0084) = -0.4 and patMaxY = max(0.56, 10.7) = 10.7. An all-zero
                // range gives -0.05..0.07.
                patMinY = Math.min((-5.0 / 100.0) * wdt, 1.05 * regionMin);
                patMaxY = Math.max((7.0 / 100.0) * wdt, 1.07 * regionMax);

            }
        }

        // Adding 1 gives the last index a full step: indices 0..99 yield a width of 100, and 0..0
        // a width of 1.
        double spanX = patMaxX - patMinX + 1;
        double spanY = patMaxY - patMinY;
        assert patMinX <= patMaxX : "assertion 1";
        assert patMinY <= patMaxY : "assertion 2";
        assert reversed || patMaxY > 0 : "assertion 3";
        assert reversed || patMinY < 0 : "assertion 4";
        assert spanX > 0;
        assert spanY > 0;
        // makes sure the clamped bounds property exists
        getClampedBounds();
        // Goes through normalize, so an empty rectangle is stored as DEFAULT_BOUNDS.
        clampedBounds.set(new Rectangle2D(patMinX, patMinY, spanX, spanY));
    }

    protected abstract List<Spectrum2> getSeries();

    public final ReadOnlyObjectProperty<Rectangle2D> clampedBoundsProperty() {
        if (clampedBounds == null) {
            clampedBounds = new UniqueObjectWrapper<Rectangle2D>() {
                {
                    // Calls super.set to store the start value without passing through normalize.
                    super.set(DEFAULT_BOUNDS);
                }

                public void normalize(Rectangle2D bounds) {
                    bounds = (bounds == null) ? DEFAULT_BOUNDS : bounds;
                    super.set(Geometry.isEmpty(bounds) ? DEFAULT_BOUNDS : bounds);
                }

                @Override
                public void set(Rectangle2D value) {
                    normalize(value);
                }
            };
        }
        return clampedBounds.getReadOnlyProperty();
    }

    public final Rectangle2D getClampedBounds() {
        return clampedBoundsProperty().get();
    }

    public final ReadOnlyObjectProperty<Rectangle2D> contentBoundsProperty() {
        if (contentBounds == null) {
            // Recomputed whenever the pane bounds or the view insets change.
            contentBounds = new UniqueObjectWrapper<Rectangle2D>(DEFAULT_BOUNDS);
            contentBounds.bind(new ObjectBinding<Rectangle2D>() {
                {
                    super.bind(boundsProperty(), viewInsetsProperty());
                }

                protected Rectangle2D computeBounds() {
                    Bounds bds = boundsProperty().get();
                    Insets ins = viewInsetsProperty().get();
                    // Example: pane bounds 0,0 400x300 with insets top 10, right 20, bottom 30,
                    // left 40 give x 40, y 10, width 340, height 260.
                    double contentWidth = bds.getWidth() - ins.getLeft() - ins.getRight();
                    double contentHeight = bds.getHeight() - ins.getBottom() - ins.getTop();
                    double contentX = bds.getMinX() + ins.getLeft();
                    double contentY = bds.getMinY() + ins.getTop();

                    // Insets wider or taller than the pane would leave a zero or negative size; 1
                    // is used instead.
                    if (contentWidth <= 0) {
                        contentWidth = 1;
                    }
                    if (contentHeight <= 0) {
                        contentHeight = 1;
                    }

                    return new Rectangle2D(contentX, contentY, contentWidth, contentHeight);
                }

                @Override
                protected Rectangle2D computeValue() {
                    return computeBounds();
                }
            });
        }

        return contentBounds.getReadOnlyProperty();
    }

    public final Rectangle2D getContentBounds() {
        return contentBoundsProperty().get();
    }

    public final ObjectProperty<Insets> viewInsetsProperty() {
        if (insets == null) {
            insets = new UniqueObjectProperty<Insets>() {

                {
                    // The start value must exist before any set, because normalize reads the old
                    // insets through get.
                    super.set(Insets.EMPTY);
                }

                // negative sides keep their previous value
                public void normalize(Insets insets) {
                    insets = (insets == null) ? Insets.EMPTY : insets;
                    Insets oldInsets = get();

                    // Example: old insets 2,2,2,2 and new -1,5,5,5 give 2,5,5,5.
                    super.set(new Insets(
                        (insets.getTop() >= 0) ? insets.getTop() : oldInsets.getTop(),
                        (insets.getRight() >= 0) ? insets.getRight() : oldInsets.getRight(),
                        (insets.getBottom() >= 0) ? insets.getBottom() : oldInsets.getBottom(),
                        (insets.getLeft() >= 0) ? insets.getLeft() : oldInsets.getLeft()));
                }

                @Override
                public void set(Insets value) {
                    normalize(value);
                }
            };
        }
        return insets;
    }

    public final void setViewInsets(Insets newInsets) {
        // Passes through normalize, so null becomes empty insets and negative sides keep their old
        // values.
        viewInsetsProperty().set(newInsets);
    }


}
