/*
 * Builds the autofit options page: three integer fields for snapping loops, fit attempts and CPU
 * count, each with a help tooltip, plus a note pointing to the user guide. Field text changes,
 * model AUTOFIT_OPTIONS changes and page refreshes all rerun validateInputs, which marks the page
 * complete only when all three fields hold valid text. A field's value reaches the shared
 * BatchSettings extra settings only through that field's action handler. The constructor builds
 * the UI before binding listeners, because the listeners attach to the fields buildUi creates, and
 * it validates last so the page starts with a completion state that matches the initial values.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.ui.wizard.ListenerHandle;
import bratenia.ccma.ui.wizard.PageRefreshListener;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.CpuCount;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Wizard page: Autofit options.
 */
final class AutofitOptionsStep extends WizardPage<BatchSettings> {

  /**
   * Fit attempts per input spectrum; starts from the montecarloloops preference and is written to
   * the model's Monte Carlo loop count.
   */
  private NumberField fitAttemptsField;

  private NumberField snappingLoopsField;

  /**
   * CPU count, bounded above by both the licensed seat count and the hardware processor count.
   */
  private NumberField cpuCountField;

  /**
   * Model listener for AUTOFIT_OPTIONS changes, kept so unbindListeners can remove it.
   */
  private StateListener optionsListener;

  /**
   * Handle of the page refresh listener, kept so it can be removed on dispose.
   */
  private ListenerHandle pageListener;

  /**
   * One validation callback shared by the text property of all three fields.
   */
  private ChangeListener<String> textListener;


  /**
   * Constructor.
   *
   * @param profileWindow  Profiler window receiving data
   * @param wizard         Wizard containing this page
   */
  public AutofitOptionsStep(ProfilerWindow profileWindow, Wizard<BatchSettings> wizard) {

    super("autofit options", wizard, "Autofit Setup.");

    // Fails with NullPointerException before any UI is built if no profiler window is given.
    Preconditions.checkNotNull(profileWindow);

    buildUi();
    bindListeners();
    // Sets the initial completion state, since no listener has fired yet.
    validateInputs();
  }

  @Override
  protected void onDispose() {

    // Detaches the action handlers and the model and page listeners, so the disposed page no
    // longer reacts to the shared model.
    unbindListeners();
  }

  /**
   * Construct UI componentRoot.
   */
  private void buildUi() {

    // The lower bound of 1 rejects zero or negative attempt counts; the upper bound is only the
    // int limit.
    final NumberRange fitAttemptsFieldRange = NumberRange.ofInt( 1, Integer.MAX_VALUE );
    fitAttemptsField = new NumberField( fitAttemptsFieldRange );

    final NumberRange snappingLoopsFieldRange = NumberRange.ofInt( 1, Integer.MAX_VALUE );
    snappingLoopsField = new NumberField( snappingLoopsFieldRange );

    final String toolTipStyle =
    //@formatter:off
    "\n    -fx-border-width: 5px;" +
    "\n    -fx-font-size: 14px ;" +
    "\n    -fx-background-radius: 4;" +
    "\n    -fx-border-radius: 4;\n";
    //@formatter:on

    int licensedSeatCount = Activation.getInstance().getSeatCount();

    Log.logObject("max allowed number of cpus by hardware= " + CpuCount.getProcessorCount());

    // The usable CPU count is the smaller of licence and hardware, e.g. 4 seats on an 8-processor
    // machine gives the range 1..4.
    int maxNumberOfAllowedCpus = Math.min( licensedSeatCount, CpuCount.getProcessorCount() );
    NumberRange cpuCountFieldRange = NumberRange.ofInt( 1, maxNumberOfAllowedCpus );
    cpuCountField = new NumberField( cpuCountFieldRange );

    final Tooltip number2fitTooptip = new WrappingTooltip();
    number2fitTooptip.setStyle( toolTipStyle );
    number2fitTooptip.setText( "Number of fit results (cnx files) to be output for each input file." );

    final String text = "Number of times the algorithm will attempt to position peak clusters and optimize concentrations per fit attempt.";
    final Tooltip snappingLoopsTooltip = new WrappingTooltip();
    snappingLoopsTooltip.setText( text );
    snappingLoopsTooltip.setStyle( toolTipStyle );

    final String cpuText =
    "Number of CPUs that will be used during computations. The higher the number, " +
    " the least amount of time it will require but RAM usage will increase linearly.";
    final Tooltip cpuCountTooltip = new WrappingTooltip();
    cpuCountTooltip.setText( cpuText );
    cpuCountTooltip.setStyle( toolTipStyle );

    // Help icon shown in the input fields.
    final Image helpIcon = ImageUtils.loadImage( "/graphics/icons/common/24x24/help.png" );

    final Label snappingLoopsLabel = new Label( "Number of internal rounds of optimization for each fit attempt:" );
    // Starts from stored preference values rather than from the model; the model changes only when
    // a field fires its action.
    snappingLoopsField.setValue( Prefs.getInt( "profiler.autofit.snappingloops" ) );
    snappingLoopsField.setPrefColumnCount( 3 );
    final Label fitAttemptsLabel = new Label( "Number of fit attempts (output files) per provided cnx spectrum:" );
    snappingLoopsField.setLeftIcon( helpIcon, snappingLoopsTooltip );

    fitAttemptsField.setValue( Prefs.getInt( "profiler.autofit.montecarloloops" ) );
    fitAttemptsField.setPrefColumnCount( 3 );
    fitAttemptsField.setLeftIcon( helpIcon, number2fitTooptip );

    final Label cpuCountLabel = new Label( "Number of CPUs used for parallel computations" );
    // Defaults to the highest allowed CPU count, 4 in the example above, rather than to a stored
    // preference.
    cpuCountField.setValue( cpuCountFieldRange.getMax() );
    cpuCountField.setPrefColumnCount( 3 );
    cpuCountField.setLeftIcon( helpIcon, cpuCountTooltip );

    final String docLinkText =
    //@formatter:off
               "\n" +
               StringUtils2.format("For optimal results, refer to the [%s| User Guide] (section 5.5) ",
                     "https://docs.example/support/suite/26.0/#profiler.profileTool.completeAutofit?profiler.automaticFit") +
               "for a description of the available setting options.";
    //@formatter:on
    TextFlow mdDescription = MarkupText.toTextFlow( docLinkText );
    // The width is in UiScale units, so the note wraps at a scaled width instead of a fixed pixel
    // count.
    mdDescription.setMaxWidth( UiScale.scale( 45 ) );

    final Image image = ImageUtils.loadImage( "/graphics/icons/common/48x48/warning.png" );
    ImageView warningImage = new ImageView();
    // Restricts display to the top-left 48x48 region of the loaded icon.
    warningImage.setViewport( new Rectangle2D( 0.0, 0.0, 48.0, 48.0 ) );
    warningImage.setImage( image );
    HBox docLinkMessageBox = new HBox( UiScale.scale( 0.5 ), warningImage, mdDescription );

    // Create grid pane for text labels text inputs.
    GridPane gridPane = new GridPane();
    gridPane.setHgap( UiScale.scale( 2.5 ) );
    gridPane.setVgap( UiScale.scale( 1 ) );
    int labelRow = 0;
    int fieldCol = 1;
    // Labels take their rows from labelRow while fields use the literal rows 0, 1 and 2;
    // reordering means changing both so each label stays beside its field.
    gridPane.add( snappingLoopsLabel, 0, labelRow++ );
    gridPane.add( snappingLoopsField, fieldCol, 0 );
    gridPane.add( fitAttemptsLabel, 0, labelRow++ );
    gridPane.add( fitAttemptsField, fieldCol, 1 );
    gridPane.add( cpuCountLabel, 0, labelRow );
    gridPane.add( cpuCountField, fieldCol, 2 );

    TitledBorderPane tBox = new TitledBorderPane( "Autofit Options", new VBox( UiScale.scale( 3 ), gridPane ) );
    tBox.setMinWidth( UiScale.scale( 49 ) );
    VBox vb = new VBox( UiScale.scale( 2 ), tBox, docLinkMessageBox );

    // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box keeps its preferred width
    // instead of stretching across the page.
    vb.setMaxWidth( Double.NEGATIVE_INFINITY );
    vb.setAlignment( Pos.CENTER_LEFT );
    getChildren().addAll( vb );
  }

  /**
   * Add listeners to UI componentRoot.
   */
  private void bindListeners() {

    // Captured once; the handlers below write into this model instance for the life of the page.
    BatchSettings batchSettingsModel = getWizard().getModel();

    // Text edits only revalidate; they never write to the model.
    textListener = ( observable, oldValue, newValue ) -> validateInputs();

    // listen to field value changes
    fitAttemptsField.textProperty().addListener( textListener );
    snappingLoopsField.textProperty().addListener( textListener );
    cpuCountField.textProperty().addListener( textListener );

    // update model when field value changes
    snappingLoopsField.setOnAction( e -> {
      Number snappingLoops = snappingLoopsField.getValue();
      // The cast requires the field to return an Integer; any other Number subtype throws
      // ClassCastException.
      batchSettingsModel.getExtraSettings().setSnappingLoops( ((Integer) snappingLoops).intValue() );
    } );

    fitAttemptsField.setOnAction( e -> {
      Number number2fit = fitAttemptsField.getValue();
      batchSettingsModel.getExtraSettings().setMonteCarloLoops( ((Integer) number2fit).intValue() );
    } );

    cpuCountField.setOnAction( e -> {

      Number cpuCount = cpuCountField.getValue();
      batchSettingsModel.getExtraSettings().setCpuCount( ((Integer) cpuCount).intValue() );
      Log.logObject( "set the number of CPUs to " + batchSettingsModel.getExtraSettings().getCpuCount() );
    } );

    // listen to model property changes
    optionsListener = state -> validateInputs();
    // Revalidates whenever the autofit options in the shared model change from elsewhere.
    batchSettingsModel.addListener( optionsListener, BatchSettings.Property.AUTOFIT_OPTIONS );

    pageListener = new PageRefreshListener() {

      @Override
      public void onRefresh() {

        validateInputs();
      }
    };
    // Revalidates each time the wizard refreshes this page.
    addListener( pageListener );
  }

  private void unbindListeners() {

    // Clearing the action handlers stops the disposed fields from writing into the model.
    fitAttemptsField.setOnAction( null );
    snappingLoopsField.setOnAction( null );
    cpuCountField.setOnAction( null );

    getWizard().getModel().removeListener( optionsListener );
    removeListener( pageListener );
  }

  private void validateInputs() {

    boolean ok = true;

    // Clears any earlier message first, so a message shown below always comes from the current
    // check.
    setStatus( null );

    // Checks run in field order and stop at the first invalid field, so only one error shows; e.g.
    // with both fit attempts and CPU count invalid, only the fit attempts error appears until it
    // is corrected.
    if ( !fitAttemptsField.isTextValid() ) {
      ok = false;
      showMessage( fitAttemptsField.getErrorMessage( false ), MessageLevel.ERR );
    }
    else if ( !snappingLoopsField.isTextValid() ) {
      ok = false;
      showMessage( snappingLoopsField.getErrorMessage( false ), MessageLevel.ERR );
    }
    else if ( !cpuCountField.isTextValid() ) {
      ok = false;
      showMessage( cpuCountField.getErrorMessage( false ), MessageLevel.ERR );
    }

    // True only when none of the three checks failed.
    setComplete( ok );
  }
} // end class AutofitOptionsStep
