/*
 * Base list view for the cluster panels: it allows multiple selection, keeps the selection bar
 * accent-colored when unfocused, and shares one PPM formatter across all instances.
 */
package bratenia.ccma.clusterpanel;

import bratenia.ccma.controls.ShortcutListView;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.experiment.Unit;

import javafx.scene.control.SelectionMode;

abstract class ClusterListBase<T> extends ShortcutListView<T>
{
    protected final static PrecisionFormat formatter;

    static
    {
        formatter = new PrecisionFormat(Unit.PPM);
    }

    ClusterListBase()
    {
        super();
        getSelectionModel().selectionModeProperty().set(SelectionMode.MULTIPLE);
        setStyle("-fx-selection-bar-non-focused: -fx-accent;");
        setMinWidth(Double.NEGATIVE_INFINITY);
        setPrefWidth(UiScale.scale(9.0));
    }

}
