/*
 * Base table cell whose text comes from a subclass's toText and whose inline style comes from the
 * Decoration set of the enclosing DecoratedTableRow. The constructor moves one style listener from
 * the old row to the new one whenever the cell's row changes. It restyles when the row changes,
 * when that row's decorations change, and when editing starts or stops. refreshText builds the CSS
 * and, only when it differs from the current style, sets it and re-runs updateItem with the
 * current item. While the cell is editing, no decorations apply.
 */
package bratenia.ccma.app.cells;

import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.decorated.DecoratedTableRow;
import bratenia.ccma.ui.decorated.DecoratedTableRow.Decoration;

import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableRow;

public abstract class StyledTableCell<T> extends CompoundCell<T>
{
    /**
     * Shared by every instance: one scaled unit of padding left and right, none top and bottom.
     */
    private final static Insets cellPadding = new Insets(0.0, UiScale.scale(1.0), 0.0, UiScale.scale(1.0));

    private final boolean showMinimalText;
    /**
     * Held in a field so the very same listener instance can later be removed from the previous
     * row's decorations property.
     */
    private ChangeListener<Set<Decoration>> styleListener;

    public StyledTableCell(boolean showMinimalText)
    {
        super();
        setPadding(cellPadding);
        setAlignment(Pos.BASELINE_LEFT);
        this.showMinimalText = showMinimalText;
        styleListener = (o, oldStatuses, newStatuses) -> { refreshText(); };
        tableRowProperty().addListener((o, oldRow, newRow) -> {
            if(oldRow instanceof DecoratedTableRow) {
                ((DecoratedTableRow)oldRow).decorationsProperty().removeListener(styleListener);
            }
            if(newRow instanceof DecoratedTableRow) {
                ((DecoratedTableRow)newRow).decorationsProperty().addListener(styleListener);
                refreshText();
            }
        });
        editingProperty().addListener((o, oldValue, newValue) -> { refreshText(); }); //Trigger a reset of the text on edit
    }

    @Override
    public String getTooltipText()
    {
        String text = getDisplayText();
        // A blank display text yields no tooltip at all, rather than an empty one.
        return StringUtils2.isBlank(text) ? null : text;
    }

    @Override
    public final String getDisplayText()
    {
        String text = null;
        T item = getItem();
        // Text stays empty for a null or empty item, and also for a MINIMAL row unless this cell
        // was built with showMinimalText true.
        if(item != null && !isEmpty() && !(!showMinimalText && currentStatuses().contains(Decoration.MINIMAL))) {
            text = toText(item);
        }
        return (text != null) ? text : "";
    }

    protected abstract String toText(T item);

   private void refreshText() {
        Collection<Decoration> statuses = currentStatuses();
        boolean bold = statuses.contains(Decoration.BOLD);
        boolean italic = statuses.contains(Decoration.ITALICIZED);
        boolean faded = statuses.contains(Decoration.FADED);
        // MINIMAL counts only for cells that do not show minimal text, matching the check in
        // getDisplayText.
        boolean minimal = !showMinimalText && statuses.contains(Decoration.MINIMAL);
        boolean blue = statuses.contains(Decoration.BLUE);
        boolean red = statuses.contains(Decoration.RED);
        boolean green = statuses.contains(Decoration.GREEN);
        boolean darkOrange = statuses.contains(Decoration.DARKORANGE);

        StringBuffer buffer = new StringBuffer();
        buffer.append("-fx-font-weight: ");
        buffer.append(bold ? "bold;" : "normal;");
        buffer.append("-fx-font-style: ");
        buffer.append(italic ? "italic;" : "normal;");
        buffer.append("-fx-opacity: ");
        buffer.append(faded ? "50%;" : "100%;");
        // Colour rules are appended in a fixed order, so with several colour decorations the last
        // -fx-text-fill wins, and MINIMAL's transparent fill, appended last, overrides them all.
        if (blue){
            buffer.append("-fx-text-fill: blue;");
        }
        if (red){
            buffer.append("-fx-text-fill: red;");
        }
        if (green){
            buffer.append("-fx-text-fill: green;");
        }
        if (darkOrange){
            buffer.append("-fx-text-fill: #b36b00;");
        }
        if(minimal) {
            buffer.append("-fx-text-fill: transparent;");
        }
        String style = buffer.toString();

        // Comparing first avoids a setStyle and an updateItem pass on notifications that leave the
        // style unchanged.
        if(!ObjectUtils.equal(getStyle(), style)) {
            setStyle(style);
            updateItem(getItem(), isEmpty());
        }
    }

    private Set<Decoration> currentStatuses()
    {
        TableRow statusRow = getTableRow();
        Set<Decoration> statuses = (statusRow instanceof DecoratedTableRow) ? ((DecoratedTableRow)statusRow).decorationsProperty().getValue() : null;
        // A row without decorations, or a cell being edited, yields the empty set, so the editor
        // shows plain visible text.
        if(statuses == null || isEditing()) {
            statuses = Collections.emptySet();
        }
        return statuses;
    }
}
