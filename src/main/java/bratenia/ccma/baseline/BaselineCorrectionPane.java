/*
 * Lets the user choose a baseline correction type for the spectrum in the overlay lines tab,
 * compute a baseline, or load one from a CNX file or from stored preferences, and applies the
 * result as the modulet's current model through undoable model changes. The constructor builds the
 * nodes, lays them out while seeding the controls from the initial model, refreshes the buttons
 * and then wires the listeners. The breakpoint menu's settings map is shared state: a change to
 * it, unless updatingFlag is set, reverts to the initial model and fires the find button so a
 * fresh baseline is computed. currentBaseline remembers the last computed baseline, so the find
 * button can switch to a reset role. Loading and computing run as background tasks that hand UI
 * changes back through FxThread.runNowOrWait, and the OK button saves the type, settings and
 * breakpoints to preferences.
 */
package bratenia.ccma.baseline;

import static bratenia.ccma.ui.input.UiScale.scale;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.ui.baseline.menu.BaselineSettingsMenu;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.rangefield.PointArrayField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.Labeled.NamedItemCell;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.modulet.ChangeGuardButtons;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The class is top level, so getModulet, getOkButton, getStatusBar and setContent, which are not
 * declared here, are inherited from ChangeGuardButtons, with BaselineCorrection as the model type.
 */
final class BaselineCorrectionPane extends ChangeGuardButtons<BaselineCorrection> {
  // The internal nodes
  private final ComboBox<BaselineType> modeCombo;

  /**
   * The find button also serves as the reset button and as the trigger for recomputation from
   * several listeners, which call fire on it.
   */
  private final Button findButton;
  /**
   * Starts a file-based load that opens a chooser, because no path is passed.
   */
  private final Button documentButton;
  /**
   * Toggles the breakpoint menu; its disable state is bound in buildPaneLayout.
   */
  private final Button settingsButton;

  /**
   * Built on the combo's value property; its settings map holds the parameters used for computing
   * and saving, and settingsChangeListener watches it.
   */
  private final BaselineSettingsMenu breakpointMenu;

  /**
   * Holds the regional lambda settings; its bounds start at the Whittaker lambda range and are
   * reset when the mode switches to Whittaker or BXR.
   */
  private final PointArrayField regionalSettingsField;
  private final CheckBox regionalCheckBox;

  // INFO: Keep track of the current baseline (even if equal to initial).
  private BaselineCorrection currentBaseline;

  // The listeners
  private MapChangeListener<String, Object> settingsChangeListener;
  /**
   * Each listener and handler is kept in a field so that removeListeners can detach the same
   * instance during dispose.
   */
  private ChangeListener<Boolean> disableListener;
  private ActionHandler saveHandler;
  private ChangeListener<String> regionalTextListener;
  private ChangeListener<Boolean> focusListener;

  private ObjectBinding<Boolean> visibleBinding;
  /**
   * Raised around programmatic writes to the settings map so that settingsChangeListener and the
   * find handler return early instead of starting a re-baseline.
   */
  private boolean updatingFlag = false;

  /**
   * The order of steps matters: buildPaneLayout seeds the settings map before bindListeners
   * attaches the map listener, and updateButtons needs the combo value set during layout.
   */
  public BaselineCorrectionPane(final BaselineController profileSetup) {
    super(profileSetup);
    // Every BaselineType except NONE is offered, in enum declaration order, since an EnumSet
    // iterates in that order.
    this.modeCombo = new ComboBox<>(
        FXCollections.observableArrayList(EnumSet.complementOf(EnumSet.of(BaselineType.NONE))));
    this.findButton = new MnemonicButton(Messages.baselineTabFindBCButtonText$);
    this.documentButton = new MnemonicButton("",
        ImageUtils.loadImageView("/graphics/icons/common/16x16/document.png"));
    this.settingsButton = new MnemonicButton("",
        ImageUtils.loadImageView("/graphics/icons/processor/16x16/effect.settings.png"));
    this.breakpointMenu = new BaselineSettingsMenu(this.modeCombo.valueProperty());
    // The accepted range is widened by a factor of 1000 at each end; for example, a lambda range
    // of 10 to 1e6 would allow 0.01 to 1e9.
    this.regionalSettingsField = new PointArrayField(
        new DoubleRange(BaselineCorrector.whittakerLambdaMin / 1000.0,
            BaselineCorrector.whittakerLambdaMax * 1000.0));
    this.regionalCheckBox = new CheckBox(Messages.baselineRegionalSettingLabel$);
    buildPaneLayout();
    updateButtons();
    bindListeners();
  }

  @Override
  public void dispose() {
    // Listeners are detached before the base class disposes, so that none of them fires on a pane
    // that is being torn down.
    removeListeners();
    super.dispose();
  }

  /**
   * Returns false when there is no current model or nothing has been computed. It returns true
   * only when the last computed baseline is still the applied model, and this is what turns the
   * find button into a reset button.
   */
  private boolean isComputedBaselineApplied() {
    return getModulet().getCurrentModel() != null &&
        currentBaseline != null &&
        currentBaseline.equals(getModulet().getCurrentModel());
  }

  /**
   * Only the Whittaker and BXR types use the regional lambda field, so its validation, visibility
   * and bounds apply only to these two.
   */
  private boolean isLambdaSpline(BaselineType type) {
    return EnumSet.of(BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE).contains(type);
  }

  /**
   * Adds CMX to the lambda types; the settings button is enabled only for these three types.
   */
  private boolean isSmoothingSpline(BaselineType type) {
    return EnumSet.of(BaselineType.WHITTAKER_SPLINE, BaselineType.BXR_SPLINE,
        BaselineType.CMX_SPLINE).contains(type);
  }

  /**
   * The label is chosen by priority: the last-baseline mode comes first, then reset when a
   * computed baseline is applied, and otherwise find. The status and OK button are then refreshed.
   */
  void updateButtons() {
    if (modeCombo.getValue() == BaselineType.LAST_BASELINE) {
      findButton.setText("Load baseline breakpoints");
    } else if (isComputedBaselineApplied()) {
      findButton.setText(Messages.baselineTabResetButtonText$);
    } else {
      findButton.setText(Messages.baselineTabFindBCButtonText$);
    }
    updateStatusAndOkButton();
  }

  /**
   * The regional field affects validity only when the box is checked and a lambda spline is
   * selected; otherwise an invalid text does not block OK.
   */
  private void updateStatusAndOkButton() {
    boolean isOK = true;
    BaselineType type = modeCombo.getValue();
    if (regionalCheckBox.isSelected() && isLambdaSpline(type)) {
      isOK = regionalSettingsField.isValid();
    }

    if (isOK) {
      getStatusBar().clearStatus();
    } else {
      // The field's own error message is shown in the status bar at error level while the input
      // stays invalid.
      String msg = regionalSettingsField.getErrorMessage(false);
      getStatusBar().showMessage(msg, MessageLevel.ERR);
    }

    // The OK button is disabled when the regional input is invalid or the current model does not
    // apply. This is separate from the find button binding, which only looks at the regional
    // field.
    boolean nodeDisabled = (!isOK) || (!isValidModel(getModulet().getCurrentModel()));

    getOkButton().setDisable(nodeDisabled);
  }

  // @formatter:off
  private void buildPaneLayout() {

    // Set the mode choice box's cell and button cell factories
    // Show each baseline type by its name
    modeCombo.setCellFactory(param -> new NamedItemCell<>());
    // The button cell is set separately because the combo draws its selected value with it, not
    // with the cell factory.
    modeCombo.setButtonCell(new NamedItemCell<>());

    // Retrieve the initial baseline model so we set the baseline correction type
    final BaselineCorrection initialModel = getModulet().getInitialModel();
    // The map must hold "regionalSettings" as a String and "useRegionalBaseLine" as a Boolean,
    // because both are cast further down, and the unboxing fails if the flag is absent.
    final Map<String, Object> initialSettings = initialModel.getInterpolation().getSettings();
    modeCombo.setValue(initialModel.getInterpolation().getType());
    // Seeding the menu map here comes before bindListeners adds its map listener, so this putAll
    // does not start a re-baseline.
    breakpointMenu.getSettings().putAll(initialSettings);

    // Five message lines are joined with blank lines between them into one marked-up text flow;
    // the key shown in the third line depends on whether the system is macOS.
    final var line1 = Messages.baselineTabLine1LabelText$;
    final var line2 = Messages.baselineTabLine2LabelText$;
    final var line3key = OperatingSystem.isMac() ?
        Messages.baselineTabLine3OSXKeyText$ :
        Messages.baselineTabLine3KeyText$;
    final var line3 = Messages.printf(Messages.baselineTabLine3LabelText$, line3key);
    final var line4 = Messages.baselineTabLine4LabelText$;
    final var line5 = Messages.baselineTabLine5LabelText$;
    final var label = MarkupText.toTextFlow(String.format("%s\n\n%s\n\n%s\n\n%s\n\n%s", line1,
        line2, line3, line4, line5));
    // In JavaFX, Double.NEGATIVE_INFINITY is USE_PREF_SIZE, so the text flow's minimum and maximum
    // width are pinned to its preferred width.
    label.setMaxWidth(Double.NEGATIVE_INFINITY);
    label.setMinWidth(Double.NEGATIVE_INFINITY);

    // Disable the settings button unless a spline type is selected and the menu is hidden
    settingsButton.disableProperty().bind(new ObjectBinding<Boolean>() {
      {
        // Recomputed whenever the menu opens or closes or the type changes, so the button is
        // disabled while its menu is already showing.
        super.bind(breakpointMenu.showingProperty(), modeCombo.valueProperty());
      }

      @Override
      protected Boolean computeValue() {
        BaselineType type = modeCombo.getValue();
        return (!isSmoothingSpline(type)) || (breakpointMenu.isShowing());
      }
    });

    // -1 is USE_COMPUTED_SIZE, so the minimum width is left to the button's own computation.
    settingsButton.setMinWidth(-1);

    // Disabled only when the regional box is checked, a lambda spline is selected and the field is
    // invalid, which is the same test updateStatusAndOkButton applies to OK.
    findButton.disableProperty().bind(new ObjectBinding<Boolean>() {
      {
        super.bind(regionalCheckBox.selectedProperty(), regionalSettingsField.textProperty(),
            modeCombo.valueProperty());
      }

      @Override
      protected Boolean computeValue() {
        BaselineType type = modeCombo.getValue();
        if (!regionalCheckBox.isSelected() || (!isLambdaSpline(type)))
          return false;

        return !regionalSettingsField.isValid();
      }
    });

    // Build the baseline mode line
    final var modeLine = new HBox(scale(0.25), modeCombo, settingsButton, documentButton);

    // A breakpoint preset is chosen only when the initial model has more than two points; for
    // LINEAR, NONE and similar types the menu keeps its current preset.
    final int length = initialModel.pointCount();
    final Spectrum2 spectrum = getModulet().getApp().getOverlayLinesTab().getSpectrum();
    if (length > 2) {
      switch (initialModel.getInterpolation().getType()) {
        case WHITTAKER_SPLINE:
          double lambda = (double) initialSettings.get("wh_spline.lambda");
          // The slider works in log10 units, so a stored lambda of 1000 puts it at 3.
          breakpointMenu.getWhittakerSlider().setValue(Math.log10(lambda));

          // INFO: Estimate the closest number of breakpoints
          int positionDifference = Math
              .abs(length - (int) (BaselineCorrector.whittakerNumBp1 * 4.0e-3 * spectrum.getSampleRate()));
          // Bp1 is selected first as the starting best guess, so one preset is always chosen even
          // if none of the later ones is closer.
          breakpointMenu.selectBp1();
          var diff = Math
              .abs(length - (int) (BaselineCorrector.whittakerNumBp2 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff < positionDifference) {
            positionDifference = diff;
            breakpointMenu.selectBp2();
          }
          diff = Math.abs(length -
              (int) (BaselineCorrector.whittakerNumBp3 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff < positionDifference) {
            positionDifference = diff;
            breakpointMenu.selectBp3();
          }
          diff = Math.abs(length -
              (int) (BaselineCorrector.whittakerNumBp4 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff < positionDifference) {
            positionDifference = diff;
            breakpointMenu.selectBp4();
          }
          diff = Math.abs(length -
              (int) (BaselineCorrector.whittakerNumBp5 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff < positionDifference) {
            positionDifference = diff;
            breakpointMenu.selectBp5();
          }
          break;

        case BXR_SPLINE:
          // Same nearest-preset search as the Whittaker case, using the BXR lambda key and the BXR
          // breakpoint constants.
          double lambda1 = (double) initialSettings.get("bxr_spline.lambda");
          breakpointMenu.getBxrSlider().setValue(Math.log10(lambda1));

          // INFO: Estimate the closest number of breakpoints
          int positionDifference1 = Math
              .abs(length -
                  (int) (BaselineCorrector.bxrNumBp1 * 4.0e-3 * spectrum.getSampleRate()));
          breakpointMenu.selectBp1();
          var diff1 = Math.abs(length -
              (int) (BaselineCorrector.bxrNumBp2 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff1 < positionDifference1) {
            positionDifference1 = diff1;
            breakpointMenu.selectBp2();
          }
          diff1 = Math.abs(length -
              (int) (BaselineCorrector.bxrNumBp3 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff1 < positionDifference1) {
            positionDifference1 = diff1;
            breakpointMenu.selectBp3();
          }
          diff1 = Math.abs(length -
              (int) (BaselineCorrector.bxrNumBp4 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff1 < positionDifference1) {
            positionDifference1 = diff1;
            breakpointMenu.selectBp4();
          }
          diff1 = Math.abs(length -
              (int) (BaselineCorrector.bxrNumBp5 * 4.0e-3 * spectrum.getSampleRate()));
          if (diff1 < positionDifference1) {
            positionDifference1 = diff1;
            breakpointMenu.selectBp5();
          }
          break;

        // CMX presets have no closed-form count, so five trial baselines, one per window-count
        // constant, are computed in a background task and their point counts are compared with the
        // initial model.
        case CMX_SPLINE:
          ProcessorModule processor = getModulet().getApp();
          processor.getOverlayLinesTab().beginStep(getClass().getSimpleName());
          processor.getLifecycleRegistry().invokeLater(new BackgroundTask(false, false) {
            // @formatter:off
            @Override
            public void run() {
            int length1 = BaselineCorrector.cmxSplineBaseline(spectrum, BaselineCorrector.cmxNumWindows1).pointCount();
            int length2 = BaselineCorrector.cmxSplineBaseline(spectrum, BaselineCorrector.cmxNumWindows2).pointCount();
            int length3 = BaselineCorrector.cmxSplineBaseline(spectrum, BaselineCorrector.cmxNumWindows3).pointCount();
            int length4 = BaselineCorrector.cmxSplineBaseline(spectrum, BaselineCorrector.cmxNumWindows4).pointCount();
            int length5 = BaselineCorrector.cmxSplineBaseline(spectrum, BaselineCorrector.cmxNumWindows5).pointCount();

            int[] positionDifferences = new int[5];
            positionDifferences[0] = Math.abs(length - length1);
            positionDifferences[1] = Math.abs(length - length2);
            positionDifferences[2] = Math.abs(length - length3);
            positionDifferences[3] = Math.abs(length - length4);
            positionDifferences[4] = Math.abs(length - length5);

            // Indices 0 to 4 are sorted by difference; a sorted ordered stream is stable, so ties
            // keep the lower index. For differences of 7, 3, 3, 10 and 1, positions[0] is 4 and
            // Bp5 is selected.
            int[] positions = IntStream.range(0, 5).boxed()
            		.sorted((i, j) -> Integer.compare(positionDifferences[i] , positionDifferences[j]))
            		.mapToInt(ele -> ele).toArray();

            // The selection is made on the FX thread through FxThread.
            FxThread.runNowOrWait(() -> {
            if (positions[0] == 0) {
              breakpointMenu.selectBp1();
            }
            else if (positions[0] == 1) {
              breakpointMenu.selectBp2();
            } else if (positions[0] == 2) {
              breakpointMenu.selectBp3();
            } else if (positions[0] == 3) {
              breakpointMenu.selectBp4();
            } else if (positions[0] == 4) {
              breakpointMenu.selectBp5();
            }
            });
            // @formatter:on
          }
          });
          processor.getOverlayLinesTab().endStep(this.getClass().getSimpleName());
          break;

        case LINEAR:
        case LAST_BASELINE:
        case NONE:
        case FROM_FILE:
        default:
          // The types with no preset search fall back to the middle preset.
          breakpointMenu.selectBp3();
          break;
      }
    }
    // The regional controls are restored after the preset selection; seeding before bindListeners
    // means no text or map listener reacts here.
    regionalSettingsField.setText((String) initialSettings.get("regionalSettings"));
    regionalCheckBox.setSelected((boolean) initialSettings.get("useRegionalBaseLine"));

    // The combo row sits above the find button, the regional controls sit below them, and both are
    // inside a titled group placed to the right of the explanatory text.
    VBox leftPane = new VBox(scale(1.0), modeLine, findButton);
    leftPane.setAlignment(Pos.BASELINE_RIGHT);
    leftPane.setMinWidth(Double.NEGATIVE_INFINITY);
    final var regionalLine = new VBox(scale(0.5), regionalCheckBox, regionalSettingsField);
    regionalLine.setAlignment(Pos.BASELINE_LEFT);
    regionalLine.setMinWidth(Double.NEGATIVE_INFINITY);
    // manage margins
    VBox.setMargin(regionalCheckBox,
        new Insets(scale(0.5), scale(0.0), scale(0.0), scale(0.0)));
    TitledBorderPane cell = new TitledBorderPane(Messages.baselineTabAutoBaselineGroupTitle$,
        new VBox(leftPane, regionalLine));
    cell.setGroupPadding(new Insets(scale(1.5), scale(2.5), scale(2), scale(2.5)));

    var cell1 = new StackPane(label);
    // Both the text and the group grow horizontally inside the row, and each has its own side
    // margins.
    HBox.setHgrow(cell1, Priority.ALWAYS);
    HBox.setHgrow(cell, Priority.ALWAYS);
    HBox.setMargin(cell1, new Insets(0, scale(1), 0, scale(1)));
    HBox.setMargin(cell, new Insets(0, scale(2), 0, scale(1)));

    var content = new HBox(cell1, cell);
    content.setAlignment(Pos.CENTER);
    // In JavaFX, Double.NEGATIVE_INFINITY is USE_PREF_SIZE, so the row does not stretch vertically
    // beyond its preferred height.
    content.setMaxHeight(Double.NEGATIVE_INFINITY);
    setContent(content);

    // Depends on the menu's showing state as well, but its value depends only on the type: the
    // regional controls are visible just for Whittaker and BXR.
    visibleBinding = new ObjectBinding<Boolean>() {
      {
        super.bind(breakpointMenu.showingProperty(), modeCombo.valueProperty());
      }

      @Override
      protected Boolean computeValue() {
        BaselineType type = modeCombo.getValue();
        return isLambdaSpline(type);
      }
    };

    regionalSettingsField.visibleProperty().bind(visibleBinding);
    regionalCheckBox.visibleProperty().bind(visibleBinding);
  }

  /**
   * Hook up listeners to the model
   */
  private void bindListeners() {

    ProcessorModule module = getModulet().getApp();
    Spectrum2 spectrum = module.getOverlayLinesTab().getSpectrum();
    // Add a listener to the regional settings field
    regionalTextListener = (obv, ov, nv) -> {
      // updatingFlag keeps this put from firing the map listener's re-baseline. updateStatusAndOkButton still
      // runs so the error status follows each keystroke.
      updatingFlag = true;
      if (regionalSettingsField.isValid()) {
        breakpointMenu.getSettings().put("regionalSettings", nv);
      }
      updatingFlag = false;
      updateStatusAndOkButton();
    };
    regionalSettingsField.textProperty().addListener(regionalTextListener);

    // Leaving the field reverts to the initial model and then fires the find button, so the
    // baseline is recomputed with the regional settings as they now stand. Gaining focus does
    // nothing.
    focusListener = new ChangeListener<Boolean>() {
      /**
       * When the focus is lost on the regional setting field, the saved/previous settings will be
       * used to perform a new baseline correction
       */
      @Override
      public void changed(ObservableValue<? extends Boolean> obv, Boolean wasFocused,
          Boolean isFocused) {
        if (!isFocused) {
          reloadBaseline();
          findButton.requestFocus();
          findButton.fire();
        }
      }
    };
    regionalSettingsField.focusedProperty().addListener(focusListener);

    documentButton.setOnAction(event -> {
      module.runTask(new LoadBaselineTask(true, null));
    });

    // One inline CSS style is shared by every tooltip on this pane, and each tooltip waits two
    // seconds before it appears.
    final var tooltipStyleAttributes = "\n    -fx-border-width: 5px;\n    -fx-font-size: 14px ;\n    -fx-background-radius: 4;\n    -fx-border-radius: 4;\n";

    Tooltip loadBC = new WrappingTooltip(Messages.baselineLoadingToolTip$);
    loadBC.setShowDelay(Duration.seconds(2));
    loadBC.setStyle(tooltipStyleAttributes);
    documentButton.setTooltip(loadBC);

    Tooltip regionalTip = new WrappingTooltip(Messages.baselineRegionalToolTipLabel$);
    regionalTip.setShowDelay(Duration.seconds(2));
    regionalTip.setStyle(tooltipStyleAttributes);
    regionalCheckBox.setTooltip(regionalTip);

    // The text is copied under the flag so that step alone does not re-baseline; the unflagged
    // write of the checkbox state is what lets settingsChangeListener recompute.
    regionalCheckBox.setOnAction(event -> {
      updatingFlag = true;
      breakpointMenu.getSettings().put("regionalSettings", regionalSettingsField.getText());
      updatingFlag = false;
      breakpointMenu.getSettings().put("useRegionalBaseLine", regionalCheckBox.isSelected());
    });

    // Compute a baseline for the selected mode, or reset when the computed one is already applied
    findButton.setOnAction(event -> {
      // Skips the click while a programmatic settings update is in progress.
      if (updatingFlag) {
        return;
      }
      // With a computed baseline already applied, the button acts as reset and reverts to the
      // initial model instead of computing again.
      if (isComputedBaselineApplied()) {
        reloadBaseline();
        return;
      }

      BaselineType type = modeCombo.getValue();
      Map<String, Object> settings = breakpointMenu.getSettingsMap();
      switch (type) {
      case WHITTAKER_SPLINE:
      case BXR_SPLINE:
      case CMX_SPLINE:
        // The three spline types compute in a background task, using a config built from the
        // current type and the menu's settings map at the moment of the click.
        module.runTask(new AutoBaselineTask(
            () -> BaselineCorrector.autoBaseline(new BaselineConfig(type, settings), spectrum)));
        break;

      case LINEAR:
        // The linear baseline is computed at once on the FX thread; storing it in currentBaseline
        // makes isComputedBaselineApplied true, so the button turns into reset.
        currentBaseline = BaselineCorrector.linearBaseline(spectrum);
        if (getModulet().getInitialModel().equals(currentBaseline)) {
          updateButtons();
        }
        getModulet().setModelUndoable(currentBaseline, true);
        module.getStatusPanel().setMessage(Messages.baselineTabLinearStatusText$);
        break;

      // No computation happens here for these two modes; their loading is started from the combo
      // handler and the document button.
      case LAST_BASELINE:
        break;

      case FROM_FILE:
        break;

      // NONE is left out of the combo's item list, and the remaining types are handled above.
      case NONE:
      default:
        throw new IllegalStateException(); // can not happen
      }
    });

    /*
     * DEFAULT CHANGE is only triggered when the select item is changed in the mode pull down
     * So when the same item is selected, it is not considered the same as previous.
     */
    modeCombo.setOnAction(event -> {
      BaselineType type = modeCombo.getValue();

      switch (type) {
      case WHITTAKER_SPLINE: {
        // Whittaker and BXR have different lambda ranges, so the regional field's bounds are reset
        // with the same 1000-fold widening used in the constructor.
        var range = new DoubleRange(BaselineCorrector.whittakerLambdaMin / 1000.0,
            BaselineCorrector.whittakerLambdaMax * 1000.0);
        regionalSettingsField.setBounds(range);
        regionalSettingsField.setText(regionalSettingsField.getText());
        reloadBaseline();
        break;
      }

      case BXR_SPLINE: {
        var range = new DoubleRange(BaselineCorrector.bxrLambdaMin / 1000.0,
            BaselineCorrector.bxrLambdaMax * 1000.0);
        regionalSettingsField.setBounds(range);
        regionalSettingsField.setText(regionalSettingsField.getText());
        reloadBaseline();
        break;
      }

      case LAST_BASELINE:
        updateButtons();
        // Stored breakpoints are loaded only when the preference has been set away from its
        // default; the menu is then set to its last-used entry.
        if (!Prefs.isUsingDefault("platform.baseline.correction.lastused.breakpoints")) {
          module.runTask(new LoadBaselineTask(false, null));
        }
        breakpointMenu.selectLastUsed();
        break;

      case FROM_FILE:
        // Opens the file chooser, because no path is passed, and applies the baseline found in the
        // chosen CNX file.
        module.runTask(new LoadBaselineTask(true, null));
        break;

      case NONE:
        reloadBaseline();
        break;

      case LINEAR:
      default:
        reloadBaseline();
        break;
      }
    });

    settingsButton.setOnAction(event -> {
      if (breakpointMenu.isShowing()) {
        breakpointMenu.hide();
      } else {
        // Shown below the settings button with no offset; a second click hides it again.
        breakpointMenu.show(settingsButton, Side.BOTTOM, 0, 0);
      }
    });

    Tooltip changeMode = new WrappingTooltip(Messages.bcTypeToolTipTitle$);
    changeMode.setShowDelay(Duration.seconds(2));
    changeMode.setStyle(tooltipStyleAttributes);
    modeCombo.setTooltip(changeMode);

    Tooltip changeBPMenu = new WrappingTooltip(Messages.bcSettingToolTipTitle$);
    changeBPMenu.setShowDelay(Duration.seconds(2));
    changeBPMenu.setStyle(tooltipStyleAttributes);
    settingsButton.setTooltip(changeBPMenu);

    // INFO: If the baseline constant settings map changes, perform a re-baseline
    settingsChangeListener = new MapChangeListener<String, Object>() {
      @Override
      public void onChanged(Change<? extends String, ? extends Object> change) {
        if (updatingFlag) {
          return;
        }
        reloadBaseline();
        findButton.fire();
      }
    };
    breakpointMenu.getSettings().addListener(settingsChangeListener);

    final ManagedStage window = getModulet().getApp().getWindow();
    // While the window content pane is disabled, every menu item with text is disabled too, except
    // an item titled Custom in any letter case. Items with null text are left alone.
    disableListener = (obv, ov, nv) -> {
      breakpointMenu.getItems().forEach(i -> {
        if (i.getText() != null && !i.getText().equalsIgnoreCase("Custom")) {
          i.setDisable(nv);
        }
      });
    };
    window.getContentPane().disabledProperty().addListener(disableListener);

    // Runs when OK fires and stores the type value, the encoded settings and the current model's
    // breakpoints encoded against the captured spectrum; these are the preferences
    // LoadBaselineTask reads back.
    saveHandler = (event) -> {
      Prefs.setValue("processor.baseline.correction.bctype", modeCombo.getValue().getValue());
      Prefs.setValue("processor.baseline.correction.bcsettings",
          BaselineCorrector.encodeSettings(breakpointMenu.getSettingsMap()));
      Prefs.setValue("platform.baseline.correction.lastused.breakpoints", BaselineCorrector
          .encodeBreakPoints(getModulet().getCurrentModel(), spectrum));
    };

    getOkButton().addEventHandler(ActionEvent.ACTION, saveHandler);

    DragDropHandler dragHandler = new DragDropHandler(false, FileType.CNX.getExtension()) {
      @Override
      protected void onFilesDropped(List<Path> files) {
        // Exactly one CNX file must be among the dropped files; other file types are ignored, so
        // one CNX plus a text file still loads, while two CNX files give a warning.
        if (files.stream().filter(FileType.CNX::matchesFile).count() == 1) {
          files.stream().filter((FileType.CNX::matchesFile)).findFirst()
              .ifPresent(BaselineCorrectionPane.this::loadBaselineFile);
        } else {
          MessageDialog.showWarning(module.getWindow(), Messages.baselineDNDSingleOnlyWarning$,
              Messages.baselineDNDSingleTitle$, true);
        }
      }
    };
    setOnDragOver(dragHandler);
    setOnDragDropped(dragHandler);
  }


  // @formatter:on
  private void reloadBaseline() {
    // Reverting to the initial model and clearing currentBaseline means
    // isComputedBaselineApplied returns false, so the next find click computes again.
    getModulet().setModelUndoable(getModulet().getInitialModel(), true);
    currentBaseline = null;
    updateButtons();
  }

  /**
   * Remove all listeners from all child nodes
   */
  private void removeListeners() {
    findButton.setOnMousePressed(null);
    findButton.setOnAction(null);
    documentButton.setOnAction(null);
    breakpointMenu.getSettings().removeListener(settingsChangeListener);
    regionalCheckBox.setOnAction(null);

    // Remove any listeners on the content pane
    getModulet().getApp().getWindow().getContentPane().disabledProperty()
        .removeListener(disableListener);

    // Remove the handler that saves the baseline preferences
    getOkButton().removeEventHandler(ActionEvent.ACTION, saveHandler);

    // Remove listener on the regional settings field and reset the handler
    regionalSettingsField.textProperty().removeListener(regionalTextListener);
    regionalSettingsField.focusedProperty().removeListener(focusListener);
    regionalSettingsField.setOnKeyPressed(null);
  }

  /**
   * Used by the drop handler; a non-null path skips the file chooser.
   */
  private void loadBaselineFile(Path controlFile) {
    getModulet().getApp().runTask(new LoadBaselineTask(true, controlFile));
  }

  /**
   * Loads breakpoints either from a CNX file, chosen in a dialog when the path is null, or from
   * the three baseline preferences, and applies them on the FX thread.
   */
  private final class LoadBaselineTask extends BackgroundTask {

    private final boolean fromFile;
    private final Path file;

    private LoadBaselineTask(boolean fromCnxFile, Path cnxFile) {
      super(false, false);
      this.fromFile = fromCnxFile;
      this.file = cnxFile;
    }

    @Override
    public void run() {
      super.run();

      ProcessorModule module = getModulet().getApp();
      Spectrum2 spectrum = module.getOverlayLinesTab().getSpectrum();

      // Starts as EMPTY so that the finally block can always close a handle, even when no progress
      // dialog was created.
      ProgressHandle handle = ProgressHandle.EMPTY;
      try {
        // When loading from a CNX file, check that the file can be opened,
        // otherwise report the error
        String encodedBP = null;
        BaselineConfig bcConfiguration = null;
        ProcessorWindow window = getModulet().getApp().getWindow();

        // If the chooser is cancelled, the file cannot be opened or it holds no baseline,
        // encodedBP stays null and the code falls to the branch that resets the combo.
        if (fromFile) {
          Path oldCNX = file;
          if (file == null) {
            FileDialog browser = new FileDialog(module.getDefaultDirectory());
            browser.setTitle(Messages.baselineImportChooserTitle$);
            browser.getFilters().add(FileDialog.cnxFilter);
            browser.setSelectedFilter(FileDialog.cnxFilter);
            oldCNX = browser.chooseOpenFile(module.getWindow());
          }

          if (oldCNX != null) {
            // INFO: Check the CNX file status to make sure we can open it
            final var status = CnxFiles.checkStatus(oldCNX);
            if (status == OpenResult.SUCCESS) {
              handle = ProgressHandle.create(Messages.baselineLoadingDelayDialogTitle$,
                  module.getWindow());

              // INFO: Read the spectrum from the selected CNX profile
              Spectrum2 old = new Spectrum2(CnxFiles.readSpectrum(oldCNX));
              old.load(false, true);

              // The first BaselineCorrection in the file's effect history is used; the total count
              // is taken only to warn when there are several.
              Optional<CorrectionFilter> match = old.getEffectHistory().stream()
                  .filter(node -> node instanceof BaselineCorrection)
                  .findFirst();

              BaselineCorrection baseLine = (BaselineCorrection) (match.orElse(null));
              final var foundMatches = old.getEffectHistory().stream()
                  .filter(node -> node instanceof BaselineCorrection);

              // The stream is used once here, by toArray, to count the matches.
              int nMatches = foundMatches.toArray().length;
              if (baseLine != null) {
                encodedBP = BaselineCorrector.encodeBreakPoints(baseLine, old);
                bcConfiguration = baseLine.getInterpolation();
                // Marks the loaded config as using custom breakpoints rather than a preset count.
                bcConfiguration.getSettings().put("useCustomBPKey", true);

                // warn if several baselines stored inside the .cnx file
                if (nMatches > 1) {
                  MessageDialog.showWarning(window, Messages.severalBaselinesFound$,
                      Messages.severalBaselinesTitle$, true);
                }
              } else {
                MessageDialog.showError(window, Messages.noBaselineFound$,
                    Messages.noBaseLineTitle$, true);
              }
            } else {
              OpenResult.reportError(status, window);
              setCancelled(true);
            }
          }
        } else {
          handle = ProgressHandle.create(Messages.baselineFromPrefsDelayDialogTitle$,
              module.getWindow());
          // Rebuilds the last saved type and its settings from the preferences written by
          // saveHandler.
          final var type = BaselineType
              .fromValue(Prefs.getString("processor.baseline.correction.bctype"));
          // INFO: Parse the settings stored for the last used baseline type
          Map<String, Object> value = BaselineCorrector.parseSettings(type,
              Prefs.getString("processor.baseline.correction.bcsettings"));

          // INFO: Set the custom breakpoint flag
          value.put("useCustomBPKey", true);
          bcConfiguration = new BaselineConfig(type, value);
          encodedBP = Prefs.getString("platform.baseline.correction.lastused.breakpoints");
        }

        if (encodedBP == null) {
          // Nothing was loaded, so the combo is set back to the current model's type on the FX
          // thread, with the change bracketed by begin and end steps on the overlay tab.
          BaselineType type = getModulet().getCurrentModel().getInterpolation().getType();
          module.getOverlayLinesTab().beginStep(this.getClass().getName());
          FxThread.runNowOrWait(() -> {
            modeCombo.setValue(type);
          }); // trigger reload baseline
          module.getOverlayLinesTab().endStep(this.getClass().getName());
        } else {
          // The flag is unboxed, so the loaded settings must hold "useRegionalBaseLine".
          boolean regional = (boolean) bcConfiguration.getSettings().get("useRegionalBaseLine");
          // This is applied on the FX thread through FxThread.
          FxThread.runNowOrWait(() -> regionalCheckBox.setSelected(regional));
          // The breakpoints are applied to the current spectrum, not to the file's spectrum; a
          // null result means they do not fit and an error is shown.
          BaselineCorrection baseLine = BaselineCorrector.baselineFromBreakPoints(spectrum,
              bcConfiguration, encodedBP);
          if (baseLine == null) {
            MessageDialog.showError(module.getWindow(), Messages.incompatibleBaselineFound$,
                Messages.incompatibleBaselineTitle$, true);
          } else {
            // Apply the baseline built from the breakpoints
            String myString = encodedBP;
            module.getOverlayLinesTab().beginStep(this.getClass().getName());
            FxThread.runNowOrWait(() -> {
              // The flag is held for the map writes below so that putAll does not start a
              // re-baseline through settingsChangeListener.
              updatingFlag = true;
              BaselineConfig settings = baseLine.getInterpolation();
              settings.getSettings().put("useCustomBPKey", true);
              settings.getSettings().put("breakPointsString", myString);
              // The preset breakpoint count of the loaded type is set to zero, and the breakpoint
              // string is stored alongside it.
              switch (settings.getType()) {
              case WHITTAKER_SPLINE:
                settings.getSettings().put("wh_spline.num.bp", 0);
                break;

              case BXR_SPLINE:
                settings.getSettings().put("bxr_spline.num.bp", 0);
                break;

              case CMX_SPLINE:
                settings.getSettings().put("spline.num.bp.windows", 0);
                break;

              default:
                break;
              }

              // retrieve baseline type associated to the .cnx file (or the one stored inside the preferences)
              modeCombo.setValue(settings.getType());
              breakpointMenu.getSettings().putAll(settings.getSettings());

              regionalSettingsField.setText((String) baseLine.getInterpolation().getSettings()
                  .get("regionalSettings"));

              // The loaded baseline becomes the model through an undoable change, and the status
              // panel reports the load.
              getModulet().setModelUndoable(baseLine, true);
              module.getStatusPanel().setMessage(Messages.baselineLoadedStatusMessage$);
              updatingFlag = false;
            });
            module.getOverlayLinesTab().endStep(this.getClass().getName());
          }
        }
      } catch (Throwable error) {
        // Any failure is logged rather than shown; the finally block still closes the progress
        // dialog.
        Log.printThrowable(error);
      } finally {
        handle.close();
      }
    }
  }

  /**
   * Runs the supplied baseline computation off the FX thread, then applies the result on it and
   * records it as currentBaseline.
   */
  private final class AutoBaselineTask extends BackgroundTask {

    private final Callable<BaselineCorrection> baselineSupplier;

    private AutoBaselineTask(Callable<BaselineCorrection> supplier) {
      super(false, false);
      this.baselineSupplier = supplier;
    }

    @Override
    public void run() {
      super.run();

      ProcessorModule module = getModulet().getApp();

      // With no spectrum, the task logs and returns before any step or progress dialog is started.
      if (module.getOverlayLinesTab().getSpectrum() == null) {
        Log.logObject("ERROR: no spectrum available to BC!");
        return;
      }

      ProgressHandle handle = ProgressHandle.EMPTY;
      try {
        module.getOverlayLinesTab().beginStep(this.getClass().getName());
        handle = ProgressHandle.create(Messages.baselineTabAutoDelayDialogText$,
            module.getWindow());
        BaselineCorrection baseLinePass = baselineSupplier.call();
        FxThread.runNowOrWait(() -> {
          currentBaseline = baseLinePass;
          // A result equal to the initial model only refreshes the buttons; any other result is
          // applied as an undoable model change. The status message is shown only for a non-null
          // result.
          if (getModulet().getInitialModel().equals(currentBaseline)) {
            updateButtons();
          } else {
            getModulet().setModelUndoable(currentBaseline, true);
          }
          if (baseLinePass != null) {
            module.getStatusPanel().setMessage(Messages.baselineTabSplineStatusText$);
          }
        });
      } catch (Throwable error) {
        Log.logObjectWithThrowable("unexpected error in auto baseline:", error);
      } finally {
        // The end step is in finally so that it pairs with the begin step even when the
        // computation throws.
        module.getOverlayLinesTab().endStep(this.getClass().getName());
        handle.close();
      }
    }
  }
}
