package bratenia.ccma.export.graph;

import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.graph.canvas.ChartContext;

import com.google.common.base.Preconditions;

import bratenia.utils.range.DoubleRange;

import javafx.geometry.Dimension2D;

/**
 * Base class for export wizard steps that choose an image size; provides aspect-ratio helpers.
 */
abstract class AbstractSizeStep extends WizardPage<ExportParams> {

    /**
     * Range of allowed image dimensions in pixels.
     */
    protected static final DoubleRange valueRange = new DoubleRange(1, 5000);

    /**
     * Captured once at construction from the canvas size; later canvas resizes are not reflected.
     */
    private final Dimension2D size;

    public AbstractSizeStep(final ChartContext context, final ExportGraphWizard wizard, final String stepId, final String summary) {
        super(stepId, wizard, summary);
        this.size = new Dimension2D(context.getCanvas().getWidth(), context.getCanvas().getHeight());
    }

    /**
     * Width over height; both sides are floored at 1 so an empty canvas gives a finite ratio, e.g.
     * 800x0 gives 800.
     */
    protected double getAspectRatio() {
        double aspectRatio = 1;
        if (size != null) {
            aspectRatio = Math.max(size.getWidth(), 1) / Math.max(size.getHeight(), 1);
        }
        return aspectRatio;
    }

    protected Dimension2D getSize() {
        return size;
    }

    /**
     * The chosen size is stored in the model when the user moves on to the next step.
     */
    @Override
    protected void onNext() {
        super.onNext();
        applyChosenSize();
    }

    /**
     * Stores the size the step shows in the wizard's model.
     */
    protected abstract void applyChosenSize();

    /**
     * value must already be within 1 to 5000 and factor positive; the result is clamped back into
     * that range, e.g. 4000 x 2 gives 5000.
     */
    protected static double scaleByFactor(final double value, final double factor) {
        Preconditions.checkArgument(valueRange.contains(value));
        Preconditions.checkArgument(factor > 0);
        return valueRange.clamp(value * factor);
    }

    /**
     * factor must be at least 1, so this can only shrink; e.g. 3 / 4 gives 1 after clamping.
     */
    protected static double shrinkByFactor(final double value, final double factor) {
        Preconditions.checkArgument(valueRange.contains(value));
        Preconditions.checkArgument(factor >= 1);
        return valueRange.clamp(value / factor);
    }
}
