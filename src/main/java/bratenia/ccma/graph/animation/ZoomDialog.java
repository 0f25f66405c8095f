/*
 * Lets the user set the chart's zoom through a dialog that offers, for each axis, either the full
 * extent or a typed numeric range, and returns the choice as a PhSample of fractions of the
 * visible bounds. The constructor records the controller's zoom and builds the number formats;
 * buildContent then builds the two axis panes, whose range fields are seeded from that recorded
 * zoom. Radio clicks and edits to the range fields all run updateOkState, which enables the fields
 * and the OK button. On OK the fields are mapped back to fractions, widened to the controller's
 * minimum size and checked by ZoomController.isZoomValid before becoming the result; cleanup
 * detaches the listeners that buildContent attached.
 */
package bratenia.ccma.graph.animation;

import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.core.ui.field.rangefield.validation.ValidationState;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The Set Zoom dialog.
 */
public final class ZoomDialog extends ButtonDialog<PhSample> {

    // components
    private RadioButton xMaxZoomRadio;
    private RadioButton xRangeZoomRadio;
    private RadioButton yMaxZoomRadio;
    private RadioButton yRangeZoomRadio;
    private NumberRangeField xRangeField;
    private NumberRangeField yRangeField;

    private final NumberFormat xNumberFormat;
    private final NumberFormat yNumberFormat;
    private final PhSample initialZoom;

    // other
    private final ChartContext context;
    private ActionHandler clickHandler;
    private ChangeListener<String> rangeListener;

    
    
    /**
     * Creates a new Set Zoom dialog for the given chart context.
     * 
     * @param context
     *            a non-null ChartContext object (for the current spectrum dataset).
     */
    public ZoomDialog(ChartContext context) {
        super(context.getWindow(), CommonMessages.zoomDialogTitle$, null, true, true);
        Preconditions.checkArgument(context != null);

        this.context = context;
        // Snapshot of the zoom when the dialog opens; both range fields are seeded from it.
        this.initialZoom = context.getCanvas().getZoomModel().getZoom();
        // createXRangeField and createYRangeField read these formats' fraction digits, so they
        // have to exist before the fields are built.
        this.xNumberFormat = createXFormat();
        this.yNumberFormat = createYFormat();

    }

    @Override
    protected void cleanup() {
        super.cleanup();
        // Detaches the handlers attached in addListeners, so the radios and fields stop calling
        // updateOkState once the dialog is done.
        removeListeners();
    }


    private void addListeners() {
        
        // One handler instance is shared by all four radios and kept in a field so removeListeners
        // can pass the same instance back.
        clickHandler = event -> updateOkState();
        xMaxZoomRadio.addEventHandler(ActionEvent.ACTION, clickHandler);
        xRangeZoomRadio.addEventHandler(ActionEvent.ACTION, clickHandler);

        yMaxZoomRadio.addEventHandler(ActionEvent.ACTION, clickHandler);
        yRangeZoomRadio.addEventHandler(ActionEvent.ACTION, clickHandler);

        // Fires on every change of a field's summary text, so validity and the OK button follow
        // the user's typing.
        rangeListener = (observable, oldValue, newValue) -> updateOkState();
        xRangeField.summaryProperty().addListener(rangeListener);
        yRangeField.summaryProperty().addListener(rangeListener);

    }

    private void removeListeners() {

        xMaxZoomRadio.removeEventHandler(ActionEvent.ACTION, clickHandler);
        xRangeZoomRadio.removeEventHandler(ActionEvent.ACTION, clickHandler);

        yMaxZoomRadio.removeEventHandler(ActionEvent.ACTION, clickHandler);
        yRangeZoomRadio.removeEventHandler(ActionEvent.ACTION, clickHandler);

        xRangeField.summaryProperty().removeListener(rangeListener);
        yRangeField.summaryProperty().removeListener(rangeListener);

    }

    @Override
    protected Region buildContent() {

        // build gui items
        Region xPane = buildXAxisPane();
        Region yPane = buildYAxisPane();
        VBox box = new VBox(UiScale.scale(1));
        box.getChildren().setAll(xPane, yPane);
        box.setFillWidth(true);

        // initialize radios
        PhSample zoom = context.getCanvas().getZoomModel().getZoom();

        // An axis already at its full extent starts with its max-zoom radio selected, otherwise
        // with its range radio.
        boolean xFull = zoom.isFullX();
        xMaxZoomRadio.setSelected(xFull);
        xRangeZoomRadio.setSelected(!xFull);

        boolean yFull = zoom.isFullY();
        yMaxZoomRadio.setSelected(yFull);
        yRangeZoomRadio.setSelected(!yFull);

        // Run once before the listeners exist so the fields' disabled state, the status message
        // and the OK button match the radios just set.
        updateOkState();
        addListeners();

        return box;

    }

    @Override
    protected void onButtonPressed(ButtonBase b) {

        if (b == getOkButton()) {

            PhSample zoom = buildZoomFromFields();
            ZoomController controller = context.getCanvas().getZoomModel();

            // The fields were already widened to the controller's minimums, so this mainly rejects
            // the case where no spectrum is present and the zoom is not full.
            if (controller.isZoomValid(zoom)) {
                setResult(zoom);
                // close(false) keeps the result just set; every other path closes with true and
                // sets no result.
                close(false);
            } else {
                Log.logObject("ERROR:  Set Zoom dialog produced an illegal zoom!");
                close(true);
            }
        } else {
            close(true);
        }

    }

    private Region buildXAxisPane() {

        xMaxZoomRadio = new RadioButton(CommonMessages.zoomDialogMaxZoomRadioButtonText$);

        // build range row
        HBox rangeRow = new HBox(UiScale.scale(0.5));

        xRangeZoomRadio = new RadioButton(CommonMessages.zoomDialogRangeRadioButtonText$);
        xRangeField = createXRangeField();
        xRangeField.setColumnCount(12);
        Label xLabel = new Label(context.getSettings().getXScale().getLabel());

        rangeRow.setAlignment(Pos.BASELINE_LEFT);
        rangeRow.getChildren().setAll(xRangeZoomRadio, xRangeField, xLabel);

        // layout separate groups
        ToggleGroup xGroup = new ToggleGroup();
        // Each axis has its own group, so the two radios of an axis exclude each other without
        // affecting the other axis.
        xGroup.getToggles().addAll(xMaxZoomRadio, xRangeZoomRadio);

        // layout row
        VBox column = new VBox(UiScale.scale(1));
        column.getChildren().setAll(xMaxZoomRadio, rangeRow);

        TitledBorderPane pane = new TitledBorderPane(CommonMessages.zoomDialogXAxisBorderTitle$, column);
        pane.setMaxWidth(Double.MAX_VALUE);

        return pane;

    }

    private NumberRangeField createXRangeField() {

        GraphCanvas canvas = context.getCanvas();
        Spectrum2 dataset = context.getSettings().getSpectrum();
        Unit units = context.getSettings().getXScale();

        // visible x extent in display units
        Rectangle2D viewport = canvas.getClampedBounds();
        // The edges of the clamped canvas bounds are converted from points into the axis's
        // displayed unit to give the extent the field may cover.
        double maxX = dataset.convertX(Unit.PTS, units, viewport.getMaxX());
        double minX = dataset.convertX(Unit.PTS, units, viewport.getMinX());
        DoubleRange xExtent = new DoubleRange(minX, maxX);

        double minZoomPercent = canvas.getZoomModel().minZoomWidth();
        double range = xExtent.length();
        // Smallest range the user may enter, the visible extent scaled by the controller's minimum
        // width fraction. Example: minZoomWidth is 3 divided by the chart's bounds width, so with
        // a width of 600 that fraction is 0.005, and a 10-unit extent allows ranges down to 0.05.
        double minRange = xExtent.length() * minZoomPercent;
        int maxDigits = xNumberFormat.getMaximumFractionDigits();
        int minDigits = xNumberFormat.getMinimumFractionDigits();
        NumberRange maxRange = NumberRange.ofDouble(xExtent.lowerValue(), xExtent.upperValue(), minDigits, maxDigits);

        NumberRangeField xRangeField = new NumberRangeField(maxRange, minRange);

        // current zoom area as x-range
        PhSample zoomRanges = clampZoom(initialZoom, minRange / range, -1);

        double minZoom = 0;
        double maxZoom = 1;

        switch (context.getSettings().getXScale()) {

        // In HZ and PPM the fractions run against the value order. Example: extent 0 to 10 with
        // xFrom 0.2 and xTo 0.5 gives 0 + 10 * 0.5 = 5 and 0 + 10 * 0.8 = 8, so the field shows 5
        // to 8, while PTS would show 2 to 5.
        case HZ:
        case PPM:
            minZoom =  xExtent.lowerValue() + range * (1.0 - zoomRanges.getXTo());
            maxZoom =  xExtent.lowerValue() + range * (1.0 - zoomRanges.getXFrom());
            break;

        case PTS:
            minZoom = xExtent.lowerValue() + range * zoomRanges.getXFrom();
            maxZoom = xExtent.lowerValue() + range * zoomRanges.getXTo();
            break;

        // Any other unit keeps 0 to 1, which the intersection below then limits to the extent.
        default:
            break;

        }

        DoubleRange zoomRange = new DoubleRange(minZoom, maxZoom);
        // Keeps the seeded value inside the extent the field accepts.
        zoomRange = zoomRange.intersection(xExtent);
        xRangeField.setValue(zoomRange);

        return xRangeField;

    }

    private Region buildYAxisPane() {

        // build max zoom option
        yMaxZoomRadio = new RadioButton(CommonMessages.zoomDialogMaxZoomRadioButtonText$);

        // build range row
        HBox yRangeRow = new HBox(UiScale.scale(0.5));

        yRangeZoomRadio = new RadioButton(CommonMessages.zoomDialogRangeRadioButtonText$);
        yRangeField = createYRangeField();
        yRangeField.setColumnCount(12);
        Label yLabel = new Label(context.getSettings().getYScale().getLabel());

        yRangeRow.setAlignment(Pos.BASELINE_LEFT);
        yRangeRow.getChildren().setAll(yRangeZoomRadio, yRangeField, yLabel);

        // layout separate groups
        ToggleGroup yGroup = new ToggleGroup();
        yGroup.getToggles().addAll(yMaxZoomRadio, yRangeZoomRadio);

        // layout row
        VBox column = new VBox(UiScale.scale(1));
        column.getChildren().setAll(yMaxZoomRadio, yRangeRow);

        TitledBorderPane pane = new TitledBorderPane(CommonMessages.zoomDialogYAxisBorderTitle$, column);
        pane.setMaxWidth(Double.MAX_VALUE);

        return pane;

    }

    private NumberRangeField createYRangeField() {

        GraphCanvas canvas = context.getCanvas();
        Spectrum2 dataset = context.getSettings().getSpectrum();
        UnitSystem units = context.getSettings().getYScale();

        // visible y extent in display units
        Rectangle2D viewport = canvas.getClampedBounds();
        double maxY = dataset.convertY(UnitSystem.PTS, units, viewport.getMaxY());
        double minY = dataset.convertY(UnitSystem.PTS, units, viewport.getMinY());
        DoubleRange yExtent = new DoubleRange(minY, maxY);

        double minZoomPercent = canvas.getZoomModel().minZoomHeight();
        double range = yExtent.length();
        double minRange = yExtent.length() * minZoomPercent;
        int maxDigits = yNumberFormat.getMaximumFractionDigits();
        int minDigits = yNumberFormat.getMinimumFractionDigits();
        NumberRange maxRange = NumberRange.ofDouble(yExtent.lowerValue().doubleValue(), yExtent.upperValue().doubleValue(), minDigits, maxDigits);

        NumberRangeField yRangeField = new NumberRangeField(maxRange, minRange);

        // current zoom area as y-range
        PhSample zoomRanges = clampZoom(initialZoom, -1, minRange / range);

        // Y fractions are measured down from the top of the extent. Example: extent 0 to 100 with
        // yFrom 0.1 and yTo 0.6 gives minZoom = 100 - 10 = 90 and maxZoom = 100 - 60 = 40.
        double minZoom = yExtent.upperValue() - range * zoomRanges.getYFrom();
        double maxZoom = yExtent.upperValue() - range * zoomRanges.getYTo();
        DoubleRange zoomRange = new DoubleRange(minZoom, maxZoom);
        zoomRange = zoomRange.intersection(yExtent);
        yRangeField.setValue(zoomRange);

        return yRangeField;

    }

    private NumberFormat createXFormat() {

        GraphCanvas canvas = context.getCanvas();
        Spectrum2 dataset = context.getSettings().getSpectrum();
        Unit units = context.getSettings().getXScale();

        double minZoomPercent = canvas.getZoomModel().minZoomWidth();

        // smallest selectable x range in display units
        Rectangle2D viewport = canvas.getClampedBounds();
        double maxX = dataset.convertX(Unit.PTS, units, viewport.getMaxX());
        double minX = dataset.convertX(Unit.PTS, units, viewport.getMinX());
        // Smallest selectable x range in display units, the same value createXRangeField computes
        // as minRange.
        double minRange = (maxX - minX) * minZoomPercent;

        NumberFormatter format = new NumberFormatter(1, 99);
        // The formatter takes the smallest selectable range as its reference value; its fraction
        // digits then size the NumberRange in createXRangeField.
        format.setReferenceValue(minRange);

        return format;

    }

    private NumberFormat createYFormat() {

        GraphCanvas canvas = context.getCanvas();
        Spectrum2 dataset = context.getSettings().getSpectrum();
        UnitSystem units = context.getSettings().getYScale();

        // calculate min ranges
        double minZoomPercent = canvas.getZoomModel().minZoomHeight();

        // smallest selectable y range in display units
        Rectangle2D viewport = canvas.getClampedBounds();
        double maxY = dataset.convertY(UnitSystem.PTS, units, viewport.getMaxY());
        double minY = dataset.convertY(UnitSystem.PTS, units, viewport.getMinY());
        double minRange = (maxY - minY) * minZoomPercent;

        NumberFormatter format = new NumberFormatter(1, 99);
        format.setReferenceValue(minRange);

        return format;

    }

    private void updateOkState() {

        // A field is disabled while its axis uses max zoom, and a disabled field is counted as
        // valid whatever text it holds.
        xRangeField.setDisable(xMaxZoomRadio.isSelected());
        yRangeField.setDisable(yMaxZoomRadio.isSelected());

        ValidationResult xResult = ValidationState.VALID;
        if (!xRangeField.isDisabled()) {
            xResult = xRangeField.getStatus();
        }

        ValidationResult yResult = ValidationState.VALID;
        if (!yRangeField.isDisabled()) {
            yResult = yRangeField.getStatus();
        }

        // this is the simple rule: if x or y is invalid, then the entire dialog is invalid
        boolean isValid = xResult.isValid() && yResult.isValid();

        // update the status message and the ok button
        String message = null;
        StatusPanel statusPanel = getButtonBar();
        if (isValid) {
            statusPanel.clearMessage();
        } else {
            // When both axes are invalid only the x field's status text is shown.
            if (!xResult.isValid()) {
                message = xRangeField.getStatusText(false);
            } else if (!yResult.isValid()) {
                message = yRangeField.getStatusText(false);
            }
        }

        // message stays null when the dialog is valid, in which case clearMessage above already
        // emptied the panel.
        if (message != null) {
            statusPanel.setMessage(message, MessageLevel.ERR);
        }

        getOkButton().setDisable(!isValid);

    }

    private PhSample buildZoomFromFields() {

        DoubleRange xRange = (DoubleRange) xRangeField.getValue();
        DoubleRange yRange = (DoubleRange) yRangeField.getValue();

        assert xRange != null && yRange != null;

        double xFrom = 0;
        double xTo = 1;

        if (!xMaxZoomRadio.isSelected()) {

            // The field's full range is the extent the typed values are measured against; its
            // length is the divisor for the fractions.
            DoubleRange xMax = xRangeField.getSpecRange();
            double range = xMax.length();

            switch (context.getSettings().getXScale()) {

            // Inverse of the mapping in createXRangeField. Example: full range 0 to 10 and a typed
            // range 5 to 8 give xTo = 1 - 5 / 10 = 0.5 and xFrom = 1 - 8 / 10 = 0.2.
            case HZ:
            case PPM:
                xTo = 1.0 - (xRange.lowerValue() - xMax.lowerValue()) / range;
                xFrom = 1.0 - (xRange.upperValue() - xMax.lowerValue()) / range;
                break;

            case PTS:
                xFrom = (xRange.lowerValue() - xMax.lowerValue()) / range;
                xTo = (xRange.upperValue() - xMax.lowerValue()) / range;
                break;

            default:
                break;
            }
        }

        double yFrom = 0;
        double yTo = 1;
        if (!yMaxZoomRadio.isSelected()) {

            DoubleRange yMax = yRangeField.getSpecRange();
            double range = yMax.length();

            // y value = (1 - y from bottom), so numbers are inverted
            yTo = (yMax.upperValue() - yRange.lowerValue()) / range;
            yFrom = (yMax.upperValue() - yRange.upperValue()) / range;
        }

        ZoomController zoomController = context.getCanvas().getZoomModel();
        double minValue = zoomController.minZoomWidth();
        double yValue = zoomController.minZoomHeight();
        PhSample newZoom = new PhSample(xFrom, xTo, yFrom, yTo);
        // Widens the typed region to the controller's minimum width and height, the same limits
        // isZoomValid checks.
        newZoom = clampZoom(newZoom, minValue, yValue);

        return newZoom;

    }

    // clamp width and height to allowable minimums
    private PhSample clampZoom(PhSample zoom, double minWidth, double minHeight) {

        Preconditions.checkArgument(zoom != null);
        // A minimum of 1 or more could not be reached by this loop, so it is rejected with an
        // IllegalArgumentException; negative values are allowed and switch that axis off.
        Preconditions.checkArgument(minWidth < 1 && minHeight < 1);

        double ratio = 0;
        // Each pass pushes the edges out by a further 0.01, so the loop runs at most 100 times.
        double delta = 0.01;
        PhSample result = zoom;
        boolean increaseWidth = result.getWidth() < minWidth;
        boolean increaseHeight = result.getHeight() < minHeight;

        // Stops once both sizes meet their minimums or ratio reaches 1; in the latter case the
        // result may still be smaller than asked.
        while ((increaseWidth || increaseHeight) && (ratio < 1)) {

            ratio += delta;
            double xFrom = 0;
            double xTo = 1;
            double yFrom = 0;
            double yTo = 1;

            if (increaseWidth) {
                xFrom -= ratio;
                xTo += ratio;
            }

            if (increaseHeight) {
                yFrom -= ratio;
                yTo += ratio;
            }

            // Each pass derives from the previous pass's result, not from the original zoom, and
            // only the axes still too small get edges other than 0 and 1.
            result = result.derive(xFrom, xTo, yFrom, yTo);
            increaseWidth = result.getWidth() < minWidth;
            increaseHeight = result.getHeight() < minHeight;

        }

        return result;

    }

}
