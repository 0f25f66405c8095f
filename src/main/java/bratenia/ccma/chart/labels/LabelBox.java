package bratenia.ccma.chart.labels;

import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.legend2.LegendSelectionBinding;
import bratenia.ccma.graph.node.RefreshingGraphNode;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javafx.geometry.Rectangle2D;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * A convenience class for rendering multiple labels in a vertical stack in the upper right corner of the graph.
 * Convenience is provided in the following two ways:
 * 
 * <ol>
 * <li>ordering is automatically handled</li>
 * <li>positioning handled as normal labels</li>
 * </ol>
 */
public abstract class LabelBox extends RefreshingGraphNode {

    // constants
    private static final Insets padding = new Insets(UiScale.scale(0.4), UiScale.scale(0.8), 0.0, 0.0);

    // instances
    private final TreeMap<Integer, Text> labelsByIndex = new TreeMap<Integer, Text>();
    /**
     * Holds one Text per index. The children are kept in the same order as labelsByIndex.
     */
    private VBox labelBox = new VBox();

    public LabelBox(ChartContext a_owner) {
        super(a_owner);
        initLayout();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private void initLayout() {
        setAutoSizeChildren(true);
        ReadOnlyObjectProperty<Rectangle2D> bounds = getView().contentBoundsProperty();

        // position in the upper right corner
        this.labelBox.layoutXProperty().bind(
                Bindings.selectInteger(bounds, "maxX").subtract(
                        Bindings.selectInteger(this.labelBox.boundsInLocalProperty(), "width")));
        this.labelBox.layoutYProperty().bind(Bindings.selectInteger(bounds, "minY"));

        // add padding, alignment
        this.labelBox.setPadding(LabelBox.padding);
        this.labelBox.setAlignment(Pos.BASELINE_RIGHT);

        getChildren().add(this.labelBox);
    }

    public void setLabel(final String a_text, final int a_index) {
        setLabel(a_text, null, a_index);
    }

    public void setLabel(final String a_text, Color a_color, final int a_index) {
        // A null text becomes an empty label, so the slot stays in place and keeps the order.
        String s = a_text == null ? "" : a_text.trim();
        Integer i = a_index;

        if (!this.labelsByIndex.containsKey(i)) {
            Text t = new Text();
            this.labelsByIndex.put(i, t);

            // render the texts in index order: walk the labels in order and
            // insert each one that is missing or out of place at its position
            // in the box.
            int ii = 0;
            List<Node> labels = this.labelBox.getChildren();
            // The map iterates in ascending index order. Before this step the box held every label
            // except the new one, in order, so exactly one insert happens, at the new label's
            // sorted position.
            for (Text label : this.labelsByIndex.values()) {

                // if the label count is different or it's at the wrong
                // position, insert the new node at this index
                if (labels.size() == ii || labels.get(ii) != label) {
                    labels.add(ii, label);
                }

                ii++;
            }

            assert labels.size() == this.labelsByIndex.size();
        }
        Text text = this.labelsByIndex.get(i);
        assert text != null;

        text.setText(s);
        // A null colour falls back to the legend's default colour, including when a label that was
        // coloured before is updated.
        text.setFill(a_color == null ? LegendSelectionBinding.DEFAULT_COLOR : a_color);
    }

    public Set<Integer> getLabelIndices() {
        return ImmutableSet.copyOf(this.labelsByIndex.keySet());
    }

}
