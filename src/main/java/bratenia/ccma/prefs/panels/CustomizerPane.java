/*
 * Preferences panel for the CUSTOMIZER mode, laid out as two tabs: a graph tab with two
 * line-visibility checkboxes, four line colour pickers and an optional initial zoom range, and a
 * file tab with the recent-file count and the document directory. load copies values from Prefs
 * into the controls, and save writes them back. Every control change runs updateDirtyState, which
 * compares the controls against Prefs and reports changes pending, OK blocking and an error
 * condition to the shared PreferenceManager. It also rebuilds the set of used colours that feeds
 * every picker's custom palette. deactivate removes the listeners and empties the tab pane.
 */
package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.preferences.CustomizerPrefs;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.prefman.PrefManMessages;
import bratenia.ccma.prefman.PrefManWindow;
import bratenia.ccma.prefman.PrefMode;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

final class CustomizerPane extends PrefPanel {

    CustomizerPane(final PreferencesManager controller) {
        super(controller, PrefMode.CUSTOMIZER);
        Preconditions.checkNotNull(controller);

        // The field is final and is built here, before the binding below and buildLayout use it.
        zoomRangeField = new NumberRangeField(Ranges.SIGNED_RANGE_1_5, 0.01);

        // Each picker's custom colours are kept in sync with usedColors, so all four palettes
        // offer the colours currently chosen on any picker.
        Bindings.bindContent(sublineColorPicker.getModel().getCustomColors(), usedColors);
        Bindings.bindContent(complineColorPicker.getModel().getCustomColors(), usedColors);
        Bindings.bindContent(selectlineColorPicker.getModel().getCustomColors(), usedColors);
        Bindings.bindContent(overlayLinesColorPicker.getModel().getCustomColors(), usedColors);

        // The range field is disabled whenever the zoom checkbox is unchecked.
        zoomRangeField.disableProperty().bind(Bindings.not(zoomCheckBox.selectedProperty()));

        buildLayout();

        bindListeners();
    }

    @Override
    public void save() {
        // Listeners come off first, so the Prefs writes below cannot call back into load through
        // the preference listener registered on the colour keys.
        unbindListeners();

        Prefs.setBoolean("customizer.show.compline", complineCheckBox.isSelected());
        Prefs.setBoolean("customizer.show.subline", sublineCheckBox.isSelected());
        Prefs.setColor("customizer.color.compline", complineColorPicker.getModel().getColor());
        Prefs.setColor("customizer.color.selectline", selectlineColorPicker.getModel().getColor());
        Prefs.setColor("customizer.color.subline", sublineColorPicker.getModel().getColor());
        Prefs.setColor("customizer.color.overlaylines", overlayLinesColorPicker.getModel().getColor());

        final boolean initialZoomEnabled = zoomCheckBox.isSelected();
        Prefs.setBoolean("customizer.initial.zoom.enabled", initialZoomEnabled);

        // This holds because updateDirtyState blocks OK while the range is invalid.
        assert zoomRangeField.isValid();

        final DoubleRange range = (DoubleRange) zoomRangeField.getValue();
        final double upperVal = range.upperValue();
        final double lowerVal = range.lowerValue();

        // When zoom is disabled the stored bounds are left alone, and updateDirtyState likewise
        // ignores the range in that case.
        if (initialZoomEnabled) {
            Prefs.setDouble("customizer.initial.zoom.left", upperVal);
            Prefs.setDouble("customizer.initial.zoom.right", lowerVal);
        }

        // The directory is only written when the standard directory is in use; updateDirtyState
        // ignores it otherwise.
        Prefs.setInt("customizer.recentfile.count", (int) recentFilesSpinner.getValue());

        final boolean useStandard = fileLocPanel.standardDirProperty().get();
        Prefs.setBoolean("customizer.documentdir.use.standard", useStandard);
        final String textValue = fileLocPanel.selectedDirProperty().get().toString();
        if (useStandard) {
            Prefs.setValue("customizer.documentdir.standard", textValue);
        }
    }

    @Override
    public void deactivate() {
        unbindListeners();
        fileLocPanel.dispose();

        // dispose of tabpane
        for (final Tab tab : tabPane.getTabs()) {
            tab.getContent().getParent().setVisible(true);
            tab.setContent(null);
        }
        tabPane.getTabs().clear();
    }

    @Override
    protected void load() {
        complineCheckBox.setSelected(Prefs.getBoolean("customizer.show.compline"));
        sublineCheckBox.setSelected(Prefs.getBoolean("customizer.show.subline"));
        sublineColorPicker.getModel().setColor(Prefs.getColor("customizer.color.subline"));
        complineColorPicker.getModel().setColor(Prefs.getColor("customizer.color.compline"));
        selectlineColorPicker.getModel().setColor(Prefs.getColor("customizer.color.selectline"));
        overlayLinesColorPicker.getModel().setColor(Prefs.getColor("customizer.color.overlaylines"));

        zoomCheckBox.setSelected(Prefs.getBoolean("customizer.initial.zoom.enabled"));
        final double leftVal = Prefs.getDouble("customizer.initial.zoom.left");
        final double rightVal = Prefs.getDouble("customizer.initial.zoom.right");
        zoomRangeField.setValue(new DoubleRange(leftVal, rightVal));

        int value = Prefs.getInt("customizer.recentfile.count");
        // Any stored count outside 1 to 10 is replaced by 5; for example, a stored 0 or 12 shows
        // as 5.
        if (value > 10 || value < 1) {
            value = 5; // set default
        }
        recentFilesSpinner.setValue(value);

        fileLocPanel.standardDirProperty().set(Prefs.getBoolean("customizer.documentdir.use.standard"));

        Path p = Paths.get(Prefs.getString("customizer.documentdir.standard"));
        // A stored path that is not an existing directory falls back to
        // CustomizerPrefs.DEFAULT_STANDARD_DOCDIR.
        if (!Files.isDirectory(p)) {
            p = Paths.get(CustomizerPrefs.DEFAULT_STANDARD_DOCDIR);
        }

        fileLocPanel.selectedDirProperty().set(p);

        // The controls now mirror Prefs, so this recomputes the model's flags and condition from
        // that state.
        updateDirtyState();
    }

    /**
     * Builds the graph tab, with colour rows and a zoom row, and the file tab, with the
     * recent-file row and the directory panel, then adds the tab pane as this panel's only child.
     */
    private void buildLayout() {

        final GridPane colorLeftPanel = new GridPane();
        colorLeftPanel.setHgap(UiScale.scale(0.75));
        colorLeftPanel.setVgap(UiScale.scale(1.0));
        colorLeftPanel.setAlignment(Pos.BASELINE_LEFT);
        colorLeftPanel.add(complineCheckBox, 0, 0);
        colorLeftPanel.add(complineColorPicker, 1, 0);
        colorLeftPanel.add(sublineCheckBox, 0, 1);
        colorLeftPanel.add(sublineColorPicker, 1, 1);

        final GridPane colorRightPanel = new GridPane();
        colorRightPanel.setHgap(UiScale.scale(0.75));
        colorRightPanel.setVgap(UiScale.scale(1.0));
        colorRightPanel.setAlignment(Pos.BASELINE_LEFT);
        colorRightPanel.add(new Label(PrefManMessages.customizerSelectlineLabel$), 0, 0);
        colorRightPanel.add(selectlineColorPicker, 1, 0);
        colorRightPanel.add(new Label(PrefManMessages.customizerOverlayLinesLabel$), 0, 1);
        colorRightPanel.add(overlayLinesColorPicker, 1, 1);

        //put both groups of controls on an hbox.
        final HBox lineColorPanel = new HBox(colorLeftPanel, colorRightPanel);
        HBox.setHgrow(colorLeftPanel, Priority.ALWAYS);
        HBox.setHgrow(colorRightPanel, Priority.ALWAYS);
        lineColorPanel.setPadding(new Insets(0, 0, UiScale.scale(1.0), 0));

        final HBox zoomPanel = new HBox(UiScale.scale(1.0), zoomCheckBox, zoomRangeField);
        zoomPanel.setAlignment(Pos.BASELINE_LEFT);

        final VBox graphPanel = new VBox(UiScale.scale(2), lineColorPanel, zoomPanel);

        // full width and aligned left
        final Label recentFilesLabel = new Label(PrefManMessages.customizerRecentFilesLabelText$);
        final StackPane recentFilesLabelPanel = new StackPane(recentFilesLabel);
        recentFilesLabelPanel.setAlignment(Pos.BASELINE_LEFT);

        final StackPane spinnerPanel = new StackPane(recentFilesSpinner);
        spinnerPanel.setAlignment(Pos.BASELINE_LEFT);
        HBox.setHgrow(recentFilesLabelPanel, Priority.ALWAYS);
        HBox.setHgrow(spinnerPanel, Priority.ALWAYS);

        final HBox recentFilesRow = new HBox(recentFilesLabelPanel, spinnerPanel);
        recentFilesRow.setAlignment(Pos.BASELINE_LEFT);

        final VBox filePanel = new VBox(UiScale.scale(1), recentFilesRow, fileLocPanel);

        // tabpane
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getStyleClass().add("floating");
        final Tab graphTab = new Tab(PrefManMessages.customizerGraphPanelTitle$, new VBox(graphPanel));
        final Tab fileTab = new Tab(PrefManMessages.customizerFilePanelTitle$, new VBox(filePanel));

        tabPane.getTabs().add(graphTab);
        tabPane.getTabs().add(fileTab);

        final Insets padding = new Insets(UiScale.scale(3), UiScale.scale(3), UiScale.scale(3), UiScale.scale(3));
        // Each tab's content is the VBox wrapper built just above, which makes the cast hold.
        for (final Tab tab : tabPane.getTabs()) {
            ((VBox) tab.getContent()).setPadding(padding);
        }

        // add to panel
        getChildren().addAll(tabPane);
    }

    /** Called when a control is changed. */
    private void updateDirtyState() {
        // Runs on every control change and after load.
        final PreferenceManager model = getController().getSettings();
        final PrefManWindow dialog = getController().getPrefManWindow();

        boolean initialZoom = false;

        // Without an open window the range is not validated and initialZoom stays false, so only
        // the other controls decide whether changes are pending.
        if (dialog != null) {

            final ValidationResult status = zoomRangeField.getStatus();
            final String caller = this.getClass().getSimpleName();
            // A valid range clears the condition and drops this class's OK-blocking reason; an
            // invalid one sets an error condition and adds it.
            if (status.isValid()) {
                model.setCondition(null);
                model.setOkBlocked(false, caller);

                final DoubleRange range = (DoubleRange) zoomRangeField.getValue();
                final double upperVal = range.upperValue();
                final double lowerVal = range.lowerValue();

                // Exact double comparison against the stored bounds: any difference, even 0.01,
                // counts as a change.
                final boolean leftChanged = upperVal != Prefs.getDouble("customizer.initial.zoom.left");
                final boolean rightChanged = lowerVal != Prefs.getDouble("customizer.initial.zoom.right");
                initialZoom = leftChanged || rightChanged;

            } else {
                final String text = zoomRangeField.getStatusText(false);
                model.setCondition(new StatusMessage(text, MessageLevel.ERR));
                model.setOkBlocked(true, caller);
            }
        }

        // Despite its name, this stays true only while every control still matches Prefs. Each
        // line ANDs in one match test, and the result is negated when passed to the model. For
        // example, if the stored compline flag is true and the box is unchecked, the first test
        // makes it false, and the model gets changes pending set to true under the CUSTOMIZER
        // reason.
        boolean changesPending = true;

        // color section
        changesPending &= complineCheckBox.isSelected() == Prefs.getBoolean("customizer.show.compline");
        changesPending &= sublineCheckBox.isSelected() == Prefs.getBoolean("customizer.show.subline");
        changesPending &= sublineColorPicker.getModel().getColor().equals(Prefs.getColor("customizer.color.subline"));
        changesPending &= complineColorPicker.getModel().getColor().equals(Prefs.getColor("customizer.color.compline"));
        changesPending &= selectlineColorPicker.getModel().getColor().equals(Prefs.getColor("customizer.color.selectline"));
        changesPending &= overlayLinesColorPicker.getModel().getColor().equals(Prefs.getColor("customizer.color.overlaylines"));
        changesPending &= zoomCheckBox.isSelected() == Prefs.getBoolean("customizer.initial.zoom.enabled");
        // The range bounds only count when zoom is enabled.
        changesPending &= !zoomCheckBox.isSelected() || !initialZoom; // if not zoomed, no change made

        // file section
        changesPending &= (int) recentFilesSpinner.getValue() == Prefs.getInt("customizer.recentfile.count");
        changesPending &= fileLocPanel.standardDirProperty().get() == Prefs.getBoolean("customizer.documentdir.use.standard");
        // The directory only counts when the standard directory is in use, matching save.
        changesPending &= !fileLocPanel.standardDirProperty().get() || fileLocPanel.selectedDirProperty().get().toString().equals(Prefs.getString("customizer.documentdir.standard"));

        model.setChangesPending(!changesPending, PrefMode.CUSTOMIZER.toString());

        // now update usedColors, which are bound to all the color pickers
        usedColors.clear();
        usedColors.add(complineColorPicker.getModel().getColor());
        usedColors.add(selectlineColorPicker.getModel().getColor());
        usedColors.add(sublineColorPicker.getModel().getColor());
        usedColors.add(overlayLinesColorPicker.getModel().getColor());
    }

    /**
     * Every control action and the range's summary changes lead to updateDirtyState, as do both
     * directory properties. A change in Prefs to the compline, subline or selectline colour key
     * reloads the whole pane.
     */
    private void bindListeners() {
        final ActionHandler updateHandler = event -> updateDirtyState();

        complineCheckBox.setOnAction(updateHandler);
        sublineCheckBox.setOnAction(updateHandler);
        zoomCheckBox.setOnAction(updateHandler);
        complineColorPicker.getModel().setOnAction(updateHandler);
        selectlineColorPicker.getModel().setOnAction(updateHandler);
        sublineColorPicker.getModel().setOnAction(updateHandler);
        overlayLinesColorPicker.getModel().setOnAction(updateHandler);
        recentFilesSpinner.setOnAction(updateHandler);
        zoomRangeField.setOnAction(updateHandler);

        // range listener
        rangeListener = (ObservableValue<? extends String> value, String oldValue, String newValue) -> updateDirtyState();
        zoomRangeField.summaryProperty().addListener(rangeListener);

        invalidationListener = obs -> updateDirtyState();
        fileLocPanel.standardDirProperty().addListener(invalidationListener);
        fileLocPanel.selectedDirProperty().addListener(invalidationListener);

        preferenceListener = key -> load();
        Prefs.addListenerFor(preferenceListener, "customizer.color.compline", "customizer.color.subline", "customizer.color.selectline");

    }

    /**
     * Removes the same listener instances that bindListeners stored, so it only makes sense after
     * bindListeners has run.
     */
    private void unbindListeners() {
        complineCheckBox.setOnAction(null);
        sublineCheckBox.setOnAction(null);
        zoomCheckBox.setOnAction(null);
        complineColorPicker.getModel().setOnAction(null);
        selectlineColorPicker.getModel().setOnAction(null);
        sublineColorPicker.getModel().setOnAction(null);
        overlayLinesColorPicker.getModel().setOnAction(null);
        recentFilesSpinner.setOnAction(null);
        zoomRangeField.setOnAction(null);
        zoomRangeField.summaryProperty().removeListener(rangeListener);
        fileLocPanel.standardDirProperty().removeListener(invalidationListener);
        fileLocPanel.selectedDirProperty().removeListener(invalidationListener);

        Prefs.removeListener(preferenceListener);
    }

    // controls
    private final CheckBox sublineCheckBox = new CheckBox(PrefManMessages.customizerSublineCheckbox$);
    private final ColorPickerButton sublineColorPicker = new RowHeightControl();
    private final CheckBox complineCheckBox = new CheckBox(PrefManMessages.customizerComplineCheckbox$);
    private final ColorPickerButton complineColorPicker = new RowHeightControl();
    private final ColorPickerButton selectlineColorPicker = new RowHeightControl();
    private final ColorPickerButton overlayLinesColorPicker = new RowHeightControl();
    private final TabPane tabPane = new TabPane();
    /**
     * Shared content source for all four pickers' custom colours; it is rebuilt at the end of
     * updateDirtyState.
     */
    private final ObservableSet<Color> usedColors = FXCollections.observableSet(new HashSet<>()); // hash set is fine
    private FileLocPanel fileLocPanel = new FileLocPanel();
    private final CheckBox zoomCheckBox = new CheckBox(PrefManMessages.printf(PrefManMessages.customizerUseZoomCheckboxText$, Unit.PPM.getSymbol()));
    private final NumberRangeField zoomRangeField;
    private final RowCountCombo recentFilesSpinner = new RowCountCombo();

    // dirty state listeners
    private ChangeListener<String> rangeListener;
    private InvalidationListener invalidationListener;
    private PreferenceListener preferenceListener;
}
