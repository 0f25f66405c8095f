/*
 * Shows a compound's concentration as a Double in the unit selected in the owning window's
 * settings, and lets the user edit it in a numeric field. Editing starts on Enter in the table
 * when the selected row's compound is this cell's compound, or through table.edit. startEdit
 * builds a range from zero to the unit's upper limit for the compound's formula and replaces the
 * text with the editor. An action in the field, loss of its focus, or a mouse press on another
 * cell commits: the editor value becomes a Concentration that is run as a command on the window,
 * and the text display returns. The key, mouse and unit listeners move with the cell from table to
 * table through the tableView property, and dispose removes them. One marker value stands for an
 * unknown concentration: the converter parses words such as "n/a" into it, toText shows the
 * unknown text for it, and a commit turns it into the undefined concentration.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.ValueConverter;
import bratenia.ccma.core.ui.field.rangefield.validation.ValidationState;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextAlignment;

/**
 * Editable cell showing a compound's concentration in the current concentration unit.
 */
class ConcentrationCell extends StyledTableCell<Double>
{
    // Display formats of the editor for each concentration unit
    private static final NumberRange mmolRange = NumberRange.ofDouble(
        0, Double.POSITIVE_INFINITY, 4, 4);
    /**
     * Only the digit format of these ranges reaches the editor. startEdit replaces their bounds
     * with zero and the unit's upper limit through NumberRange.withFormatOf, and mmolRange also
     * seeds the editor's first model.
     */
    private static final NumberRange mgRange = NumberRange.ofDouble(
        0, Double.POSITIVE_INFINITY, 4, 4);
    private static final NumberRange micromolRange = NumberRange.ofDouble(
        0, Double.POSITIVE_INFINITY, 1, 1);

    /**
     * The unit passed here only serves until the first toText call, which resets the formatter to
     * the window's current unit before every format.
     */
    private final PrecisionFormat converter = new PrecisionFormat(ConcentrationUnit.MMOL_PER_LITRE);
    /**
     * Created on the first successful startEdit and reused for later edits of this cell.
     */
    private EditorField editor = null;
    /**
     * Held in fields so the same instances can later be removed from a table the cell leaves, and
     * in dispose.
     */
    private StateListener unitListener = null;
    private EventHandler<KeyEvent> keyHandler = null;
    private ChangeListener<TableView<BaseCompound>> tableViewListener = null;
    private EventHandler<MouseEvent> mouseHandler = null;

    ConcentrationCell()
    {
        super(true);
        setEditable(true);
        setAlignment(Pos.BASELINE_RIGHT);

        // Registers the tableView listener, which attaches the key, mouse and unit handlers to
        // whatever table the cell joins.
        installTableListeners();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        // Detaches listeners from the current table before the superclass disposes the cell.
        removeTableListeners();
        super.dispose();
    }

    /**
     * Called from the constructor. Exists just to make the constructor a
     * little more self-explanatory.
     */
    private void installTableListeners()
    {
        // Enter starts editing the concentration of the selected compound
        this.keyHandler = event -> {
            if (event.getCode() == KeyCode.ENTER)
            {
                // Every ConcentrationCell adds this handler to the same table, so comparing the
                // selected row's compound with this cell's compound picks the single cell that
                // starts editing.
                AbstractTable table = (AbstractTable) getTableView();
                BaseCompound selected = table.getSelectionModel().getSelectedItem();
                if (selected != null && isVisible() && getTableColumn() != null && getTableColumn().isVisible()
                    && selected.getKey().equals(this.getCompound()))
                {
                    table.edit(getTableRow().getIndex(), getTableColumn());
                    event.consume();
                }
            }
        };

        // A unit change ends any edit, because startEdit built the editor's range and value in the
        // previous unit.
        this.unitListener = o -> cancelEdit();

        // A press on another cell of the table commits the editor and leaves editing mode
        this.mouseHandler = event -> {
            // Added as a filter on the table, so it sees a press before the target control does.
            // It walks up from the target to the table, and the first TableCell it finds decides
            // what happens.
            if (isEditing() && event.getTarget() instanceof Node target)
            {
                for (Node parent = target; parent != null && !(parent instanceof TableView); parent = parent.getParent())
                {
                    if (parent instanceof TableCell)
                    {
                        // A press inside this cell keeps editing. A press in another cell commits
                        // the typed value, and if editing is still on afterwards, cancelEdit ends
                        // it and restores the text.
                        if (parent != this)
                        {
                            this.editor.commit();
                            if (isEditing())
                                cancelEdit();
                        }
                        // Only the innermost cell counts. Presses that reach the table without
                        // passing through any cell leave the edit alone.
                        return;
                    }
                }
            }
        };

        // Once the TableViewProperty changes, we move the handlers and the
        // unit listener from the old table to the new one.
        this.tableViewListener = (observable, oldValue, newValue) -> {
            TableView<BaseCompound> oldTable = oldValue;
            TableView<BaseCompound> newTable = newValue;
            if (oldTable != null)
            {
                oldTable.removeEventHandler(KeyEvent.KEY_PRESSED, this.keyHandler);
                // A table whose library is null gets no unit listener, but its key and mouse
                // handlers are still moved.
                final ProfilerWindow window = (ProfilerWindow)((AbstractTable) oldTable).getLibrary();
                if (window != null)
                    window.getModel().removeListener(this.unitListener);
                oldTable.removeEventFilter(MouseEvent.MOUSE_PRESSED, this.mouseHandler);
            }

            if (newTable != null)
            {
                newTable.addEventHandler(KeyEvent.KEY_PRESSED, this.keyHandler);
                final ProfilerWindow window = (ProfilerWindow)((AbstractTable) newTable).getLibrary();
                if (window != null)
                    window.getModel().addListener(this.unitListener, OverlaySettings.SettingKey.CONC_UNIT);
                newTable.addEventFilter(MouseEvent.MOUSE_PRESSED, this.mouseHandler);
            }
        };
        tableViewProperty().addListener(this.tableViewListener);
    }

    /**
     * This is used to un-hook listener and view state
     */
    private void removeTableListeners(){
        // When the cell is in no table, only the tableView listener is removed.
        if (this.getTableView() != null) {
            this.getTableView().removeEventHandler(KeyEvent.KEY_PRESSED, this.keyHandler);
            ProfilerWindow win = (ProfilerWindow) ((AbstractTable) this.getTableView()).getLibrary();
            win.getModel().removeListener(this.unitListener);
            this.getTableView().removeEventFilter(MouseEvent.MOUSE_PRESSED, this.mouseHandler);

        }
        this.tableViewProperty().removeListener(this.tableViewListener);
    }

    /** {@inheritDoc} */
    @Override
    protected String toText(Double value)
    {
        final String formatted;
        // The unknown marker value shows as the unknown text instead of a formatted number.
        if (value == -1.213494232421553E7)
        {
            formatted = ProfilerMessages.unknownTableText$;
        }
        else
        {
            ProfilerWindow window = (ProfilerWindow)this.getLibraryInfo();
            // Without a window there is no unit to format in, so the cell shows "error".
            if (window == null) return "error";
            ConcentrationUnit unit = window.getModel().getConcUnit();

            // The formatter is reset to the current unit on every call, so one instance serves
            // whichever unit is selected.
            this.converter.setValue(unit);
            formatted = this.converter.format(value);
        }

        return formatted;
    }

    /** {@inheritDoc} */
    @Override
    public void startEdit()
    {
        OverlaySettings olSettings = ((ProfilerWindow)this.getLibraryInfo()).getModel();
        MetaProfile metaProfile = olSettings.getMetaProfile();
        ItemLibrary compoundLib = LibraryDatabase.getCompounds();
        Compound compKey = this.getCompound();
        BaseCompound item = (compKey == null) ? null : compoundLib.getItem(compKey);
        // The fit style comes from the compound library item if there is one, and from the meta
        // profile otherwise.
        FitStyle fMethod = (item == null)
            ? metaProfile.getFitStyle(compKey)
            : item.getMethod();
        boolean fIsLocked = metaProfile.getState(compKey).isLocked();

        // Editing is refused, and the cell stays in text display, if the cell has no value, is in
        // an empty row, is not editable, or has no compound. It is also refused if the fit style
        // isn't PEAK_BASED, the unit can't be edited for this compound, or the compound is locked.
        if (this.getItem() == null || getTableRow().isEmpty() || !isEditable()
            || fMethod != FitStyle.PEAK_BASED || !isUnitEditable() || fIsLocked || compKey == null)
            return;

        if (this.editor == null)
            this.editor = new EditorField();

        ConcentrationUnit unit = olSettings.getConcUnit();
        // The formula comes from the library item's meta compound, or is Formula.DEFAULT when
        // there is no item. It is needed to convert the upper limit into the unit.
        Formula formula = (item == null)
            ? Formula.DEFAULT
            : MetaCompoundManager.getById(item.getCompoundNumber()).getFormula();
        // isUnitEditable has already refused mg/dL for a compound with an unknown formula, so this
        // holds whenever the method gets this far.
        assert !formula.isUnknown() || unit != ConcentrationUnit.MG_PER_DLITRE;

        double min = 0.0;
        // The upper bound is Concentration.UPPER_LIMIT expressed in the current unit for this
        // formula, so it changes with both.
        double max = Concentration.UPPER_LIMIT.getValueIn(unit, formula);

        NumberRange unitBasedRange = null;
        // Each unit keeps its own digit format. Any other unit leaves the range null, which the
        // assert below reports when assertions are enabled.
        switch (unit)
        {
            case MMOL_PER_LITRE:
                unitBasedRange = NumberRange.withFormatOf(min, max, mmolRange);
                break;
            case MG_PER_DLITRE:
                unitBasedRange = NumberRange.withFormatOf(min, max, mgRange);
                break;
            case MICROMOL_PER_LITRE:
                unitBasedRange = NumberRange.withFormatOf(min, max, micromolRange);
                break;
        }

        assert unitBasedRange != null;

        this.editor.modelProperty().set(unitBasedRange);
        this.editor.setValue((Number) this.getItem());
        // The text is cleared and only the graphic is shown, so the editor replaces the formatted
        // value.
        this.setText(null);
        this.setGraphic(this.editor);
        this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // Focus is requested on a later FX pulse, after the cell has shown the editor.
        FxThread.runLater(editor::requestFocus);

        AbstractTable table = (AbstractTable) getTableView();
        // Scrolls the table so the concentration column, and with it the editor, is in view.
        table.scrollToColumn(table.getColumn(ComparisonColumn.CONCENTRATION));

        ((CompoundTable)table).setSearchField(editor);
        super.startEdit();
    }

    /**
     * Responsible for updating the item with the proper
     * value as edits are committed
     * @param value is the value committed
     */
    public void commitValue(Double value)
    {
        // The parameter is handed only to the superclass commit. The Concentration sent to the
        // window is built from the editor's own value.
        super.commitEdit(value);

        ProfilerWindow window = (ProfilerWindow) getLibraryInfo();
        Compound key = this.getCompound();

        ItemLibrary compoundLib = LibraryDatabase.getCompounds();
        BaseCompound item = compoundLib.getItem(key);
        Formula formula = (item == null)
            ? Formula.DEFAULT
            : MetaCompoundManager.getById(item.getCompoundNumber()).getFormula();

        OverlaySettings olSettings = window.getModel();
        ConcentrationUnit unit = olSettings.getConcUnit();

        Double editorValue = this.editor.getValue().doubleValue();
        // The unknown marker becomes Concentration.UNDEFINED, and any other number is read in the
        // current unit with the compound's formula.
        double concVal = (editorValue == null) ? -1.213494232421553E7 : editorValue;

        //catch the case where the user enters "unknown" or equivalent
        Concentration concentration = (concVal == -1.213494232421553E7)
            ? Concentration.UNDEFINED
            : Concentration.ofUnit(concVal, unit, formula, false);

        // The model changes only through this command executed on the window, not through the
        // cell's item.
        window.execute(ConcentrationCommand.createForConcentration(
            window, key, concentration, true));

        // Restores the text display and detaches the editor from the table's search field.
        this.setGraphic(null);
        this.setContentDisplay(ContentDisplay.TEXT_ONLY);

        window.getCompoundTable().setSearchField((ValidatedTextField) null);

        // Refresh the displayed value now and once more after the commit has been processed.
        this.updateItem(this.getItem(), this.isEmpty());
        // A second refresh is queued on the FX thread, so the cell also shows the value after the
        // command's effects have been processed.
        FxThread.runLater(() ->
        {
            this.updateItem(this.getItem(), this.isEmpty());
        });
    }

    /** {@inheritDoc} */
    @Override
    public void cancelEdit()
    {
        // The superclass cancel runs first. Then the graphic is removed and updateItem redraws the
        // text that startEdit cleared.
        super.cancelEdit();
        this.setGraphic(null);
        this.setContentDisplay(ContentDisplay.TEXT_ONLY);

        ((ProfilerWindow) getLibraryInfo()).getCompoundTable().setSearchField((ValidatedTextField) null);
        this.updateItem(this.getItem(), this.isEmpty());
    }

    /**
     * Check if user can edit the specified cell based on current unit.
     */
    private boolean isUnitEditable()
    {
        // Only mg/dL is restricted, and it needs a compound whose formula is known. For example,
        // mmol/L or µmol/L always gives true, mg/dL with no compound gives false, and mg/dL with
        // an unknown formula gives false.
        boolean res = true;
        OverlaySettings olSettings = ((ProfilerWindow)this.getLibraryInfo()).getModel();
        ConcentrationUnit unit = olSettings.getConcUnit();
        if (unit == ConcentrationUnit.MG_PER_DLITRE)
        {
            res = false;
            Compound key = this.getCompound();
            if (key != null)
            {
                ItemLibrary compoundLib = LibraryDatabase.getCompounds();
                BaseCompound item = compoundLib.getItem(key);
                Formula formula = (item == null)
                    ? Formula.DEFAULT
                    : MetaCompoundManager.getById(item.getCompoundNumber()).getFormula();
                res = !formula.isUnknown();
            }
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public void commitEdit(Double newValue)
    {
        // Table-driven commits take the same path as the editor's own commits.
        this.commitValue(newValue);
    }

    /**
     * An inner class which provides the editor field for {@link ConcentrationCell}.
     */
    private class EditorField extends NumberField
    {
        final ConcentrationCell owner;
        public EditorField()
        {
            // mmolRange is only a starting model, because startEdit sets the range for the current
            // unit before each edit.
            super(mmolRange);
            this.owner = ConcentrationCell.this;

            // Sets the owning cell's text alignment, not the field's.
            ConcentrationCell.this.setTextAlignment(TextAlignment.RIGHT);

            getHoverNodeIds().addAll("compound-selection-line",
                "cluster-axis-triangles", "compound-rects");

            // The check is deferred and reads the property's value when it runs, not newValue. A
            // focus that is lost and regained within that delay therefore leaves the edit open.
            this.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
            {
                // delay
                FxThread.runLater(() ->
                {
                    if (!observable.getValue())
                    {
                        this.commit();
                        // leave editing mode if the field has really lost focus
                        if (ConcentrationCell.this.isEditing())
                            ConcentrationCell.this.cancelEdit();
                    }
                });
            });

            this.setOnAction(event ->
            {
                // If a restriction applies, the edit is cancelled and nothing is committed.
                // Otherwise the editor's value is committed.
                if (ConcentrationCell.this.isEditing())
                {
                    // do not let the user adjust the concentration when the
                    // command reports a restriction for this compound
                    if (ConcentrationCommand.needsProfilerRestriction(
                        (ProfilerWindow) ConcentrationCell.this.getLibraryInfo(),
                        Sets.newHashSet(ConcentrationCell.this.getCompound())
                    ))
                    {
                        ConcentrationCell.this.cancelEdit();
                    }
                    else
                    {
                        Double val = this.getValue().doubleValue();
                        ConcentrationCell.this.commitValue(val);
                    }
                }
            });

            // Escape takes the same route as Enter, so the focus listener commits the typed value
            // when the field loses focus.
            this.addEventFilter(KeyEvent.KEY_PRESSED, event ->
            {
                if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.ESCAPE)
                {
                    // Moving the focus back to the table makes the field lose focus,
                    // which ends the edit.
                    FxThread.runLater(() -> ConcentrationCell.this.getTableView().requestFocus());
                }
            });
        }

        @Override
        protected ValueConverter<Number> createConverter()
        {
            // Parses and formats the editor's text with the unknown-aware converter.
            return ConcentrationCell.this.new EditorConverter();
        }
    }

    private class EditorConverter extends NumberField.NumberConverter
    {
        /**
         * Input is trimmed and lower-cased before lookup, so " N/A " and "Unknown" match, and
         * blank input counts as unknown too.
         */
        private final Set<String> unknownTexts = ImmutableSet.of(
            ProfilerMessages.unknownTableText$,
            "", "---", "--", "-", "?", "??", "unknown", "na", "n/a", "null", "none"
        );
        @Override
        public ValueConverter.ConversionResult<Number> parse(String text)
        {
            // texts meaning "unknown" parse to the undefined concentration value
            if (this.unknownTexts.contains(text.trim().toLowerCase()))
                return new ValueConverter.ConversionResult<Number>(Double.valueOf(-1.213494232421553E7),
                    ValidationState.VALID);
            else
                return super.parse(text);
        }        
        
        @Override
        public String format(Number value)
        {
            // The unknown marker shows as an empty field, and empty text parses back to the same
            // marker.
            if (-1.213494232421553E7 == value.doubleValue())
                return "";
            return super.format(value);
        }
    }
}
