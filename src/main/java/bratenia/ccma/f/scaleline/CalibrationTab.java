package bratenia.ccma.f.scaleline;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.model.config.DataSpectrum;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.modulet.ChangeGuardButtons;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Panel with controls for the scale line tool.
 */
final class CalibrationTab extends ChangeGuardButtons<ShimCorrection> {

    /**
     * Unbounded on both ends but borrows the fraction digits of RANGE_FROM_B, so the read-only
     * region size is shown with the same precision as the target width.
     */
    public static final NumberRange FULL_RANGE = NumberRange.ofDouble(
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
            Ranges.RANGE_FROM_B.getMinFractionDigits(), Ranges.RANGE_FROM_B.getMaxFractionDigits());

    private final StringField centerField = new StringField();
    private final NumberField regionSizeField = new NumberField(FULL_RANGE);
    private final NumberField targetWidthField = new NumberField(Ranges.RANGE_FROM_B);
    private final CheckBox satellitesCheckBox = new CheckBox(Messages.scTabUseSatellitesLabelText$);
    private final NumberFormat percentFormat = new PrecisionFormat(Unit.PPM);

    private boolean updating = false;

    // Our listener field
    private ChangeListener<String> targetWidthListener;

    /**
     * Instantiates a new info tab.
     * 
     * @param ctx module context
     */
    CalibrationTab(ScLineTool ctx) {
        super(ctx);

        // Builds the grid; it must run before updateFromModel, which fills the
        // fields it lays out.
        buildGrid();
        updateFromModel();

        // Handlers are attached only after the fields are filled, so populating them does not push
        // a correction back to the tool.
        attachListeners();
    }

    /**
     * Removes the listeners before clearing the panel.
     */
    @Override
    public void clear() {
        // Listeners come off first so clearing the content cannot fire validate or setEffect on a
        // panel being torn down.
        detachListeners();
        super.clear();
    }

    /**
     * Initializes the tab (aligns widgets and sets constraints)
     */
    private void buildGrid() {
        GridPane gp = new GridPane();
        gp.setHgap(UiScale.scale(1.0));
        gp.setVgap(UiScale.scale(0.5));

        centerField.setEditable(false);
        centerField.setFocusTraversable(false);
        centerField.setPrefColumnCount(6);
        gp.add(new Label(Messages.scTabCenterLabelText$), 0, 0);
        gp.add(centerField, 1, 0);

        regionSizeField.setEditable(false);
        regionSizeField.setFocusTraversable(false);
        regionSizeField.setPrefColumnCount(6);
        gp.add(new Label(Messages.scTabRegionSizeLabelText$), 0, 1);
        gp.add(regionSizeField, 1, 1);

        // These ids tie the field to the scale line and the two triangle overlays, including the
        // width triangles with id "sc-width-triangles".
        targetWidthField.getLinkedIds().addAll("sc-line", "sc-axis-triangles", "sc-width-triangles");
        targetWidthField.setPrefColumnCount(6);
        gp.add(new Label(Messages.scTabTargetWidthLabelText$), 0, 2);
        gp.add(targetWidthField, 1, 2);

        GridPane.setHalignment(satellitesCheckBox, HPos.CENTER);
        GridPane.setMargin(satellitesCheckBox, new Insets(UiScale.scale(0.5), 0.0, 0.0, 0.0));
        gp.add(satellitesCheckBox, 0, 3, 2, 1);

        gp.setAlignment(Pos.CENTER);

        setContent(gp);
    }

    /**
     * Fills the controls from the current correction
     */
    void updateFromModel() {
        // While set, the target width action handler does nothing, so programmatic setValue calls
        // are not taken as user edits.
        updating = true;

        // Read the current correction
        ShimCorrection corr = getModulet().getCurrentModel();
        assert (corr != null);
        // Show whether sidebands are used
        satellitesCheckBox.setSelected(corr.hasSidebands());
        // Get X scale information for the current spectrum
        DataSpectrum spec = getModulet().getApp().getOverlayLinesTab().getSpectrum();
        // Get the peak width and turn it to Hz
        double targetHz = spec.convertWidth(Unit.PTS, Unit.HZ, corr.getPeakWidth());
        targetWidthField.setValue(Double.valueOf(targetHz));
        // Get position in PPM
        double centerHz = spec.convertPosition(Unit.PTS, Unit.PPM, corr.getPosition());
        // The center is formatted as text in PPM, so centerField is a StringField rather than a
        // NumberField.
        String ppmString = percentFormat.format(centerHz);
        centerField.setValue(ppmString);
        // Get region size in Hz
        double regionHz = spec.convertWidth(Unit.PTS, Unit.HZ, corr.getRange() * 2.0);
        regionSizeField.setValue(Double.valueOf(regionHz));

        updating = false;
        // validate runs after updating is cleared so the status bar and apply button reflect the
        // freshly loaded values.
        validate();
    }

    /**
     * Hooks up interactions to model information
     */
    private void attachListeners() {

        satellitesCheckBox.setOnAction((value) -> {
            ShimCorrection corr = getModulet().getCurrentModel();
            assert (corr != null);
            // Toggles from the stored state rather than reading the checkbox, and sets a new
            // correction object since setSidebands returns one.
            ShimCorrection newCorr = corr.setSidebands(!corr.hasSidebands());
            getModulet().setModelUndoable(newCorr, true);
        });

        // Every text edit revalidates, but the correction is only committed on action (Enter).
        targetWidthListener = (self, old, current) -> validate();
        targetWidthField.textProperty().addListener(targetWidthListener);

        targetWidthField.setOnAction((value) -> {
            if (!updating) {
                ShimCorrection corr = getModulet().getCurrentModel();
                ShimCorrection newCorr = corr.setPeakWidth(readTargetWidth());
                getModulet().setModelUndoable(newCorr, true);
            }
        });
    }

    /**
     * Detaches the controls from the state objects
     */
    private void detachListeners() {
        satellitesCheckBox.setOnAction(null);
        targetWidthField.textProperty().removeListener(targetWidthListener);
        targetWidthField.setOnAction(null);
    }

    /**
     * Returns the intensity at the ends of the correction range is less than 4% of the peak intensity
     * @param corr shim correction to evaluate
     * @return true if the peaks are close to the baseline, false otherwise
     */
    private boolean isBaselineClear(ShimCorrection corr) {
        assert (corr != null);
        // Maximum intensity tolerable at the ends of the peak region
        final double baseLineTolerance = 0.04;
        // Get data array
        double[] y = getModulet().getApp().getOverlayLinesTab().getSpectrum().getData();
        assert (y != null);
        double stop = corr.getPosition();
        // Ends are clamped to the data array; ceil and floor keep both indices inside the
        // correction range.
        int roundedStart = (int)Math.max(0.0, Math.ceil(stop - corr.getRange()));
        int roundedEnd = (int)Math.min(y.length - 1, Math.floor(stop + corr.getRange()));
        // It's either positive or negative, bigger one counts
        double intensity = Math.max(Math.abs(y[roundedStart]), Math.abs(y[roundedEnd]));
        // With amplitude 100 the ends must stay below 4; a zero or negative amplitude makes this
        // always false.
        return (intensity < corr.getAmplitude() * baseLineTolerance);
    }

    /**
     * Tests if peak max or center are outside the tolerance near the correction amplitude
     * @param corr shimCorrection to evaluate
     * @return false if the peak max or center are outside the tolerance near the correction amplitude
     */
    private boolean isFitGood(ShimCorrection corr) {
        assert (corr != null);
        // Maximum error to the fit of the correction
        final double peakHeightErrorTolerance = 0.10;
        // Get data array
        double[] y = getModulet().getApp().getOverlayLinesTab().getSpectrum().getData();
        assert (y != null);
        // Get max around the center of the peak. Low tolerance makes a difference because sometimes the curve goes negative in the wings
        double center = corr.getPosition();
        int roundedStart = (int)Math.max(0.0, Math.ceil(center - corr.getRange()));
        int roundedEnd = (int)Math.min(y.length - 1, Math.floor(center + corr.getRange()));
        // Starting from a real sample rather than zero keeps the maximum correct when every sample
        // is negative.
        double yPeak = y[roundedStart];
        for (int i = roundedStart; i <= roundedEnd; i++) {
            yPeak= Math.max(yPeak, y[i]);
        }
        double tolerance = corr.getAmplitude() * peakHeightErrorTolerance;
        double deltaPeak = Math.abs(yPeak - corr.getAmplitude());
        // The center position is truncated to an index, e.g. 120.7 reads y[120].
        double deltaCenter = Math.abs(y[(int)center] - corr.getAmplitude());
        // Both the window maximum and the center sample must be within 10% of the amplitude, e.g.
        // 90 to 110 for amplitude 100.
        return deltaPeak < tolerance && deltaCenter < tolerance;
    }

    /**
     * Test if the correction range is big enough to show the wings of the peak
     * @param corr shim correction to evaluate
     * @return true if the correction range is big enough to show the wings of the peak
     */
    private boolean isRegionSufficient(ShimCorrection corr) {
        assert (corr != null);
        final double wingsLevelRatio = 0.005;
        // Find the fraction of the amplitude that is considered to be too far from the peak center to include
        double regionLevel = corr.getAmplitude() * wingsLevelRatio;
        // Try to guess what the range should be to include the wings 
        double necessaryRadius = (RangeFactory.findRegion(
                corr.getAmplitude(), corr.getPosition(), corr.getPeakWidth(), regionLevel).length()) / 2.0;
        return corr.getRange() >= necessaryRadius;        
    }

    /**
     * Reads the number and unit from the width of the target peak
     * @return the width of the target peak in points
     */
    private double readTargetWidth() {
        double widthHz = targetWidthField.getValue().doubleValue();
        // The Hz value is clamped before conversion, so out-of-range input is limited rather than
        // rejected.
        double widthPts = Ranges.ALIAS_T.clamp(widthHz);
        DataSpectrum doc = getModulet().getApp().getOverlayLinesTab().getSpectrum();
        widthPts = doc.convertWidth(Unit.HZ, Unit.PTS, widthPts);      
        return widthPts;
    }

    /**
     * Updates the scale line position and range if the target width field has a valid value and then
     * conducts a validation of the current state. If the data looks good it clear the status panel, 
     * otherwise adds a warning. Enables the "apply" button if the correction can be applied
     */
    private void validate() {
        // A null value means the text does not parse into a valid number for the field's range.
        boolean validField = (targetWidthField.getValue() != null);               
        ShimCorrection corr = getModulet().getCurrentModel();
        if (validField) {
            // Adjust the correction to match any range changes
            corr = corr.setPeakWidth(readTargetWidth());
            boolean isBaselineClean = isBaselineClear(corr);
            boolean isPeakWellFit = isFitGood(corr);
            boolean isRangeOffBounds = !isRegionSufficient(corr);
            // Give the user some hints
            if (!isPeakWellFit) {
                getStatusBar().setMessage(Messages.scTabBadFitWarningText$, MessageLevel.WARN);
            } else if (!isBaselineClean) {
                getStatusBar().setMessage(Messages.scTabBaselineWarningText$, MessageLevel.WARN);
            } else if (isRangeOffBounds) {
                getStatusBar().setMessage(Messages.scTabBadRegionWarningText$, MessageLevel.WARN);
            } else {
                getStatusBar().clearStatus();
            }
        } else {
            String msg = targetWidthField.getErrorMessage(false);
            getStatusBar().setMessage(msg, MessageLevel.ERR);
        }
        // Apply needs both a valid field and a correction the tool accepts; on an invalid field
        // the unchanged correction is tested.
        getOkButton().setDisable(!validField || !isValidModel(corr));
    }

}
