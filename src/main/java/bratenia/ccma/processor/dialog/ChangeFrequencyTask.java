/*
 * Background task that asks for a new frequency and, unless the user cancels, runs a
 * FrequencyReferencingCommand from the task's starting frequency to the entered one. While the
 * dialog is open, the processor's overlay-lines tab shows an overlay keyed by this class name, and
 * a finally block hides it again. The inner dialog edits one number field, enables OK only while
 * the field yields a value, and stores a null result when any other button closes it.
 */
package bratenia.ccma.processor.dialog;

import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.a.a.frequency.FrequencyReferencingCommand;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class ChangeFrequencyTask extends BackgroundTask {
  private final ProcessorModule processor;
  private final double frequency;

  public ChangeFrequencyTask(ProcessorModule processor, double frequency) {
    super(false, false);
    Preconditions.checkNotNull(processor);
    this.processor = processor;
    this.frequency = frequency;
  }

  @Override
  public void run() {
    super.run();
    String overlayId = this.getClass().getName();
    // The class name serves as the overlay id, so hideOverlay below removes the same overlay.
    processor.getOverlayLinesTab().showOverlay(overlayId);

    try {
      double initial = this.frequency;
      ButtonDialog<Double> dialog = new FrequencyDialog().show();
      // A cancelled dialog or a NaN result marks the task cancelled, and either one skips the
      // command.
      if (dialog.isCancelled()) {
        setCancelled(true);
      } else {
        double freq = dialog.getResult();
        if (Double.isNaN(freq)) {
          setCancelled(true);
        }
      }
      if (!isCancelled()) {
        final double freq = dialog.getResult();
        // The command gets the original and the new frequency, for example 4.7 as the old value
        // and 4.8 as the new one.
        FrequencyReferencingCommand cmd = FrequencyReferencingCommand.create(processor, this.frequency, freq);
        processor.execute(cmd);
      }

    } finally {
      // Runs even if the dialog or the command throws, so the overlay does not stay visible.
      processor.getOverlayLinesTab().hideOverlay(overlayId);
    }

  }

  private class FrequencyDialog extends ButtonDialog<Double> {

    private NumberField frequencyField;
    private ChangeListener<String> textListener;

    public FrequencyDialog() {
      super(processor.getWindow(), "Change Frequency", null, true, true);
    }

    @Override
    protected Region buildContent() {
      // Imposes no lower or upper bound on the value.
      final NumberRange range = NumberRange.ofDouble(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1, 6);
      frequencyField = new NumberField(range);
      // The field starts at the task's current frequency.
      frequencyField.setValue((Double) frequency);
      frequencyField.setPrefColumnCount(7);
      final HBox hbox = new HBox(UiScale.scale(0.5), new Label("Enter a new frequency in PPM at this location"),
          frequencyField);
      hbox.setAlignment(Pos.BASELINE_LEFT);
      hbox.setPadding(new Insets(UiScale.scale(0.5), UiScale.scale(2.0), 0, UiScale.scale(2.0)));
      final var overlayTab = processor.getOverlayLinesTab();
      assert overlayTab.getSpectrum() != null;
      // Attached after the field is filled; validate then runs once, so OK starts in the right
      // enabled state.
      addTextListener();
      validate();

      return hbox;
    }

    @Override
    protected void cleanup() {
      removeTextListener();
      super.cleanup();
    }

    @Override
    protected void onButtonPressed(ButtonBase pressed) {
      if (pressed == getOkButton()) {
        // OK is enabled only when getValue is non-null, so this unboxing has a value.
        setResult(frequencyField.getValue().doubleValue());
        close(false);
      } else {
        // Any other button yields a null result and a cancelled close.
        setResult((Double) null);
        close(true);
      }
    }

    private void addTextListener() {
      textListener = (o, oVal, nVal) -> validate();
      frequencyField.textProperty().addListener(textListener);
    }

    private void removeTextListener() {
      frequencyField.textProperty().removeListener(textListener);
    }

    /**
     * Enables OK only for a parsed value; otherwise shows the field's own error text at ERR level.
     */
    private void validate() {
      boolean isValid = frequencyField.getValue() != null;
      if (isValid) {
        getButtonBar().clearMessage();
      } else {
        String errorMessage = frequencyField.getErrorMessage(false);
        getButtonBar().showMessage(errorMessage, MessageLevel.ERR);
      }
      getOkButton().setDisable(!isValid);
    }

  }

}
