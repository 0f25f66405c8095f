package bratenia.ccma.core.view.graph.crosshair;

/**
 * Marks a chart widget that draws a crosshair cursor at the pointer. It is an interactive overlay,
 * so exported chart images leave it out.
 */
public interface Crosshair {
}
