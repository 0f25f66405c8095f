/*
 * Lets the user pick one batch edit operation from seven radio buttons, two of which carry an
 * input: a colour picker for the colour operation and a scale factor field for concentration
 * scaling. A shared action handler turns the selected button into an Operation and stores it in
 * the shared BatchSettings model. Changes to the operation, custom colour or scale amount in the
 * model call refreshSelection, which selects the matching button, reloads both inputs and
 * revalidates. validateScale decides page completion, blocking it only when scaling is chosen and
 * the factor is missing, invalid or exactly 1.0. The model's operation must be one of the seven
 * edit operations, since refreshSelection throws for any other.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;

/**
 * Wizard page: Edit Operation choice.
 */
final class OperationChoiceStep extends WizardPage<BatchSettings> {

  private final RadioButton starButton;

  private final RadioButton pinButton;

  private final RadioButton colorButton;

  private final RadioButton scaleConcButton;

  private final RadioButton clearButton;

  private final RadioButton concLockButton;
  private final RadioButton peakAnnotationsButton;

  /**
   * Colour for the COLOR operation; enabled only while colorButton is selected.
   */
  private final ColorPickerButton colorPicker;

  /**
   * Scale factor for SCALE_CONC, bounded by Ranges.RANGE_0_999999 and enabled only while
   * scaleConcButton is selected.
   */
  private final NumberField scaleField;

  private StateListener optionsListener;

  private ChangeListener<String> textListener;


  /**
   * Constructor.
   *
   * @param wizard Wizard containing this page.
   */
  public OperationChoiceStep(Wizard<BatchSettings> wizard) {

    super( "chooseOperation", wizard, bratenia.ccma.profiler.ProfilerMessages.batchEditWiz2Summary$ );

    starButton = new RadioButton( ProfilerMessages.batchEditWiz2starCheckbox$ );
    pinButton = new RadioButton( ProfilerMessages.batchEditWiz2PinCheckbox$ );
    colorButton = new RadioButton( ProfilerMessages.batchEditWiz2colorCheckbox$ );
    scaleConcButton = new RadioButton( ProfilerMessages.batchEditWiz2scaleConcCheckbox$ );
    clearButton = new RadioButton( ProfilerMessages.batchEditWiz2clearCheckbox$ );
    concLockButton = new RadioButton( ProfilerMessages.batchEditWiz2ConcLockCheckbox$ );
    peakAnnotationsButton = new RadioButton( ProfilerMessages.batchEditWiz2PeakAnnotationsCheckbox$ );
    colorPicker = new ColorPickerButton();
    scaleField = new NumberField( Ranges.RANGE_0_999999 );

    // The toggle group keeps at most one of the seven buttons selected, which the handler's
    // if-chain relies on.
    ToggleGroup options = new ToggleGroup();
    options.getToggles().addAll( concLockButton, starButton, peakAnnotationsButton, pinButton, colorButton, scaleConcButton,
          clearButton );

    buildUi();
    bindListeners();
    // Loads the model's current operation, colour and scale into the controls and sets the initial
    // completion state.
    refreshSelection();
  }

  @Override
  protected void onDispose() {

    unbindListeners();
  }

  /**
   * Construct UI componentRoot.
   */
  private void buildUi() {

    // These bindings keep each input disabled unless its own operation is selected, so the
    // controls follow the selection without handler code.
    colorPicker.disableProperty().bind( colorButton.selectedProperty().not() );
    scaleField.disableProperty().bind( scaleConcButton.selectedProperty().not() );

    GridPane gridPane = new GridPane();
    gridPane.setHgap( UiScale.scale( 3 ) );
    gridPane.setVgap( UiScale.scale( 2 ) );
    // Fixed heights cover rows 0 to 2 only; rows 3 and 4 of the left column use default sizing.
    gridPane.getRowConstraints().addAll( new RowConstraints( UiScale.scale( 2 ) ), new RowConstraints( UiScale.scale( 2 ) ),
          new RowConstraints( UiScale.scale( 2 ) ) );

    // Left column
    gridPane.add( starButton, 0, 0 );
    HBox hb = new HBox( UiScale.scale( 1 ), colorButton, colorPicker );
    hb.setMaxWidth( Double.NEGATIVE_INFINITY );
    hb.setAlignment( Pos.CENTER_LEFT );
    gridPane.add( pinButton, 0, 1 );
    gridPane.add( hb, 0, 2 );
    gridPane.add( concLockButton, 0, 3 );
    gridPane.add( peakAnnotationsButton, 0, 4 );

    // Right column
    HBox hbScale = new HBox( UiScale.scale( 1 ), scaleConcButton, scaleField );
    scaleField.setPrefColumnCount( 5 );

    hbScale.setMaxWidth( Double.NEGATIVE_INFINITY );
    hbScale.setAlignment( Pos.BASELINE_LEFT );
    gridPane.add( hbScale, 1, 0 );
    gridPane.add( clearButton, 1, 1 );

    gridPane.setMaxSize( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );
    gridPane.setPadding( new Insets( 0.0, 0.0, 0.0, UiScale.scale( 1 ) ) );

    getChildren().add( gridPane );
  }

  /**
   * Add listeners to UI componentRoot.
   */
  private void bindListeners() {

    final BatchSettings model = getWizard().getModel();

    // set listener for operations on selection of radio button
    final ActionHandler selectionHandler = event -> {

      Operation operation;

      // Checks run in a fixed order; the final else maps both a selected clearButton and a state
      // with no button selected to CLEAR.
      if ( starButton.isSelected() ) {
        operation = Operation.STAR;
      }
      else if ( pinButton.isSelected() ) {
        operation = Operation.PIN;
      }
      else if ( colorButton.isSelected() ) {
        operation = Operation.COLOR;
      }
      else if ( scaleConcButton.isSelected() ) {
        operation = Operation.SCALE_CONC;
      }
      else if ( concLockButton.isSelected() ) {
        operation = Operation.CONC_LOCKS;
      }
      else if ( peakAnnotationsButton.isSelected() ) {
        operation = Operation.PEAK_ANNOTATIONS;
      }
      else {
        operation = Operation.CLEAR;
      }

      // Setting the operation fires the EDIT_OPERATION listener, which calls refreshSelection and
      // so revalidates the scale.
      model.setOperation( operation );
    };

    starButton.setOnAction( selectionHandler );
    concLockButton.setOnAction( selectionHandler );
    peakAnnotationsButton.setOnAction( selectionHandler );
    pinButton.setOnAction( selectionHandler );
    colorButton.setOnAction( selectionHandler );
    scaleConcButton.setOnAction( selectionHandler );
    clearButton.setOnAction( selectionHandler );

    // set listener for selection of colors options
    colorPicker.getModel().setOnAction( event -> model.setCustomColor( colorPicker.getModel().getColor() ) );

    // set listener for entering text for scaling concentration
    textListener = ( observable, oldValue, newValue ) -> validateScale();
    scaleField.textProperty().addListener( textListener );
    // The scale amount reaches the model only on the field's action; typing alone only revalidates
    // through textListener.
    scaleField.setOnAction( event -> model.setScaleAmount( scaleField.getValue().doubleValue() ) );

    // set listener for model property changes
    optionsListener = state -> refreshSelection();
    // Registered for all three properties, so a colour or scale change also reselects the button
    // and revalidates.
    model.addListener( optionsListener, BatchSettings.Property.EDIT_OPERATION, BatchSettings.Property.CUSTOM_COLOR,
          BatchSettings.Property.SCALE_AMOUNT );
  }

  private void unbindListeners() {

    starButton.setOnAction( null );
    concLockButton.setOnAction( null );
    peakAnnotationsButton.setOnAction( null );
    pinButton.setOnAction( null );
    colorButton.setOnAction( null );
    scaleConcButton.setOnAction( null );
    clearButton.setOnAction( null );

    colorPicker.getModel().setOnAction( null );
    scaleField.textProperty().removeListener( textListener );
    scaleField.setOnAction( null );

    getWizard().getModel().removeListener( optionsListener );
  }

  private void validateScale() {

    final Number n = scaleField.getValue();
    boolean ok = n != null;

    // While another operation is selected the scale is ignored, and the page is complete even if
    // the field is empty or invalid.
    if ( !scaleConcButton.isSelected() ) {

      // The scale is used only by the scaling operation, so it does not hold back the others.
      setStatus( null );
      ok = true;
    }
    else if ( ok ) {

      // The comparison is exact: an entry of 1 or 1.00 is rejected, while 1.0001 or 0.5 is
      // accepted.
      if ( n.doubleValue() == 1.0 ) {
        showMessage( ProfilerMessages.batchEditWiz2NeutralScaleMsg$, MessageLevel.ERR );
        ok = false;
      }
      else {
        setStatus( null );
      }
    }
    else {
      // Reached when scaling is chosen but the field has no valid value.
      showMessage( scaleField.getErrorMessage( false ), MessageLevel.ERR );
    }
    // Completion follows the scale check only while scaling is the chosen operation.
    setComplete( ok );
  }

  private void refreshSelection() {

    BatchSettings model = getWizard().getModel();
    ToggleButton toggleButton = null;
    final Operation operation = model.getOperation();
    // A null operation throws NullPointerException here; an operation outside the seven edit ones,
    // such as AUTO_FIT, reaches the default branch and throws.
    switch ( operation ) {
      case STAR:
        toggleButton = starButton;
        break;
      case CONC_LOCKS:
        toggleButton = concLockButton;
        break;
      case PEAK_ANNOTATIONS:
        toggleButton = peakAnnotationsButton;
        break;
      case PIN:
        toggleButton = pinButton;
        break;
      case COLOR:
        toggleButton = colorButton;
        break;
      case SCALE_CONC:
        toggleButton = scaleConcButton;
        break;
      case CLEAR:
        toggleButton = clearButton;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    // Selecting through the toggle group deselects the previous button; setSelected does not fire
    // the buttons' action handlers, so no operation is written back to the model.
    toggleButton.setSelected( true );

    colorPicker.getModel().setColor( model.getCustomColor() );

    // Setting the value can change the field text and fire textListener; validateScale is still
    // called explicitly so completion is updated even when the text is unchanged.
    scaleField.setValue( model.getScaleAmount() );
    validateScale();
  }
} // end class OperationChoiceStep
