package bratenia.ccma.b.compoundline;

import bratenia.ccma.a.c.c.axis.AbstractRuler;
import bratenia.ccma.a.c.c.axis.Marker;
import bratenia.ccma.adjust.AdjustPeakAmplitudesCommand;
import bratenia.ccma.adjust.AdjustPeakCentersCommand;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.peak.model.LineView;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

/**
 * Axis markers for the peaks selected on the compound line. The horizontal marker spans the
 * selected peaks and moves their centers when dragged; the vertical marker stands at their
 * highest point and scales their amplitudes when dragged.
 */
final class ZoomPane extends AbstractRuler {

    private final CustomizerController app;

    private final StateListener selectionListener;

    ZoomPane(CustomizerController app) {
        super(app);
        Preconditions.checkNotNull(app);
        this.app = app;
        setId("compound-axis-triangles");

        selectionListener = change -> requestRefresh();
        app.getDocumentStore().addStateListener(selectionListener,
                OverlayLinesCustomizer.Change.COMPOUND,
                OverlayLinesCustomizer.Change.SELECTED_CLUSTERS_CS,
                OverlayLinesCustomizer.Change.SELECTED_PEAKS_CS,
                OverlayLinesCustomizer.Change.ADDING_MODE_CS,
                ChangeKind.SPECTRUM);
    }

    @Override
    public void dispose() {
        // Removed before the base disposal so the document store stops requesting refreshes of
        // this ruler.
        app.getDocumentStore().removeStateListener(selectionListener);
        super.dispose();
    }

    @Override
    protected void updateContent() {
        final OverlayLinesCustomizer lines = app.getDocumentStore();
        final Compound dataset = lines.getDataset();
        final Spectrum2 spectrum = lines.getSpectrum();
        final Set<CellIndex> selected = lines.getSelectedClusters();

        if ((dataset != null) && (spectrum != null) && !selected.isEmpty() && !lines.isAddingMode()) {
            // The span runs from the leftmost to the rightmost selected peak, each end widened by
            // that peak's width, in points.
            double left = Double.POSITIVE_INFINITY;
            // Starting from the infinities lets the first peak set both ends; e.g. peaks at 200
            // and 300 points padded by 5 and 4 give 195 to 304.
            double right = Double.NEGATIVE_INFINITY;
            for (final CellIndex peak : selected) {
                final double x = spectrum.convert(Unit.PPM, Unit.PTS, dataset.getPosition(peak));
                final double pad = dataset.getWidth(peak) * spectrum.getScaleFactor();
                left = Math.min(left, x - pad);
                right = Math.max(right, x + pad);
            }

            // The height is the highest value of the selection line over the span.
            final PeakSelectionLine selectionLine = (PeakSelectionLine) getView().lookup("#peak-selection-line");
            final LineView view = (selectionLine == null) ? null : selectionLine.getModel(new DoubleRange(left, right));
            if ((view == null) || view.isEmpty()) {
                getMarkers(Orientation.HORIZONTAL).clear();
                getMarkers(Orientation.VERTICAL).clear();
            } else {
                final double[] xs = new double[2];
                final double[] ys = new double[2];
                view.getExtremes(left, right, xs, ys);
                // The larger of the two extremes is the top, whichever order getExtremes fills
                // them in.
                final double top = Math.max(ys[0], ys[1]);

                // The height is clamped at zero because Rectangle2D rejects a negative height,
                // which a selection lying wholly below the baseline would give.
                final Rectangle2D extent = new Rectangle2D(left, 0, right - left, Math.max(0, top));
                getMarkers(Orientation.HORIZONTAL).setAll(extent);
                getMarkers(Orientation.VERTICAL).setAll(extent);
            }
        } else {
            getMarkers(Orientation.HORIZONTAL).clear();
            getMarkers(Orientation.VERTICAL).clear();
        }

        super.updateContent();
    }

    /**
     * A horizontal drag moves the centers of the selected peaks by the distance dragged; a vertical
     * drag scales their amplitudes, each by its share of the selection. The first event of a drag
     * starts a new undoable edit; the following ones merge into it.
     */
    @Override
    protected Object computeDragValue(final Marker marker, final double p0, final double p1, final Object context) {
        final OverlayLinesCustomizer lines = app.getDocumentStore();
        final Compound dataset = lines.getDataset();
        final Set<CellIndex> selected = lines.getSelectedClusters();
        if ((dataset == null) || (lines.getSpectrum() == null) || selected.isEmpty()) {
            // Nothing to edit: the context is passed on unchanged, so a later event still knows
            // whether the drag has begun.
            return context;
        }

        // A null context marks the first event of a drag; the value returned here comes back as
        // the context of the next event.
        final boolean first = (context == null);
        if (marker.getOrientation() == Orientation.HORIZONTAL) {
            app.execute(AdjustPeakCentersCommand.createFromRange(app, selected, new Point2D(p0, 0),
                    new Point2D(p1, 0), first));
            return Boolean.TRUE;
        }

        // The weights are taken once, on the first event, and carried in the drag context. Later
        // events then scale by the same shares instead of by amplitudes the drag has already
        // changed.
        final SpectrumUtils.WeightMap weights = first
                ? SpectrumUtils.normalizedWeights(dataset, selected)
                : (SpectrumUtils.WeightMap) context;
        // Only the y coordinate counts for an amplitude drag, so x is NaN.
        app.execute(AdjustPeakAmplitudesCommand.createFromRatiosInRange(app, weights,
                new Point2D(Double.NaN, p0), new Point2D(Double.NaN, p1), first));
        return weights;
    }
}
