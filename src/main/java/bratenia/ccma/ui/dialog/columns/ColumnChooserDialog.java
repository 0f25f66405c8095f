/*
 * Lets the user choose which of a table's columns to show. buildContent makes one check box per
 * column spec and ticks the ones whose columns are visible now. Each toggle runs validate, which
 * disables OK and shows an error while no box is ticked. Pressing OK makes the ticked specs the
 * dialog's result. buildContent fills tilePane, so it must run before cleanup, getSelectedColumns
 * or validate use it.
 */
package bratenia.ccma.ui.dialog.columns;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.app.ui.table.columns.ColumnSpec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;

public class ColumnChooserDialog extends ButtonDialog<List<ColumnSpec>>
{
    /**
     * The table whose columns are offered. It is set once in the constructor and read only in
     * buildContent.
     */
    private AbstractTable table;
    /**
     * buildContent fills this pane with nothing but check boxes, each holding a ColumnSpec as user
     * data. cleanup, getSelectedColumns and validate rely on that when they cast.
     */
    private TilePane tilePane;

    public ColumnChooserDialog(ModuleBase module, AbstractTable tableToChoose)
    {
        super(module.getWindow(), CommonMessages.columnChooserDialogTitle$, null, true, true);
        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(tableToChoose);

        table = tableToChoose;
    }

    @Override
    protected void cleanup()
    {
        for (Node node : tilePane.getChildren())
        {
            CheckBox cb = (CheckBox) node;
            // Removing the handlers stops the boxes from calling back into validate after the
            // dialog is torn down.
            cb.setOnAction(null);
        }
        super.cleanup();
    }

    @Override
    protected Region buildContent()
    {
        tilePane = new TilePane(Orientation.HORIZONTAL, UiScale.scale(1.0), UiScale.scale(1.0));

        // Every column's user data must be a ColumnSpec, or the cast throws; the boxes follow
        // ColumnSpec.Ordering, not the table's column order.
        SortedSet<ColumnSpec> items = ImmutableSortedSet.copyOf(new ColumnSpec.Ordering(),
                table.getColumns().stream().map(column -> (ColumnSpec) column.getUserData()).iterator());

        // Specs of the currently visible columns. They decide which boxes start ticked, matched
        // through ColumnSpec equality.
        ImmutableSet<ColumnSpec> selectedColumns = ImmutableSet.copyOf(
                table.getColumns().stream().filter(column -> column.isVisible()).map(column -> (ColumnSpec) column.getUserData()).iterator());

        tilePane.setTileAlignment(Pos.BASELINE_LEFT);
        tilePane.setPrefColumns(2);
        items.forEach(item ->
        {
            CheckBox cb = new CheckBox(item.getTitle(true));
            tilePane.getChildren().add(cb);
            cb.setUserData(item);
            // Setting the state in code on the next line fires no action event, so validate does
            // not run while the boxes are built.
            cb.setOnAction(event -> validate());
            cb.setSelected(selectedColumns.contains(item));
        });

        return tilePane;
    }

    @Override
    protected double getSpacing()
    {
        // Adds one scaled unit to the base dialog spacing.
        return super.getSpacing() + UiScale.scale(1.0);
    }

    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        // Only OK stores a result, closing with false. Any other button closes with true and sets
        // no result here.
        if (button == getOkButton())
        {
            setResult(getSelectedColumns());
            close(false);
        }
        else
        {
            close(true);
        }
    }

    /**
     * Ticked specs in tile order, which follows ColumnSpec.Ordering. The list is empty when no box
     * is ticked.
     */
    private List<ColumnSpec> getSelectedColumns()
    {
        List<ColumnSpec> columnDataList = new ArrayList<>();

        for (Node node : tilePane.getChildren())
        {
            CheckBox cb = (CheckBox) node;
            if (cb.isSelected())
            {
                columnDataList.add((ColumnSpec) cb.getUserData());
            }
        }

        return columnDataList;
    }

    private void validate()
    {
        // For example, unticking the last ticked box gives an empty list, so enabled is false: the
        // error shows and OK is disabled until a box is ticked again.
        boolean enabled = !getSelectedColumns().isEmpty();

        if (enabled)
        {
            getButtonBar().clearMessage();
        }
        else
        {
            getButtonBar().showMessage(CommonMessages.columnChooserDialogErrorText$, MessageLevel.ERR);
        }
        getOkButton().setDisable(!enabled);
    }
}
