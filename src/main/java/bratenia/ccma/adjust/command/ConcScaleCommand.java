package bratenia.ccma.adjust.command;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.ConcentrationUnit;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * A command to apply a concentration scale.
 */
public final class ConcScaleCommand extends BackgroundTask {

    /** Maximum concentration that can be set by the user */
    private static final double CONC_SCALE_LIMIT = Concentration.RANGE.upperValue();

    /** Project. */
    private final ProfilerWindow project;

    /**
     * Command to scale the concentrations of the project.
     *
     * @param project Profiler window the command will be executed on.
     */
    public ConcScaleCommand(ProfilerWindow project) {
        super(false,false);
        Preconditions.checkNotNull(project);

        this.project = project;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public void run() {
        super.run();

        String region = this.getClass().getName();
        // The model lock is held for the whole time the dialog is open and released in finally,
        // even if the dialog throws.
        project.getModel().acquireLock(region);
        try {
            double scale = -1d;

            // Get the concentration to scale to
            ButtonDialog dialog = new ConcScaleDialog().show();

            // Check if the Dialog was cancelled
            if (dialog.isCancelled()) {
                // Dialog was cancelled
                setCancelled(true);
            }
            else {
                // Dialog was OK
                scale = (double) dialog.getResult();
                // Rejects values that would do nothing or that cannot be applied: a scale of 1, a
                // negative scale, infinity or NaN. Zero gets through this check.
                if (scale == 1.0 || scale < 0.0 || Double.isInfinite(scale) || Double.isNaN(scale)) {
                    // Scale didn't change or scale was invalid
                    setCancelled(true);
                }
            }

            if (!this.isCancelled()) {
                // Command not cancelled, scale concentrations
                ConcentrationCommand command = ConcentrationCommand.createScaleAll(project, scale);
                project.executeCommand(command);
            }
        }
        finally {
            project.getModel().releaseLock(region);
        }
    }

    /**
     * A ButtonDialog to get the scale to scale the spectra to
     */
    private class ConcScaleDialog extends ButtonDialog<Double> {

        /** NumberField for getting scale */
        private NumberField scaleField;

        /** ChangeListener for the NumberField **/
        private ChangeListener<String> scaleListener;

        /**
         * Maximum scale factor that can be set by the user. This is determined by dividing CONC_SCALE_LIMIT by
         * the highest concentration among the selected compounds.
         */
        private double maxConcentration = Ranges.RANGE_0_999999.getMax().doubleValue();

        /** NumberFormat used by the status message */
        private final NumberFormat numberFormat = Ranges.RANGE_0_999999.getNumberFormat();

        /**
         * Constructor which calls super
         */
        public ConcScaleDialog() {
            super(project.getStage(), ProfilerMessages.adjustConcScaleDialogTitle$, null, true, true);
        }

        @Override
        protected Region buildContent() {
            scaleField = new NumberField(Ranges.RANGE_0_999999);
            scaleField.setValue(Double.valueOf(1.1f));
            scaleField.setPrefColumnCount(7);

            // add scaleField to an HBox
            HBox root = new HBox(UiScale.scale(0.5), new Label(ProfilerMessages.adjustConcScaleDialogText$), scaleField);
            root.setAlignment(Pos.BASELINE_LEFT);
            root.setPadding(new Insets(UiScale.scale(0.5d), UiScale.scale(2d), 0, UiScale.scale(2d)));

            OverlaySettings settings = project.getModel();
            MetaProfile store = settings.getMetaProfile();
            assert store != null;

            Set<Compound> selectedCompounds = settings.getSelectedCompounds();
            // The maximum stays at negative infinity when nothing is selected. The check below
            // then keeps the default bound, as it also does when every selected concentration is
            // zero or less.
            double maxSelectedCompound = Double.NEGATIVE_INFINITY;
            for (Compound compound : selectedCompounds) {
                Concentration concentration = store.getConcentration(compound);
                maxSelectedCompound = Math.max(concentration.getValue(), maxSelectedCompound);
            }
            if (maxSelectedCompound > 0) {
                // The allowed scale is chosen so the largest selected concentration cannot exceed
                // the limit. For example, with a limit of 1000 and a peak of 4, the scale can go
                // no higher than 250.
                maxConcentration = CONC_SCALE_LIMIT / maxSelectedCompound;
            }

            attachListeners();
            // Validates the starting value of 1.1 once, so the status and OK button are correct
            // before the user edits the field.
            validateScale();
            return root;
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        protected void cleanup() {
            // This call removes the text listener when the dialog closes.
            detachListeners();
            super.cleanup();
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        protected void onButtonPressed(ButtonBase button) {
            if (button == getOkButton()) {
                setResult(Double.valueOf(scaleField.getValue().doubleValue()));
                close(false);
            }
            else {
                setResult(null);
                close(true);
            }
        }

        /** Adds the change listener that validates the scale field */
        private void attachListeners() {

            // Every text change runs the validation method.
            scaleListener = (observable, oldValue, newValue) -> validateScale();
            scaleField.textProperty().addListener(scaleListener);
        }

        /**
         * Removes the change listeners
         */
        private void detachListeners() {
            scaleField.textProperty().removeListener(scaleListener);
        }

        /**
         * Validates the scale field, updates the status message and enables or disables the OK button
         */
        private void validateScale() {
            Number scaleFieldValue = scaleField.getValue();
            boolean enableOk = scaleFieldValue != null;

            if (enableOk) {
                // Check if the Concentration has a value outside of the acceptable range
                double scaleValue = scaleFieldValue.doubleValue();
                if (scaleValue > maxConcentration) {
                    // Max concentration too high
                    String maxConcText = numberFormat.format(CONC_SCALE_LIMIT) + " "
                            + ConcentrationUnit.MMOL_PER_LITRE.getSymbol();
                    String errorMessage = ProfilerMessages.printf(ProfilerMessages.adjustConcScaleDialogTooHighStatusText$, maxConcText);
                    getButtonBar().setStatus(errorMessage, MessageLevel.ERR);
                    enableOk = false;
                }
                else if (scaleFieldValue.doubleValue() == 1) {
                    // concentration set to 1
                    enableOk = false;
                    String errorMessage = ProfilerMessages.adjustConcScaleDialogNeutralStatusText$;
                    getButtonBar().setStatus(errorMessage, MessageLevel.ERR);
                }
                else {
                    // Scale factor is valid
                    getButtonBar().clearStatus();
                }
            }
            else {
                // Scale factor is invalid
                String errorMessage = scaleField.getErrorMessage(false);
                getButtonBar().setStatus(errorMessage, MessageLevel.ERR);
            }
            // The first check blocks OK while the value is null, so the second is only reached
            // with a value present.
            getOkButton().setDisable(!enableOk || scaleFieldValue.doubleValue() == 1);
        }
    }
}
