package bratenia.ccma.core.view.graph.sketch;

/**
 * Marks a chart widget that draws the box the user sketches by dragging (for example to choose a
 * zoom region). It is an interactive overlay, so exported chart images leave it out.
 */
public interface SketchBox {
}
