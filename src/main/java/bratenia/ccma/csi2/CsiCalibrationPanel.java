/*
 * Builds and drives a tab that edits the calibration peak model held by a CSI module. The
 * constructor lays out two titled grids: one with the concentration and width fields, the
 * preserve-area box and the find button, and one with a CSI combo and center, height and width
 * read-outs. It then attaches handlers, which dispose removes before the superclass is disposed.
 * Combo selection, the checkbox and Enter in a field each build a new model and pass it to
 * setModelUndoable. updateFromModel pushes the model back into the controls with suppressEvents
 * set, so those handlers ignore the events it causes. The find button runs a phase fit as a
 * background task, and updateStatus keeps the status message and OK button in step with the field
 * text.
 */
package bratenia.ccma.csi2;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.PhaseFitter;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

/**
 * The CSI calibration tab, with a panel for the concentration and width of the calibration peak
 * and a panel showing the center, height and width of the selected CSI.
 *
 */
@SuppressWarnings("serial")
final class CsiCalibrationPanel extends ModuletButtons<CalibrationPeak>
{
    // Public Methods

    public CsiCalibrationPanel(CsiModule _module)
    {
        super(_module);
        // Controls are placed before any handler is attached, and initLayout already calls
        // refreshItems, which reads the module's current model.
        initLayout();
        bindListeners();
    }

    /**
     * Returns the superclass modulet cast to CsiModule, the type the constructor accepts.
     */
    public CsiModule getModule()
    {
        return (CsiModule) super.getModulet();
    }

    @Override
    public void dispose()
    {
        // Listeners go first, so no handler, including the static RefCsiFactory listener, calls
        // into this panel after the superclass has disposed it.
        unbindListeners();
        super.dispose();
    }


    // Private data

    private static final Format fivePlaceFormat = new DecimalFormat() {{
        // Always five decimals, so a center of 4.7 is shown as 4.70000; only the center label uses
        // this format.
        setMinimumFractionDigits(5);
        setMaximumFractionDigits(5);
    }};

    /**
     * Format shared by the height and width read-outs, taken from the RANGE_FROM_T range.
     */
    private static final Format defaultFormat = Ranges.RANGE_FROM_T.getFormat();

    // Private Methods

    private void initLayout()
    {
        // Node ids associated with the width field
        calibWidthField.getLinkedNodeIds().addAll(new String[]{"csi-line", "csi-axis-triangles", "csi-width-triangles"});

        // Create calibration panel with fields for calibration concentration and full width
        GridPane calibGrid = new GridPane();
        // Gaps are scaled through UiScale rather than given as fixed pixel values.
        calibGrid.setHgap(UiScale.scale(1.0));
        calibGrid.setVgap(UiScale.scale(0.5));
        Label calibConcLabel = new Label(Messages.csiTabCalibConcLabelText$);
        // The label greys out with the concentration field, which updateFromModel disables for an
        // imaginary reference.
        calibConcLabel.disableProperty().bind(calibConcField.disableProperty());
        calibGrid.add(calibConcLabel, 0, 0);
        calibConcField.setPrefColumnCount(6);
        calibGrid.add(calibConcField, 1, 0);
        calibGrid.add(new Label(Messages.csiTabCalibWidthLabelText$), 0, 1);
        calibWidthField.setPrefColumnCount(6);
        calibGrid.add(calibWidthField, 1, 1);
        GridPane.setHalignment(preserveAreaBox, HPos.CENTER);
        // The checkbox and the find button each span both columns and are centered under the two
        // fields.
        calibGrid.add(preserveAreaBox, 0, 2, 2, 1);
        GridPane.setHalignment(findButton, HPos.CENTER);
        calibGrid.add(findButton, 0, 3, 2, 1);

        // Create CSI panel with fields for reference spectrum
        GridPane csiGrid = new GridPane();
        csiGrid.setHgap(UiScale.scale(1.0));
        csiGrid.setVgap(UiScale.scale(0.8));

        // The dropdown cells and the button cell both use ComboCell, so the closed combo shows the
        // same label as the open list.
        csiCombo.setCellFactory(_listView -> new ComboCell());
        csiCombo.setButtonCell(new ComboCell());
        csiCombo.setMaxWidth(Double.MAX_VALUE);
        // Fills the combo before the first model update so that a value can be selected.
        refreshItems();
        GridPane.setMargin(csiCombo, new Insets(UiScale.scale(0.25),UiScale.scale(1.0),UiScale.scale(0.0),UiScale.scale(1.0)));
        csiGrid.add(csiCombo, 0, 0, 2, 1);
        Label centerLabel_Label = new Label(Messages.csiTabCSICenterLabelText$);
        centerLabel_Label.disableProperty().bind(centerLabel.disableProperty());
        csiGrid.add(centerLabel_Label, 0, 1);
        csiGrid.add(centerLabel, 1, 1);
        Label heightLabel_Label = new Label(Messages.csiTabCSIHeightLabelText$);
        heightLabel_Label.disableProperty().bind(heightLabel.disableProperty());
        csiGrid.add(heightLabel_Label, 0, 2);
        csiGrid.add(heightLabel, 1, 2);
        Label widthLabel_Label = new Label(Messages.csiTabCSIWidthLabelText$);
        widthLabel_Label.disableProperty().bind(widthLabel.disableProperty());
        csiGrid.add(widthLabel_Label, 0, 3);
        csiGrid.add(widthLabel, 1, 3);

        // Create panes to surround calibration and CSI regions
        Insets groupPadding = new Insets(UiScale.scale(0.9),UiScale.scale(1.5),UiScale.scale(0.75),UiScale.scale(1.5));
        // Both panels share one groupPadding instance, so they have the same inner spacing.
        TitledBorderPane calibPanel = new TitledBorderPane(Messages.csiTabCalibPanelHeadingText$, calibGrid);
        calibPanel.setMaxHeight(Double.MAX_VALUE);
        calibPanel.groupPaddingProperty().set(groupPadding);
        TitledBorderPane csiPanel = new TitledBorderPane(Messages.csiTabCSIPanelHeadingText$, csiGrid);
        csiPanel.setMaxHeight(Double.MAX_VALUE);
        csiPanel.groupPaddingProperty().set(groupPadding);

        // Create container for panes to centre them
        HBox hbox = new HBox(createSpacer(), calibPanel, createSpacer(), csiPanel, createSpacer());
        // Negative infinity is the JavaFX USE_PREF_SIZE value, which keeps the box at its
        // preferred height instead of stretching.
        hbox.setMaxHeight(Double.NEGATIVE_INFINITY);
        hbox.setPadding(new Insets(UiScale.scale(0.6), 0.0, 0.0, 0.0));
        setContent(hbox);
    }

    /**
     * Every spacer grows with ALWAYS priority, so the spare width is split evenly and the two
     * panels stay centered; the minimum width keeps a scaled gap when space is short.
     */
    private Node createSpacer()
    {
        Pane spacer = new Pane();
        spacer.setMinWidth(UiScale.scale(1.0));
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Hooks up every handler that unbindListeners removes; the text and refresh listeners are kept
     * in fields so the same instances can be removed later.
     */
    private void bindListeners()
    {
        ProcessorModule app = getModule().getApp();
        OverlayLinesTab overlayTab = app.getOverlayLinesTab();

        // When selection in CSI combo box changed update model
        csiCombo.setOnAction(_event ->
        {
            RefCsi csi = csiCombo.getValue();
            // suppressEvents makes the handler skip the setValue calls made in updateFromModel,
            // which would otherwise store the model again; a null value is ignored.
            if (!suppressEvents && csi != null)
            {
                getModule().setModelUndoable(CsiHelper.moveToUnit(getModule(), csi), true);
            }
        });

        // When "find csi" button clicked perform fit, and if successful update model
        findButton.setOnAction(_event ->
        {
            CalibrationPeak model = getModule().getCurrentModel();
            // Logs the current phase, and whether PhaseFitter reports it usable, before the fit is
            // queued.
            Log.logObject("current CSI= " +model.getPhase().toString());
            Log.logObject("is in quiet region= " +PhaseFitter.isPhaseUsable(model.getPhase()));
            // The handler returns at once; FindCsiAction reads the spectrum and the model again
            // when it runs.
            getModule().getApp().runTask(new FindCsiAction());
        });

        // When state of "preserve area" checkbox changed, update model
        preserveAreaBox.setOnAction(_event ->
        {
            CalibrationPeak model = getModule().getCurrentModel();
            // Stores the checkbox state in the model; while it is set, updateFromModel disables
            // the find button.
            getModule().setModelUndoable(model.withActive(preserveAreaBox.isSelected()), true);
        });

        // When the contents of one of the calibration fields is changed update status controls
        textListener = (observableValue, oldValue, newValue) ->
        {
            // Fires on every keystroke before anything is committed, so errors show while typing
            // and the model is left unchanged.
            updateStatus();
        };
        calibConcField.textProperty().addListener(textListener);
        calibWidthField.textProperty().addListener(textListener);

        // When user "commits" one of field changes by pressing return, update model
        ActionHandler actionHandler = _event ->
        {
            Spectrum2 current = overlayTab.getSpectrum();
            CalibrationPeak model = getModule().getCurrentModel();
            // Commits are ignored while the tab is being filled from the model, or when there is
            // no spectrum to convert widths with.
            if (!suppressEvents && current != null)
            {
                // Asserts that both fields hold valid text when an edit is committed.
                assert calibWidthField.isTextValid();
                assert calibConcField.isTextValid();
                final Object source = _event.getSource();
                if (source == calibWidthField)
                {
                    // Convert number from Hz to PTS
                    double calibrationWidth_PTS = calibWidthField.getValue().doubleValue();
                    // The field is in Hz and the model in points, and the conversion uses the
                    // current spectrum's convertWidth.
                    calibrationWidth_PTS = current.convertWidth(Unit.HZ, Unit.PTS, calibrationWidth_PTS);
                    getModule().setModelUndoable(CsiHelper.shiftBy(getModule(), calibrationWidth_PTS), true);
                }
                else if (source == calibConcField)
                {
                    // The entered value is clamped to RANGE_UP_TO_X_D and then wrapped with
                    // Concentration.ofMmol.
                    Concentration compound = Concentration.ofMmol(Ranges.RANGE_UP_TO_X_D.clampToRange(calibConcField.getValue().doubleValue()));
                    getModule().setModelUndoable(model.withCompound(compound), true);
                }
            }
        };
        // One handler serves both fields and tells them apart by event source.
        calibConcField.setOnAction(actionHandler);
        calibWidthField.setOnAction(actionHandler);

        // When CSI reference add or updated, update list of references
        refreshListener = observable ->
        {
            // A change to the reference list rebuilds the combo items, then reloads every control
            // from the model.
            refreshItems();
            updateFromModel();
        };
        // RefCsiFactory keeps this listener until unbindListeners removes it.
        RefCsiFactory.addListener(refreshListener);
    }

    /**
     * Rebuilds the combo box list from the items in RefCsiFactory
     */
    private void refreshItems()
    {
        // The selection is saved before the items are cleared and is set again at the end.
        RefCsi previousSelection = csiCombo.getValue();
        labelsByItem.clear();
        csiCombo.getItems().clear();
        for (RefCsi csi : RefCsiFactory.getAll())
        {
            // Factory entries keep their own names; only a model phase that is not in the factory
            // can get a suffix.
            labelsByItem.put(csi, csi.getName());
            csiCombo.getItems().add(csi);
        }

        // If the current phase is not part of RefCsiFactory it is added,
        // with "*" appended when its name is already in use
        RefCsi currentPhase = getModule().getCurrentModel().getPhase();
        // Membership is decided by map key, so a RefCsi that is not among getAll gets its own
        // entry; if its name, say "A", is already used, it is listed as "A*".
        if (!labelsByItem.containsKey(currentPhase))
        {
            String name = currentPhase.getName();
            if (labelsByItem.containsValue(name))
            {
                name = name + "*";
            }
            labelsByItem.put(currentPhase, name);
            csiCombo.getItems().add(currentPhase);
        }
        csiCombo.setValue(previousSelection);
    }

    /**
     * Reverses each hookup made in bindListeners, including the static factory listener.
     */
    private void unbindListeners()
    {
        preserveAreaBox.setOnAction(null);
        csiCombo.setOnAction(null);
        findButton.setOnAction(null);
        calibConcField.textProperty().removeListener(textListener);
        calibWidthField.textProperty().removeListener(textListener);
        calibConcField.setOnAction(null);
        calibWidthField.setOnAction(null);
        RefCsiFactory.removeListener(refreshListener);
    }

    /**
     * Updates the tab from the calibration peak model
     */
    void updateFromModel()
    {
        // Set before any control changes, so the setValue calls below do not trigger model edits
        // through the handlers.
        suppressEvents = true;

        CalibrationPeak model = getModule().getCurrentModel();
        Spectrum2 spectrum = getModule().getApp().getOverlayLinesTab().getSpectrum();

        // If we don't have a base spectrum then just leave the tab as it is
        if (spectrum == null)
            return;
        // Rebuilding first makes sure a model phase outside the factory is in the list before it
        // is selected.
        refreshItems();

        // Refresh CSI panel
        RefCsi ref = model.getPhase();
        csiCombo.setValue(ref);

        Concentration mass = model.getCompound();
        calibConcField.setValue(mass.getValue());
        // The model width is in points; the field shows it in Hz, the reverse of the conversion in
        // the commit handler.
        double widthUnits_Hz = spectrum.convertWidth(Unit.PTS, Unit.HZ, model.getWidth());
        calibWidthField.setValue(widthUnits_Hz);

        // The spectrum's PhValue, sweep width and scale feed each valueAt call below.
        PhValue ph = spectrum.getPhValue();
        double sweepWidth = spectrum.getSweepWidth();
        double multiplicity = spectrum.getScale();

        // set csi labels
        centerLabel.setText(fivePlaceFormat.format(ref.valueAt(ph)));

        // Check whether the fit model includes both pphz and ppsw
        Set<String> fmrSet = Sets.newTreeSet(Arrays.asList(ref.getFitModel().getNames()));
        // Fit model names are put into a set; only when both "pphz" and "ppsw" are present is the
        // triangle-based height and width evaluated.
        Set<String> csiFitModSet = Sets.newHashSet(new String[]{"pphz", "ppsw"});
        if (fmrSet.containsAll(csiFitModSet))
        {
            // csiCombo holds ref at this point. Example: if valueAt gives 3.0, origin is 2.0; with
            // width 10 and scale 2, triangleCenter is (10 / 2 - 2) * 2 = 6.
            double origin = csiCombo.getValue().valueAt(ph, sweepWidth, 1.0, 1.0) - 1;
            double triangleCenter = (model.getWidth() / multiplicity - origin ) * multiplicity;
            heightLabel.setText(defaultFormat.format(ref.valueAt(ph, sweepWidth, mass, multiplicity, triangleCenter)));
            widthLabel.setText(defaultFormat.format(ref.valueAt(ph, sweepWidth, multiplicity, triangleCenter)));

        }
        else
        {
            // all other fit models
            heightLabel.setText(defaultFormat.format(ref.valueAt(ph, sweepWidth, mass)));
            // Without both names, height uses only the PhValue, sweep width and concentration, and
            // width only the PhValue and sweep width.
            widthLabel.setText(defaultFormat.format(ref.valueAt(ph, sweepWidth)));
        }

        preserveAreaBox.setSelected(model.isActive());

        // Set fields to disabled as appropriate
        boolean csiEnabled = !ref.isImaginary();
        // An imaginary reference disables the concentration field, the checkbox and the read-outs,
        // but the width field stays enabled.
        calibConcField.setDisable(!csiEnabled);
        preserveAreaBox.setDisable(!csiEnabled);
        centerLabel.setDisable(!csiEnabled);
        widthLabel.setDisable(!csiEnabled);
        heightLabel.setDisable(!csiEnabled);

        Log.logObject("=============== don't forget to reverse the temp change of findCSIButton_.setDisable by reintroducing CSIFinder.isFittable");
        // Find is unavailable while preserve area is on or the reference is imaginary.
        findButton.setDisable(model.isActive() || ref.isImaginary());

        // Status is refreshed while suppressEvents is still set, and the flag is cleared only
        // after every control is updated.
        updateStatus();
        suppressEvents = false;
    }

    /**
     * Validates the fields, shows the matching status message and enables the OK button as appropriate.
     */
    private void updateStatus()
    {
        // Check all fields are valid, and display error otherwise
        boolean entryOk = true;
        // Only the first invalid field's error is shown; the break stops a later valid field from
        // clearing it.
        for (NumberField field : new NumberField[]{calibConcField, calibWidthField})
        {
            if (!field.isTextValid())
            {
                entryOk = false;
                String error = field.getErrorMessage(false);
                getStatusBar().setMessage(error, MessageLevel.ERR);
                break;
            }
            else
                getStatusBar().clearMessage();
        }

        // If fields ok then display the selected CSI, or the imaginary CSI message
        if (entryOk)
        {
            RefCsi ref = getModule().getCurrentModel().getPhase();
            // With valid entries, the message names the selected reference, or shows the
            // imaginary-CSI text instead.
            boolean isNoCsiSlot = ref.isImaginary();
            StatusPanel statusBar = getStatusBar();
            if(isNoCsiSlot)
                statusBar.setMessage(Messages.csiTabImaginaryCSIText$, MessageLevel.INFO);
        else
                statusBar.setMessage(Messages.printf(Messages.csiTabRealCSIText$, ref.getName()), MessageLevel.INFO);
        }

        // OK button is enabled when entries are valid and either the model is valid or a field value changed
        NumberField calibMassField = calibConcField;
        NumberField calibWidthField = this.calibWidthField;
        CalibrationPeak model = getModule().getCurrentModel();
        Spectrum2 spectrum = getModule().getApp().getOverlayLinesTab().getSpectrum();
        boolean changed = false;
        // changed is true when a field holds valid text whose value differs from the model; the
        // width is compared in Hz after converting the model's points.
        changed = calibMassField.isTextValid() && !calibMassField.getValue().equals(model.getCompound().getValue())
                || changed;
        changed = calibWidthField.isTextValid() && !calibWidthField.getValue().equals(
                spectrum.convertWidth(Unit.PTS, Unit.HZ, model.getWidth()))
                || changed;
        boolean fittable = isValidModel(getModule().getCurrentModel());
        // Example: valid entries, an unfittable model and no change leave OK disabled, while a
        // changed width enables it even if the model is not fittable.
        getOkButton().setDisable(!entryOk || (!fittable && !changed));
    }

    @Override
    public Modulet getModulet()
    {
        // Returns the same object as getModule, typed as Modulet.
        return getModule();
    }

    /**
     * ListCell showing the label of a CSI, combined with the model concentration unless the CSI is imaginary.
     */
    private class ComboCell extends ListCell<RefCsi>
    {
        /**
         * Imaginary references show only their stored label; others combine the model's
         * concentration, formatted by numberFormat, with the label through
         * csiTabCSIComboLabelText$. The label comes from labelsByItem, so the item must have been
         * added by refreshItems.
         */
        protected void setCellItem(RefCsi item, boolean empty)
        {
            // Calls ListCell's own updateItem so the cell keeps its item and empty state; the
            // override below delegates here, so this is not recursive.
            super.updateItem(item, empty);
            if (item != null && !empty)
            {
                Concentration model_conc = getModule().getCurrentModel().getCompound();
                String sConcValue = numberFormat.format(model_conc.getValue());
                assert labelsByItem.containsKey(item);
                String sLabel = labelsByItem.get(item);
                String markedLabel = item.isImaginary() ? sLabel : Messages.printf(Messages.csiTabCSIComboLabelText$, sConcValue, sLabel);
                setText(markedLabel);
            }
            else
            {
                // Empty cells clear their text, so a reused cell does not keep an old label.
                setText("");
            }
        }

        @Override
        protected void updateItem(RefCsi _item, boolean _empty)
        {
            setCellItem(_item, _empty);
        }

        /**
         * Formats the concentration in the label with the same range format as the concentration
         * field.
         */
        private final NumberFormat numberFormat = Ranges.RANGE_UP_TO_X_G.getFormat();
    }

    /**
     * Runs the phase fit as a BackgroundTask, writes the fitted height, position and width into
     * the model, and reports the outcome.
     */
    private final class FindCsiAction extends BackgroundTask
    {
        private FindCsiAction()
        {
            super(false, false);
        }

        @Override
        public void run()
        {
            super.run();

            ProcessorModule app = getModule().getApp();
            Spectrum2 current = app.getOverlayLinesTab().getSpectrum();

            // The data set may have become empty since the task was started
            if (current.isEmpty())
                throw new IllegalStateException();

            // The fit is called with Double.NaN as its hint, and a null result means it failed.
            double[] result = PhaseFitter.fitPhaseWithHint(current, Double.NaN);
            if (result == null)
            {
                // Retry the fit with the baseline removed
                result = PhaseFitter.fitPhaseWithHint(PeakMath.copyWithBaselineRemoved(current), Double.NaN);
                Object processedCurrent = null;
            }
            // The fit counts as failed only when both the plain and the baseline-removed attempts
            // return null.
            boolean success = result != null;
            if (success)
            {
                CalibrationPeak model = getModule().getCurrentModel();
                // The result array is read in the order height, position, width.
                model = model.withHeight(result[0]).withPosition(result[1]).withWidth(result[2]);

                getModule().setModelUndoable(model, true);
            }

            // Success goes to the app's status panel; failure shows a warning dialog over the app
            // window.
            if (success)
                app.getStatusPanel().showStatus(Messages.findCSISuccessStatusText$);
            else
            {
                MessageDialog.showMessage(app.getWindow(), Messages.findCSIErrorDialogText$,   // error dialog
                                          Messages.findCSIErrorDialogTitle$,
                                          MessageDialog.warningIcon, true);
            }
        }
    }

    /**
     * Assigned in bindListeners, and kept so unbindListeners can remove the same instance.
     */
    @SuppressWarnings("initialization.fields.uninitialized")
    private ChangeListener<String> textListener;
    @SuppressWarnings("initialization.fields.uninitialized")
    private InvalidationListener refreshListener;

    // Private Data

    /**
     * Map labels used for elements of {@code csiCombo}
     */
    private final Map<RefCsi, String> labelsByItem = Maps.newHashMap();

    /**
     * Selection combo-box
     */
    private final ComboBox<RefCsi> csiCombo = new ComboBox<>();

    /**
     * Read-outs filled by updateFromModel from the selected reference evaluated against the
     * spectrum.
     */
    private final Label centerLabel = new Label();
    private final Label widthLabel = new Label();
    private final Label heightLabel = new Label();

    /**
     * Concentration of calibration peak
     */
    private final NumberField calibConcField = new NumberField(Ranges.RANGE_UP_TO_X_G);

    /**
     * Width of calibration peak, in Hz
     */
    private final NumberField calibWidthField = new NumberField(Ranges.RANGE_FROM_T);

    /**
     * Queues FindCsiAction; disabled while preserve area is on or the reference is imaginary.
     */
    private final Button findButton = new MnemonicButton(Messages.csiTabFindCSIButtonText$);
    /**
     * Mirrors the model's active flag; changing it stores the new flag through setModelUndoable.
     */
    private final CheckBox preserveAreaBox = new CheckBox(Messages.csiTabPreserveAreaLabelText$);

    /**
     * When true event handlers should not do anything
     */
    private boolean suppressEvents = false;
}
