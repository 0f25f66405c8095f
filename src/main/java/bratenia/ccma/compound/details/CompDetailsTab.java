/*
 * Edits a compound's general settings in one tab of the compound details dialog: name, author, a
 * frequency number, the fit style chosen by two radio buttons, and a concentration expression that
 * is enabled unless region-based fitting is selected. The DetailsTab hooks work as a set:
 * loadFromModel fills the controls, validate and isModified read them for the dialog, and
 * applyToModel writes them back. Listeners installed at construction refresh the dialog status on
 * every text edit, push a field's value into the model when that field fires its action, and write
 * the fit style as soon as it changes; dispose removes them.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.ModelParams;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.rangefield.ExpressionField;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.customizer.AppConstants;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class CompDetailsTab extends DetailsTab {
	
	private final StringField nameField = new StringField();
	private final StringField authorField = new StringField(null, true);
	/**
	 * Parsed and range-checked against Ranges.CONDITIONAL_RANGE; validate reports the field's own
	 * error message when its text fails.
	 */
	private final NumberField frequencyField = new NumberField(Ranges.CONDITIONAL_RANGE);

	private final RadioButton peakBasedButton = new RadioButton(CustomizerMessages.compDetailsPeakBasedRadioText$);
	private final RadioButton regionBasedButton = new RadioButton(CustomizerMessages.compDetailsRegionBasedRadioText$);
	/**
	 * Bound in buildLayout to the toggle group, so it is false both for region-based and when
	 * neither button is selected.
	 */
	private final BooleanProperty peakBasedSelected = new SimpleBooleanProperty();  // if not peak-based then region-based
	/**
	 * Built from the model's parameters so the expression can refer to them; assigned before
	 * bindListeners, which registers handlers on it.
	 */
	private final ExpressionField concentrationField;
	
	/**
	 * Kept in fields so unbindListeners can remove the same instances that bindListeners added.
	 */
	private ChangeListener<String> textChangeListener;
	private ChangeListener<Boolean> peakBasedListener;
	
	// --------------------------------------------------------------------------------------------------------------
	
	CompDetailsTab(final CompoundDetailsDialog owner) {
		super(owner);
		final ModelParams mp = getModel().getModelParams();
		concentrationField = new ExpressionField(AppConstants.EXPRESSION_RANGE, mp);
		// install the listeners, then build the layout
		bindListeners();
		// buildLayout binds peakBasedSelected, so peakBasedListener is already attached when the
		// radio buttons start driving it.
		buildLayout();
	}

	@Override
	public void dispose() {
		// Removes this tab's handlers and the peakBasedSelected binding before delegating to
		// DetailsTab.dispose.
		unbindListeners();
		super.dispose();
	}
	
	@Override
	protected String getTitle() {
		return CustomizerMessages.compDetailsGeneralTabTitleText$;
	}
	
	@Override
	protected StatusMessage validate() {
		// Errors are checked in a fixed order and only the first is kept: a blank name together
		// with bad frequency text reports just the name error. A null result means every check
		// passed.
		StatusMessage message = null;
		
		if (StringUtils2.isBlank(nameField.getValue())) {
			message = new StatusMessage(CustomizerMessages.compDetailsBadNameText$, MessageLevel.ERR);

		} else if (!frequencyField.isTextValid()) {
			message = new StatusMessage(frequencyField.getErrorMessage(false), MessageLevel.ERR);

		} else if (!concentrationField.isTextValid()) {
			message = new StatusMessage(concentrationField.getErrorMessage(false), MessageLevel.ERR);
		}
		
		// The warning for a name equal to PeakClusterSource.displayName is raised only when no
		// error was found, so an error always takes precedence over it.
		if (message == null && PeakClusterSource.displayName.equals(nameField.getValue())) {
			message = new StatusMessage(CustomizerMessages.compDetailsDefaultNameText$, MessageLevel.WARN);
		}
		return message;
	}
	
	@Override
	protected boolean isModified(final Compound model) {
		// Reports a change if any control differs from the model; the fit style is compared as a
		// boolean, and the concentration by its parsed expression rather than its raw text.
		return 
				  !ObjectUtils.equal(nameField.getValue(), model.getName()) ||
				  !ObjectUtils.equal(authorField.getValue(), model.getDescription()) ||
				  !ObjectUtils.equal(frequencyField.getValue(), model.getScore()) ||
				  peakBasedSelected.get() != (model.getMethod() == FitStyle.PEAK_BASED) ||
				  !ObjectUtils.equal(concentrationField.parseText(), model.getConcentrationExpn());
	}
	
	@Override
	protected void applyToModel() {
		final Compound model = getModel();
		
		// Writes every control at once; the fit style becomes REGION_BASED whenever
		// peakBasedSelected is false.
		model.setName(nameField.getValue());
		model.setFormula(authorField.getValue());
		// Expects frequency text that validate accepted, since the value is unboxed here without a
		// null check.
		model.setPeakWidth(frequencyField.getValue().doubleValue());
		model.setMethod(peakBasedSelected.get() ? FitStyle.PEAK_BASED : FitStyle.REGION_BASED);
		model.setConcentrationExpn(concentrationField.parseText());
	}
	
	@Override
	protected void loadFromModel() {
		final Compound model = getModel();
		
		nameField.setValue(model.getName());
		authorField.setValue(model.getDescription());
		frequencyField.setValue(model.getScore());
		concentrationField.setCurrentValue(model.getConcentrationExpn());

		final FitStyle fitStyle = model.getMethod();
		// A fit style other than the two handled leaves both radio buttons as they were. Selecting
		// a button changes peakBasedSelected, which runs peakBasedListener and calls this method
		// again; that second pass selects the already-selected button, so no further change fires
		// and the recursion stops.
		switch (fitStyle) {
		case PEAK_BASED:
			peakBasedButton.setSelected(true);
			break;
		case REGION_BASED:
			regionBasedButton.setSelected(true);
			break;
		default:
			break;
		}
		// Runs after every control is set so the status reflects the reloaded values.
		getDialog().refreshStatus();
	}
	
	// --------------------------------------------------------------------------------------------------------------

	// builds the tab's layout
	private void buildLayout() {
		// Two-column grid: labels in column 0, stretching text fields in column 1.
		final GridPane grid = new GridPane();
		grid.setHgap(UiScale.scale(1));
		grid.setVgap(UiScale.scale(1));
		grid.add(new Label(CustomizerMessages.compDetailsNameLabelText$), 0, 0);
		GridPane.setHgrow(nameField, Priority.ALWAYS);
		grid.add(nameField, 1, 0);
		grid.add(new Label(CustomizerMessages.compDetailsAuthorLabelText$), 0, 1);
		GridPane.setHgrow(authorField, Priority.ALWAYS);
		grid.add(authorField, 1, 1);
		
		final HBox frequencyRow;
		{
			// The growing spacer pushes the frequency field to the right edge while the field
			// keeps its preferred width of ten columns.
			final Pane space = new Pane();
			HBox.setHgrow(space, Priority.ALWAYS);
			HBox.setHgrow(frequencyField, Priority.NEVER);
			frequencyField.setPrefColumnCount(10);
			frequencyRow = new HBox(UiScale.scale(1), new Label(CustomizerMessages.compDetailsFrequencyLabelText$), space, frequencyField);
		}
		
		final VBox fitStyleBox = new VBox(UiScale.scale(1));
		fitStyleBox.getChildren().add(new Label(CustomizerMessages.compDetailsFitStyleLabelText$));
		fitStyleBox.setMargin(fitStyleBox.getChildren().get(0), new Insets(UiScale.scale(2), 0, 0, 0));  // kludge to get a line space between labels above and below
		fitStyleBox.getChildren().add(regionBasedButton);
		fitStyleBox.getChildren().add(peakBasedButton);
		fitStyleBox.setMargin(peakBasedButton, new Insets(0, 0, 0, UiScale.scale(2))); // indent the radio buttons
		fitStyleBox.setMargin(regionBasedButton, new Insets(0, 0, 0, UiScale.scale(2)));

		// The toggle group makes the two buttons mutually exclusive; peakBasedSelected is true
		// only while peakBasedButton is the selected toggle.
		final ToggleGroup tg = new ToggleGroup();
		tg.getToggles().addAll(peakBasedButton, regionBasedButton);
		peakBasedSelected.bind(Bindings.equal(peakBasedButton, tg.selectedToggleProperty()));
		final Label concentrationLabel = new Label(CustomizerMessages.compDetailsConcentrationLabelText$);

		// The concentration label and field are disabled while the region-based button is selected
		// and enabled otherwise, including when neither button is selected.
		final BooleanProperty rbs = regionBasedButton.selectedProperty();
		concentrationLabel.disableProperty().bind(rbs);
		concentrationField.disableProperty().bind(rbs);
		concentrationField.setPrefColumnCount(10);
		final HBox concentrationRow = new HBox(UiScale.scale(1), concentrationLabel, concentrationField);
		concentrationRow.setMargin(concentrationLabel, new Insets(0, 0, 0, UiScale.scale(5))); // indent
		
		fitStyleBox.getChildren().add(concentrationRow);
		
		final VBox tabContent = new VBox(UiScale.scale(1));
		final Pane descriptionPane = getDescriptionPane();
		// The description pane takes all leftover vertical space below the inputs.
		VBox.setVgrow(descriptionPane, Priority.ALWAYS);
		tabContent.getChildren().add(grid);
		tabContent.getChildren().add(frequencyRow);
		tabContent.getChildren().add(fitStyleBox);
		tabContent.getChildren().add(descriptionPane);
		
		getChildren().add(tabContent);
		
		// Associates each control with its description text through the base class.
		bindDescription(nameField, CustomizerMessages.compDetailsNameDescription$);
		bindDescription(authorField, CustomizerMessages.compDetailsAuthorDescription$);
		bindDescription(frequencyField, CustomizerMessages.compDetailsFrequencyDescription$);
		bindDescription(concentrationField, CustomizerMessages.compDetailsConcentrationDescription$);
		bindDescription(peakBasedButton, CustomizerMessages.compDetailsPeakBasedDescription$);
		bindDescription(regionBasedButton, CustomizerMessages.compDetailsRegionBasedDescription$);
	}
	
	// creates and installs the field listeners
	private final void bindListeners() {
		// create listeners
		textChangeListener = (fld, old, nue) -> getDialog().refreshStatus();

		// install listeners
		nameField.textProperty().addListener(textChangeListener);
		// Every edit in the four text fields asks the dialog to refresh its status, keystroke by
		// keystroke.
		authorField.textProperty().addListener(textChangeListener);
		frequencyField.textProperty().addListener(textChangeListener);
		concentrationField.textProperty().addListener(textChangeListener);
		
		// On a field's action only that field's value goes into the model; loadFromModel then
		// re-reads every control from the model, so unapplied edits in the other fields are
		// replaced by the model's values.
		final ActionHandler actionHandler = event -> {
			final Compound model = getModel();
			final Object source = event.getSource();
			if (source == nameField) {
				model.setName(nameField.getValue());
			} else if (source == authorField) {
				model.setFormula(authorField.getValue());
			} else if (source == frequencyField) {
				final Number frequency = frequencyField.getValue();
				// A null frequency leaves the model's peak width unchanged before the reload.
				if (frequency != null) {
					model.setPeakWidth(frequency.doubleValue());
				}
			} else if (source == concentrationField) {
				model.setConcentrationExpn(concentrationField.parseText());
			}
			loadFromModel();
		};
		nameField.setOnAction(actionHandler);
		authorField.setOnAction(actionHandler);
		frequencyField.setOnAction(actionHandler);
		concentrationField.setOnAction(actionHandler);
		
		// Writes the fit style to the model on every change of peakBasedSelected, for example
		// selecting the region-based button sets REGION_BASED, then reloads the controls.
		peakBasedListener = (fld, old, nue) -> {
			getModel().setMethod(nue ? FitStyle.PEAK_BASED : FitStyle.REGION_BASED);
			loadFromModel();
		};
		peakBasedSelected.addListener(peakBasedListener);
	}
	
	private final void unbindListeners() {
		// remove listeners
		nameField.textProperty().removeListener(textChangeListener);
		authorField.textProperty().removeListener(textChangeListener);
		frequencyField.textProperty().removeListener(textChangeListener);
		concentrationField.textProperty().removeListener(textChangeListener);
		
		// uninstall listeners
		nameField.setOnAction(null);
		authorField.setOnAction(null);
		frequencyField.setOnAction(null);
		concentrationField.setOnAction(null);
		
		// Releases the binding to the toggle group made in buildLayout; the listener must be
		// removed separately.
		peakBasedSelected.unbind();
		peakBasedSelected.removeListener(peakBasedListener);
	}
}
