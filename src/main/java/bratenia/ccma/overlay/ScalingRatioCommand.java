/*
 * Lets the user type a scaling ratio for one overlay and stores it in the overlay command's
 * OverlayValues. run holds a lock on the overlay command, keyed by this class's name, for the
 * whole dialog and releases it in finally. RatioDialog opens on the overlay's stored ratio. It
 * keeps OK disabled until the field holds a number no greater than the range maximum. A cancelled
 * dialog, or a negative, infinite or NaN result, cancels the command.
 */
package bratenia.ccma.overlay;

import static bratenia.ccma.core.CommonMessages.scalingRatioDialogTitle$;
import static bratenia.ccma.core.CommonMessages.scalingRatioLabel$;
import static bratenia.ccma.dualist.MessageLevel.ERR;
import static bratenia.ccma.ui.input.UiScale.scale;

import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.application.Ranges;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final class ScalingRatioCommand extends BackgroundTask
{
    /**
     * Shared by all instances. buildContent overwrites it with the overlay's stored ratio before
     * it is read, so the initial value is never shown.
     */
    private static double defaultRatio = 1.1f;
    private final Component component;
    /**
     * May be null; OverlayValues.setValue ignores a null overlay.
     */
    private final FileLine overlay;

    public ScalingRatioCommand(Component component, FileLine overlay)
    {
        super(false, false);
        Preconditions.checkNotNull(component);
        this.component = component;
        this.overlay = overlay;
    }

    @Override public void run()
    {
        super.run();
        final String lockId = getClass().getName();

        component.getOverlayCommand().requestLock(lockId);
        try {
            // -1 stands for no ratio and is replaced only by a result from OK.
            double ratio = -1.0d;
            ButtonDialog<Double> dialog = new RatioDialog().show();
            if (dialog.isCancelled())
                setCancelled(true);
            else {
                ratio = dialog.getResult();
                // Zero passes this check, so an overlay can be given a ratio of 0.
                if (ratio < 0.0d || Double.isInfinite(ratio) || Double.isNaN(ratio))
                    setCancelled(true);
            }
            if (!isCancelled()) {
                final double finalRatio = ratio;
                // Only the OverlayValues entry is changed, on the FX thread; unlike rescaling, the
                // store's ratio is not set here. setValue notifies listeners only when the value
                // differs, and throws IllegalArgumentException if the overlay is no longer
                // present.
                FxThread.runNowOrWait(() -> this.component.getOverlayCommand().getValues().setValue(this.overlay, finalRatio));
            }
        }
        finally {
            component.getOverlayCommand().releaseLock(lockId);
        }
    }

    private class RatioDialog extends ButtonDialog<Double>
    {
        private NumberField ratioField;
        private ChangeListener<String> textListener;

        private double maxRatio;

        public RatioDialog() {
            super(ScalingRatioCommand.this.component.getWindow(), scalingRatioDialogTitle$, null, true, true);
            // The upper bound checked in validate, taken from the same range the field is built
            // with.
            maxRatio = Ranges.RANGE_0_999999.getMax().doubleValue();
        }

        @Override protected Region buildContent()
        {
            ratioField = new NumberField(Ranges.RANGE_0_999999);
            defaultRatio = ScalingRatioCommand.this.component.getOverlayCommand().getOverlayStore().getRatio(ScalingRatioCommand.this.overlay);
            ratioField.setValue(defaultRatio);
            ratioField.setPrefColumnCount(7);

            HBox r = new HBox(scale(0.5),
                new Label(scalingRatioLabel$),
                ratioField);

            r.setAlignment(Pos.BASELINE_LEFT);
            r.setPadding(new Insets(scale(0.5), scale(2), 0, scale(2)));

            attachListeners();
            validate();
            return r;
        }

        @Override
        protected void cleanup() {
            detachListeners();
            super.cleanup();
        }

        @Override protected void onButtonPressed(ButtonBase button)
        {
            // OK closes with false; every other button closes with true and a null result.
            if (button == getOkButton()) {
                setResult(ratioField.getValue().doubleValue());
                close(false);
            }
            else {
                setResult(null);
                close(true);
            }
        }

        private void attachListeners() {
            textListener = (obs, oldValue, newValue) -> validate();
            ratioField.textProperty().addListener(textListener);
        }
    
        private void detachListeners() {
            ratioField.textProperty().removeListener(textListener);
        }
    
        private void validate() {
            // A null value means the text did not parse, and the field's own error message is
            // shown; a parsed value above maxRatio gets a fixed message instead.
            Number value = ratioField.getValue();
            boolean isValid = value != null;
            if (isValid) {
                if (value.doubleValue() > maxRatio) {
                    getButtonBar().showMessage("number too big", ERR);
                    isValid = false;
                }
                else {
                    getButtonBar().clearMessage();
                }
            }
            else {
                String msg = ratioField.getErrorMessage(false);
                getButtonBar().showMessage(msg, ERR);
            }

            getOkButton().setDisable(!isValid);
        }
    }
}
