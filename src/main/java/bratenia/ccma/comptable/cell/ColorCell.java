/*
 * Shows a compound's color as a clickable swatch instead of text, and picking a color runs a
 * ColorAdjustCommand through the profiler window. The swatch is built in onAttach. updateItem and
 * updateColor dereference it, so they rely on onAttach having run first. All cells share the
 * static activeSwatchId: hovering a cell stores its hash code there, and the change hides the
 * popup of every swatch listening on it. The cell's fields hold the listeners so the swatch can
 * remove the same objects when it is disposed.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.app.cells.CompoundCell;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfileColorPicker;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.ColorAdjustCommand;
import bratenia.utils.ColorUtils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableRow;
import javafx.scene.paint.Color;

class ColorCell
extends CompoundCell
{
    /**
     * Static, so one value is shared by every ColorCell. A change fires only when the stored hash
     * code differs, so hovering the same cell twice in a row hides nothing.
     */
    private static final ObjectProperty<Integer>    activeSwatchId  = new SimpleObjectProperty<>();

    private ColorSwatch swatch;
    /**
     * Strong references kept on the cell. The shared property sees swatchIdListener only through a
     * weak wrapper, so this field keeps that listener alive for as long as the cell lives.
     */
    private ChangeListener<Integer>    swatchIdListener;
    private ChangeListener<Boolean>    hoverListener;
    private ChangeListener<? super TableRow> tableRowListener;

    public ColorCell()
    {
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public void dispose()
    {
        // The swatch is detached from the cell and the shared listeners, then dropped.
        if (swatch != null)
        {
            swatch.dispose();
            swatch = null;
        }
        super.dispose();
    }

    @Override
    public void onAttach(AbstractTable table)
    {
        super.onAttach(table);
        // Built here rather than in the constructor because the swatch needs the window from
        // getLibraryInfo and a non-null table row.
        swatch = new ColorSwatch((ProfilerWindow)getLibraryInfo());
        setGraphic(swatch);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setAlignment(Pos.CENTER);
        // Pushes the cell's current item into the new swatch at once.
        updateColor((Color)getItem(), isEmpty());
    }

    @Override
    public String getDisplayText()
    {
        String displayText;
        if (getItem() == null)
        {
            displayText = "";
        }
        else
        {
            // A null item shows as an empty string and any other color as ColorUtils' hex text.
            displayText = ColorUtils.toHexString((Color)getItem());
        }
        return displayText;
    }

    public void updateColor(Color item, boolean empty)
    {
        // The base cell state is updated first; an empty cell or null item then clears the swatch
        // model to null, which allowNull permits.
        super.updateItem(item, empty);
        Color color = (item == null) || empty ? null : item;
        swatch.getModel().setColor(color);
    }

    @Override
    public void updateItem(Object item, boolean empty)
    {
        updateColor((Color)item, empty);
    }

    /**
     * The swatch stores its listeners on the owning cell so they can be removed when the cell is
     * disposed.
     */
    private class ColorSwatch
    extends ProfileColorPicker
    {
        final ColorCell                 owner;
        /**
         * Kept so removeListeners can pass the exact wrapper instance that was added.
         */
        private WeakChangeListener<Integer> weakSwatchIdListener;

        public ColorSwatch(ProfilerWindow window)
        {
            super(window);
            owner = ColorCell.this;
            // Starts white and accepts null, so empty rows can show no color.
            getModel().colorProperty().set(Color.WHITE);
            getModel().allowNullProperty().set(true);
            setPrefHeight(UiScale.scale(1.5f));
            setPrefWidth(UiScale.scale(2.5f));
            addListeners();
        }

        @Override
        public void dispose()
        {
            removeListeners();
            super.dispose();
        }

        private void addListeners()
        {
            final ProfilerWindow window = (ProfilerWindow)owner.getLibraryInfo();
            // The window is captured once, when the listeners are added. On a pick, the chosen
            // color is read and the model is cleared before the command runs. Without a compound
            // or window, nothing is executed.
            getModel().setOnAction(event ->
            {
                Compound compound = owner.getCompound();
                if ((compound != null) && (window != null))
                {
                    Color color = getModel().getColor();
                    getModel().setColor(null);
                    window.execute(ColorAdjustCommand.createSingle(window, compound, color));
                }
            });

            owner.hoverListener = (observable, oldValue, newValue) ->
            {
                // Only entering hover publishes this cell; leaving it changes nothing.
                if (newValue)
                {
                    activeSwatchId.set(owner.hashCode());
                }
            };
            owner.hoverProperty().addListener(owner.hoverListener);

            // Hovering another cell's swatch closes this swatch's popup.
            owner.swatchIdListener = (observable, oldValue, newValue) -> getPopup().hide();
            // A weak wrapper, so the static property does not on its own keep the cell reachable.
            weakSwatchIdListener = new WeakChangeListener<>(owner.swatchIdListener);
            activeSwatchId.addListener(weakSwatchIdListener);

            TableRow row = (TableRow)owner.tableRowProperty().get();
            assert (row != null);
            // The swatch is hidden while its row is empty.
            visibleProperty().bind(row.emptyProperty().not());
            owner.tableRowListener = new ChangeListener<TableRow>()
            {
                public void onRowChanged(ObservableValue<? extends TableRow> observable, TableRow oldValue,
                        TableRow newValue)
                {
                    // When the cell moves to another row, the old binding is dropped and the new
                    // row's empty flag is bound; a null row leaves visibility unbound.
                    visibleProperty().unbind();
                    if (newValue != null)
                    {
                        visibleProperty().bind(newValue.emptyProperty().not());
                    }
                }

                @Override
                public void changed(ObservableValue<? extends TableRow> observable, TableRow oldValue,
                        TableRow newValue)
                {
                    onRowChanged(observable, oldValue, newValue);
                }
            };
            owner.tableRowProperty().addListener(owner.tableRowListener);
        }

        /**
         * Removes every listener and binding added in addListeners; called from dispose before
         * the swatch is dropped.
         */
        private void removeListeners()
        {
            getModel().setOnAction(null);
            owner.hoverProperty().removeListener(owner.hoverListener);
            // The wrapper, not owner.swatchIdListener, is what was registered, so the wrapper must
            // be removed.
            activeSwatchId.removeListener(weakSwatchIdListener);
            visibleProperty().unbind();
            owner.tableRowProperty().removeListener(owner.tableRowListener);
        }
    }
}
