/*
 * Wraps two path widgets as the operands of a subtraction and exposes one SubtractionLineModel
 * built from them as this widget's line. The constructor fixes both operands, tags the widget with
 * the shared legend marker and registers the operands as dependents; dispose removes those
 * dependents before the base cleanup.
 */
package bratenia.ccma.ui.subtraction;

import bratenia.ccma.files.FilesHost;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.peak.model.SubtractionLineModel;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * Subtraction line overlay.
 */
public class SubtractionItem extends AbstractPathWidget {

    private final AbstractPathWidget minuend;
    private final AbstractPathWidget subtrahend;
    private final SubtractionLineModel line;

    public SubtractionItem(AbstractPathWidget in, AbstractPathWidget out, FilesHost module) {
        super(module);
        // Both operands are required; a null one throws IllegalArgumentException before any state
        // is set.
        Preconditions.checkArgument(in != null);
        Preconditions.checkArgument(out != null);
        minuend = in;
        subtrahend = out;
        WidgetPane.setZOrder(this, 35);
        setKey(SubtractionPair.marker);
        // The model is built once here; getModel returns this same instance whatever range is
        // passed.
        line = new SubtractionLineModel(minuend, subtrahend);
        attachOperands();
    }

    @Override
    public void dispose() {
        detachOperands();
        super.dispose();
    }

    private void attachOperands() {
        addDependent(minuend);
        addDependent(subtrahend);
    }

    private void detachOperands() {
        removeDependent(minuend);
        removeDependent(subtrahend);
    }

    public AbstractPathWidget getMinuend() {
        assert minuend != null;
        return minuend;
    }

    public AbstractPathWidget getSubtrahend() {
        assert subtrahend != null;
        return subtrahend;
    }

    @Override
    public LineView getModel(DoubleRange ppmRange) {
        assert line != null;
        return line;
    }
}
