/*
 * Runs a modal JavaFX dialog that edits the center, amplitude and width of the peaks selected in
 * the controller's document store. buildContent creates three expression fields seeded from the
 * dataset and spectrum, lays them out in a grid, and attaches listeners so that every text change,
 * and every focus change of the width field, re-runs updateOkState. Validation differs for one
 * selected peak and for several, and it sets both the OK button's disabled state and the button
 * bar message. On OK the dialog stores a three-element Object array for center, amplitude and
 * width, each a Number or an Expression, and the width may be null. On any other button the result
 * is null.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.rangefield.ExpressionField;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationCode;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.text.Format;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * The result array always holds center at index 0, amplitude at index 1 and width at index 2.
 */
public final class PeakEditDialogPane extends ButtonDialog<Object[]>
{
	// Interface Controller To Access Collaborators
	final private CustomizerController model;

	// Class Members
	final private boolean singlePeak;
	/**
	 * The three fields stay null until buildContent runs, so updateOkState, attachListeners and
	 * detachListeners all depend on buildContent having been called first.
	 */
	private CenterField centerField;
	private AmplitudeField amplitudeField;
	private WidthField widthField;
	/**
	 * Both listener instances are kept so that detachListeners can remove the same objects that
	 * attachListeners added.
	 */
	private ChangeListener<String> textListener;
	private ChangeListener<Boolean> focusListener;
	
	/**
	 * A count of exactly one uses the singular summary text. Any other count, including zero,
	 * takes the plural text formatted with that count.
	 */
	private static String summaryText(int cnt)
	{
		String summary;
		if (cnt == 1)
		{
			summary = CustomizerMessages.singular(
					CustomizerMessages.editPeaksDialogSummaryText$);
		}
		else
		{
			summary = StringUtils2.format(
					CustomizerMessages.plural(CustomizerMessages.editPeaksDialogSummaryText$), cnt);
		}
		return summary;
	}

	public PeakEditDialogPane(CustomizerController controller)
	{
		
		// The title has to be computed inside the super call, because super must be the first
		// statement. It therefore reads the selection before the null checks below.
		super(controller.getFrame(), summaryText(
				controller.getDocumentStore().getSelectedClusters().size()), null, true, true);

		// Ensure We Have Our Other Collaborators
		Preconditions.checkNotNull(controller);
		Preconditions.checkNotNull(controller.getDocumentStore().getDataset());
		
		model = controller;
		// This flag is fixed at construction. Each field computes its own single flag separately,
		// from the selection it is given in buildContent.
		singlePeak = model.getDocumentStore().getSelectedClusters().size() == 1;
	}
	
	@Override
	protected void cleanup()
	{
		// This removes the listeners that attachListeners added to the field properties before the
		// base class finishes cleanup.
		detachListeners();
		super.cleanup();
	}

	// Build Dialog
	private final void attachListeners()
	{
		// Listen For Text Changes
		textListener = (obs, ov, nv) -> {
			updateOkState();
		};
		centerField.textProperty().addListener(textListener);
		amplitudeField.textProperty().addListener(textListener);
		widthField.textProperty().addListener(textListener);
		
		// Listener For Focus Change
		focusListener = (obs,ov,nv) -> {
			updateOkState();
		};
		// Focus is watched only on the width field, because validateMultiplePeaks shows the
		// same-width status when that field is focused, even while it is still blank.
		widthField.focusedProperty().addListener(focusListener);
	}
	
	private final void detachListeners()
	{
		centerField.textProperty().removeListener(textListener);
		amplitudeField.textProperty().removeListener(textListener);
		widthField.textProperty().removeListener(textListener);
		widthField.focusedProperty().removeListener(focusListener);		
	}
	
	@Override
	protected Region buildContent()
	{
		Compound compound = model.getDocumentStore().getDataset();
		Set<CellIndex> clusterKeys = model.getDocumentStore().getSelectedClusters();
		Spectrum2 spectrum = model.getDocumentStore().getSpectrum();

		assert clusterKeys.size() > 0;
		assert compound != null;

		// Create Property Field Content
		centerField = new CenterField(compound, spectrum, clusterKeys);
		widthField = new WidthField(compound, spectrum, clusterKeys);
		amplitudeField = new AmplitudeField(compound, spectrum, clusterKeys, widthField);
		GridPane gridPane = new GridPane();
		gridPane.setHgap(UiScale.scale(1.0));
		gridPane.setVgap(UiScale.scale(0.5));
		// Despite its name, this value is the preferred width of the input fields, not of the
		// labels.
		double labelWidth = UiScale.scale(9.0);
		centerField.setPrefWidth(labelWidth);
		amplitudeField.setPrefWidth(labelWidth);
		widthField.setPrefWidth(labelWidth);
		// The labels use the plural text whenever more than one peak is selected.
		gridPane.add(new Label(CustomizerMessages.pluralize(CustomizerMessages.editPeaksDialogCenterLabelText$, !singlePeak)), 0, 0);
		gridPane.add(centerField, 1, 0);
		gridPane.add(new Label(CustomizerMessages.pluralize(CustomizerMessages.editPeaksDialogAmplitudeLabelText$, !singlePeak)), 0, 1);
		gridPane.add(amplitudeField, 1, 1);
		gridPane.add(new Label(CustomizerMessages.pluralize(CustomizerMessages.editPeaksDialogWidthLabelText$, !singlePeak)), 0, 2);
		gridPane.add(widthField, 1, 2);
		// In JavaFX, a min width of Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the grid
		// will not shrink below its preferred width.
		gridPane.setMinWidth(Double.NEGATIVE_INFINITY);
		gridPane.setPadding(new Insets(UiScale.scale(1.0), UiScale.scale(2.0), 0, UiScale.scale(2.0)));
		
		// Build and External Event Listeners
		updateOkState();
		attachListeners();

		// Return The Grid Pane
		return gridPane;
	}

	@Override
	protected void onButtonPressed(ButtonBase button)
	{
		if (button == getOkButton())
		{
			// OK can only be pressed while updateOkState has enabled it, which requires
			// isInputChanged.
			assert isInputChanged(); // ok should be enabled

			Object[] results = new Object[3];
			
			// Collect Center Expression (Constant or Expression)
			Expression centerExpr = centerField.parseText();
			// A field with no variables that was not marked user-edited is stored as its evaluated
			// Number. Otherwise the Expression itself is stored. For example, an untouched "12.5"
			// becomes a Number, while text containing a variable stays an Expression.
			if (!centerExpr.hasVariables() && !centerField.isUserEdited())
			{
				final Number number = centerExpr.evaluateConstant();
				assert number != null;
				results[0] = number;
			}
			else
			{
				results[0] = centerExpr;
				assert model.getDocumentStore().getSelectedClusters().size() == 1;
			}

			// Collect Amplitude Expression (Constant or Expression)
			Expression amplitudeExpr = amplitudeField.parseText();
			if (!amplitudeExpr.hasVariables() && !amplitudeField.isUserEdited())
			{
				final Number number = amplitudeExpr.evaluateConstant();
				assert number != null;
				results[1] = number;

			}
			else
			{
				results[1] = amplitudeExpr;
				assert model.getDocumentStore().getSelectedClusters().size() == 1;
			}
			
			// Collect Width Expression (Null, Constant, or Expression)
			Expression widthExpr = widthField.parseText();
			// A blank width only passes validation when nulls are allowed, which WidthField
			// permits only for several peaks whose summary width is zero.
			if (widthExpr == null)
			{
				results[2] = null;
				assert model.getDocumentStore().getSelectedClusters().size() > 1;
			}
			else
			{
				// Check for value edit
				if (!widthExpr.hasVariables() && !widthField.isUserEdited())
				{
					final Number number = widthExpr.evaluateConstant();
					results[2] = number;
				}
				else
				{
					results[2] = widthExpr;
					assert model.getDocumentStore().getSelectedClusters().size() == 1;
				}
			}
			setResult(results);
			close(false);
		}
		else
		{
			// Any button other than OK stores a null result and closes through the other close
			// path.
			setResult((Object[])null);
			close(true);
		}
	}

	@Override
	protected String getResultText()
	{
		String text;
		// When a result exists, each entry is printed with its runtime class. This shows whether a
		// value was stored as a Number or as an Expression, and a null width prints "null" with
		// the class "na".
		Object[] result = getResult();
		if (result != null)
		{
			final boolean nullWidth = result[2] == null;
			text = StringUtils2.format("    Center(ppm): %s (%s)\n  Amplitude(si): %s (%s)\n      Width(si): %s (%s)\n", 
				result[0].toString(), result[0].getClass().getSimpleName(), 
				result[1].toString(), result[1].getClass().getSimpleName(),
				nullWidth ? null : result[2].toString(), nullWidth ? "na" : result[2].getClass().getSimpleName() );
		}
		else
		{
			text = super.getResultText();
		}
		return text;
	}
	
	// Update Ok Button Enabled State
	private final void updateOkState()
	{
		// All three fields are checked before branching, so showValidationError receives the
		// complete set of flags.
		boolean centerOk = centerField.isTextValid();
		boolean ampOk = amplitudeField.isTextValid();
		boolean widthOk = widthField.isTextValid();
		if (centerOk && ampOk && widthOk)
		{
			// For a single peak, valid text is enough, and OK is then enabled only when some value
			// differs from its default.
			if (singlePeak)
			{
				getButtonBar().clearMessage();
				getOkButton().setDisable(!isInputChanged());
			}
			else
			{
				validateMultiplePeaks();
			}
		}
		else
		{
			showValidationError(centerOk, ampOk, widthOk);
		}
	}

	/**
	 * This method requires at least one invalid flag. It reports only the first failing field,
	 * checked in the order center, amplitude, width, and it always disables OK.
	 */
	private final void showValidationError(boolean centerOk, boolean ampOk, boolean widthOk)
	{
		if (centerOk && ampOk && widthOk)
		{
			throw new IllegalArgumentException("Need something invalid!");
		}

		// Extract Error Status
		String msg = null;
		ValidationCode centerStatus = (ValidationCode) centerField.getStatus();
		ValidationCode ampStatus = (ValidationCode) amplitudeField.getStatus();
		ValidationCode widthStatus = (ValidationCode) widthField.getStatus();

		// Get Error Message
		if (!centerOk)
		{
			NumberRange range = centerField.modelProperty().get();
			Format fmt = range.createFormat();

			// Too High & Too Low Need Range Endpoint
			switch (centerStatus)
			{
				case INVALID:
					msg = centerField.getErrorMessage(false);
					break;

				// For a single peak the message includes the formatted upper bound. For several
				// peaks the plural message carries no bound value.
				case TOO_HIGH:
					String highValue = fmt.format(centerField.modelProperty().get().getMax());
					if(singlePeak)
					{
						msg = StringUtils2.format(
								CustomizerMessages.singular(
										CustomizerMessages.editPeaksDialogCenterTooHighText$), 
										highValue);
					}
					else
					{
						msg = CustomizerMessages.plural(
								CustomizerMessages.editPeaksDialogCenterTooHighText$);						
					}
					break;

				// This branch mirrors TOO_HIGH, using the formatted minimum of the range.
				case TOO_LOW:
					String lowValue = fmt.format(centerField.modelProperty().get().getMin());
					if(singlePeak)
					{
						msg = StringUtils2.format(
								CustomizerMessages.singular(
										CustomizerMessages.editPeaksDialogCenterTooLowText$), 
										lowValue);
					}
					else
					{
						msg = CustomizerMessages.plural(
								CustomizerMessages.editPeaksDialogCenterTooLowText$);
					}
					break;

				// The center field sets nullAllowed to false, so a NULL status here would break
				// that setting and is treated as an illegal state.
				case NULL:
					throw new IllegalStateException("Center should not be null");

				case VALID:
					throw new IllegalStateException("Center should be invalid");

				default:
					break;
			}
		}
		else if (!ampOk)
		{
			NumberRange range = amplitudeField.modelProperty().get();
			Format fmt = range.createFormat();

			// Too High & Too Low Need Range Endpoint
			switch (ampStatus)
			{
				case INVALID:
					msg = amplitudeField.getErrorMessage(false);
					break;

				case TOO_HIGH:
					String highValue = fmt.format(amplitudeField.modelProperty().get().getMax());
					if(singlePeak)
					{
						msg = StringUtils2.format(
								CustomizerMessages.singular(
										CustomizerMessages.editPeaksDialogAmpTooHighText$), 
										highValue);
					}
					else
					{
						msg = CustomizerMessages.plural(
								CustomizerMessages.editPeaksDialogAmpTooHighText$);						
					}
					break;

				case TOO_LOW:
					String lowValue = fmt.format(amplitudeField.modelProperty().get().getMin());
					if(singlePeak)
					{
						msg = StringUtils2.format(
								CustomizerMessages.singular(
										CustomizerMessages.editPeaksDialogAmpTooLowText$), 
										lowValue);
					}
					else
					{
						msg = CustomizerMessages.plural(
								CustomizerMessages.editPeaksDialogAmpTooLowText$);
					}
					break;

				// Like the center field, the amplitude field never allows null.
				case NULL:
					throw new IllegalStateException("Amp should not be null");

				case VALID:
					throw new IllegalStateException("Amp should be invalid!");

				default:
					break;
			}
		}
		else if (!widthOk)
		{
			NumberRange range = widthField.modelProperty().get();
			Format fmt = range.createFormat();

			// Too High & Too Low Need Range Endpoint
			switch (widthStatus)
			{
				case INVALID:
					msg = widthField.getErrorMessage(false);
					break;

				case TOO_HIGH:
					String highValue = fmt.format(widthField.modelProperty().get().getMax());
					if(singlePeak)
					{
						msg = StringUtils2.format(
								CustomizerMessages.singular(
										CustomizerMessages.editPeaksDialogWidthTooHighText$), 
										highValue);
					}
					else
					{
						msg = CustomizerMessages.plural(
								CustomizerMessages.editPeaksDialogWidthTooHighText$);						
					}
					break;

				case TOO_LOW:
					String lowValue = fmt.format(widthField.modelProperty().get().getMin());
					if(singlePeak)
					{
						msg = StringUtils2.format(
								CustomizerMessages.singular(
										CustomizerMessages.editPeaksDialogWidthTooLowText$), 
										lowValue);
					}
					else
					{
						msg = CustomizerMessages.plural(
								CustomizerMessages.editPeaksDialogWidthTooLowText$);
					}
					break;

				// A NULL status is only expected when width nulls are allowed. In that case msg
				// stays null, and OK is still disabled below.
				case NULL:
					assert !singlePeak; // a null width is only expected for multiple peaks
					break;

				case VALID:
					throw new IllegalStateException("Width should be invalid!");

				default:
					break;
			}
		}

		// Update Value Label Text
		getOkButton().setDisable(true);
		getButtonBar().setMessage(msg, MessageLevel.ERR);
	}
	
	/**
	 * This runs only when all three fields already pass their own validation. It adds the
	 * multi-peak rules: no variables, an amplitude limit, and a status note about equal widths.
	 */
	private final void validateMultiplePeaks()
	{
		// Handle Multiple Peak Editing Only
		assert !singlePeak;

		// Enable The OK Button By Default
		boolean okEnabled = true;
		String errMsg = null;
		MessageLevel messageLevel = null;

		// Check Center, Amplitude & Width Fields For Variables.  If any exist, disable ok.
		Expression centerExpr = centerField.parseText();
		Expression amplitudeExpr = amplitudeField.parseText();
		Expression widthExpr = widthField.parseText();

		// Disallow Variables for Center, Amplitude & Width
		if (centerExpr.hasVariables())
		{
			okEnabled = false;
			messageLevel = MessageLevel.ERR;
			errMsg = CustomizerMessages.editPeaksDialogNoVarsText$;
		}
		else if (amplitudeExpr.hasVariables())
		{
			okEnabled = false;
			messageLevel = MessageLevel.ERR;
			errMsg = CustomizerMessages.editPeaksDialogNoVarsText$;
		}
		else if (widthExpr != null && widthExpr.hasVariables())
		{
			okEnabled = false;
			messageLevel = MessageLevel.ERR;
			errMsg = CustomizerMessages.editPeaksDialogNoVarsText$;
		}

		if (okEnabled)
		{
			// With Variables Removed, Perform Amplitude Check
			double ampVal, maxVal;
			maxVal = Double.NEGATIVE_INFINITY;
			try
			{
				// Variables were ruled out above, so evaluation with no variable map is expected
				// to succeed. Any ModelException is therefore rethrown as an illegal state.
				ampVal = amplitudeExpr
						.evaluateValidated(null, false, true, true, true, true);
			}
			catch (ModelException me)
			{
				throw new IllegalStateException(
						amplitudeExpr.getExpressionString() + " should have evaluated!");
			}

			// Get The Max Amplitude Based On Intensity
			maxVal = computeScaledLimit();

			// Test The Amplitude value against max value
			// Use the same format in the AmpField to ensure precision
			NumberRange ampRange = amplitudeField.modelProperty().get();
			Format fmt = ampRange.createFormat();
			// The limit is rounded through the amplitude field's own format so that a value typed
			// exactly at the displayed limit compares equal. For example, with two fraction digits
			// a limit of 12.344 becomes 12.34, and a typed 12.34 still passes.
			double maxFmtVal = Double.parseDouble(fmt.format(maxVal));
			if (ampVal > maxFmtVal)
			{
				okEnabled = false;
				messageLevel = MessageLevel.ERR;
				errMsg = CustomizerMessages.plural(CustomizerMessages.editPeaksDialogAmpTooHighText$);
			}
		}

		// With Variables Removed, Check Width Resize
		if (okEnabled)
		{
			// getDefaultValue returns the field default. A null default means the peaks had differing
			// widths. When a width is typed or the field has focus, an informational status is
			// shown, and OK stays enabled.
			if ((widthField.getDefaultValue() == null) && (widthExpr != null || widthField.isFocused()))
			{
				// This informational message uses MessageLevel.OK and does not disable the button.
				errMsg = CustomizerMessages.editPeaksDialogSameWidthStatusText$;
				messageLevel = MessageLevel.OK;
			}

			// Update Value Label Text
			if (errMsg == null)
			{
				getButtonBar().clearMessage();
			}
			else
			{
				getButtonBar().setMessage(errMsg, messageLevel);
			}
			// Even with no errors, OK stays disabled until some value differs from its default.
			getOkButton().setDisable(!isInputChanged());
		}
		else
		{
			getOkButton().setDisable(true);
			getButtonBar().setMessage(errMsg, messageLevel);
		}
	}

	// Compute Max Amplitude For The Selected Peaks
	private final double computeScaledLimit()
	{
		OverlayLinesCustomizer dataCxt = model.getDocumentStore();
		Spectrum2 spectrum = dataCxt.getSpectrum();
		Set<CellIndex> clusterKeys = dataCxt.getSelectedClusters();
		Compound compound = dataCxt.getDataset();
		assert compound != null && spectrum != null
				&& clusterKeys.size() > 0;
		assert !singlePeak;
		Double widthVal = null;

		// Canonicalize Width Value To Double
		Expression width = widthField.parseText();
		if (width != null)
		{
			// validateMultiplePeaks already rejects widths with variables, so this is expected to
			// be a constant.
			widthVal = width.evaluateConstant();

			// Width Must Be A Finite Constant
			if (widthVal == null || Double.isNaN(widthVal.doubleValue()) || Double.isInfinite(widthVal.doubleValue()))
			{
				throw new RuntimeException("this should never happen!");
			}
		}

		// Find Amplitude Max Of The Selected Peaks
		double maxAmpExpression = Double.NEGATIVE_INFINITY;
		for (CellIndex key : clusterKeys)
		{
			maxAmpExpression = Math.max(maxAmpExpression, compound.getAmplitudeValue(key));
		}

		// If maxAmpExpression <= 0, then use a copy with set amplitudes of one for limits
		if (maxAmpExpression <= 0.0)
		{
			compound = new Compound(compound);
			for (CellIndex key : clusterKeys)
			{
				compound.setAmplitude(key, Expression.ONE);
			}
			maxAmpExpression = 1.0;
		}

		// compute max value for signal
		double widthInPoints = widthVal == null ? -1.0 : spectrum.getPointsPerUnit() * widthVal.doubleValue();
		PeakListBuilder builder = new PeakListBuilder(compound, spectrum, clusterKeys, widthInPoints, false);
		double area = builder.computeArea();
		double maxValueForSignal = spectrum.convert(UnitSystem.PTS, UnitSystem.SI, area);

		assert maxAmpExpression > 0;
		return maxValueForSignal * (5000.0 / maxAmpExpression);
	}
	
	private final boolean isInputChanged()
	{
		// Because && binds tighter than ||, width counts as changed only when it differs from its
		// default and is not blank. Clearing the width for several peaks therefore does not by
		// itself enable OK.
		return !centerField.isValueUnchanged() || !amplitudeField.isValueUnchanged() || !widthField.isValueUnchanged() && widthField.parseText() != null;
	}

	////////////////
	// Base Class //
	////////////////
	
	private abstract static class PeakFieldBase extends ExpressionField
	{
	
		// Class Members
		private Expression defaultValue = null;
		/**
		 * Set from the selection size, this is true only for exactly one key.
		 */
		private final boolean singleVariable;
		private boolean anyUnset = false;
	
		public PeakFieldBase(Compound dataset, Spectrum2 spectrum, Set<CellIndex> clusterKeys, NumberRange range)
		{
			// The field's range is fixed at construction, and its variables come from the dataset
			// parameters.
			super(range, dataset.getParams());
			if (clusterKeys == null || clusterKeys.size() == 0 || spectrum == null)
			{
				throw new IllegalArgumentException();
			}
			// This must be assigned before createDefaultValue runs, because subclasses call
			// isSingle inside it. The call happens from this constructor, before any subclass
			// field initializers run.
			singleVariable = clusterKeys.size() == 1;
			defaultValue = createDefaultValue(dataset, spectrum, clusterKeys);
			// For a single peak this is always false. For several peaks it records whether any
			// selected peak's expression for this field contains variables.
			anyUnset = (singleVariable ? false : hasUnsetVariable(dataset, clusterKeys));
			
			// Set constants
			expressionIconSelectedProperty().set(singleVariable);
		}

		// Extract Default Value From Dataset
		protected abstract Expression createDefaultValue(Compound dataset,
				Spectrum2 spectrum, Set<CellIndex> clusterKeys);
		
		// Check Whether Any Selected Peak's Expression Has Variables
		protected abstract boolean hasUnsetVariable(Compound dataset, Set<CellIndex> clusterKeys);

		// Get Ok Button Status
		@Override
		public boolean hasValidValue()
		{
			// Outside authoring, every field reports invalid. For several peaks, this base rule
			// accepts a value only when some peak has variables and the text still equals the
			// default. WidthField and AmplitudeField widen this rule in their overrides.
			boolean authoring = Activation.getInstance().isCmxAuthoring();
			if(isSingle())
			{
				// Only allow Expressions for single peaks if authoring
				if(authoring)
				{
					return super.hasValidValue();
				}
				else
				{
					// invalid
					return false;
				}
			}
			else
			{
				// must be authoring
				if(!authoring)
				{
					return false;
				}
				// Some Peak Has Variables And The Value Is Unchanged
				return hasAnyUnset() && isValueUnchanged();
			}
		}
		
		// Get Default Value
		protected Expression getDefaultValue() { return defaultValue; }

		// Check If Value Is Unchanged
		protected boolean isValueUnchanged()
		{
			// The parsed text is compared with the default computed at construction. Re-typing the
			// default text therefore counts as unchanged.
			return (ObjectUtils.equal(parseText(), defaultValue));		
		}
		
		// Single Peak Case
		protected boolean isSingle()
		{
			return singleVariable;
		}
		
		// Any Selected Peak Has Variables
		protected boolean hasAnyUnset()
		{
			return anyUnset;
		}
	}

	/////////////////
	// Center Text //
	/////////////////
	
	private static class CenterField
	extends PeakFieldBase
	{
		/**
		 * This is assigned inside createDefaultValue during the superclass constructor. It has no
		 * initializer, so the value survives once that constructor returns.
		 */
		private DoubleRange valueRange;
		
		// Constructor
		public CenterField(Compound dataset, Spectrum2 spectrum, Set<CellIndex> clusterKeys)
		{
			// The range passed here is only a starting value. It is replaced below by valueRange,
			// using the fraction digits of SIGNED_RANGE_1_5.
			super(dataset, spectrum, clusterKeys, 
					NumberRange.ofDouble(1.0, 1.0, 100, 100));
			
			// Set Constraints
			modelProperty().set(NumberRange.ofDouble(valueRange.lowerValue().doubleValue(), 
					valueRange.upperValue().doubleValue(), 
					Ranges.SIGNED_RANGE_1_5.getMinFractionDigits(), 
					Ranges.SIGNED_RANGE_1_5.getMaxFractionDigits()));
			nullAllowedProperty().set(false);
			// The default is set as the field's current value, so the initial text equals the
			// default and isValueUnchanged starts out true.
			setCurrentValue(getDefaultValue());
		}
		
		@Override
		protected Expression createDefaultValue(Compound dataset, Spectrum2 spectrum, Set<CellIndex> clusterKeys)
		{
			Expression expression = null;
			
			if(isSingle())
			{
				// Use the only value
				for(CellIndex key : clusterKeys)
				{
					// The set holds exactly one key here, so the loop simply fetches that key's
					// expression.
					expression = dataset.getCenterExpression(key);
				}
				valueRange = Ranges.SIGNED_RANGE_999;
			}
			else
			{
				double minPos, maxPos;
				// The minimum and maximum start at opposite extremes so that the first position
				// replaces both.
				minPos = Double.MAX_VALUE;
				maxPos = -Double.MAX_VALUE;
				for(CellIndex key : clusterKeys)
				{
					double position=dataset.getCenterPosition(key);
					minPos = Math.min(minPos, position);
					maxPos = Math.max(maxPos, position);
				}
				Peak peakGroup = SpectrumUtils.computeSummary(dataset, spectrum, clusterKeys);
				expression = Expression.fromNumber(peakGroup.center);

				// The bounds let the summary center move only as far as the lowest position can go
				// down before reaching -999, or the highest can go up before reaching 999. For
				// example, with positions 10 and 30 and a summary center of 20, the range is -989
				// to 989.
				double min = peakGroup.center + (-999.0 - minPos);
				double max = peakGroup.center + (999.0 - maxPos);
				valueRange = new DoubleRange(min,max);
			}
			assert expression != null;
			return expression;
		}

		@Override
		protected boolean hasUnsetVariable(Compound dataset, Set<CellIndex> clusterKeys)
		{
			boolean hasUnset = false;
			for (CellIndex peakKey : clusterKeys)
			{
				if(dataset.getCenterExpression(peakKey).hasVariables())
				{
					hasUnset = true;
					break;
				}
			}
			return hasUnset;
		}
	}

	////////////////
	// Width Text //
	////////////////
	
	private static class WidthField
	extends PeakFieldBase
	{
		/**
		 * This is kept for createValue, which needs the spectrum to build a single-peak width
		 * expression.
		 */
		private Spectrum2 spectrum = null;
		
		// Constructor
		public WidthField(Compound dataset, Spectrum2 spectrum, Set<CellIndex> clusterKeys)
		{
			super(dataset, spectrum, clusterKeys, 
					NumberRange.ofDouble(Ranges.RANGE_0_01_1000_4.getMin().doubleValue(), 
							Ranges.RANGE_0_01_1000_4.getMax().doubleValue(), 
							Ranges.RANGE_0_01_1000_4.getMinFractionDigits(), 
							Ranges.RANGE_0_01_1000_4.getMaxFractionDigits()));
			this.spectrum = spectrum;
			
			// Set Constraints
			nullAllowedProperty().set(isSingle() ? false : getDefaultValue() == null);
			setCurrentValue(getDefaultValue());
		}

		@Override
		protected Expression createDefaultValue(Compound dataset, Spectrum2 spectrum, Set<CellIndex> clusterKeys)
		{
			Expression expression = null;
			
			if(isSingle())
			{
				// Use The Only Value
				for(CellIndex key : clusterKeys)
				{
					expression = dataset.getWidthExpression(key);
				}
			}
			else
			{
				// Use The Summary Width Of The Selected Peaks, Null If Zero
				Peak peakGroup = SpectrumUtils.computeSummary(dataset, spectrum, clusterKeys);
				// A zero summary width gives a null default, so the field starts blank.
				expression = peakGroup.width == 0.0 ? null
						: Expression.fromNumber(peakGroup.width);
			}
			return expression;
		}

		@Override
		protected boolean hasUnsetVariable(Compound dataset, Set<CellIndex> clusterKeys)
		{
			boolean hasUnset = false;
			for (CellIndex peakKey : clusterKeys)
			{
				if(dataset.getWidthExpression(peakKey).hasVariables())
				{
					hasUnset = true;
					break;
				}
			}
			return hasUnset;
		}
		
		// Manage Max-like Peak Width
		@Override
		protected Expression createValue(final Number value)
		{
			if (isSingle())
			{
				// For a single peak, a typed number is rebuilt into an expression from the
				// spectrum instead of being stored as a plain number.
				return SpectrumUtils.regeneratedExpression(spectrum, value.doubleValue());
			}
			else
			{
				return super.createValue(value);
			}
		}

		// Get Ok Button Status
		@Override
		public boolean hasValidValue()
		{
			if(isSingle())
			{
				return super.hasValidValue();
			}
			else
			{
				// For several peaks, a blank width is valid only if some selected peak's width has
				// variables. A non-blank width is valid when it was changed, or when the base rule
				// accepts it.
				Expression widthExpr = parseText();
				if(widthExpr == null)
				{
					return hasAnyUnset();
				}
				else
				{
					// Value Changed Or Valid Expression
					return(!isValueUnchanged() || super.hasValidValue());
				}
			}
		}
	}

	////////////////////
	// Amplitude Text //
	////////////////////

	private static class AmplitudeField
	extends PeakFieldBase
	{
		private Spectrum2 spectrum;
		/**
		 * These are the dataset parameters, used as variable values when evaluating the width and
		 * amplitude expressions of a single peak.
		 */
		private Map<String, Number> variableValues;
		private WidthField widthField;

		// Constructor
		public AmplitudeField(Compound dataset, Spectrum2 spectrum,
				Set<CellIndex> clusterKeys, WidthField width)
		{
			// A single peak is capped at 5000. Several peaks have no fixed upper bound here, and
			// validateMultiplePeaks checks them against a computed limit instead.
			super(dataset, spectrum, clusterKeys, 
					clusterKeys.size() == 1 ? 
							NumberRange.ofDouble(0, 
									5000.0, 
									Ranges.RANGE_0_5000_5.getMinFractionDigits(), 
									Ranges.RANGE_0_5000_5.getMaxFractionDigits()) :
							NumberRange.ofDouble(0, 
									Double.MAX_VALUE, 
									Ranges.RANGE_0_5000_5.getMinFractionDigits(), 
									Ranges.RANGE_0_5000_5.getMaxFractionDigits()));
			
			// Hold References To Objects Needed When Creating Expression From Value
			widthField = width;
			this.spectrum = spectrum;
			variableValues = dataset.getParams();
			
			// Set Constraints
			nullAllowedProperty().set(false);
			// The amplitude field does not allow null and starts showing its default expression.
			setCurrentValue(getDefaultValue());
			
			// Add Width Listener
			widthField.textProperty().addListener((obs, ov, nv) -> {
						// For a single peak whose amplitude was not edited by the user, each width
						// change re-evaluates the current amplitude and rebuilds its expression
						// for the new width.
						if (!isUserEdited() && isSingle())
						{
							pushAmplitudeValue();
						}
					});
		}

		@Override
		protected Expression createDefaultValue(Compound dataset,
				Spectrum2 spectrum, Set<CellIndex> clusterKeys)
		{
			Expression expression = null;
			
			if(isSingle())
			{
				// Use The Only Value
				for(CellIndex key : clusterKeys)
				{
					expression = dataset.getAmplitudeExpression(key);
				}
			}
			else
			{
				Peak peakGroup = SpectrumUtils.computeSummary(dataset, spectrum, clusterKeys);
				// For several peaks, the default is the summary amplitude as a plain number.
				expression = Expression.fromNumber(peakGroup.amplitude);
			}
			assert expression != null;
			return expression;
		}

		@Override
		protected boolean hasUnsetVariable(Compound dataset,
				Set<CellIndex> clusterKeys)
		{
			boolean hasUnset = false;
			for (CellIndex peakKey : clusterKeys)
			{
				if(dataset.getAmplitudeExpression(peakKey).hasVariables())
				{
					hasUnset = true;
					break;
				}
			}
			return hasUnset;
		}

		// Manage Max-like Peak Height
		@Override
		protected Expression createValue(final Number value)
		{
			if (isSingle())
			{
				// Build Amplitude Expression To Set The Local Maximum Given Current Width
				Expression widthExp = widthField.parseText();
				// If the width is blank or its text is invalid, there is no usable width, so the
				// amplitude falls back to a plain number.
				if (widthExp == null || !widthField.isTextValid())
				{
					// If Expression Is Invalid Use Simple Expression
					return Expression.fromNumber(value);
				}
				else
				{
					// Evaluate Width Expression, Return New Amp Expression
					double width;
					try
					{
						// The width is evaluated with the dataset parameters, so a single peak's
						// width may contain variables. The result is combined with the typed
						// amplitude by sensitivityExpression.
						width = widthExp.evaluateValidated(variableValues, false, false, false, true, false);
						return SpectrumUtils.sensitivityExpression(spectrum, value.doubleValue(), width);
					}
					catch (ModelException me)
					{
						throw new RuntimeException(me);
					}
				}
			}
			else
			{
				return super.createValue(value);
			}
		}

		// Get Ok Button Status
		@Override
		public boolean hasValidValue()
		{
			if(isSingle())
			{
				return super.hasValidValue();
			}
			else
			{
				// Valid Expression Or Changed Non-null Value
				return super.hasValidValue() || !isValueUnchanged() && parseText() != null;
			}
		}
		
		private void pushAmplitudeValue()
		{
			assert isSingle();
			Expression ampExp = parseText();
			assert ampExp != null;
			try
			{
				// The current amplitude is evaluated to a number and then passed back through
				// createValue. This rebuilds its expression against whatever width the width field
				// now holds.
				final double ampVal = ampExp.evaluateValidated(variableValues, false, false, false, true, true);
				Expression expression = createValue(ampVal);

				// Set The New Amplitude Value
				setCurrentValue(expression);
			}
			catch (ModelException me)
			{
				// An evaluation failure has no fallback here and propagates as an unchecked
				// exception out of the width text listener.
				throw new RuntimeException(me);
			}
		}
	}
}
