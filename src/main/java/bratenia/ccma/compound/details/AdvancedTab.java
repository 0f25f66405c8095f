/*
 * Edits a compound's CCID, its valid pH (a single value or a range, chosen with two radio
 * buttons), its pulse sequence and its UUID, and shows its creation time read-only. Typing in a
 * field only asks the dialog to refresh its status. An action event from a field, a radio toggle
 * or the generate button writes that value into the dialog's working model, then reloads every
 * control from the model through loadFromModel. The dialog calls validate, isModified and
 * applyToModel; applyToModel copies all fields into the working model when OK is pressed.
 * Listeners are attached in the constructor and removed in dispose.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.rangefield.IconTextField;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.rangefield.ValueConverter;
import bratenia.ccma.app.ui.controls.rangefield.conversion.ConversionStatus;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.DoubleRange;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class AdvancedTab extends DetailsTab {
  
  /**
   * Pattern comes from the message bundle; loadFromModel uses it to render the model's creation
   * time.
   */
  private final DateFormat dateFormat = new SimpleDateFormat(CustomizerMessages.compDetailsLastSaveDateFormat$);
  
  /**
   * Null is allowed because a blank field stands for a CCID of -1 in the model; applyToModel,
   * loadFromModel and the action handler all convert between the two.
   */
  private final NumberField ccidField = new NumberField(Ranges.POSITIVE_LONG_RANGE);
  private final RadioButton phRangeRadio = new RadioButton();
  private final NumberRangeField phRangeField = new NumberRangeField(Ranges.PH_VALUE_RANGE, 0.0d);
  private final RadioButton phSingleRadio = new RadioButton();
  private final NumberField phSingleField = new NumberField(Ranges.PH_VALUE_RANGE);
  private final StringField pulseSequenceField = new StringField(null, true);
  private final ValidatedTextField<UUID> uuidField = new UuidField();
  private final Button generateButton = new MnemonicButton(CustomizerMessages.compDetailsGenerateButtonText$);
  private final IconTextField lastSaveLabel = new IconTextField();
  /**
   * True while loadFromModel pushes model values into the controls; the action handler ignores
   * events while it is set, so a reload never writes back into the model.
   */
  private boolean updating = false;

  AdvancedTab(CompoundDetailsDialog dialog) {
    super(dialog);
    
    // Controls are built before any listener is attached. Values are filled in later, when the
    // dialog calls loadFromModel.
    initLayout();
    bindListeners();
  }
  
  @Override
  public void dispose() {
    // Listeners are removed before the base class clears its description bindings.
    unbindListeners();
    super.dispose();
  }

  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#getTitle()
   */
  @Override
  protected String getTitle() {
    return CustomizerMessages.compDetailsAdvancedTabTitleText$;
  }
  
  private void initLayout() {
    // Create controls
    ccidField.setPrefColumnCount(20);
    ccidField.nullAllowedProperty().set(true);
    pulseSequenceField.setPrefColumnCount(20);
    ToggleGroup group = new ToggleGroup();
    group.getToggles().addAll(phRangeRadio, phSingleRadio);
    // The pH mode is chosen only here, from the model's range. For example, 7.0 to 7.0 has length
    // 0, so the single radio is selected; 6.0 to 8.0 selects the range radio. After this, only the
    // user's toggles change the mode.
    boolean isSingle = getModel().getRange().length() == 0.0d;
    phSingleRadio.setSelected(isSingle);
    phRangeRadio.setSelected(!isSingle);
    phSingleField.setPrefColumnCount(6);
    lastSaveLabel.setEditable(false);
    lastSaveLabel.setPrefColumnCount(18);
    uuidField.setPrefColumnCount(24);
    
    // Assemble control panel
    phSingleField.disableProperty().bind(phRangeRadio.selectedProperty());
    phRangeField.disableProperty().bind(phSingleRadio.selectedProperty());
    
    // An empty pane that takes all spare width, pushing the field to the right edge so the fields
    // line up under each other.
    Pane gap = new Pane();
    HBox.setHgrow(gap, Priority.ALWAYS);
    HBox ccidPanel = new HBox(UiScale.scale(1), new Label(CustomizerMessages.compDetailsCCIDLabelText$),
        gap, ccidField);
    ccidPanel.setAlignment(Pos.CENTER_LEFT);
    
    gap = new Pane();
    HBox.setHgrow(gap, Priority.ALWAYS);
    HBox pulsePanel = new HBox(UiScale.scale(1), new Label(CustomizerMessages.compDetailsPulseSequenceLabelText$),
        gap, pulseSequenceField);
    pulsePanel.setAlignment(Pos.CENTER_LEFT);
    
    // Layout the valid PH values using a panel for each radio button and field
    HBox singlePanel = new HBox(UiScale.scale(0.5d), phSingleRadio, phSingleField);
    HBox rangePanel = new HBox(UiScale.scale(0.5d), phRangeRadio, phRangeField);
    singlePanel.setAlignment(Pos.BASELINE_LEFT);
    rangePanel.setAlignment(Pos.BASELINE_LEFT);
    
    gap = new Pane();
    HBox.setHgrow(gap, Priority.ALWAYS);
    HBox phValidPanel = new HBox(UiScale.scale(1), 
        new Label(CustomizerMessages.compDetailsPHRangeLabelText$), gap, 
        new HBox(UiScale.scale(3), singlePanel, rangePanel));
    phValidPanel.setAlignment(Pos.CENTER_LEFT);
    
    // If the user clicks on the disabled field, fire off the mouse event to the radio button.
    singlePanel.addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {
      
      public void handle(MouseEvent event) {
        if (phSingleField.isDisable()) {
          Event.fireEvent(phSingleRadio, event);
          // The field is checked again because the forwarded event may have selected the radio,
          // and through the disable binding that enables the field; focus then moves into it.
          if (! phSingleField.isDisable()) {
            phSingleField.requestFocus();
          }
        }
      }
      
    });
    
    rangePanel.addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {
      
      public void handle(MouseEvent event) {
        if (phRangeField.isDisable()) {
          Event.fireEvent(phRangeRadio, event);
          if (! phRangeField.isDisable()) {
            phRangeField.requestFocus();
          }
        }
      }
      
    });
    
    VBox controlPanel = new VBox(UiScale.scale(1), ccidPanel, pulsePanel, phValidPanel);
    
    // Layout the read-only values and buttons using a two-column grid
    GridPane advancedPanel = new GridPane();
    advancedPanel.setHgap(UiScale.scale(1));
    advancedPanel.setVgap(UiScale.scale(1));
    
    advancedPanel.add(new Label(CustomizerMessages.compDetailsLastSaveLabelText$), 0, 0);
    // Negative infinity is the Region.USE_PREF_SIZE value, so the field stays at its preferred
    // width instead of stretching across the growing second column.
    lastSaveLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
    advancedPanel.add(lastSaveLabel, 1, 0);
    
    advancedPanel.add(new Label(CustomizerMessages.compDetailsUUIDLabelText$), 0, 1);
    advancedPanel.add(uuidField, 1, 1);
    // The button sits in the value column under the UUID field, so the right alignment below
    // places it at the right edge.
    advancedPanel.add(generateButton, 1, 2);
    
    // Set the column constraints - force the generate button to the right
    ColumnConstraints buttonCol = new ColumnConstraints();
    buttonCol.setHalignment(HPos.RIGHT);
    buttonCol.setHgrow(Priority.ALWAYS);
    // The label column keeps default constraints. Only the value column grows and right-aligns its
    // contents.
    advancedPanel.getColumnConstraints().addAll(new ColumnConstraints(), buttonCol);
    
    // Force the description pane to expand to consume any remaining vertical space
    Pane descriptionPane = getDescriptionPane();
    VBox.setVgrow(descriptionPane, Priority.ALWAYS);
    
    // Arrange control panel, below grid with advanced details, and description pane (will be hidden).
    VBox pagePanel = new VBox(UiScale.scale(3), controlPanel, advancedPanel, descriptionPane);
    this.getChildren().add(pagePanel);
    
    // Apply help text descriptions of controls
    bindDescription(ccidField, CustomizerMessages.compDetailsCCIDDescription$);
    // Both pH radios and both pH fields share one description, so the same help text shows
    // whichever of the four has focus.
    bindDescription(phRangeRadio, CustomizerMessages.compDetailsValidPHDescription$);
    bindDescription(phRangeField, CustomizerMessages.compDetailsValidPHDescription$);
    bindDescription(phSingleRadio, CustomizerMessages.compDetailsValidPHDescription$);
    bindDescription(phSingleField, CustomizerMessages.compDetailsValidPHDescription$);
    bindDescription(pulseSequenceField, CustomizerMessages.compDetailsPulseSequenceDescription$);
    bindDescription(lastSaveLabel, CustomizerMessages.compDetailsLastSaveDescription$);
    bindDescription(uuidField, CustomizerMessages.compDetailsUUIDDescription$);
    bindDescription(generateButton, CustomizerMessages.compDetailsUUIDDescription$);
  }
  
  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#validate()
   */
  @Override
  protected StatusMessage validate() {
    // Checks run in a fixed order and only the first problem is reported: CCID, then UUID, then
    // whichever pH control the selected radio makes active, then the CCID warning. A null result
    // means nothing to report.
    StatusMessage result = null;
    // The value is null when the field is blank; a blank CCID skips the warning check below.
    Number ccid = ccidField.getValue();
    if (! ccidField.isValid()) {
      result = new StatusMessage(ccidField.getErrorMessage(false), MessageLevel.ERR);
    } else if (! uuidField.isValid()) {
      result = new StatusMessage(uuidField.getErrorMessage(false), MessageLevel.ERR);
    } else if (phSingleRadio.isSelected() && ! phSingleField.isValid()) {
      result = new StatusMessage(phSingleField.getErrorMessage(false), MessageLevel.ERR);
    } else if (! phSingleRadio.isSelected() && ! phRangeField.isRangeValid()) {
      result = new StatusMessage(phRangeField.getStatusText(false), MessageLevel.ERR);
    } else if (ccid != null && ccid.longValue() < 100000L
        && ! getModel().hasBrateniaId()) {
      result = new StatusMessage(CustomizerMessages.printf(
          CustomizerMessages.compDetailsBrateniaIDStatus$, 100000L), MessageLevel.WARN);
    }
    
    return result;
  }
  
  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#isModified(bratenia.ccma.compound.Compound)
   */
  @Override
  protected boolean isModified(Compound compound) {
    // Returns true if any field differs from the given compound.
    boolean result = false;
    Long ccid = (Long) ccidField.getValue();
    if (ccid != null && compound.getCcid() != ccid.longValue()) {
      result = true;
    }
    // A blank field equals a compound CCID of -1. For example, a blank field against a CCID of 42
    // counts as modified, while blank against -1 does not.
    if (ccid == null && compound.getCcid() != -1) {
      result = true;
    }
    // A null range, for example single mode with an empty single field and an empty range field,
    // is never counted as a pH change.
    DoubleRange range = getSelectedRange();
    result |= (range != null && ! compound.getRange().equals(range));
    result |= ! ObjectUtils.areEqual(pulseSequenceField.getValue(), compound.getPulseSequence());
    result |= ! ObjectUtils.areEqual(uuidField.getValue(), compound.getUuid());
    return result;
  }
  
  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#applyToModel()
   */
  @Override
  protected void applyToModel() {
    Long ccid = (Long) ccidField.getValue();
    if (ccid == null) {
      // A blank CCID is stored as -1, the same value loadFromModel turns back into a blank field.
      ccid = -1l;
    }
    getModel().setCcid(ccid);
    getModel().setRange(getSelectedRange());
    getModel().setPulseSequence(pulseSequenceField.getValue());
    getModel().setUuid(uuidField.getValue());
  }
  
  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#loadFromModel()
   */
  @Override
  protected void loadFromModel() {
    // The flag is set first so that action events raised by the setValue calls below are ignored
    // by the action handler.
    updating = true;
    uuidField.setValue(getModel().getUuid());
    // Shows the model's creation time, formatted with the bundle's date pattern.
    lastSaveLabel.setText(dateFormat.format(new Date(getModel().getCreationTime())));
    long ccid = getModel().getCcid();
    if (ccid == -1l) {
      ccidField.setValue((Number)null);
    } else {
      ccidField.setValue(ccid);
    }
    
    DoubleRange range = getModel().getRange().toDoubleRange();
    // The mode comes from the radio state, not from the range length. In single mode a range of
    // 6.5 to 8.0 shows 6.5 in the single field, and the range field is emptied.
    if (phSingleRadio.isSelected()) {
      phSingleField.setValue(range.lowerValue());
      // Null is allowed on the inactive field before it is cleared, and forbidden on the active
      // field after it is filled, so neither field rejects the value it is given.
      phSingleField.nullAllowedProperty().set(false);
      phRangeField.nullAllowedProperty().set(true);
      phRangeField.setValue((DoubleRange)null);
    } else {
      phSingleField.nullAllowedProperty().set(true);
      phSingleField.setValue((Number)null);
      phRangeField.setValue(range);
      phRangeField.nullAllowedProperty().set(false);
    }
    
    pulseSequenceField.setValue(getModel().getPulseSequence());
    updating = false;
    // The status is refreshed after the flag is cleared so the dialog's OK state matches the
    // reloaded values.
    getDialog().refreshStatus();
  }
  
  /**
   * Gets the DoubleRange represented by the controls in the UI.
   *
   * @return the range
   */
  private DoubleRange getSelectedRange() {
    // In single mode with a value v, the result is the zero-length range v to v; for example, 7.2
    // becomes 7.2 to 7.2, which initLayout reads as single mode. In range mode, or when the single
    // field is empty, the range field's value is returned, which may be null.
    DoubleRange result = null;
    if (phSingleRadio.isSelected() && phSingleField.getValue() != null) {
      double phValue = phSingleField.getValue().doubleValue();
      result = new DoubleRange(phValue, phValue);
    } else {
      result = (DoubleRange) phRangeField.getValue();
    }
    return result;
  }

  private ChangeListener<String> changeListener;

  private final void bindListeners() {
    // Listen for changes
    changeListener = (observable, oldValue, newValue) -> {
        getDialog().refreshStatus();
    };
    ccidField.textProperty().addListener(changeListener);
    phSingleField.textProperty().addListener(changeListener);
    phRangeField.summaryProperty().addListener(changeListener);
    pulseSequenceField.textProperty().addListener(changeListener);
    uuidField.textProperty().addListener(changeListener);
    
    // Listen for action performed
    ActionHandler actionHandler = event -> {
        Object source = event.getSource();
        // The event source picks the one model property to update. The reload that follows then
        // reformats every field from the model.
        if (! updating) {
          if (source == phRangeField || source == phSingleField) {
            getModel().setRange(getSelectedRange());
          } else if (source == ccidField) {
            Long ccid = (Long) ccidField.getValue();
            if (ccid == null) {
              ccid = -1l;
            }
            getModel().setCcid(ccid);
          } else if (source == pulseSequenceField) {
            getModel().setPulseSequence(pulseSequenceField.getValue());
          } else if (source == uuidField) {
            getModel().setUuid(uuidField.getValue());
          }
          loadFromModel();
        }
    };
    ccidField.setOnAction(actionHandler);
    phSingleField.setOnAction(actionHandler);
    phRangeField.setActionHandler(actionHandler);
    pulseSequenceField.setOnAction(actionHandler);
    uuidField.setOnAction(actionHandler);
    
    // Handle the radio buttons
    ActionHandler toggleHandler = event ->
      {
        // This runs after the radio has switched. Switching to single while the single field is
        // empty and the range field holds 6.0 to 8.0 falls back to that range. The model keeps it,
        // and the reload shows 6.0 in the single field. A null range leaves the model unchanged.
        DoubleRange range = getSelectedRange();
        if (range != null) {
          getModel().setRange(range);
        }
        loadFromModel();
    };
    phRangeRadio.setOnAction(toggleHandler);
    phSingleRadio.setOnAction(toggleHandler);
    
    // Handle the generate button
    generateButton.setOnAction(actionEvent -> {
      // The new UUID goes into the model first; the reload then shows it in the field.
      getModel().setUuid(UUID.randomUUID());
      loadFromModel();
    });
  }
  
  private final void unbindListeners() {
    // Removes exactly the listeners and handlers that bindListeners installed.
    ccidField.textProperty().removeListener(changeListener);
    phSingleField.textProperty().removeListener(changeListener);
    phRangeField.summaryProperty().removeListener(changeListener);
    pulseSequenceField.textProperty().removeListener(changeListener);
    uuidField.textProperty().removeListener(changeListener);
    ccidField.setOnAction(null);
    phSingleField.setOnAction(null);
    phRangeField.setActionHandler((EventHandler) null);
    pulseSequenceField.setOnAction(null);
    uuidField.setOnAction(null);
    phRangeRadio.setOnAction(null);
    phSingleRadio.setOnAction(null);
    generateButton.setOnAction(null);
  }
  
  /**
   * A control that allows editing a UUID string
   */
  private static class UuidField extends ValidatedTextField {
    private UuidField() {
      super();
      // Starts with no UUID. loadFromModel later sets the model's value.
      initialize((UUID)null);
    }
    
    @Override
    protected ValueConverter<UUID> createConverter() {
      return new ValueConverter<UUID>() {
        @Override
        public ConversionResult<UUID> parse(String text) {
          ConversionResult<UUID> result;
          try {
            // Any text UUID.fromString cannot parse, such as "abc", is caught and gives a null
            // value marked INVALID.
            UUID value = UUID.fromString(text);
            result = new ConversionResult<>(value, ConversionStatus.VALID);
          } catch (Throwable t) {
            result = new ConversionResult<UUID>(null, ConversionStatus.INVALID);
          }
          return result;
        }
        @Override
        public String format(UUID value) {
          // A null UUID is shown as an empty field.
          String text = "";
          if (value != null) {
            text = value.toString();
          }
          return text;
        }
      };
    }
    
    protected UUID generateUuid() {
      return UUID.randomUUID();
    }
    
    @Override
    public String getErrorMessage(boolean withCause) {
      // The message is empty while the text parses; otherwise the bundle's bad-UUID text is
      // returned.
      return isValid() ? "" : CustomizerMessages.compDetailsBadUUIDText$;
    }
    
    @Override
    protected Object defaultValue() {
      // Each call returns a freshly generated random UUID.
      return generateUuid();
    }
  }

}
