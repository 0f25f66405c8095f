/*
 * Builds the wizard page where the user sets up concentration fitting: bin size, overfitting
 * penalty, inclusion, exclusion and weight regions, and whether a potential concentration line
 * constrains the fit. The constructor copies the starting values from the model's linear fit
 * config, builds the controls from them, attaches listeners, then validates once. Each field
 * writes its value back to the shared linear fit config when it fires its action. Any text edit,
 * linear fitting change in the model or page refresh reruns validate, which marks the page
 * complete only when every field holds valid input. dispose detaches the action handlers and the
 * model and page listeners.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.fit.ops.WeightedRegion;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.core.resources.Images;
import javafx.scene.control.TitledPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.RegionsField;
import bratenia.ccma.rangefield.WeightArrayField;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Step of the batch editor wizard that sets up the concentration fitting
 * optimizer.
 */
final class OptimizerSettingStep extends WizardPage<BatchSettings> {

  /** Initial settings for bin size field */
  private final int initialBinSize;
  /** Initial settings for penalty field */
  private final double initialPenalty;
  /** Initial settings for potential concentration line value */
  private final double potConcValue;
  /** Initial settings for inclusion regions */
  private final DoubleRange[] inclusionRegions;
  /** Initial settings for exclusion regions */
  private final DoubleRange[] exclusionRegions;
  /** Initial settings for weight regions */
  private WeightedRegion[] weightRegions;
  /** Input field for the bin size */
  private NumberField binSizeField;
  /** Input field for the penalty */
  private NumberField penaltyField;
  /** Input field for the region to select for the fit */
  private RegionsField inclusionRegionField;
  /** Input field for the region to exclude from the fit */
  private RegionsField exclusionRegionField;
  /** Input field for the region to weight during the fit */
  private WeightArrayField weightRegionField;
  /** Radio button to control use the potential concentration line or not */
  private final RadioButton unconstrainedRadio = new RadioButton(
      CommonMessages.unconstrainedLabel$);
  /** Radio button to control use the potential concentration line or not */
  private final RadioButton useRadio = new RadioButton(
      CommonMessages.useLabel$);
  /** Field for the potential concentration line value */
  private NumberField potConcField;

  /** Listener on the linear fitting settings of the model */
  private StateListener linearFitListener;

  /**
   * Page refresh handle registered on this page in bindListeners and removed in unbindListeners;
   * it reruns validate whenever the page asks for a refresh.
   */
  private ListenerHandle profileListener;

  /**
   * A single listener instance is attached to the text property of all six input fields, so typing
   * in any of them reruns validate.
   */
  private ChangeListener<String> changeListener;

  public OptimizerSettingStep(ProfilerWindow profilerWindow,
      Wizard<BatchSettings> wizard) {
    super("optimizer setting", wizard,
        "Concentration Fitting Setup.");

    // The starting values are read from the model before buildControls runs, because the region
    // fields are constructed directly from these arrays and the number fields are filled from
    // these values.
    initialBinSize = getWizard().getModel().getLinearFitConfig().getBinSize();
    initialPenalty = getWizard().getModel().getLinearFitConfig().getPenalty();
    potConcValue = getWizard().getModel().getLinearFitConfig().getPotConcValue();
    inclusionRegions = getWizard().getModel().getLinearFitConfig().getInclusionRegions();
    exclusionRegions = getWizard().getModel().getLinearFitConfig().getExclusionRegions();
    weightRegions = getWizard().getModel().getLinearFitConfig().getWeightRegions();

    Preconditions.checkNotNull(profilerWindow);

    // Grouping the two radio buttons makes them mutually exclusive, so exactly one of
    // "unconstrained" or "use" can be selected at a time.
    final ToggleGroup toggleGroup = new ToggleGroup();
    toggleGroup.getToggles().addAll(unconstrainedRadio, useRadio);
    
    // Order matters: bindListeners attaches to controls that buildControls creates, and validate
    // reads those controls, so swapping these calls would dereference null fields.
    buildControls();
    bindListeners();
    validate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void dispose() {
    // Removes the action handlers and listeners that bindListeners registered, so the model stops
    // notifying this page after it is discarded.
    unbindListeners();    
  }

  /**
   * Build the UI controls for the step.
   */
  private void buildControls() {

    // create the bin size field
    final NumberRange binSizeRange = NumberRange
        .ofInt(1, 64);

        // The bin size only accepts integers in the range 1 to 64, which the field itself checks
        // through isInputValid.
        binSizeField = new NumberField(binSizeRange);

    // create the bin penalty field
    final NumberRange penaltyRange = NumberRange.ofDouble(
        1.0, 64.0, 2,
        2);

        // The penalty range is 1.0 to 64.0; the potential concentration line below uses 1.0 to
        // 20.0, both built with the same two extra arguments.
        penaltyField = new NumberField(penaltyRange);

    // create the potential concentration line field
    final NumberRange potConcRange = NumberRange.ofDouble(
        1.0, 20.0, 2,
        2);

        potConcField = new NumberField(potConcRange);
    potConcField.setAlignment(Pos.CENTER);

    // Inclusion and exclusion regions may lie anywhere on the axis, whereas weight regions below
    // are limited to values from 0 upward.
    final DoubleRange doubleRangeRegex = DoubleRange.INFINITE;

    // create the
    // inclusion/exclusion/weight region controls
    final Tooltip includeToolTip = new Tooltip();
    // The three tooltips share one inline style and differ only in their text; each is shown
    // through the help icon of its region field.
    includeToolTip
        .setStyle("\n" +
            "    -fx-border-width: 5px;\n" +
            "    -fx-font-size: 14px ;\n" +
            "    -fx-background-radius: 4;\n" +
            "    -fx-border-radius: 4;\n");
    includeToolTip
        .setText(CommonMessages.inclusionRegionToolTipLabel$);

    final Tooltip excludeToolTip = new Tooltip();
    excludeToolTip
        .setText(CommonMessages.exclusionRegionToolTipLabel$);

    excludeToolTip
        .setStyle("\n" +
            "    -fx-border-width: 5px;\n" +
            "    -fx-font-size: 14px ;\n" +
            "    -fx-background-radius: 4;\n" +
            "    -fx-border-radius: 4;\n");

    final Tooltip weightToolTip = new Tooltip();
    weightToolTip
        .setText(CommonMessages.weightRegionToolTipLabel$);
    weightToolTip
        .setStyle("\n" +
            "    -fx-border-width: 5px;\n" +
            "    -fx-font-size: 14px ;\n" +
            "    -fx-background-radius: 4;\n" +
            "    -fx-border-radius: 4;\n");

    final Image helpIcon =
        Images.load("/graphics/icons/common/24x24/help.png");

        // Only the inclusion field gets a fixed minimum width; the other two region fields size
        // themselves.
        inclusionRegionField = new RegionsField(inclusionRegions,
        doubleRangeRegex);
        inclusionRegionField.setHelpIcon(helpIcon,
        includeToolTip);
        inclusionRegionField.setMinWidth(430.0);

        exclusionRegionField = new RegionsField(exclusionRegions,
        doubleRangeRegex);
        exclusionRegionField.setHelpIcon(helpIcon,
        excludeToolTip);

        // Weight regions use an interval from 0 to positive infinity, unlike the inclusion and
        // exclusion fields, which use DoubleRange.INFINITE.
        weightRegionField = new WeightArrayField(weightRegions,
        new DoubleRange(0, Double.POSITIVE_INFINITY));
        weightRegionField.setHelpIcon(helpIcon,
        weightToolTip);

    // set up initial settings
        binSizeField.setValue(initialBinSize);
        binSizeField.setPrefColumnCount(3);
        penaltyField.setValue(initialPenalty);
        penaltyField.setPrefColumnCount(3);

    // create the labels for the region selection controls
    final VBox includedRegionsBox = new VBox(UiScale.scale(0.5),
        new Label(CommonMessages.includedRegionsLabel$),
        		inclusionRegionField);

    final VBox excludedRegionsBox = new VBox(UiScale.scale(0.5),
        new Label(CommonMessages.excludedRegionsLabel$),
        		exclusionRegionField);

    final VBox weightedRegionsBox = new VBox(UiScale.scale(0.5),
        new Label(CommonMessages.weightRegionsLabel$),
        		weightRegionField);

    final GridPane results = new GridPane();

    results.setHgap(UiScale.scale(0.5));
    results.setVgap(UiScale.scale(1.0));

    results.add(new Label(CommonMessages.binSizeLabel$), 0, 0);
    results.add(binSizeField, 1, 0);
    results.add(new Label(CommonMessages.overfittingPenaltyLabel$), 2, 0);
    results.add(penaltyField, 3, 0);

    // The bin size and penalty controls are each paired with their label in a horizontal row, and
    // these two rows are what the options box displays.
    final HBox leftSection = new HBox(UiScale.scale(0.5),
        new Label(CommonMessages.binSizeLabel$),
        binSizeField);
    leftSection.setAlignment(Pos.CENTER_LEFT);

    final HBox rightSection = new HBox(UiScale.scale(0.5),
        new Label(CommonMessages.overfittingPenaltyLabel$),
        penaltyField);
    rightSection.setAlignment(Pos.CENTER_LEFT);

    final HBox potConcBox = new HBox(UiScale.scale(0.1),
        useRadio,
        potConcField,
        new Label(CommonMessages.potConcLineLabel$));
    potConcBox.setAlignment(Pos.BASELINE_LEFT);

    // The options label introduces the pair of radio buttons; the margins below push it down from
    // the penalty row and indent both radio rows.
    final Label optLabel = new Label(CommonMessages.concOptionsLabel$);

    final VBox concOptionsBox = new VBox(UiScale.scale(1.0), leftSection,
        rightSection,
        optLabel,
        unconstrainedRadio,
        potConcBox);
    VBox.setMargin(optLabel,
        new Insets(UiScale.scale(1.0), 0.0, 0.0,
            0.0));
    VBox.setMargin(optLabel,
        new Insets(UiScale.scale(1.0), 0.0, 0.0,
            0.0));
    VBox.setMargin(unconstrainedRadio,
        new Insets(0.0, 0.0, 0.0,
            UiScale.scale(1.0)));
    VBox.setMargin(potConcBox,
        new Insets(0.0, 0.0, 0.0,
            UiScale.scale(1.0)));

    // Both titled panes share the same scaled minimum width, so the region section and the options
    // section line up one above the other.
    final TitledPane inclusionGrp = new TitledPane(
        CommonMessages.regionSelectionLabel$,
        new VBox(UiScale.scale(1),
            includedRegionsBox, excludedRegionsBox,
            weightedRegionsBox));
    inclusionGrp.setMinWidth(UiScale.scale(49));

    final TitledPane settingsGrp = new TitledPane(
        CommonMessages.concFittingOptionsLabel$,
        concOptionsBox);
    settingsGrp.setMinWidth(UiScale.scale(49));

    // help message, preceded by a warning unless this is an auto fit operation
    String warningMsg = StringUtils2.format(
        "\nFor optimal results, refer to the [%s| User Guide] " +
            "(section 5.5) ",
        "https://docs.example/support/suite/26.0/#profiler.profileTool.completeAutofit?profiler.automaticFit") +
        "for a description of the available setting options.";
    final BatchSettings batchSettings = getWizard().getModel();
    MarkupText.toTextFlow("");
    final TextFlow warningTxt;
    // For any operation other than auto fit, a warning label is prepended in "[b|...]" markup,
    // chosen by whether the model uses a linear fit; auto fit shows only the help text.
    if (batchSettings
        .getOperation() != BatchSettings.Operation.AUTO_FIT) {
      if (batchSettings.isLinearFit()) {
        warningMsg = "[b|" + CommonMessages.linearFitWarning1Label$ +
            "]" + warningMsg;
      } else {
        warningMsg = "[b|" + CommonMessages.linearFitWarning2Label$ +
            "]" + warningMsg;
      }
      warningTxt = MarkupText.toTextFlow(warningMsg);
    } else {
      warningTxt = MarkupText.toTextFlow(warningMsg);
    }
    warningTxt.setMaxWidth(UiScale.scale(45));

    final Image icon =
        Images.load("/graphics/icons/common/48x48/warning.png");
    final ImageView iconView = new ImageView();
    // The viewport crops the icon to its 48 by 48 area starting at the top-left corner.
    iconView.setViewport(new Rectangle2D(0, 0, 48, 48));
    iconView.setImage(icon);

    final HBox warningBox = new HBox(UiScale.scale(0.5),
        iconView,
        warningTxt);

    final VBox root = new VBox(UiScale.scale(1),
        inclusionGrp,
        settingsGrp, warningBox);
    // In JavaFX, NEGATIVE_INFINITY is the USE_PREF_SIZE constant, so the column is never wider
    // than its preferred width and the CENTER_LEFT alignment keeps its content to the left.
    root.setMaxWidth(Double.NEGATIVE_INFINITY);
    root.setAlignment(Pos.CENTER_LEFT);

    // get the fit settings
    potConcField.setValue(potConcValue);

    // The radio selection mirrors the stored flag; handlers are not attached yet at this point, so
    // this does not write back to the model.
    if (batchSettings.getLinearFitConfig().isUsingPotConcLine()) {
      useRadio.setSelected(true);
    } else {
      unconstrainedRadio.setSelected(true);
    }

    getChildren().addAll(root);
  }

/**
   * Bind the listeners for the UI controls.
   */
  private void bindListeners() {

    // All handlers below write into the same linear fit config object held by the model, so the
    // page edits it in place.
    final BatchSettings bs = getWizard().getModel();

        // This listener only validates and never writes to the model; the model is updated
        // separately when a field fires its action.
        changeListener = (observable, oldValue, newValue) -> validate();

        inclusionRegionField.textProperty()
            .addListener(changeListener);
      exclusionRegionField.textProperty()
          .addListener(changeListener);
      weightRegionField.textProperty()
          .addListener(changeListener);
      binSizeField.textProperty()
          .addListener(changeListener);
    penaltyField.textProperty()
        .addListener(changeListener);
    potConcField.textProperty()
        .addListener(changeListener);

    // update the settings at each change
        inclusionRegionField
        .setOnAction(event -> bs.getLinearFitConfig()
            .setInclusionRegions(inclusionRegionField.getValue()));

        // Each region handler stores the parsed value of its field, replacing the whole array in
        // the config rather than merging it with the old one.
        exclusionRegionField.setOnAction(
            event -> bs.getLinearFitConfig()
                .setExclusionRegions(exclusionRegionField.getValue()));
    // This handler stores the value currently in weightRegionField.
    weightRegionField
        .setOnAction(event -> bs.getLinearFitConfig()
            .setWeightRegions(weightRegionField.getValue()));

        // The value is cast to Integer here and to Double for the penalty and line fields, so a
        // field returning another number type would throw ClassCastException.
        binSizeField.setOnAction(
            event -> bs.getLinearFitConfig()
                .setBinSize((Integer) binSizeField.getValue()));
    penaltyField
        .setOnAction(event -> bs.getLinearFitConfig()
            .setPenalty((Double) penaltyField.getValue()));

    potConcField
        .setOnAction(
            event -> bs.getLinearFitConfig()
                .setPotConcValue((Double) potConcField.getValue()));

    // revalidate on any change of the linear fitting settings
        linearFitListener = state -> validate();
        // Changes to the linear fitting property, including those made by the handlers above,
        // trigger another validation pass.
        bs.addListener(linearFitListener,
        BatchSettings.Property.LINEAR_FITTING);

    // revalidate whenever the step state changes
        profileListener = new PageRefreshListener() {

          @Override
          public void onRefresh() {
        validate();
      }
    };

    // Both radio buttons share this handler: it stores whether "use" is selected and enables the
    // line value field only in that case, so picking "unconstrained" greys the value out while
    // keeping it in the config.
    final ActionHandler listener = event -> {
      // eventually update the data model then
      bs.getLinearFitConfig()
          .setUsingPotConcLine(useRadio.isSelected());

        if (useRadio.isSelected()) {
          potConcField.setDisable(false);
        } else {
          potConcField.setDisable(true);
        }
    };

    unconstrainedRadio.setOnAction(listener);
    useRadio.setOnAction(listener);

        addListener(profileListener);

  }

  /**
   * Clears the action handlers of the six input fields and removes the model and page listeners.
   */
  private void unbindListeners() {
    // clear the action handlers of the controls
        binSizeField.setOnAction(null);
        inclusionRegionField.setOnAction(null);
        exclusionRegionField.setOnAction(null);
        weightRegionField.setOnAction(null);
    penaltyField.setOnAction(null);
    potConcField.setOnAction(null);

    getWizard().getModel()
        .removeListener(linearFitListener);

        removeListener(profileListener);
  }

  /**
   * Validate the data entry in the UI controls.
   */
  private void validate() {

    // Starts out valid and is cleared by the first failing field, if any.
    boolean valid = true;

    // clear out any previous status message
    setStatus((StatusMessage) null);

    // Fields are checked in a fixed order and only the first invalid one reports an error: if both
    // the bin size and penalty fields hold bad input, only the bin size message appears until it
    // is corrected.
    if (!binSizeField.isInputValid()) {
      valid = false;
      setStatus(new StatusMessage(
          binSizeField.getErrorMessage(false),
          MessageLevel.ERR));
    } else if (!penaltyField.isInputValid()) {
      valid = false;
      setStatus(new StatusMessage(
          penaltyField.getErrorMessage(false),
          MessageLevel.ERR));
    } else if (!inclusionRegionField.isInputValid()) {
      valid = false;
      setStatus(new StatusMessage(
          inclusionRegionField
              .getErrorMessage(false),
          MessageLevel.ERR));
    } else if (!exclusionRegionField.isInputValid()) {
      valid = false;
      setStatus(new StatusMessage(
          exclusionRegionField
              .getErrorMessage(false),
          MessageLevel.ERR));
    } else if (!weightRegionField.isInputValid()) {
      valid = false;
      setStatus(new StatusMessage(
          weightRegionField
              .getErrorMessage(false),
          MessageLevel.ERR));
    } else if (!potConcField.isInputValid()) {
      valid = false;
      setStatus(new StatusMessage(
          potConcField.getErrorMessage(false),
          MessageLevel.ERR));
    }
    // Page completion follows validity alone; with all six fields valid, the status stays cleared
    // and the page is complete.
    setComplete(valid);
  }
  
}
