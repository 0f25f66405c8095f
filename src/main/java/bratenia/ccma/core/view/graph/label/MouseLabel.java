package bratenia.ccma.core.view.graph.label;

/**
 * Marks a chart widget that shows a label at the mouse pointer. It is an interactive overlay, so
 * exported chart images leave it out.
 */
public interface MouseLabel {
}
