package bratenia.ccma.app.cells;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.table.AbstractTable;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.input.ScrollEvent;

/**
 * Base cell for compound tables. The cell registers itself with its AbstractTable the first time
 * it is attached to a row, and it fills in its text and tooltip later from the hook methods.
 */
public abstract class CompoundCell<T> extends TableCell<BaseCompound, T>
{
    /*************************************************************
     * Declarations
     *************************************************************/
    private boolean editingFlag = false;

    /*************************************************************
     * Lifecycle methods
     *************************************************************/
    public CompoundCell()
    {
        super();

        // Disable editing
        setEditable(false);

        setPrefHeight(Double.NEGATIVE_INFINITY);

        // The table view is not available during instantiation, so the cell
        // is hooked up to its view once it has been attached to a row.
        tableRowProperty().addListener(new ChangeListener<TableRow>() {
            @Override
            public void changed(ObservableValue<? extends TableRow> iObservable, TableRow iOldValue, TableRow iNewValue)
            {
                // Remove the listener
                tableRowProperty().removeListener(this);

                AbstractTable table = (AbstractTable)getTableView();
                // Cells marked as editing before they are attached are not registered with the
                // table, but onAttach is still called for them.
                if (!editingFlag)
                {
                    table.addCell(CompoundCell.this);
                }

                // Call the handlers
                CompoundCell.this.onAttach(table);
            }
        });
    }

    /**
     * Subclasses can override this method to release what they
     * attached to the cell.
     */
    public void dispose()
    {
        // Subclasses to override
    }

    /**
     * Cell classes can override this method to perform initial
     * configuration.  Subclasses that override this method should
     * call super to ensure correct configuration for the base class.
     *
     * @param iTable The table to which the cell is attached.
     */
    public void onAttach(AbstractTable iTable)
    {
        assert iTable != null;
    }

    /**************************************************************
     * Public methods
     **************************************************************/
    public String getTooltipText()
    {
        return null;
    }

    public String getDisplayText()
    {
        return "";
    }

    /**
     * This must be called before the cell is attached to a row, because registration is decided at
     * that moment.
     */
    public final void markEditing()
    {
        editingFlag = true;
    }

    public final Compound getCompound()
    {
        TableRow<?> row = getTableRow();
        BaseCompound item = (row == null) ? null : (BaseCompound)row.getItem();
        return (item == null) ? null : item.getBaseModel();
    }

    public final ModuleBase getLibraryInfo()
    {
        AbstractTable table = (AbstractTable)getTableView();
        return (table == null) ? null : table.getLibrary();
    }

    /**************************************************************
     * Event handlers
     **************************************************************/
    /* (non-Javadoc)
     * @see javafx.scene.control.TableCell#updateItem(java.lang.Object, boolean)
     */
    @Override
    public void updateItem(T iItem, boolean iEmpty)
    {
        super.updateItem(iItem, iEmpty);

        // Invoke the text update methods on the JavaFx Thread
        FxThread.enqueue(() -> refreshText());
    }

    /**************************************************************
     * Private implementation
     **************************************************************/
    private void refreshText()
    {
        if (getItem() == null || isEmpty())
        {
            setText("");
            setTooltip(null);
            return;
        }

        String text = getDisplayText();
        setText(StringUtils2.isBlank(text) ? "" : text);

        String tooltip = getTooltipText();
        if (StringUtils2.isBlank(tooltip))
        {
            // Remove the tooltip
            setTooltip(null);
        }
        else
        {
            // An existing tooltip is reused and only its text is replaced. A scroll hides it so it
            // does not stay over content that has moved.
            if (getTooltip() == null)
            {
                // Set a new tooltip
                setTooltip(new WrappingTooltip() {
                    {
                        addEventHandler(ScrollEvent.SCROLL, iEvent -> hide());
                    }
                });
            }

            // Reconfigure the tooltip
            getTooltip().setText(tooltip);
        }
    }
}
