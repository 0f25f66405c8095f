package bratenia.ccma.core.view.graph.selection;

/**
 * Marks a chart widget that draws the box of the selected peaks. It is an interactive overlay, so
 * exported chart images leave it out.
 */
public interface PeakSelectionRectangle {
}
