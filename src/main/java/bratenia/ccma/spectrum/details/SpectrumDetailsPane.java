/*
 * Side-bar pane that shows the calibration, acquisition and comment details of the spectrum
 * currently held by a data model. The constructor attaches listeners, builds the layout and then
 * fills the fields. Each spectrum change or attribute change reported by the model reruns
 * refreshFields, which copies every value into read-only labels. Comment edits mark the model
 * modified as the user types, and the area's action runs a SetCommentAction through the chart
 * context. An opaque overlay covers everything while no spectrum is loaded. dispose must be called
 * to detach the listeners.
 */
package bratenia.ccma.spectrum.details;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.FitScrollPane;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.ObjectUtils;

import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class SpectrumDetailsPane extends Region {
    /**
     * Side-bar entry describing this pane: display name, id, icon and a numeric argument whose
     * meaning is defined by SideBarItem.
     */
    public final static SideBarItem paneInfo = new SideBarItem(
        CommonMessages.specPaneSideBarName$, "specpane",
        ImageUtils.loadImage("/graphics/icons/common/24x24/spectrum.details.png"), 50
    );
    public final static NumberRange spectralWidthRange = NumberRange.ofDouble(
        Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 2, 3
    );

    /**
     * Used only to build the number format for the transient count, from zero to the largest int.
     */
    private final static NumberRange transientsRange = NumberRange.ofInt(0, Integer.MAX_VALUE);
    /**
     * DateFormat.format accepts a Number as milliseconds since the epoch, which is why
     * acqDateField holds a Number.
     */
    private final static DateFormat acqDateFormat = new SimpleDateFormat("MMM d yyyy");

    /**
     * No sentinel is given, so every pH value is shown as a formatted number.
     */
    private final ValueLabel<Number> phField = new ValueLabel<Number>(Ranges.PH_VALUE_RANGE, null);
    /**
     * The middle argument is the sentinel: a temperature equal to -5003.0 is shown as the unknown
     * text with the label disabled.
     */
    private final ValueLabel<Number> tempField = new ValueLabel<Number>(
        Ranges.RANGE_273_333, Double.valueOf(-5003.0),
        CommonMessages.specDetailsPaneTempUnitText$
    );
    private final ValueLabel<String> shapeIndField = new ValueLabel<String>();
    private final ValueLabel<Number> shapeIndConcField = new ValueLabel<Number>(
        Ranges.CONCENTRATION_INPUT_RANGE, ConcentrationUnit.MMOL_PER_LITRE.getSymbol()
    );

    private final ValueLabel<Number> spectralWidthField = new ValueLabel<Number>(
        spectralWidthRange, CommonMessages.specDetailsPaneSpectralWidthUnitText$
    );
    private final ValueLabel<Number> specFreqField = new ValueLabel<Number>(
        Ranges.CONDITIONAL_RANGE, CommonMessages.specDetailsPaneSpecFreqUnitText$
    );
    /**
     * No format, so the value is turned into text by string concatenation.
     */
    private final ValueLabel<String> pulseSeqField = new ValueLabel<String>(
        (Format) null, "", null
    );
    private final ValueLabel<Number> transientsField = new ValueLabel<Number>(
        transientsRange, Integer.valueOf(-5001), null
    );
    private final ValueLabel<Number> acqDateField = new ValueLabel<Number>(
        acqDateFormat, Long.valueOf(-5005L), null
    );
    private final ValueLabel<String> timeDomainField = new ValueLabel<String>(
        CommonMessages.specDetailsPanePointsText$
    );
    private final ValueLabel<String> freqDomainField = new ValueLabel<String>(
        CommonMessages.specDetailsPanePointsText$
    );
    private final ValueLabel<String> sourceField = new ValueLabel<String>();
    private final ActionTextArea commentArea = new ActionTextArea();
    private final StackPane overlay = new StackPane();

    /**
     * Target for SetCommentAction; the data model is separate and is the source of every displayed
     * value.
     */
    private final ChartContext document;
    private final MetaProfileSelector dataModel;
    private StateListener spectrumListener;
    private Spectrum.Listener commentListener;
    /**
     * Kept in a field so refreshFields can detach and reattach it around programmatic text
     * updates.
     */
    private ChangeListener<String> commentTextListener;

    public SpectrumDetailsPane(ProfilerWindow profilerWindow) {
        // The profiler window acts as the chart context and supplies its model as the data source.
        this(profilerWindow, profilerWindow.getModel());
    }

    public SpectrumDetailsPane(ProcessorModule processorModule) {
        // The processing module acts as the chart context and its overlay lines tab is the data
        // source.
        this(processorModule, processorModule.getOverlayLinesTab());
    }

    private SpectrumDetailsPane(ChartContext document, MetaProfileSelector dataModel) {
        Preconditions.checkNotNull(document);

        this.document = document;
        this.dataModel = dataModel;

        // Listeners are attached before the first refresh, so the refresh's remove-and-add of the
        // text listener works on a listener that is already registered.
        addListeners();
        buildLayout();
        refreshFields();
    }

    public void dispose() {
        // Detaches everything addListeners attached, including the comment area's action handler.
        removeListeners();
    }

    private void buildLayout() {
        // -----------
        // Calibration

        GridPane calibrationGrid = new GridPane();

        calibrationGrid.setHgap(UiScale.scale(1));
        calibrationGrid.setVgap(UiScale.scale(0.75));

        addField(calibrationGrid, CommonMessages.specDetailsPanePHLabelText$, phField);
        addField(calibrationGrid, CommonMessages.specDetailsPaneShapeIndLabelText$, shapeIndField);
        addField(calibrationGrid, CommonMessages.specDetailsPaneShapeIndConcLabelText$, shapeIndConcField);

        // -----------
        // Acquisition

        GridPane acquisitionGrid = new GridPane();

        acquisitionGrid.setHgap(UiScale.scale(1));
        acquisitionGrid.setVgap(UiScale.scale(0.75));

        addField(acquisitionGrid, CommonMessages.specDetailsPaneSourceLabelText$, sourceField);
        addField(acquisitionGrid, CommonMessages.specDetailsPaneAcqDateLabelText$, acqDateField);
        addField(acquisitionGrid, CommonMessages.specDetailsPaneSpecFreqLabelText$, specFreqField);
        addField(acquisitionGrid, CommonMessages.specDetailsPaneSpectralWidthLabelText$, spectralWidthField);
        addField(acquisitionGrid, CommonMessages.specDetailsPaneTimeDomainLabelText$, timeDomainField);
        addField(acquisitionGrid, CommonMessages.specDetailsPaneFreqDomainLabelText$, freqDomainField);
        addField(acquisitionGrid, CommonMessages.specDetailsPanePulseSeqLabelText$, pulseSeqField);
        addField(acquisitionGrid, CommonMessages.specDetailsPaneTransientsLabelText$, transientsField);
        addField(acquisitionGrid, CommonMessages.specDetailsPaneTempLabelText$, tempField);

        // -------
        // Comment

        commentArea.setFocusTraversable(false);
        // A one-column preferred width keeps the text area from widening the pane; it grows with
        // its container instead.
        commentArea.setPrefColumnCount(1);
        commentArea.setPrefRowCount(3);

        TitledPane commentPane = createPane(CommonMessages.specDetailsPaneCommentLabelText$, commentArea);

        // Together with the Vgrow rule below, this lets the comment pane take all spare vertical
        // space in the VBox.
        commentPane.setMaxHeight(Double.MAX_VALUE);

        // ------------
        // Main Content

        TitledPane calibrationPane = createPane(
            CommonMessages.specDetailsPaneCalibrationGroupText$, calibrationGrid
        );
        TitledPane acquisitionPane = createPane(
            CommonMessages.specDetailsPaneAcquisitionGroupText$, acquisitionGrid
        );

        VBox.setVgrow(commentPane, Priority.ALWAYS);

        VBox content = new VBox(UiScale.scale(1.5), calibrationPane, acquisitionPane, commentPane);

        content.getStyleClass().add("spec-pane");
        content.setPadding(new Insets(UiScale.scale(1)));

        // Fits the content to the viewport width so fields stretch instead of scrolling sideways.
        FitScrollPane fitPane = new FitScrollPane(content);

        fitPane.setFitToWidth(true);
        fitPane.setFitContent(true);

        overlay.setStyle("-fx-background-color: -fx-background;");

        // The overlay is added after the scroll pane, so the StackPane draws it on top; its opaque
        // background hides the content while it is visible.
        getChildren().addAll(new StackPane(fitPane, overlay));
    }

    private void addField(GridPane pane, String name, ValueLabel<?> field) {
        // Each row adds exactly two children, a label and a field, so the child count halved is
        // the next free row; with four children the new row is 2.
        int row = pane.getChildren().size() / 2;
        GridPane.setHgrow(field, Priority.ALWAYS);

        Label label = new Label(CommonMessages.printf(CommonMessages.specDetailsPaneFieldLabelText$, name));

        label.getStyleClass().add("spec-pane-field-label");
        pane.add(label, 0, row);
        field.setFocusTraversable(false);
        // A negative-infinity minimum width lets long values shrink the label instead of forcing
        // the grid wider.
        field.setMinWidth(Double.NEGATIVE_INFINITY);
        pane.add(field, 1, row);
        // Guards the two-children-per-row invariant that the row computation relies on.
        assert pane.getChildren().size() % 2 == 0;
    }

    private TitledPane createPane(String title, Region region) {
        TitledPane titledPane = new TitledPane(title, region);

        // The text area fills its pane without padding; grids get an inset.
        if (!(region instanceof TextArea)) {
            region.setPadding(new Insets(
                UiScale.scale(1.25), UiScale.scale(0.75), UiScale.scale(1.25), UiScale.scale(1.25)
            ));
        }

        // Presses inside the content stop here and do not reach the TitledPane.
        region.setOnMousePressed(event -> event.consume());
        // A zero minimum width lets the side bar be narrower than the content's preferred width.
        titledPane.setMinWidth(0);
        titledPane.setFocusTraversable(false);

        return titledPane;
    }

    @Override
    protected void layoutChildren() {
        // Every managed child is laid out over the whole area inside the insets, centred, with
        // half the height passed as the baseline offset; in practice this is the single StackPane
        // added in buildLayout.
        List<Node> children = getManagedChildren();
        double width = getWidth();
        double height = getHeight();
        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();
        int size = children.size();

        for (int i = 0; i < size; ++i) {
            Node child = children.get(i);

            layoutInArea(
                child, left, top, width - left - right, height - top - bottom, height / 2,
                HPos.CENTER, VPos.CENTER
            );
        }
    }

    private void addListeners() {
        // Fires when the model switches to another spectrum, which changes every field at once.
        spectrumListener = (state) -> refreshFields();

        dataModel.addListener(spectrumListener, GraphSettings.ChangeKind.SPECTRUM);

        // Fires when one of the listed attributes of the current spectrum changes; all of them
        // trigger a full refresh, since recomputing every field is simpler than mapping each
        // attribute to its label.
        commentListener = (spectrum, attribute) -> refreshFields();

        dataModel.getSpectrumNotifier().addListener(
            commentListener,
            Spectrum.Attribute.COMMENT,
            Spectrum.Attribute.FREQ_DOMAIN_SIZE,
            Spectrum.Attribute.PULSE_SEQUENCE,
            Spectrum.Attribute.NUM_TRANSIENTS,
            Spectrum.Attribute.TEMPERATURE,
            Spectrum.Attribute.FIRST_DELAY,
            Spectrum.Attribute.SPECTRAL_WIDTH,
            Spectrum.Attribute.VERTICAL_SWEEP,
            Spectrum.Attribute.MAGNET_FREQ,
            Spectrum.Attribute.ACQUISITION_DATE,
            Spectrum.Attribute.CONVERSION_DATE,
            Spectrum.Attribute.CALIB_PEAK,
            Spectrum.Attribute.PH,
            Spectrum.Attribute.PH_UNCERTAINTY
        );

        // Any user edit marks the model modified immediately, before the comment is committed
        // through the action.
        commentTextListener = (ov, ot, nt) -> {
            dataModel.setModified(true);
        };

        commentArea.textProperty().addListener(commentTextListener);
        // Commits the text as an executed command so the change can be undone; SetCommentAction
        // does nothing when the text matches the stored comment.
        commentArea.setOnAction(event -> {
            document.execute(new SetCommentAction(document, commentArea.getText()));
        });
    }

    private void removeListeners() {
        dataModel.removeListener(spectrumListener);

        dataModel.getSpectrumNotifier().removeListener(commentListener);

        commentArea.textProperty().removeListener(commentTextListener);
        commentArea.setOnAction(null);
    }

    private void refreshFields() {
        Spectrum2 spectrum = dataModel.getSpectrum();

        // With no spectrum the overlay is shown and the fields keep their previous values, hidden
        // underneath.
        overlay.setVisible(spectrum == null);

        if (spectrum != null) {
            phField.setValue(spectrum.getPh().getValue());
            shapeIndField.setValue(spectrum.getCalibPeak().getCalibration().getName());
            shapeIndConcField.setValue(spectrum.getCalibPeak().getConcentration().getValue());

            // Source type comes from the model's file details, not from the spectrum.
            CnxDetails cnxDetails = dataModel.getCnxDetails();

            sourceField.setValue(cnxDetails.getType().getDescription());
            // The acquisition date is compared against the -5005 sentinel before formatting with
            // acqDateFormat.
            acqDateField.setValue(spectrum.getAcquisitionDate());
            specFreqField.setValue(spectrum.getMagnetFrequency());
            spectralWidthField.setValue(spectrum.getSpectralWidth());
            // Point counts are converted to strings so the label shows them without number
            // formatting, followed by the points unit text.
            timeDomainField.setValue("" + spectrum.getFid().getSize());
            freqDomainField.setValue("" + spectrum.getFreqDomainSize());
            pulseSeqField.setValue(spectrum.getPulseSequence());
            transientsField.setValue(spectrum.getNumTransients());
            tempField.setValue(spectrum.getTemperature());
            // The text listener is detached while setting the text, so a refresh does not mark the
            // model modified.
            commentArea.textProperty().removeListener(commentTextListener);
            commentArea.setText(spectrum.getComment());
            commentArea.textProperty().addListener(commentTextListener);
        }
    }

    /**
     * Read-only label for one detail value. It holds an optional sentinel meaning unknown, an
     * optional format and a unit suffix. It can take focus on click and copies its displayed text
     * through a context menu or the copy shortcut.
     */
    private static class ValueLabel<V> extends Label {
        /**
         * Sentinel compared against each new value; null means every value is displayed.
         */
        private final V value;
        private final Format format;
        private final String unit;

        private final Action copyMenu = ActionBuilder
            .builder()
            .text(CommonMessages.textContextMenuCopyItemText$)
            .graphicFromPath("/graphics/icons/common/24x24/copy.png")
            .onAction((EventHandler<ActionEvent>) event -> {
                ClipboardContent content = new ClipboardContent();

                // Copies the displayed text, so the unit or the unknown text is included.
                content.putString(getText());
                Clipboard.getSystemClipboard().setContent(content);
            })
            .create();

        private ValueLabel() {
            this((Format) null, null, null);
        }

        private ValueLabel(String unit) {
            this((Format) null, null, unit);
        }

        private ValueLabel(NumberRange range, V otherValue, String unit) {
            this(range.createFormat(), otherValue, unit);
        }

        private ValueLabel(NumberRange range, String unit) {
            this(range.createFormat(), null, unit);
        }

        private ValueLabel(Format format, V otherValue, String unit) {
            this.format = format;
            this.value = otherValue;
            // A null unit becomes empty, so the text is the value followed by a single space.
            this.unit = unit == null ? "" : unit;

            getStyleClass().add("spec-pane-field");

            // Label has no focused styling of its own here, so the pseudo-class is driven by hand
            // from the focused property.
            PseudoClass pseudoClass = PseudoClass.getPseudoClass("focused");

            focusedProperty().addListener(
                (ChangeListener<Boolean>) (ov, ot, nt) ->
                    pseudoClassStateChanged(pseudoClass, nt)
            );
            setOnMousePressed((MouseEvent event) -> {
                // Focusing on press is what makes the context menu active, since it only opens for
                // a focused label.
                requestFocus();
                event.consume();
            });
            setContextMenu(new ColorPalettePopup(copyMenu) {
                @Override
                protected boolean isActiveFor(Node eventTarget) {
                    return ValueLabel.this.isFocused() && super.isActiveFor(eventTarget);
                }

            });
            setOnKeyPressed((KeyEvent event) -> {
                // Only the bare shortcut plus C copies; adding Alt or Shift is ignored.
                if (
                    event.isShortcutDown() && !event.isAltDown() && !event.isShiftDown() &&
                    event.getCode() == KeyCode.C
                ) {
                    copyMenu.fire();
                }
            });
        }

        private void setValue(V otherValue) {
            // When a sentinel exists, a null value is rejected, because null could not be told
            // apart from a real value.
            Preconditions.checkArgument(value == null || otherValue != null);

            // A value equal to the sentinel shows the unknown text and disables the label; for
            // example, a transient count of -5001 shows as unknown.
            if (value != null && ObjectUtils.isEqual(otherValue, value)) {
                setText(CommonMessages.specDetailsPaneUknownValueText$);
                setDisable(true);
            } else {
                // The value is formatted if a format was given, otherwise concatenated, then a
                // space and the unit are appended; a spectral width with a unit of Hz would read
                // as the formatted number, a space, then Hz.
                setText((format != null ? format.format(otherValue) : "" + otherValue) + " " + unit);
                setDisable(false);
            }
        }
    }

}
