/*
 * Shows and edits simulator preferences in two tabs: line visibility, line colors and an optional
 * initial zoom range on one, and the recent-file count and document directory on the other. load
 * copies stored Prefs values into the controls, and save writes control values back, skipping the
 * zoom bounds and the directory while their enabling toggles are off. Any control change runs
 * refreshStatus, which validates the zoom range, compares every control with its stored value to
 * report pending changes, and rebuilds the color set shared by the four color pickers.
 * addListeners runs once from the constructor and removeListeners undoes it, so the listener
 * fields must hold the registered instances.
 */
package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.preferences.SimulatorPreferences;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.experiment.Unit;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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

/**
 * Implementation of simulator preferences pane
 */
final class SimulatorSettingsPane extends PrefPanel
{
    private final CheckBox             showSimlineCheckBox  = new CheckBox(PrefManMessages.simulatorSimlineCheckbox$);
    private final ColorPickerButton    simlineColor         = new RowHeightControl();
    private final ColorPickerButton    selectlineColor      = new RowHeightControl();
    private final CheckBox             showSublineCheckBox  = new CheckBox(PrefManMessages.simulatorSublineCheckbox$);
    private final ColorPickerButton    sublineColor         = new RowHeightControl();
    private final ColorPickerButton    overlayLinesColor    = new RowHeightControl();
    private final TabPane              tabPane              = new TabPane();
    /**
     * Current colors of the four pickers, rebuilt by refreshStatus; each picker's custom color
     * list is bound to this set, so equal colors appear only once.
     */
    private final ObservableSet<Color> colors               = FXCollections.observableSet(new HashSet<Color>());

    private FileLocPanel               documentDirectoryPane = new FileLocPanel(); // document locations

    private final CheckBox             useZoomCheckBox      = new CheckBox(PrefManMessages.printf(PrefManMessages.simulatorUseZoomCheckboxText$, Unit.PPM.getSymbol()));
    private final NumberRangeField     zoomRangeSlider;
    private final RowCountCombo        recentFileCountBox   = new RowCountCombo();
    /**
     * Listeners are kept in fields so removeListeners can detach the same instances that
     * addListeners registered; a fresh lambda would not match them.
     */
    private ChangeListener<String>     zoomRangeListener;
    private InvalidationListener       documentDirListener;
    private PreferenceListener         preferenceListener;

    /**
     * Constructor
     * @param manager            preferences manager
     */
    SimulatorSettingsPane(PreferencesManager manager)
    {
        super(manager, PrefMode.SIMULATOR);

        // Java requires the super call first, so this null check runs after PrefPanel has already
        // received the manager.
        Preconditions.checkNotNull(manager);
        zoomRangeSlider = new NumberRangeField(Ranges.SIGNED_RANGE_1_5, 0.01);
        // Binding all four pickers to one set makes a color chosen in one picker show up as a
        // custom color in the others after the next refreshStatus.
        Bindings.bindContent(simlineColor.getModel().getCustomColors(), colors);
        Bindings.bindContent(sublineColor.getModel().getCustomColors(), colors);
        Bindings.bindContent(selectlineColor.getModel().getCustomColors(), colors);
        Bindings.bindContent(overlayLinesColor.getModel().getCustomColors(), colors);
        // Unticking the zoom checkbox disables the range field; the binding keeps them in step
        // without any handler.
        zoomRangeSlider.disableProperty().bind(Bindings.not(useZoomCheckBox.selectedProperty()));
        // Layout is built before listeners are attached, and this constructor does not call load,
        // so controls keep their initial values until load runs.
        buildLayout();
        addListeners();
    }

    /**
     * Save preferences from current settings
     */
    @Override
    public final void save()
    {
        // Handlers are removed before writing because each Prefs.setColor on the simline, subline
        // or selectline key would otherwise fire preferenceListener and run load, resetting
        // controls not yet saved back to their stored values. They are not re-added here.
        removeListeners();
        //*** Lines pane
        Prefs.setBoolean("simulator.show.simline", showSimlineCheckBox.isSelected());
        Prefs.setBoolean("simulator.show.subline", showSublineCheckBox.isSelected());

        Prefs.setColor("simulator.color.simline", simlineColor.getModel().getColor());
        Prefs.setColor("simulator.color.subline", sublineColor.getModel().getColor());
        Prefs.setColor("simulator.color.selectline", selectlineColor.getModel().getColor());
        Prefs.setColor("simulator.color.overlaylines", overlayLinesColor.getModel().getColor());

        //*** Zoom pane
        boolean useZoom = useZoomCheckBox.isSelected();
        Prefs.setBoolean("simulator.initial.zoom.enabled", useZoom);

        // save expects a valid range; refreshStatus blocks OK through the status panel while the
        // range field reports an error.
        assert(zoomRangeSlider.isValid());

        DoubleRange doubleRange = (DoubleRange)zoomRangeSlider.getValue();
        double left = doubleRange.lowerValue();
        double right = doubleRange.upperValue();
        // Bounds are stored only while zoom is enabled; otherwise the earlier stored bounds
        // remain, which matches refreshStatus ignoring bound edits while the box is unticked.
        if (useZoom)
        {
            Prefs.setDouble("simulator.initial.zoom.left", left);
            Prefs.setDouble("simulator.initial.zoom.right", right);
        }

        //****** File pane
        Prefs.setInt("simulator.recentfile.count", recentFileCountBox.getValue());

        boolean useStandardDirectory = documentDirectoryPane.standardDirProperty().get();
        Prefs.setBoolean("simulator.documentdir.use.standard", useStandardDirectory);
        // The path is read even when the standard directory is off, so selectedDirProperty must
        // hold a non-null path here; load always sets one.
        String currentStandardDirectory = documentDirectoryPane.selectedDirProperty().get().toString();
        if (useStandardDirectory)
        {
            Prefs.setValue("simulator.documentdir.standard", currentStandardDirectory);
        }
    }

    /**
     * Deactivate
     */
    @Override
    public void deactivate()
    {
        // Listeners go first so no handler runs against the directory panel after it is disposed.
        removeListeners();

        documentDirectoryPane.dispose();

        // Each tab's content parent is made visible again before the content is detached, then the
        // tab list is emptied, leaving the pane without tabs.
        for (Tab tab : tabPane.getTabs())
        {
            Node content = tab.getContent();
            content.getParent().setVisible(true);
            tab.setContent(null);
        }
        tabPane.getTabs().clear();
    }

    /**
     * Load preferences into current settings
     */
    @Override
    protected void load()
    {
        //*** Lines pane
        showSimlineCheckBox.setSelected(Prefs.getBoolean("simulator.show.simline"));
        showSublineCheckBox.setSelected(Prefs.getBoolean("simulator.show.subline"));

        simlineColor.getModel().setColor(Prefs.getColor("simulator.color.simline"));
        sublineColor.getModel().setColor(Prefs.getColor("simulator.color.subline"));
        selectlineColor.getModel().setColor(Prefs.getColor("simulator.color.selectline"));
        overlayLinesColor.getModel().setColor(Prefs.getColor("simulator.color.overlaylines"));

        //*** Zoom pane
        useZoomCheckBox.setSelected(Prefs.getBoolean("simulator.initial.zoom.enabled"));
        // Both bounds are loaded even when zoom is disabled, so the field shows the stored range
        // in its disabled state.
        double left = Prefs.getDouble("simulator.initial.zoom.left");
        double right = Prefs.getDouble("simulator.initial.zoom.right");
        zoomRangeSlider.setValue(new DoubleRange(left, right));

        //*** File pane
        int fileCount = Prefs.getInt("simulator.recentfile.count");
        // Counts outside 1 to 10 fall back to 5; a stored 0 or 12 loads as 5, while 10 stays 10.
        // The fallback is only shown, not written, so refreshStatus then reports a pending change
        // against the stored value.
        if (fileCount > 10 || fileCount < 1)
        {
            fileCount = 5;
        }
        recentFileCountBox.setValue(fileCount);

        boolean useStandardDirectory = Prefs.getBoolean("simulator.documentdir.use.standard");
        documentDirectoryPane.standardDirProperty().set(useStandardDirectory);
        String strDir = Prefs.getString("simulator.documentdir.standard");
        Path defaultPath = Paths.get(strDir);
        // A stored path that is not an existing directory is replaced by the simulator default,
        // which also counts as a pending change while the standard directory is in use, because
        // the strings then differ.
        if (!Files.isDirectory(defaultPath))
        {
            defaultPath = Paths.get(SimulatorPreferences.DEFAULT_STANDARD_DOCDIR);
        }
        documentDirectoryPane.selectedDirProperty().set(defaultPath);

        // Status is refreshed last so the pending-change flag and the shared color set reflect the
        // values just loaded.
        refreshStatus();
    }

    /**
     * Build control layout
     */
    private void buildLayout()
    {
        //*** Simulation lines
        GridPane linesGrid = new GridPane();
        // Column 0 holds each checkbox or label and column 1 its color picker, one row per line
        // type.
        linesGrid.setHgap(UiScale.scale(0.75));
        linesGrid.setVgap(UiScale.scale(1.0));
        linesGrid.setAlignment(Pos.BASELINE_LEFT);
        linesGrid.add(showSimlineCheckBox, 0, 0);
        linesGrid.add(simlineColor, 1, 0);
        linesGrid.add(showSublineCheckBox, 0, 1);
        linesGrid.add(sublineColor, 1, 1);

        //*** Select and overlay lines
        GridPane colorsGrid = new GridPane();
        colorsGrid.setHgap(UiScale.scale(0.75));
        colorsGrid.setVgap(UiScale.scale(1.0));
        colorsGrid.setAlignment(Pos.BASELINE_LEFT);
        colorsGrid.add(new Label(PrefManMessages.simulatorSelectlineLabel$), 0, 0);
        colorsGrid.add(selectlineColor, 1, 0);
        colorsGrid.add(new Label(PrefManMessages.simulatorOverlayLinesLabel$), 0, 1);
        colorsGrid.add(overlayLinesColor, 1, 1);

        HBox gridRow = new HBox(linesGrid, colorsGrid);
        // Both grids grow with equal priority, so spare width in the row is shared between them.
        HBox.setHgrow(linesGrid, Priority.ALWAYS);
        HBox.setHgrow(colorsGrid, Priority.ALWAYS);
        gridRow.setPadding(new Insets(0.0, 0.0, UiScale.scale(1.0), 0.0));

        HBox zoomRow = new HBox(UiScale.scale(1.0), useZoomCheckBox, zoomRangeSlider);
        zoomRow.setAlignment(Pos.BASELINE_LEFT);

        VBox vBox = new VBox(UiScale.scale(2.0), gridRow, zoomRow);

        //*** File pane
        StackPane recentFileLabelPane = new StackPane(new Label(PrefManMessages.simulatorRecentFilesLabelText$));
        recentFileLabelPane.setAlignment(Pos.BASELINE_LEFT);
        StackPane recentFileCountPane = new StackPane(recentFileCountBox);
        recentFileCountPane.setAlignment(Pos.BASELINE_LEFT);

        HBox.setHgrow(recentFileLabelPane, Priority.ALWAYS);
        HBox.setHgrow(recentFileCountPane, Priority.ALWAYS);

        HBox recentFileRow = new HBox(recentFileLabelPane, recentFileCountPane);
        recentFileRow.setAlignment(Pos.BASELINE_LEFT);

        VBox fileVBox = new VBox(UiScale.scale(1.0), recentFileRow, documentDirectoryPane);

        //*** Tabs
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.getStyleClass().add("floating");
        // Each tab's content is wrapped in its own VBox; the padding loop below casts tab content
        // to VBox and depends on this.
        Tab graphTab = new Tab(PrefManMessages.simulatorGraphPanelTitle$, new VBox(vBox));
        Tab fileTab = new Tab(PrefManMessages.simulatorFilePanelTitle$, new VBox(fileVBox));
        tabPane.getTabs().add(graphTab);
        tabPane.getTabs().add(fileTab);

        Insets tabPadding = new Insets(UiScale.scale(3.0), UiScale.scale(3.0), UiScale.scale(3.0), UiScale.scale(3.0));
        for (Tab tab : tabPane.getTabs())
        {
            VBox vBox2 = (VBox)tab.getContent();
            vBox2.setPadding(tabPadding);
        }

        getChildren().addAll(tabPane);
    }

    /**
     * Refresh validation status
     */
    private void refreshStatus()
    {
        // Validation output goes to the status panel only when a window exists; without one,
        // labToleranceChanged stays false and edits to the zoom bounds do not count as changes.
        PreferenceManager statusPanel = getController().getSettings();
        PrefManWindow prefManWindow = (PrefManWindow) getController().getWindow();
        boolean labToleranceChanged = false;
        if (prefManWindow != null)
        {
            ValidationResult result = zoomRangeSlider.getStatus();
            // The simple class name is the key under which this pane blocks or unblocks the OK
            // action.
            String key = this.getClass().getSimpleName();
            if (result.isValid())
            {
                statusPanel.setCondition(null);
                statusPanel.setOkBlocked(false, key);

                DoubleRange r = (DoubleRange)zoomRangeSlider.getValue();
                double left = r.lowerValue();
                double right = r.upperValue();

                // Exact double comparison: any difference from the stored bound, however small,
                // marks the zoom range as changed.
                boolean leftZoomChanged = left != Prefs.getDouble("simulator.initial.zoom.left");
                boolean rightZoomChanged = right != Prefs.getDouble("simulator.initial.zoom.right");
                if (leftZoomChanged || rightZoomChanged)
                {
                    labToleranceChanged = true;
                }
            }
            else
            {
                String message = zoomRangeSlider.getStatusText(false);
                StatusMessage msg = new StatusMessage(message, MessageLevel.ERR);
                statusPanel.setCondition(msg);
                statusPanel.setOkBlocked(true, key);
            }
        }

        boolean unchanged = true;
        // The non-short-circuit & evaluates every comparison; each line ANDs one
        // control-versus-stored check into unchanged, and a single mismatch makes it false.
        unchanged = unchanged & (showSimlineCheckBox.isSelected() == Prefs.getBoolean("simulator.show.simline"));
        unchanged = unchanged & (showSublineCheckBox.isSelected() == Prefs.getBoolean("simulator.show.subline"));
        unchanged = unchanged & (sublineColor.getModel().getColor().equals(Prefs.getColor("simulator.color.subline")));
        unchanged = unchanged & (simlineColor.getModel().getColor().equals(Prefs.getColor("simulator.color.simline")));
        unchanged = unchanged & (selectlineColor.getModel().getColor().equals(Prefs.getColor("simulator.color.selectline")));
        unchanged = unchanged & (overlayLinesColor.getModel().getColor().equals(Prefs.getColor("simulator.color.overlaylines")));
        unchanged = unchanged & (useZoomCheckBox.isSelected() == Prefs.getBoolean("simulator.initial.zoom.enabled"));
        // Bound edits count only while zoom is ticked, matching save, which skips the bounds
        // otherwise; with the box unticked and bounds edited, this term stays true.
        unchanged = unchanged & (!useZoomCheckBox.isSelected() || !labToleranceChanged);
        unchanged = unchanged & (recentFileCountBox.getValue() == Prefs.getInt("simulator.recentfile.count"));

        unchanged = unchanged & (documentDirectoryPane.standardDirProperty().get() == Prefs.getBoolean("simulator.documentdir.use.standard"));
        // The directory path is compared only while the standard directory is selected, again
        // mirroring what save writes.
        unchanged = unchanged & (!documentDirectoryPane.standardDirProperty().get() || documentDirectoryPane.selectedDirProperty().get().toString().equals(Prefs.getString("simulator.documentdir.standard")));

        // The pending flag is keyed by the simulator mode name, so it reports changes for this
        // pane only.
        statusPanel.setChangesPending(!unchanged, PrefMode.SIMULATOR.toString());

        // Clearing and re-adding the four current colors updates the bound custom-color list of
        // every picker; if two lines share a color, the set holds three entries.
        this.colors.clear();
        this.colors.add(simlineColor.getModel().getColor());
        this.colors.add(selectlineColor.getModel().getColor());
        this.colors.add(sublineColor.getModel().getColor());
        this.colors.add(overlayLinesColor.getModel().getColor());
    }

    /**
     * Add event handlers
     */
    private void addListeners()
    {
        // One handler serves every control, so any edit triggers a full status refresh.
        final ActionHandler handler = event -> refreshStatus();
        showSimlineCheckBox.setOnAction(handler);
        showSublineCheckBox.setOnAction(handler);
        useZoomCheckBox.setOnAction(handler);
        selectlineColor.getModel().setOnAction(handler);
        simlineColor.getModel().setOnAction(handler);
        sublineColor.getModel().setOnAction(handler);
        overlayLinesColor.getModel().setOnAction(handler);
        recentFileCountBox.setOnAction(handler);

        zoomRangeSlider.setOnAction(handler);
        zoomRangeListener = (observable, oldValue, newValue) -> refreshStatus();
        // Listening on the summary text refreshes status as the range text changes, alongside the
        // action handler.
        zoomRangeSlider.summaryProperty().addListener(zoomRangeListener);

        documentDirListener = observable -> refreshStatus();
        documentDirectoryPane.standardDirProperty().addListener(documentDirListener);
        documentDirectoryPane.selectedDirProperty().addListener(documentDirListener);

        // External changes to the simline, subline or selectline color reload every control from
        // Prefs, discarding any unsaved edits in this pane.
        preferenceListener = preference -> load();
        Prefs.addListenerFor(preferenceListener, "simulator.color.simline", "simulator.color.subline", "simulator.color.selectline");
    }

    /**
     * Remove event handlers
     */
    private void removeListeners()
    {
        // Each removal mirrors a registration in addListeners; the property and Prefs removals
        // rely on the stored listener fields being the instances that were added.
        showSimlineCheckBox.setOnAction(null);
        showSublineCheckBox.setOnAction(null);
        useZoomCheckBox.setOnAction(null);
        simlineColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        sublineColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        selectlineColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        overlayLinesColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        recentFileCountBox.setOnAction(null);

        zoomRangeSlider.setOnAction((EventHandler<ActionEvent>)null);
        zoomRangeSlider.summaryProperty().removeListener(zoomRangeListener);

        documentDirectoryPane.standardDirProperty().removeListener(documentDirListener);
        documentDirectoryPane.selectedDirProperty().removeListener(documentDirListener);
        Prefs.removeListener(preferenceListener);
    }
}
