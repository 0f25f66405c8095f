/*
 * Asks the user for a stack amount in SI units through a number field that runs from zero to 90%
 * of the canvas's clamped maximum Y. buildContent creates the field and seeds it from the stack
 * model's current amount. It then attaches a text listener and validates once. Each edit re-runs
 * validateStack, which enables OK only for a valid value that differs from the current amount. On
 * OK the field value becomes the dialog result, any other button sets it to null, and cleanup
 * removes the text listener.
 */
package bratenia.ccma.overlay.stack;

import static bratenia.ccma.ui.input.UiScale.scale;
import bratenia.ccma.dualist.MessageLevel;
import static bratenia.ccma.experiment.UnitSystem.PTS;
import static bratenia.ccma.experiment.UnitSystem.SI;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.experiment.NumberRange;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * StackOverlaysDialog allows a user to specify an amount of stacking.
 */
public final class StackOverlaysDialog extends ButtonDialog<Double>
{
	// Private members
	private final Component context;
	private NumberField stackField = null;
	
	/**
	 * Constructs a StackOverlaysDialog instance.
	 * 
	 * @param context on which to display this dialog.
	 */
	public StackOverlaysDialog(Component context)
	{
		super(
			context.getWindow(),
			CommonMessages.stackOverlaysDialogTitleText$,
			null,
			true,
			true);
		
		// The store must hold at least one overlay; StackOverlaysAction cancels before building
		// the dialog when the store is empty.
		Preconditions.checkNotNull(context);

		Preconditions.checkArgument(
			context.getOverlayCommand().getOverlayStore().size() > 0);

		this.context = context;
	}
	
	
	@Override
	public void cleanup()
	{
		detachListeners();
		super.cleanup();
	}


	private void attachListeners()
	{
		// The lambda is kept in a field so that detachListeners can remove this same instance.
		textListener = (observable, oldValue, newValue) -> validateStack();
		stackField.textProperty().addListener(textListener);
	}


	private void detachListeners()
	{
		stackField.textProperty().removeListener(textListener);
	}

	@Override
	protected Region buildContent()
	{
		final Spectrum2 s = context.getOverlayCommand().getSpectrum();
		final Rectangle2D bounds = context.getCanvas().getClampedBounds();

		final double minValue = 0;
		// The upper bound is 90% of the clamped bounds' max Y converted to SI; for example, a max
		// Y that converts to 50 gives a limit of 45.
		final double maxValue = 0.9 * s.convert(PTS, SI, bounds.getMaxY());
		stackField = new NumberField(NumberRange.ofDouble(minValue, maxValue, 5, 5));
		stackField.setPrefColumnCount(6);

		double dStack = context.getOverlayCommand().getStackModel().getStackAmount();
		double dStackPts = s.convert(PTS, SI, dStack);
		// The model's amount is converted to SI for display and capped at the limit, so with a
		// limit of 45 an amount that converts to 60 shows as 45.
		stackField.setValue(Math.min(maxValue, dStackPts));

		final HBox stackBox = new HBox(scale(0.5),
			new Label(CommonMessages.stackOverlaysDialogStackText$),
			stackField,
			new Label(SI.getSymbol()));
		stackBox.setAlignment(Pos.BASELINE_LEFT);
		VBox.setMargin(stackBox, new Insets(scale(1), scale(1), 0, 0));

		// Put the data in to one container
		final VBox vbox = new VBox(scale(2.5),
			stackBox,
			new TitledBorderPane(
				MarkupText.toTextFlow(CommonMessages.stackOverlaysDialogDescText$)));
		vbox.setAlignment(Pos.CENTER);
		vbox.setFillWidth(false);

		// Listen for edits of the field
		attachListeners();

		// Validate the initial value
		validateStack();

		return vbox;
	}


	@Override
	protected void onButtonPressed(ButtonBase button)
	{
		if (button == getOkButton())
		{
			// StackOverlaysAction multiplies this SI value by points per SI before setting the
			// model's stack amount.
			setResult(stackField.getValue().doubleValue());
		}
		else
		{
			setResult(null); // No result unless confirmed
		}

		super.onButtonPressed(button);
	}

	private ChangeListener<String> textListener;

	private void validateStack()
	{
		final StatusPanel statusPanel = getButtonBar();

		if (stackField.isTextValid())
		{
			statusPanel.clear();

			final OverlayCommand osc = context.getOverlayCommand();
			final double dStack = osc.getStackModel().getStackAmount();
			final double dStackPts = osc.getSpectrum().convert(PTS, SI, dStack);

			// OK stays disabled when the value equals the current amount in SI, since confirming
			// it would leave the stack unchanged.
			getOkButton().setDisable(stackField.getValue() == null ||
				stackField.getValue().doubleValue() == dStackPts);
		}
		else
		{
			statusPanel.showMessage(stackField.getErrorMessage(false),
				MessageLevel.ERR);

			getOkButton().setDisable(true);
		}
	}
}
