/*
 * Asks whether each input spectrum's autofit results go into one file holding several profiles or
 * into one file per profile. The two radio buttons write a single boolean to the shared
 * BatchSettings model, and refreshSelection reads it back whenever that property changes or the
 * wizard refreshes the page. The page is always complete, because one of the two options is always
 * selected.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.UiScale;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Wizard page: Autofit Output format.
 */
final class OutputFormatStep extends WizardPage<BatchSettings> {

  private final RadioButton oneFileButton;

  private final RadioButton multipleFilesButton;

  private final Label listLabel;

  private StateListener optionsListener;

  private ListenerHandle pageListener;


  /**
   * Constructor.
   *
   * @param wizard Wizard containing this page
   */
  public OutputFormatStep(Wizard<BatchSettings> wizard) {

    super("multiprofile options", wizard, "Output of Autofit Results");

    oneFileButton = new RadioButton( "In a single file containg several profiles (each corresponding to a fit result)" );
    multipleFilesButton = new RadioButton( "In the form of several files, each containing a single profile" );
    listLabel = new Label( "Per input spectrum, output the autofit results" );

    ToggleGroup options = new ToggleGroup();
    options.getToggles().addAll( oneFileButton, multipleFilesButton );

    buildUi();
    bindListeners();
    refreshSelection();
  }

  @Override
  protected void onDispose() {

    unbindListeners();
  }

  private void buildUi() {

    // Only a default before the model is read; refreshSelection in the constructor replaces it
    // with the model's value.
    oneFileButton.setSelected( true );
    VBox vfltBox = new VBox( UiScale.scale( 2 ), listLabel, oneFileButton, multipleFilesButton );
    vfltBox.setMaxWidth( Double.NEGATIVE_INFINITY );
    vfltBox.setAlignment( Pos.CENTER_LEFT );

    getChildren().addAll( vfltBox );
  }

  /**
   * Add listeners to Ui componentRoot.
   */
  private void bindListeners() {

    final BatchSettings batch = getWizard().getModel();

    // The model flag becomes true exactly when the single-file button is selected, so choosing
    // multiple files stores false.
    final ActionHandler selectionHandler = event -> batch.setOutputMultipleProfiles( oneFileButton.isSelected() );
    oneFileButton.setOnAction( selectionHandler );
    multipleFilesButton.setOnAction( selectionHandler );

    // refresh the selection when the output option changes in the model
    optionsListener = state -> refreshSelection();
    // Keeps the buttons in step when the output option is changed in the model from elsewhere.
    batch.addListener( optionsListener, BatchSettings.Property.OUTPUT_MULTIPLEPROFILES );

    pageListener = new PageRefreshListener() {

      @Override
      public void onRefresh() {

        refreshSelection();
      }
    };

    addListener( pageListener );
  }

  private void unbindListeners() {

    oneFileButton.setOnAction( null );
    multipleFilesButton.setOnAction( null );

    getWizard().getModel().removeListener( optionsListener );
    removeListener( pageListener );
  }

  private void refreshSelection() {

    // Mirrors the handler: true selects the single-file button, false selects the multiple-files
    // button.
    if ( getWizard().getModel().isOutputMultipleProfiles() ) {
      oneFileButton.setSelected( true );

    }
    else {
      multipleFilesButton.setSelected( true );
    }
    // Either choice is valid, so this page never holds the wizard back.
    setComplete( true );
  }
}
