/*
 * Builds a five-tab JavaFX preferences page for the profiler, covering graph lines and colours,
 * default compound sets, recent files and the document directory, linear concentration-fit
 * defaults, and automated-fitting defaults. The constructor lays out the controls and then
 * attaches listeners. load copies stored Prefs values into the controls, and save writes them back
 * under the same keys. Control changes go to refreshModifiedState, which validates the numeric and
 * region fields, blocks or unblocks OK, and flags pending changes by comparing each control with
 * its stored value. Listeners are held in fields so removeListeners, called from save and
 * deactivate, can detach those same instances.
 */
package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ProfilerPrefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.rangefield.RegionsField;
import bratenia.ccma.rangefield.WeightArrayField;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.prefman.PrefManMessages;
import bratenia.ccma.prefman.PrefManWindow;
import bratenia.ccma.prefman.PrefMode;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.fit.ops.WeightedRegion;
import bratenia.utils.CpuCount;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Profiler settings preferences
 */
final class ProfilerSettingsPanel extends PrefPanel
{

    /* Control and Field declarations */
    private final CheckBox spectrumLineCheckBox = new CheckBox( PrefManMessages.profilerSpectrumCheckboxText$ );
    /**
     * The five colour pickers share usedColors through content bindings set in the constructor, so
     * each picker's custom-colour collection lists the colours chosen across the page.
     */
    private final ColorPickerButton spectrumColorPicker = new RowHeightControl();
    private final CheckBox sumLineCheckBox = new CheckBox( PrefManMessages.profilerSumlineCheckbox$ );
    private final ColorPickerButton sumLineColorPicker = new RowHeightControl();
    private final CheckBox subLineCheckBox = new CheckBox( PrefManMessages.profilerSublineCheckbox$ );
    private final ColorPickerButton subLineColorPicker = new RowHeightControl();
    private final ColorPickerButton selectLineColorPicker = new RowHeightControl();
    private final ColorPickerButton overlayLinesColorPicker = new RowHeightControl();
    private final TabPane tabPane = new TabPane();

    /**
     * Holds the colours currently chosen in the five pickers and is rebuilt at the end of each
     * valid refreshModifiedState. Because it is a HashSet, equal colours collapse: if the sum and
     * sub lines are both red, it holds four entries rather than five.
     */
    private final ObservableSet<Color> usedColors = 
            FXCollections.observableSet( new HashSet<>() );

    /**
     * Supplies the standard-directory flag and the selected document directory. save, load and
     * refreshModifiedState all read these two properties, and deactivate disposes the pane.
     */
    private FileLocPanel optionsPane = new FileLocPanel();

    /**
     * The label text is formatted with the symbol of Unit.PPM inserted into the message template.
     */
    private final CheckBox useZoomCheckBox =
            new CheckBox( ProfilerMessages.printf( PrefManMessages.profilerUseZoomCheckboxText$,
                    Unit.PPM.getSymbol() ) );
    /**
     * Edits the initial zoom bounds as a DoubleRange. It is disabled whenever useZoomCheckBox is
     * cleared, and its bounds are saved and compared only while that box is ticked.
     */
    private final NumberRangeField zoomRangeSlider =
            new NumberRangeField( Ranges.SIGNED_RANGE_1_5, 0.01 );
    private final RowCountCombo recentFilesSpinner = new RowCountCombo();
    /**
     * Offers font sizes 7 to 18, and load replaces any stored size outside that span with the
     * default so the value matches an item.
     */
    private final FontSizeComboBox peakFontSizeCombo = new FontSizeComboBox();
    private final CheckBox refCompoundCheckBox =
            new CheckBox( PrefManMessages.profilerRefCompoundLoadingLabel$ );
    private final CheckBox customCompoundCheckBox =
            new CheckBox( PrefManMessages.profilerCustomCompoundLoadingLabel$ );

    // Conc tab controls
    private final RadioButton unconstrainedRadio =
            new RadioButton( CommonMessages.unconstrainedLabel$ );
    /**
     * This radio and unconstrainedRadio join one ToggleGroup in buildLayout, so selecting one
     * deselects the other. Only unconstrainedRadio's state is stored, under
     * profiler.conclinearfit.unconstrained.
     */
    private final RadioButton useStandardRadio =
            new RadioButton( CommonMessages.useLabel$ );
    /**
     * These fields are not final because they are created in buildLayout. They stay null until it
     * runs, so load and addListeners must come after it.
     */
    private NumberField binSizeField;
    private NumberField penaltyField;
    private NumberField potConcMultiplierField;
    private RegionsField excludedRegionsField;
    private WeightArrayField regionWeightsField;

    // Automated fitting defaults.

    private NumberField monteCarloLoopsField;
    private NumberField snappingLoopsField;
    private NumberField monteCarloCpusField;

    /**
     * The three listeners are kept as fields so removeListeners can pass these same instances to
     * removeListener. A fresh lambda there would not match and would leave the originals attached.
     */
    private ChangeListener<String> contentListener;
    private InvalidationListener stateListener;
    private PreferenceListener preferenceListener;

    /**
     * Constructor
     *
     * @param controllerArg PreferencesManager controller
     */
    ProfilerSettingsPanel( final PreferencesManager controllerArg )
    {
        // super receives the controller before this check, and checkNotNull then throws
        // NullPointerException for a null argument.
        super( controllerArg, PrefMode.PROFILER );
        Preconditions.checkNotNull( controllerArg );

        // From here on, each picker's custom colours follow usedColors, so the updates made in
        // refreshModifiedState appear in all five pickers without further calls.
        Bindings.bindContent(spectrumColorPicker.getModel().getCustomColors(), usedColors);
        Bindings.bindContent(sumLineColorPicker.getModel().getCustomColors(), usedColors);
        Bindings.bindContent(subLineColorPicker.getModel().getCustomColors(), usedColors);
        Bindings.bindContent(selectLineColorPicker.getModel().getCustomColors(), usedColors);
        Bindings.bindContent(overlayLinesColorPicker.getModel().getCustomColors(), usedColors);

        // Clearing the zoom checkbox disables the range field, and the binding keeps the two in
        // step with no listener code.
        zoomRangeSlider.disableProperty().bind( useZoomCheckBox.selectedProperty().not() );

        // Order matters here: buildLayout creates the NumberField and region fields that
        // addListeners attaches to, so swapping these calls would dereference null fields.
        buildLayout();
        addListeners();
    }

    @Override
    public void save()
    {
        // Listeners are detached first so that writing the colour keys below cannot trigger
        // preferenceListener, whose load call would reset controls in the middle of the save. save
        // does not reattach them.
        removeListeners();

        Prefs.setBoolean( "profiler.show.specline", spectrumLineCheckBox.isSelected() );
        Prefs.setBoolean( "profiler.show.sumline", sumLineCheckBox.isSelected() );
        Prefs.setBoolean( "profiler.show.subline", subLineCheckBox.isSelected() );

        Prefs.setColor( "profiler.color.spectrum", spectrumColorPicker.getModel().getColor() );
        Prefs.setColor( "profiler.color.sumline", sumLineColorPicker.getModel().getColor() );
        Prefs.setColor( "profiler.color.subline", subLineColorPicker.getModel().getColor() );
        Prefs.setColor( "profiler.color.selectline", selectLineColorPicker.getModel().getColor() );
        Prefs.setColor( "profiler.color.overlaylines", overlayLinesColorPicker.getModel().getColor() );

        final boolean zoomEnable = useZoomCheckBox.isSelected();
        Prefs.setBoolean( "profiler.initial.zoom.enabled", zoomEnable );
        // The assert runs only when assertions are enabled; otherwise the cast below proceeds on
        // whatever value the field holds.
        assert zoomRangeSlider.isValid();
        final DoubleRange fullRange = (DoubleRange) zoomRangeSlider.getValue();
        final double top = fullRange.upperValue();
        final double bottom = fullRange.lowerValue();
        // While zoom is disabled, the previously stored bounds are left untouched. Example: if
        // 1.0..4.0 was saved, then zoom is unticked and saved again, the left and right keys still
        // hold 4.0 and 1.0, and load shows them again.
        if ( zoomEnable )
        {
            // The upper value goes to the ".left" key and the lower value to ".right"; load and
            // refreshModifiedState read the keys the same way round.
            Prefs.setDouble( "profiler.initial.zoom.left", top);
            Prefs.setDouble( "profiler.initial.zoom.right", bottom);
        }

        Prefs.setBoolean( "profiler.cspanel.autoselect.reference", refCompoundCheckBox.isSelected() );
        Prefs.setBoolean( "profiler.cspanel.autoselect.custom", customCompoundCheckBox.isSelected() );

        Prefs.setInt( "profiler.recentfile.count", recentFilesSpinner.getValue() );
        Prefs.setInt( "profiler.peakannotation.fontsize", peakFontSizeCombo.getValue() );

        final boolean standardDirState = optionsPane.standardDirProperty().get();
        Prefs.setBoolean( "profiler.documentdir.use.standard", standardDirState );

        // The path is turned into text in every case, but it is written only while the standard
        // directory is in use, which matches the condition in refreshModifiedState.
        final String cwDir = optionsPane.selectedDirProperty().get().toString();
        if ( standardDirState )
        {
            Prefs.setValue( "profiler.documentdir.standard", cwDir );
        }

        // Field values are stored through setValue as the numbers the fields return; load reads
        // them back with getInt or getDouble.
        Prefs.setValue( "profiler.conclinearfit.penalty",
                penaltyField.getValue() );

        Prefs.setValue( "profiler.conclinearfit.potconcmultiplier",
                potConcMultiplierField.getValue() );
        Prefs.setValue( "profiler.conclinearfit.resolution",
                binSizeField.getValue() );
        Prefs.setBoolean( "profiler.conclinearfit.unconstrained", unconstrainedRadio.isSelected() );
        // Region lists are stored as the raw text in the fields, and refreshModifiedState compares
        // that same text, so reformatting alone counts as a change.
        Prefs.setValue( "profiler.conclinearfit.excludedregions", excludedRegionsField.getText() );
        Prefs.setValue( "profiler.conclinearfit.regionweights", regionWeightsField.getText() );

        Prefs.setValue( "profiler.autofit.montecarloloops", monteCarloLoopsField.getValue() );
        Prefs.setValue( "profiler.autofit.snappingloops", snappingLoopsField.getValue() );
        Prefs.setValue( "profiler.autofit.montecarloncpus", monteCarloCpusField.getValue() );
    }
    
    @Override
    public void deactivate() 
    {
        // Listeners come off before the tabs are taken apart, so no refresh runs against controls
        // that are being detached.
        removeListeners();

        // Get rid of the optionsPane.
        optionsPane.dispose();
        
        // Each tab's content is detached by setting it to null, after its parent is made visible.
        // The tab list is cleared only after this loop, because the loop iterates over that list.
        for (Tab t : tabPane.getTabs()) {
            
            // Use this parentage to remove the tab's contents from the component hierarchy.
            final Node tabBox = t.getContent();
            final Parent contentContainer = tabBox.getParent();
            contentContainer.setVisible(true);
            t.setContent(null);
        }
        
        // Then get rid of the tabs.
        tabPane.getTabs().clear();
    }

    /**
     * Combo of peak-annotation font sizes with twelve items, 7 through 18 inclusive. It shows five
     * rows at a time and starts at the profiler default before load runs.
     */
    class FontSizeComboBox extends ComboBox<Integer>
    {
        FontSizeComboBox()
        {
            for ( int i = 7; i <= 18; ++i )
            {
                getItems().add( i );
            }

            setValue( ProfilerPrefs.DEFAULT_PEAKANNOTATION_FONT_SIZE );
            setVisibleRowCount( 5 );
        }
    }

    /** Loads the control states from the stored preferences */
    @Override
    protected void load()
    {
        // Values are copied straight from Prefs; out-of-range recent-file counts, out-of-range
        // font sizes and missing directories are corrected below.
        spectrumLineCheckBox.setSelected( Prefs.getBoolean( "profiler.show.specline" ) );
        sumLineCheckBox.setSelected( Prefs.getBoolean( "profiler.show.sumline" ) );
        subLineCheckBox.setSelected( Prefs.getBoolean( "profiler.show.subline" ) );

        spectrumColorPicker.getModel().setColor( Prefs.getColor( "profiler.color.spectrum" ) );
        sumLineColorPicker.getModel().setColor( Prefs.getColor( "profiler.color.sumline" ) );
        subLineColorPicker.getModel().setColor( Prefs.getColor( "profiler.color.subline" ) );
        selectLineColorPicker.getModel().setColor( Prefs.getColor( "profiler.color.selectline" ) );
        overlayLinesColorPicker.getModel().setColor( Prefs.getColor( "profiler.color.overlaylines" ) );

        useZoomCheckBox.setSelected( Prefs.getBoolean( "profiler.initial.zoom.enabled" ) );
        // The ".left" key holds the upper bound and ".right" the lower, mirroring save.
        final double storedUpper = Prefs.getDouble("profiler.initial.zoom.left");
        final double storedLower = Prefs.getDouble("profiler.initial.zoom.right");
        zoomRangeSlider.setValue(new DoubleRange(storedUpper, storedLower));

        int recentCount = Prefs.getInt( "profiler.recentfile.count" );
        // Counts outside 1 to 10 fall back to 5, so a stored 0 or 12 both show 5. The fallback is
        // not written to Prefs until save.
        if ( recentCount > 10 || recentCount < 1 )
        {
            recentCount = 5;
        }

        recentFilesSpinner.setValue( recentCount );

        int fontSize = Prefs.getInt( "profiler.peakannotation.fontsize" );
        // Sizes outside the combo's items 7 to 18 fall back to the profiler default; a stored 24,
        // for instance, shows the default.
        if ( fontSize > 18 || fontSize < 7 )
        {
            fontSize = ProfilerPrefs.DEFAULT_PEAKANNOTATION_FONT_SIZE;
        }
        peakFontSizeCombo.setValue( fontSize );

        optionsPane.standardDirProperty().
                set( Prefs.getBoolean( "profiler.documentdir.use.standard" ) );
        // Paths.get parses the stored string. A stored path that is not an existing directory,
        // such as a deleted folder, is replaced by the default standard directory.
        Path storedPath = Paths.get( Prefs.getString( "profiler.documentdir.standard" ) );

        if ( !Files.isDirectory( storedPath ) )
        {
            storedPath = Paths.get( ProfilerPrefs.DEFAULT_STANDARD_DOCDIR );
        }
        optionsPane.selectedDirProperty().set( storedPath );

        // One radio is selected here, and the toggle group clears the other.
        if ( Prefs.getBoolean( "profiler.conclinearfit.unconstrained" ) )
        {
            unconstrainedRadio.setSelected( true );
        }
        else
        {
            useStandardRadio.setSelected( true );
        }

        // These overwrite the starting values set in buildLayout (15, 15 and 2 for the
        // automated-fitting fields).
        binSizeField.setValue( Prefs.getInt( "profiler.conclinearfit.resolution" ) );
        penaltyField.setValue( Prefs.getDouble( "profiler.conclinearfit.penalty" ) );
        potConcMultiplierField.setValue( Prefs.getDouble( "profiler.conclinearfit.potconcmultiplier" ) );
        excludedRegionsField.setText( Prefs.getString( "profiler.conclinearfit.excludedregions" ));
        regionWeightsField.setText( Prefs.getString( "profiler.conclinearfit.regionweights" ));

        snappingLoopsField.setValue( Prefs.getInt( "profiler.autofit.snappingloops" ));
        monteCarloLoopsField.setValue( Prefs.getInt( "profiler.autofit.montecarloloops" ));
        monteCarloCpusField.setValue( Prefs.getInt( "profiler.autofit.montecarloncpus" ));

        // Recomputes validity and pending changes against the values just loaded. Example: a
        // stored recent-file count of 12 is shown as 5, so that comparison differs and changes are
        // reported as pending.
        refreshModifiedState();
    }

    /** Builds the layout of the panel */
    private void buildLayout()
    {
        // Inline CSS applied to every help tooltip in the panel, setting border width, font size
        // and corner radii.
        final String tooltipAdjustment = "\n" +
                "    -fx-border-width: 5px;\n" +
                "    -fx-font-size: 14px ;\n" +
                "    -fx-background-radius: 4;\n" +
                "    -fx-border-radius: 4;\n";

        // The left grid pairs each line checkbox with its colour picker, one row per line.
        GridPane spectrumGridPane = new GridPane();
        spectrumGridPane.setHgap( UiScale.scale( 0.75 ) );
        spectrumGridPane.setVgap( UiScale.scale( 1.0 ) );
        spectrumGridPane.setAlignment( Pos.BASELINE_LEFT );
        spectrumGridPane.add( spectrumLineCheckBox, 0, 0 );
        spectrumGridPane.add( spectrumColorPicker, 1, 0 );
        spectrumGridPane.add( sumLineCheckBox, 0, 1 );
        spectrumGridPane.add( sumLineColorPicker, 1, 1 );
        spectrumGridPane.add( subLineCheckBox, 0, 2 );
        spectrumGridPane.add( subLineColorPicker, 1, 2 );

        // The right grid holds the selection-line and overlay-line colours, labelled with plain
        // text since this panel stores no on/off setting for those lines.
        GridPane crosshairGridPane = new GridPane();
        crosshairGridPane.setHgap( UiScale.scale( 0.75 ) );
        crosshairGridPane.setVgap( UiScale.scale( 1.0 ) );
        crosshairGridPane.setAlignment( Pos.BASELINE_LEFT );
        crosshairGridPane.add( new Label( PrefManMessages.profilerSelectionLineLabel$ ), 0, 0 );
        crosshairGridPane.add( selectLineColorPicker, 1, 0 );
        crosshairGridPane.add( new Label( PrefManMessages.profilerOverlayLinesLabel$ ), 0, 1 );
        crosshairGridPane.add( overlayLinesColorPicker, 1, 1 );

        // Both grids get ALWAYS horizontal grow priority, so they share the row width.
        HBox colorGridPaneBox = new HBox( spectrumGridPane, crosshairGridPane );
        HBox.setHgrow( spectrumGridPane, Priority.ALWAYS );
        HBox.setHgrow( crosshairGridPane, Priority.ALWAYS );

        HBox zoomBox = new HBox( UiScale.scale( 1.0 ), useZoomCheckBox, zoomRangeSlider );
        zoomBox.setAlignment( Pos.BASELINE_LEFT );

        StackPane fontLabelPane = new StackPane( new Label( PrefManMessages.
                profilerPeakAnnotationFontSizeLabel$ ) );

        StackPane fontSizePane = new StackPane( peakFontSizeCombo );
        fontSizePane.setAlignment( Pos.BASELINE_LEFT );
        
        HBox fontSizeBox = new HBox( UiScale.scale( 1.0 ), fontLabelPane, fontSizePane );
        zoomBox.setAlignment( Pos.BASELINE_LEFT );

        VBox graphContentVBox = new VBox( UiScale.scale( 2.0 ),
                colorGridPaneBox, zoomBox, fontSizeBox );

        StackPane labelPane = new StackPane( new Label( PrefManMessages.
                profilerRecentFilesLabelText$ ) );

        labelPane.setAlignment( Pos.BASELINE_LEFT );

        StackPane spinnerPane = new StackPane( recentFilesSpinner );
        spinnerPane.setAlignment( Pos.BASELINE_LEFT );

        HBox recentFilesBox = new HBox( UiScale.scale( 2.0 ), labelPane, spinnerPane );
        recentFilesBox.setAlignment( Pos.BASELINE_LEFT );

        VBox fileContentVBox = new VBox( UiScale.scale( 1.0 ),
                recentFilesBox, optionsPane );

        Label defaultCompoundSetLabel =
                new Label( PrefManMessages.profilerAutoCompoundSetLabel$ );

        Label defaultCompoundSetOffHintLabel =
                new Label( PrefManMessages.profilerOptionOffHintLabel$ );

        VBox compoundSetContentVBox = new VBox( UiScale.scale( 1.0 ),
                defaultCompoundSetLabel, refCompoundCheckBox,
                customCompoundCheckBox, defaultCompoundSetOffHintLabel );

        VBox.setMargin( defaultCompoundSetLabel, new Insets( 0.0d, 0.0d, UiScale.scale( 1.0d ), 0.0d ) );
        VBox.setMargin( defaultCompoundSetOffHintLabel,
                new Insets( UiScale.scale( 2.0d ), 0.0d, 0.0d, 0.0d ) );

        //  Conc Tab goes here

        Image whatsThisDitto = ImageUtils.loadImage( "/graphics/icons/common/24x24/help.png" );

        DoubleRange range = DoubleRange.INFINITE;

        excludedRegionsField = new RegionsField( new DoubleRange[0], range );
        // The help icon on the field shows this wrapping tooltip; the same help image is reused by
        // every help icon and label graphic in the panel.
        Tooltip excludedRegionsTooltip = new WrappingTooltip();
        excludedRegionsTooltip.setText( CommonMessages.inclusionRegionToolTipLabel$ );
        excludedRegionsTooltip.setStyle( tooltipAdjustment );
        excludedRegionsField.setRightIcon( whatsThisDitto, excludedRegionsTooltip );

        regionWeightsField = new WeightArrayField( new WeightedRegion[1],
                new DoubleRange( 0.0d, Double.POSITIVE_INFINITY ) );

        Tooltip regionWeightsTooltip = new WrappingTooltip();
        regionWeightsTooltip.setText( CommonMessages.weightRegionToolTipLabel$ );
        regionWeightsTooltip.setStyle( tooltipAdjustment );
        regionWeightsField.setRightIcon( whatsThisDitto, regionWeightsTooltip );
        // This minimum width of 600 is not passed through UiScale, unlike the spacing elsewhere.
        regionWeightsField.setMinWidth( 600.0d );

        // Accepted values: multiplier 1.0 to 20.0, penalty 1.0 to 64.0, and bin size as an integer
        // from 1 to 64. Each range is handed to its NumberField.
        NumberRange potConcMultiplierRange = NumberRange.
                ofDouble( 1.0d, 20.0d, 1, 1 );

        potConcMultiplierField = new NumberField( potConcMultiplierRange );
        potConcMultiplierField.setAlignment( Pos.CENTER );

        NumberRange double1_to_64Range = NumberRange.
                ofDouble( 1.0d, 64.0d, 1, 1 );

        penaltyField = new NumberField( double1_to_64Range );

        NumberRange int1_to_64Range = NumberRange.
                ofInt( 1, 64 );

        binSizeField = new NumberField( int1_to_64Range );

        // The standard radio shares a row with the multiplier field and its label, so the
        // multiplier sits beside that option.
        HBox potConcMultiplierBox = new HBox( UiScale.scale( 0.1 ),
                useStandardRadio,
                potConcMultiplierField,
                new Label( ProfilerMessages.linearFitMaxPotConcMultiplier$ ) );

        potConcMultiplierBox.setAlignment( Pos.BASELINE_LEFT );

        Label binSizeLabel = new Label( CommonMessages.binSizeLabel$ );
        // Here the help icon is the label's graphic and the tooltip sits on the label, rather than
        // being attached to the field as a right icon.
        binSizeLabel.setGraphic( new ImageView( whatsThisDitto ) );

        Tooltip resolutionTooltip = new WrappingTooltip( CommonMessages.resolutionToolTip$ );
        resolutionTooltip.setStyle( tooltipAdjustment );
        binSizeLabel.setTooltip( resolutionTooltip );

        VBox excludedRegionsBox = new VBox( UiScale.scale( 0.5 ),
                new Label( CommonMessages.excludedRegionsLabel$ ),
                excludedRegionsField );

        VBox weightRegionsBox = new VBox( UiScale.scale( 0.5 ),
                new Label( CommonMessages.weightRegionsLabel$ ),
                regionWeightsField );

        HBox binSizeBox = new HBox( UiScale.scale( 0.5 ), binSizeLabel, binSizeField );
        binSizeBox.setAlignment( Pos.CENTER_LEFT );

        Label penaltyLabel = new Label( CommonMessages.overfittingPenaltyLabel$ );
        penaltyLabel.setGraphic( new ImageView( whatsThisDitto ) );
        Tooltip tooltip = new WrappingTooltip( CommonMessages.penaltyTooltipLabel$ );
        tooltip.setStyle( tooltipAdjustment );
        penaltyLabel.setTooltip( tooltip );

        HBox penaltyBox = new HBox( UiScale.scale( 0.5 ), penaltyLabel, penaltyField );
        penaltyBox.setAlignment( Pos.CENTER_LEFT );

        Label concentrationOptionsLabel = new Label( CommonMessages.concOptionsLabel$ );
        Label linearFitOptionsLabel = new Label( PrefManMessages.linearFittingDefaultOptionsLabel$ );

        VBox concVBox = new VBox( UiScale.scale( 1.0 ),
                linearFitOptionsLabel,
                excludedRegionsBox,
                weightRegionsBox,
                binSizeBox,
                penaltyBox,
                concentrationOptionsLabel,
                unconstrainedRadio,
                potConcMultiplierBox );

        VBox.setMargin( concentrationOptionsLabel, new Insets( UiScale.scale( 2.0 ),
                0.0d, 0.0d, 0.0d ) );
        VBox.setMargin( unconstrainedRadio, new Insets( 0.0d, 0.0d, 0.0d, UiScale.scale( 2.0 ) ) );
        VBox.setMargin( potConcMultiplierBox, new Insets( 0.0d, 0.0d, 0.0d, UiScale.scale( 2.0 ) ) );
        VBox.setMargin( linearFitOptionsLabel, new Insets( 0.0d, 0.0d, UiScale.scale( 2.0 ), 0.0d ) );

        // Grouping the two radios makes them mutually exclusive.
        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll( unconstrainedRadio, useStandardRadio );

        // Automated fitting tab goes here.

        NumberRange monteCarloLoopsRange = NumberRange.
                ofInt( 1, Integer.MAX_VALUE );

        // Both loop counts accept any int from 1 up to Integer.MAX_VALUE.
        monteCarloLoopsField = new NumberField( monteCarloLoopsRange );

        NumberRange snappingLoopsRange = NumberRange.
                ofInt( 1, Integer.MAX_VALUE );

        snappingLoopsField = new NumberField( snappingLoopsRange );

        // The CPU limit is the smaller of the activation seat count and the processor count. For
        // example, 4 seats on an 8-core machine allow 1 to 4, and 16 seats on 8 cores allow 1 to
        // 8.
        final int upperBound = Math.min( Activation.getInstance().getSeatCount(), CpuCount.getProcessorCount() );

        NumberRange cpuCountRange = NumberRange.
                ofInt( 1, upperBound );

        monteCarloCpusField = new NumberField( cpuCountRange );

        Tooltip mcTooltip = new WrappingTooltip();
        mcTooltip.setStyle( tooltipAdjustment );
        mcTooltip.setText( CommonMessages.monteCarloTooltip$ );
        Tooltip snappingTooltip = new WrappingTooltip();
        snappingTooltip.setText( CommonMessages.internalRoundTooltip$ );
        snappingTooltip.setStyle( tooltipAdjustment );
        Tooltip cpuTooltip = new WrappingTooltip();
        cpuTooltip.setText( CommonMessages.cpuTooltip$ );
        cpuTooltip.setStyle( tooltipAdjustment );

        // Starting values shown before load overwrites them; the 3-column preferred width keeps
        // these fields narrow.
        monteCarloLoopsField.setValue( 15 );
        monteCarloLoopsField.setPrefColumnCount( 3 );
        monteCarloLoopsField.setRightIcon( whatsThisDitto, mcTooltip);

        snappingLoopsField.setValue( 15 );
        snappingLoopsField.setPrefColumnCount( 3 );
        snappingLoopsField.setRightIcon( whatsThisDitto, snappingTooltip);

        monteCarloCpusField.setValue( 2 );
        monteCarloCpusField.setPrefColumnCount( 3 );
        monteCarloCpusField.setRightIcon( whatsThisDitto, cpuTooltip);

        final Label internalRoundsLabel = new Label( CommonMessages.internalRoundLabel$ );
        final Label monteCarloLabel = new Label( CommonMessages.monteCarloLabel$ );
        final Label cpuLabel = new Label( CommonMessages.cpuLabel$ );
        final Label automatedFittingLabel = new Label( PrefManMessages.automatedfittingDefaultOptionsLabel$ );

        GridPane gridPane = new GridPane();
        gridPane.setHgap( UiScale.scale( 2.5d ) );
        gridPane.setVgap( UiScale.scale( 1.0d ) );

        gridPane.add( internalRoundsLabel, 0, 0 );
        gridPane.add( snappingLoopsField, 1, 0 );

        gridPane.add( monteCarloLabel, 0, 1 );
        gridPane.add( monteCarloLoopsField, 1, 1 );

        gridPane.add( cpuLabel, 0, 2 );
        gridPane.add( monteCarloCpusField, 1, 2 );

        VBox gVbox = new VBox( UiScale.scale( 2.0 ), automatedFittingLabel, gridPane );
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the box's maximum width equals its
        // preferred width and it does not stretch across the tab.
        gVbox.setMaxWidth( Double.NEGATIVE_INFINITY );
        gVbox.setAlignment( Pos.CENTER_LEFT );

        // finally, TabPane goes here.

        tabPane.setTabClosingPolicy( TabPane.TabClosingPolicy.UNAVAILABLE );
        // Tabs cannot be closed, and the "floating" style class is added to the pane.
        tabPane.getStyleClass().add( "floating" );

        // The first three tabs wrap their content in an extra VBox, while the last two use their
        // VBox directly; the padding loop below needs every tab's content to be a VBox.
        Tab graphTab = new Tab( PrefManMessages.profilerGraphPanelTitle$,
                new VBox( graphContentVBox ) );
        Tab compoundSetTab = new Tab( PrefManMessages.profilerDefaultCmpSetPanelTitle$,
              new VBox( compoundSetContentVBox ) );
        Tab fileTab = new Tab( PrefManMessages.profilerFilePanelTitle$,
                new VBox( fileContentVBox ) );
        Tab concentrationTab = new Tab( PrefManMessages.profilerConcFittingPanelTitle$, concVBox );
        Tab automatedFittingTab = new Tab( PrefManMessages.profilerAutofittingPanelTitle$, gVbox );

        tabPane.getTabs().add( graphTab );
        tabPane.getTabs().add( compoundSetTab );
        tabPane.getTabs().add( fileTab );
        tabPane.getTabs().add( concentrationTab );
        tabPane.getTabs().add( automatedFittingTab );
        final Insets insets = new Insets( UiScale.scale( 3.0d ), UiScale.scale( 3.0d ),
                UiScale.scale(3.0d), UiScale.scale(3.0d) );

        // Every tab's content is cast to VBox, so a tab with any other content type would throw
        // ClassCastException here.
        for ( final Tab t : tabPane.getTabs() )
        {
            final VBox box = (VBox)t.getContent();
            box.setPadding( insets);
        }

        // These two checkboxes are set from Prefs here at build time; load does not touch them.
        refCompoundCheckBox.setSelected( Prefs.getBoolean( "profiler.cspanel.autoselect.reference" ) );
        customCompoundCheckBox.setSelected( Prefs.getBoolean( "profiler.cspanel.autoselect.custom" ) );

        // The TabPane is the only child this method adds.
        getChildren().addAll( tabPane );
    }

    /**
     * Tests other controls to decide if any are modified
     * Reports modification state via the settings' pending-changes flag.
     */
    private void refreshModifiedState()
    {
        // settings receives the OK-blocked flag, the status message and the pending-changes flag.
        PreferenceManager settings = getController().getSettings();
        boolean valid = true;
        // When getPrefManWindow gives no window, validation is skipped entirely. The panel is
        // then treated as valid, and zoom bounds count as unchanged.
        PrefManWindow window = this.getController().getPrefManWindow();

        boolean zoomModified = false;

        // With a window, OK is blocked first and unblocked only when every check below passes.
        if ( window != null )
        {
            final ValidationResult vr = zoomRangeSlider.getStatus();
            final String simpleClassName = this.getClass().getSimpleName();
            settings.setOkBlocked( true, simpleClassName );

            // Fields are checked in a fixed order and only the first invalid one is reported.
            // Example: with bin size and penalty both invalid, the bin-size message shows; once
            // that is fixed, the next refresh shows the penalty message.
            if ( !binSizeField.isTextValid() )
            {
                settings.setCondition( new StatusMessage( binSizeField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;

            }
            else if ( !penaltyField.isTextValid() )
            {
                settings.setCondition( new StatusMessage( penaltyField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;
            }
            else if ( !excludedRegionsField.isTextValid() )
            {
                settings.setCondition( new StatusMessage( excludedRegionsField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;
            }
            else if ( !regionWeightsField.isTextValid() )
            {
                settings.setCondition( new StatusMessage( regionWeightsField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;
            }
            else if ( !potConcMultiplierField.isTextValid() )
            {
                settings.setCondition( new StatusMessage( potConcMultiplierField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;
            }
            else if (!snappingLoopsField.isTextValid()) {
                settings.setCondition( new StatusMessage( snappingLoopsField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;
            }
            else if (!monteCarloCpusField.isTextValid()) {
                settings.setCondition( new StatusMessage( monteCarloCpusField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;
            }
            else if (!monteCarloLoopsField.isTextValid()) {
                settings.setCondition( new StatusMessage( monteCarloLoopsField.getErrorMessage( false ), MessageLevel.ERR ) );
                valid = false;
            }
            else if ( !vr.isValid() )
            {
                // The zoom range is checked last, using the status read before the chain; the
                // check applies even while the zoom checkbox is cleared and the field is disabled.
                final String statusText = zoomRangeSlider.getStatusText( false );
                settings.setCondition( new StatusMessage( statusText, MessageLevel.ERR ) );
                valid = false;
            }
            else
            {
                // Every check passed, so the error message is cleared, OK is unblocked under this
                // class's simple name, and the current zoom bounds are compared with the stored
                // ones.
                settings.setCondition( (StatusMessage)null );
                settings.setOkBlocked( false, simpleClassName );

                final DoubleRange fullRange = (DoubleRange) zoomRangeSlider.getValue();
                final double up = fullRange.upperValue();
                final double down = fullRange.lowerValue();

                // This is an exact double comparison, so a difference of 0.01 in either bound
                // counts as modified.
                final boolean upChanged =
                        up != Prefs.getDouble( "profiler.initial.zoom.left" );
                final boolean downChanged =
                        down != Prefs.getDouble( "profiler.initial.zoom.right" );

                zoomModified = upChanged || downChanged;
            }
        }

        // Invalid input stops here, so the pending-changes flag and usedColors keep their previous
        // values until the fields are fixed.
        if ( !valid )
        {
            return;
        }

        // modified starts true and is ANDed with "control equals stored value" for each setting,
        // so until it is inverted below it means "unchanged".
        boolean modified = true;

        modified &= spectrumLineCheckBox.isSelected() ==
                Prefs.getBoolean( "profiler.show.specline" );

        modified &= sumLineCheckBox.isSelected() ==
                Prefs.getBoolean( "profiler.show.sumline" );

        modified &= subLineCheckBox.isSelected() ==
                Prefs.getBoolean( "profiler.show.subline" );

        modified &= spectrumColorPicker.getModel().getColor().
                equals( Prefs.getColor( "profiler.color.spectrum" ) );
        modified &= sumLineColorPicker.getModel().getColor().
                equals( Prefs.getColor( "profiler.color.sumline" ) );
        modified &= subLineColorPicker.getModel().getColor().
                equals( Prefs.getColor( "profiler.color.subline" ) );
        modified &= selectLineColorPicker.getModel().getColor().
                equals( Prefs.getColor( "profiler.color.selectline" ) );
        modified &= overlayLinesColorPicker.getModel().getColor().
                equals( Prefs.getColor( "profiler.color.overlaylines" ) );

        modified &= useZoomCheckBox.isSelected() ==
                Prefs.getBoolean( "profiler.initial.zoom.enabled" );

        // Zoom bounds count only while zoom is ticked. With the box cleared, changing 1.0..4.0 to
        // 2.0..4.0 leaves this term true, so no change is reported for the bounds.
        modified &= useZoomCheckBox.isSelected() == false || zoomModified == false;

        modified &= recentFilesSpinner.getValue() ==
                Prefs.getInt( "profiler.recentfile.count" );

        // The Integer value is unboxed, so this is a numeric comparison, not a reference
        // comparison.
        modified &= peakFontSizeCombo.getValue() ==
                Prefs.getInt( "profiler.peakannotation.fontsize" );

        modified &= optionsPane.standardDirProperty().get() ==
                Prefs.getBoolean( "profiler.documentdir.use.standard" );

        // The path counts only while the standard directory is in use. It is compared as text with
        // the stored string, so a differently spelled path to the same folder counts as a change.
        modified &= optionsPane.standardDirProperty().get() ==  false ||
                optionsPane.selectedDirProperty().get().toString().
                    equals( Prefs.getString( "profiler.documentdir.standard" ) );

        modified &= refCompoundCheckBox.isSelected() ==
                Prefs.getBoolean( "profiler.cspanel.autoselect.reference" );
        modified &= customCompoundCheckBox.isSelected() ==
                Prefs.getBoolean( "profiler.cspanel.autoselect.custom" );

        modified &= unconstrainedRadio.isSelected() == Prefs.
                getBoolean( "profiler.conclinearfit.unconstrained" );
        modified &= penaltyField.getValue().
                doubleValue() == Prefs.getDouble( "profiler.conclinearfit.penalty" );
        modified &= potConcMultiplierField.getValue().
                doubleValue() == Prefs.getDouble( "profiler.conclinearfit.potconcmultiplier" );
        modified &= binSizeField.getValue().
                intValue() == Prefs.getInt( "profiler.conclinearfit.resolution" );
        modified &= excludedRegionsField.getText().
                equals( Prefs.getString( "profiler.conclinearfit.excludedregions" ));
        modified &= regionWeightsField.getText().
                equals( Prefs.getString( "profiler.conclinearfit.regionweights" ));

        modified &= snappingLoopsField.getValue().
                intValue() == Prefs.getInt( "profiler.autofit.snappingloops");
        modified &= monteCarloLoopsField.getValue().
                intValue() == Prefs.getInt( "profiler.autofit.montecarloloops" );
        modified &= monteCarloCpusField.getValue().
                intValue() == Prefs.getInt( "profiler.autofit.montecarloncpus" );

        // After inversion, true means at least one control differs from Prefs. Example: if only
        // the spectrum-line checkbox was toggled, its term is false, the AND chain ends false, and
        // this makes it true.
        modified = !modified;

        // The pending flag is reported under the PROFILER mode's string form.
        settings.setChangesPending( modified, PrefMode.PROFILER.toString() );
        
        // Clearing first drops colours no longer chosen. Through the content bindings, each
        // picker's custom colours then show exactly these.
        usedColors.clear();
        usedColors.add(spectrumColorPicker.getModel().getColor());
        usedColors.add(sumLineColorPicker.getModel().getColor());
        usedColors.add(selectLineColorPicker.getModel().getColor());
        usedColors.add(subLineColorPicker.getModel().getColor());
        usedColors.add(overlayLinesColorPicker.getModel().getColor());
    }

    /** Registers the change listeners on the controls */
    private void addListeners()
    {
        // One handler serves every action-based control, and each event triggers a full validation
        // and comparison pass.
        final ActionHandler commonHandler = event -> refreshModifiedState();

        spectrumLineCheckBox.setOnAction( commonHandler );
        sumLineCheckBox.setOnAction( commonHandler );
        subLineCheckBox.setOnAction( commonHandler );
        useZoomCheckBox.setOnAction(commonHandler);

        spectrumColorPicker.getModel().setOnAction( commonHandler );
        sumLineColorPicker.getModel().setOnAction( commonHandler );
        subLineColorPicker.getModel().setOnAction( commonHandler );
        selectLineColorPicker.getModel().setOnAction( commonHandler );
        overlayLinesColorPicker.getModel().setOnAction( commonHandler );

        recentFilesSpinner.setOnAction( commonHandler );
        peakFontSizeCombo.setOnAction( commonHandler );
        zoomRangeSlider.setOnAction(commonHandler);

        refCompoundCheckBox.setOnAction( commonHandler );
        customCompoundCheckBox.setOnAction( commonHandler );

        unconstrainedRadio.setOnAction( commonHandler );
        useStandardRadio.setOnAction( commonHandler );

        // Text-based fields refresh on every text change, so error messages and the OK state
        // update as the user types.
        contentListener = ( final ObservableValue<? extends String> observable, final String oldValue,
                final String newValue ) ->
        {
            refreshModifiedState();
        };

        // The zoom field is watched both through its action handler and through changes to its
        // summary text.
        zoomRangeSlider.summaryProperty().addListener(contentListener);
        binSizeField.textProperty().
                addListener( contentListener);
        penaltyField.textProperty().addListener( contentListener );

        potConcMultiplierField.textProperty().
                addListener( contentListener );
        excludedRegionsField.textProperty().
                addListener( contentListener );
        regionWeightsField.textProperty().
                addListener( contentListener );

        monteCarloLoopsField.textProperty().addListener(contentListener);
        snappingLoopsField.textProperty().addListener(contentListener);
        monteCarloCpusField.textProperty().addListener(contentListener);

        // Changes to the directory flag and path trigger a refresh through an invalidation
        // listener.
        stateListener = ( final Observable observable ) ->
        {
            refreshModifiedState();
        };

        optionsPane.standardDirProperty().addListener( stateListener );
        optionsPane.selectedDirProperty().addListener( stateListener );

        // When any of the three listed colour keys changes in Prefs, the whole panel reloads from
        // Prefs, which replaces unsaved edits in other controls. The selection-line and
        // overlay-line colour keys are not watched.
        preferenceListener = ( final String key ) ->
        {
            load();
        };
        Prefs.addListenerFor( preferenceListener, new String[]
        { "profiler.color.spectrum", "profiler.color.subline",
            "profiler.color.sumline" } );
    }

    /**
     * Removes listeners
     */
    private void removeListeners()
    {
        // Nulls the action handlers and removes the listener instances stored by addListeners.
        spectrumLineCheckBox.setOnAction( null );
        sumLineCheckBox.setOnAction( null );
        subLineCheckBox.setOnAction( null );
        useZoomCheckBox.setOnAction(null);

        spectrumColorPicker.getModel().setOnAction((EventHandler<ActionEvent>)null);
        sumLineColorPicker.getModel().setOnAction((EventHandler<ActionEvent>)null);
        subLineColorPicker.getModel().setOnAction((EventHandler<ActionEvent>)null);
        selectLineColorPicker.getModel().setOnAction((EventHandler<ActionEvent>)null);
        overlayLinesColorPicker.getModel().setOnAction((EventHandler<ActionEvent>)null);

        recentFilesSpinner.setOnAction( null );
        peakFontSizeCombo.setOnAction( null );
        zoomRangeSlider.setOnAction((EventHandler<ActionEvent>)null);

        refCompoundCheckBox.setOnAction( null );
        customCompoundCheckBox.setOnAction( null );
        zoomRangeSlider.summaryProperty().removeListener(contentListener);
        binSizeField.textProperty().removeListener( contentListener );
        excludedRegionsField.textProperty().
                removeListener( contentListener );
        regionWeightsField.textProperty().
                removeListener( contentListener );
        penaltyField.textProperty().
                removeListener( contentListener );
        potConcMultiplierField.textProperty().
                removeListener( contentListener );

        monteCarloLoopsField.textProperty().removeListener(contentListener);
        snappingLoopsField.textProperty().removeListener(contentListener);
        monteCarloCpusField.textProperty().removeListener(contentListener);

        optionsPane.standardDirProperty().removeListener( stateListener );
        optionsPane.selectedDirProperty().removeListener( stateListener );
        // Unregisters the reload-on-colour-change listener, so Prefs changes no longer call this
        // panel's load.
        Prefs.removeListener( preferenceListener );
    }
}
