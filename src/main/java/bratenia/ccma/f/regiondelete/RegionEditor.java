/*
 * Shows the deletion region of the tool's current model as one ppm range field and writes edits
 * back as new models. The model holds the region in points, so updateFromModel converts points to
 * ppm for display, and readValue converts the field's ppm back to points. A field action pushes
 * the read model to the tool as undoable. The updating flag keeps values set by code from coming
 * back as edits. validate sets the status text and the OK button after every change.
 */
package bratenia.ccma.f.regiondelete;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.modulet.ChangeGuardButtons;
import bratenia.utils.range.DoubleRange;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * UI Component allowing editing of the region which is to be removed
 * from base spectrum.
 */
final class RegionEditor extends ChangeGuardButtons<RegionDeletion>
{
    private NumberRangeField valueField;
    /**
     * True only while updateFromModel fills the field.
     */
    private boolean updating = false;
    /**
     * Kept in a field so removeListeners can detach the same listener instance.
     */
    private ChangeListener<String> changeListener;

    /**
     * Construct region deletion range editing tab.
     * @param tool the parent tool
     */
    public RegionEditor(RegionDeleteTool tool)
    {
        super(tool);
        valueField = new NumberRangeField(ProcessorDefaults.PPM_FORMAT, 1/10000.0);
        buildContent();
        // Fills the field before the listeners exist, so the first value makes no model change;
        // updateFromModel runs validate itself.
        updateFromModel();
        addListeners();
    }

    @Override public void dispose()
    {
        // Detaches the field hooks before the base class disposes the tab.
        removeListeners();
        super.dispose();
    }

    /**
     * Show the current model's region in the field, in ppm.
     */
    void updateFromModel()
    {
        // If setting the field fires its value action, the handler sees this flag and does not
        // push the value back as an undoable model.
        updating = true;
        @SuppressWarnings("unchecked")
        DoubleRange range = getModulet().getCurrentModel().getRegion();
        @SuppressWarnings("unchecked")
        Spectrum2 spec = getModulet().getApp().getOverlayLinesTab().getSpectrum();
        DoubleRange field = new DoubleRange(
            spec.convert(Unit.PTS, Unit.PPM, range.lowerValue()),
            spec.convert(Unit.PTS, Unit.PPM, range.upperValue()));
        valueField.setValue(field);
        updating = false;
        // Runs after the flag is cleared, so the OK button and status reflect the new value.
        validate();
    }

    /**
     * Build the tab content.
     */
    private void buildContent()
    {
        valueField.getFieldStyleClass().add("rd-rects");
        HBox units = new HBox(gap,  valueField, new Label(Unit.PPM.getSymbol()));
        units.setAlignment(Pos.BASELINE_LEFT);
        VBox box = new VBox(UiScale.scale(1), new Label(Messages.rdTabLabelText$), units);
        box.setAlignment(Pos.BASELINE_LEFT);
        // Caps the box at its preferred size so it does not stretch to fill the tab.
        box.setMaxSize(VBox.USE_PREF_SIZE, VBox.USE_PREF_SIZE);
        setContent(box);
    }

    /**
     * Basic field hook-ups.
     */
    private void addListeners()
    {
        // Any change in the field's summary revalidates, which updates the status and OK state as
        // the user types.
        changeListener = (obs,ov,nv) -> validate();
        valueField.summaryProperty().addListener(changeListener);
        valueField.setOnValueAction(event -> {
            if (!updating) {
                getModulet().setModelUndoable(readValue(), true);
            }
        });
    }

    /**
     * Do cleanup.
     */
    private void removeListeners()
    {
        valueField.summaryProperty().removeListener(changeListener);
        valueField.setOnValueAction(null);
    }

    private RegionDeletion readValue()
    {
        Spectrum2 spec = getModulet().getApp().getOverlayLinesTab().getSpectrum();
        // When this is null the method returns a null model, which validate still passes to
        // isValidModel.
        DoubleRange field = (DoubleRange) valueField.getValue();
        RegionDeletion rd = null;
        if (field != null) {
            DoubleRange range = new DoubleRange(
                    spec.convert(Unit.PPM, Unit.PTS, field.lowerValue()),
                    spec.convert(Unit.PPM, Unit.PTS, field.upperValue()));
            rd = new RegionDeletion(range);
        }
        return rd;
    }

    /**
     * Make sure that the value inside the field is plausible and the
     * model differs from current model.
     */
    private void validate()
    {
        boolean isValid = valueField.isValueValid();
        if (isValid) {
            showHelperText();
        } else {
            String statusText = valueField.getStatusText(false);
            this.getStatusBar().showMessage(statusText, MessageLevel.ERR);
        }
        // OK stays disabled when the text is invalid or isValidModel rejects the read model.
        getOkButton().setDisable(!isValid
                                || !isValidModel(readValue()));
    }
}
