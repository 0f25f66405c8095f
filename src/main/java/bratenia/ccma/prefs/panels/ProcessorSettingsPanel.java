/*
 * Shows the processor preferences in tabs, loads them from Prefs into controls, tracks edits and
 * writes them back on save. The first tab holds line visibility, five line colours and an optional
 * initial zoom range; the second holds the recent-file count and document directory; a third, with
 * the shim ratio and the phasing switch, is added only for beta activations. The constructor
 * builds the layout and then attaches listeners, and almost every edit runs refreshModifiedState.
 * That method validates input, sets the OK block and status message, reports pending changes and
 * refills the colour set that the five pickers share. save and deactivate detach the listeners
 * before doing their work.
 */
package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.ProcessorPrefs;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.NumberField;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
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
 * Each control mirrors one preference key. load, save and refreshModifiedState each touch the same
 * set of keys, so a control added here needs a line in all three and in the listener methods.
 */
final class ProcessorSettingsPanel extends PrefPanel
{

    private final CheckBox showSpecLineBox = new CheckBox(PrefManMessages.processorSpectrumCheckboxText$);
    /**
     * Each colour picker is created as a RowHeightControl, which the field type shows is a
     * ColorPickerButton.
     */
    private final ColorPickerButton spectrumColor = new RowHeightControl();
    private final CheckBox showSublineBox = new CheckBox(PrefManMessages.simulatorSublineCheckbox$);
    private final ColorPickerButton sublineColor = new RowHeightControl();
    private final ColorPickerButton csiColor = new RowHeightControl();
    private final ColorPickerButton processingToolsColor = new RowHeightControl();
    private final ColorPickerButton overlayLinesColor = new RowHeightControl();

    private final TabPane tabs = new TabPane();
    /**
     * Shared custom-colour set for all five pickers, bound into each one in the constructor. It is
     * a hash set, so equal colours collapse: when two pickers hold the same colour, it holds four
     * entries.
     */
    private final ObservableSet<Color> colors = FXCollections.observableSet(new HashSet<Color>());

    private FileLocPanel documentDir = new FileLocPanel();
    
    private final CheckBox initialZoomCheckbox = new CheckBox(PrefManMessages
        .printf(PrefManMessages.processorUseZoomCheckboxText$, Unit.PPM.getSymbol()));

    /**
     * Created in the constructor from Ranges.SIGNED_RANGE_1_5. Its value is read back as a
     * DoubleRange in save and refreshModifiedState.
     */
    private final NumberRangeField zoomRange;

    private final RowCountCombo recentFileCount = new RowCountCombo();
    private final Label shimLabel = new Label("Shim correction peak ratio");
    
    /**
     * Accepts ratios from 0.95 to 0.995; out-of-range text makes isTextValid false, which blocks
     * OK in refreshModifiedState.
     */
    private final NumberField scRatio = new NumberField(NumberRange.ofDouble(0.95, 0.995, 3, 3));
    private final CheckBox  experimentalPhasingBox = new CheckBox("Experimental phasing algorithm");
    
    /**
     * These listener instances are kept in fields so unbindListeners can remove exactly the
     * objects that bindListeners added. textListener is registered on two properties, the zoom
     * summary and the ratio text.
     */
    private ChangeListener<String> textListener;
    private InvalidationListener invalidationListener;
    private PreferenceListener preferenceListener;

    ProcessorSettingsPanel(PreferencesManager controller)
    {
        super(controller, PrefMode.PROCESSOR);
        // The null check runs only after super has already received the controller.
        Preconditions.checkNotNull(controller);
        zoomRange = new NumberRangeField(Ranges.SIGNED_RANGE_1_5, 0.01);
        // bindContent keeps each picker's custom-colour list in step with the shared set, so a
        // colour used by one picker appears in the others' custom choices once
        // refreshModifiedState refills the set.
        Bindings.bindContent(spectrumColor.getModel().getCustomColors(), colors);
        Bindings.bindContent(sublineColor.getModel().getCustomColors(), colors);
        Bindings.bindContent(csiColor.getModel().getCustomColors(), colors);
        Bindings.bindContent(processingToolsColor.getModel().getCustomColors(), colors);
        Bindings.bindContent(overlayLinesColor.getModel().getCustomColors(), colors);
        // While the initial-zoom box is unchecked, the range field is disabled. It still holds a
        // value, and save still reads that value.
        zoomRange.disableProperty().bind(Bindings.not(initialZoomCheckbox.selectedProperty()));

        // The layout is built before listeners are bound, so adding controls to the scene does not
        // trigger refresh calls.
        buildLayout();
        bindListeners();
    }

    @Override
    public void save()
    {
        // Listeners come off first. Otherwise the preference listener on the colour keys could
        // call load() between these writes and reset controls from partly written values, if Prefs
        // reports such writes to listeners.
        unbindListeners();

        // Save the preferences
        Prefs.setBoolean("processor.show.specline", showSpecLineBox.isSelected());
        Prefs.setBoolean("processor.show.subline", showSublineBox.isSelected());
        Prefs.setColor("processor.color.spectrum", spectrumColor.getModel().getColor());
        Prefs.setColor("processor.color.subline", sublineColor.getModel().getColor());
        Prefs.setColor("processor.color.csi", csiColor.getModel().getColor());
        Prefs.setColor("processor.color.processingtools", processingToolsColor.getModel().getColor());
        Prefs.setColor("processor.color.overlaylines", overlayLinesColor.getModel().getColor());

        boolean zoomEnabled = initialZoomCheckbox.isSelected();
        Prefs.setBoolean("processor.initial.zoom.enabled", zoomEnabled);

        // The assert only runs with assertions enabled. The cast relies on the range field holding
        // a DoubleRange.
        assert zoomRange.isValid();
        DoubleRange range = (DoubleRange) zoomRange.getValue();
        double left = range.lowerValue(), right = range.upperValue();
        // When the initial zoom is disabled, the stored bounds are left as they are, so
        // re-enabling it later restores the last saved range.
        if (zoomEnabled)
        {
            Prefs.setDouble("processor.initial.zoom.left", left);
            Prefs.setDouble("processor.initial.zoom.right", right);
        }
        Prefs.setInt("processor.recentfile.count", recentFileCount.getValue());

        boolean standard = documentDir.standardDirProperty().get();
        Prefs.setBoolean("processor.documentdir.use.standard", standard);
        // The path is read every time but stored only when the standard directory is in use.
        // refreshModifiedState compares it under the same condition.
        String path = documentDir.selectedDirProperty().get().toString();
        if (standard)
        {
            Prefs.setValue("processor.documentdir.standard", path);
        }
        Prefs.setDouble("profiler.sc.ratio",  scRatio.getValue().doubleValue());
        Prefs.setBoolean("profiler.alternate.phasing.algo",  experimentalPhasingBox.isSelected());
    }


    @Override
    public void deactivate()
    {
        unbindListeners();
        // Tears down the directory panel and empties the tab pane, so this instance's layout is
        // not reused after deactivation.
        documentDir.dispose();;
        for (Tab tab : tabs.getTabs())
        {
            // Each tab's content parent is made visible before the content is detached, and then
            // the tab list is cleared.
            tab.getContent().getParent().setVisible(true);
            tab.setContent(null);
        }
        tabs.getTabs().clear();
    }
    
    @Override
    protected void load()
    {
        // Setting controls here can fire the property listeners (zoom summary, ratio text,
        // directory properties), which run refreshModifiedState on a half-loaded state. The final
        // call at the end recomputes with every value in place.
        showSpecLineBox.setSelected(Prefs.getBoolean("processor.show.specline"));
        showSublineBox.setSelected(Prefs.getBoolean("processor.show.subline"));
        spectrumColor.getModel().setColor(Prefs.getColor("processor.color.spectrum"));
        sublineColor.getModel().setColor(Prefs.getColor("processor.color.subline"));
        csiColor.getModel().setColor(Prefs.getColor("processor.color.csi"));
        processingToolsColor.getModel().setColor(Prefs.getColor("processor.color.processingtools"));
        overlayLinesColor.getModel().setColor(Prefs.getColor("processor.color.overlaylines"));
        initialZoomCheckbox.setSelected(Prefs.getBoolean("processor.initial.zoom.enabled"));
        double left = Prefs.getDouble("processor.initial.zoom.left");
        double right = Prefs.getDouble("processor.initial.zoom.right");
        zoomRange.setValue(new DoubleRange(left, right));

        int n = Prefs.getInt("processor.recentfile.count");
        // A stored count outside 1 to 10 is shown as 5. For example, a stored 0 shows as 5, and
        // refreshModifiedState then sees 5 != 0 and reports changes pending until the user saves.
        if (n > 10 || n < 1)
        {
            n = 5;
        }
        recentFileCount.setValue(n);

        documentDir.standardDirProperty().set(Prefs.getBoolean("processor.documentdir.use.standard"));
        Path ppath = Paths.get(Prefs.getString("processor.documentdir.standard"));
        // A stored directory that no longer exists, or is not a directory, is replaced by the
        // default. As with the count, this then differs from the stored string whenever the
        // standard directory is enabled.
        if (!Files.isDirectory(ppath))
        {
            ppath = Paths.get(ProcessorPrefs.DEFAULT_STANDARD_DOCDIR);
        }
        documentDir.selectedDirProperty().set(ppath);
        scRatio.setValue(Prefs.getDouble("profiler.sc.ratio"));
        experimentalPhasingBox.setSelected(Prefs.getBoolean("profiler.alternate.phasing.algo"));
        refreshModifiedState();
    }

    private void buildLayout()
    {
        GridPane spectrumGridPane = new GridPane();
        // Gaps and spacing pass through UiScale.scale so the layout follows the display scaling.
        spectrumGridPane.setHgap(UiScale.scale(.75f));
        spectrumGridPane.setVgap(UiScale.scale(1.0f));
        spectrumGridPane.setAlignment(Pos.BASELINE_LEFT);
        spectrumGridPane.add(showSpecLineBox, 0, 0);
        spectrumGridPane.add(spectrumColor, 1, 0);
        spectrumGridPane.add(showSublineBox, 0, 1);
        spectrumGridPane.add(sublineColor, 1, 1);

        GridPane otherColorsGridPane = new GridPane();
        otherColorsGridPane.setHgap(UiScale.scale(.75f));
        otherColorsGridPane.setVgap(UiScale.scale(1.0f));
        otherColorsGridPane.setAlignment(Pos.BASELINE_LEFT);
        Label csiLineLabel = new Label(PrefManMessages.processorCSILineLabel$);
        otherColorsGridPane.add(csiLineLabel, 0, 0);
        otherColorsGridPane.add(csiColor, 1, 0);
        Label overlayLinesLabel = new Label(PrefManMessages.processorOverlayLinesLabel$);
        otherColorsGridPane.add(overlayLinesLabel, 0, 1);
        otherColorsGridPane.add(overlayLinesColor, 1, 1);
        Label processingToolsLabel = new Label(PrefManMessages.processorProcessingToolsLabel$);
        otherColorsGridPane.add(processingToolsLabel, 0, 2);
        otherColorsGridPane.add(processingToolsColor, 1, 2);

        // Both colour grids grow equally, so they split the width of the first tab.
        HBox colorGridPaneBox = new HBox(spectrumGridPane, otherColorsGridPane);
        HBox.setHgrow(spectrumGridPane, Priority.ALWAYS);
        HBox.setHgrow(otherColorsGridPane, Priority.ALWAYS);

        HBox hbox = new HBox(UiScale.scale(1.0f), initialZoomCheckbox, zoomRange);
        hbox.setAlignment(Pos.BASELINE_LEFT);

        VBox graphBox = new VBox(UiScale.scale(2f), colorGridPaneBox, hbox);

        StackPane labelPane = new StackPane(new Label(PrefManMessages.processorRecentFilesLabelText$));
        labelPane.setAlignment(Pos.BASELINE_LEFT);
        StackPane spinnerPane = new StackPane(recentFileCount);

        spinnerPane.setAlignment(Pos.BASELINE_LEFT);

        HBox.setHgrow(labelPane, Priority.ALWAYS);
        HBox.setHgrow(spinnerPane, Priority.ALWAYS);
        HBox topLine = new HBox(labelPane, spinnerPane);
        topLine.setAlignment(Pos.BASELINE_LEFT);

        VBox filePrefBox = new VBox(UiScale.scale(1.0f), topLine, documentDir);
        
        {
            final Image helpIcon = ImageUtils.loadImage("/graphics/icons/common/24x24/help.png");
            String shimCorrectionGuide = 
    "\n    -fx-border-width: 5px;\n"
  + "    -fx-font-size: 14px ;\n"
  + "    -fx-background-radius: 4;\n"
  + "    -fx-border-radius: 4;\n";

            shimLabel.setGraphic(new ImageView(helpIcon));
            String shimLabelTooltip = "";
            Tooltip tip = new WrappingTooltip(shimLabelTooltip);
            tip.setStyle(shimCorrectionGuide);
            shimLabel.setTooltip(tip);
        }
        // The advanced grid holds the shim ratio and the phasing checkbox, which are loaded and
        // saved even when their tab is not shown.
        GridPane advancedPanel = new GridPane();
        advancedPanel.setHgap(UiScale.scale(2.25f));
        advancedPanel.setVgap(UiScale.scale(2.25f));        
        advancedPanel.setAlignment(Pos.BASELINE_LEFT);
        advancedPanel.add(shimLabel, 0, 0);
        advancedPanel.add(scRatio, 1, 0);
        advancedPanel.add(experimentalPhasingBox, 0, 1);
        
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("floating");

        Tab graphTab = new Tab(PrefManMessages.processorGraphPanelTitle$, new VBox(graphBox));
        Tab fileTab = new Tab(PrefManMessages.processorFilePanelTitle$, new VBox(filePrefBox));
        Tab advancedTab = new Tab("Processing parameters", new VBox(advancedPanel));
        
        tabs.getTabs().add(graphTab);
        tabs.getTabs().add(fileTab);
        // The advanced tab appears only for beta activations, but its controls still take part in
        // load, save and change tracking.
        if(Activation.getInstance().isBeta())
        {
            tabs.getTabs().add(advancedTab);
        }

        Insets insets =
            new Insets(UiScale.scale(3), UiScale.scale(3), UiScale.scale(3), UiScale.scale(3));
        // The cast is safe only because every tab above is created with a VBox as its content; a
        // tab with other content would throw here.
        for (Tab tab : tabs.getTabs())
        {
            ((VBox)tab.getContent()).setPadding(insets);
        }

        getChildren().addAll(tabs);
    }

    /**
     * Validates the zoom range and the shim ratio, updates the OK-blocked flag and the status
     * message, and reports to the settings whether any control differs from its stored preference.
     * Validation runs only when getPrefManWindow returns a window. When it returns null, only the
     * difference check below runs.
     */
    private void refreshModifiedState()
    {
        PreferenceManager pmos = getController().getSettings();
        PrefManWindow pw = getController().getPrefManWindow();
        boolean done = pw != null;
        boolean invalid = false;
        boolean differences = false;
        if (done)
        {
            // The OK block is recorded under the class's simple name. It is raised first and
            // released only when both inputs are valid.
            String id = getClass().getSimpleName();
            pmos.setOkBlocked(true, id);

            ValidationResult result = zoomRange.getStatus();
            
            // The ratio is checked before the zoom range. When both are invalid, only the ratio
            // error is shown.
            if(!scRatio.isTextValid())
            {
                invalid = true;
                pmos.setCondition(new StatusMessage(scRatio.getErrorMessage(false), MessageLevel.ERR));
            }
            else if (result.isValid())
            {
                pmos.setCondition((StatusMessage)null);
                pmos.setOkBlocked(false, id);
                DoubleRange range = (DoubleRange) zoomRange.getValue();
                double newleft = range.lowerValue(), newright = range.upperValue();
                double left = Prefs.getDouble("processor.initial.zoom.left");
                double right = Prefs.getDouble("processor.initial.zoom.right");
                // Exact double comparison: any change in either bound, however small, counts as a
                // difference. differences stays false when there is no window, so the zoom bounds
                // are not compared then.
                boolean lneq = newleft != left;
                boolean rneq = newright != right;
                differences |= lneq || rneq;

            }
            else
            {
                String rangeText = zoomRange.getStatusText(false);
                invalid = true;
                pmos.setCondition(new StatusMessage(rangeText, MessageLevel.ERR));
                pmos.setOkBlocked(true, id);
            }

        }
        // With an invalid ratio or zoom range, the method stops here. The error message stays, and neither the
        // pending-change flag nor the used-colour set is updated.
        if (invalid) { return; }

        // Clears the status again, which also covers the no-window path, where no validation ran.
        pmos.setCondition((StatusMessage)null);

        // Any value that differs from the stored preferences means changes are pending
        boolean d = false;
        d |= showSpecLineBox.isSelected() != Prefs.getBoolean("processor.show.specline");
        d |= showSublineBox.isSelected() != Prefs.getBoolean("processor.show.subline");
        d |= !spectrumColor.getModel().getColor().equals(Prefs.getColor("processor.color.spectrum"));
        d |= !sublineColor.getModel().getColor().equals(Prefs.getColor("processor.color.subline"));
        d |= !csiColor.getModel().getColor().equals(Prefs.getColor("processor.color.csi"));
        d |= !processingToolsColor.getModel().getColor().equals(Prefs.getColor("processor.color.processingtools"));
        d |= !overlayLinesColor.getModel().getColor().equals(Prefs.getColor("processor.color.overlaylines"));
        d |= initialZoomCheckbox.isSelected() != Prefs.getBoolean("processor.initial.zoom.enabled");
        // The zoom range only counts while the initial zoom is enabled
        d |= initialZoomCheckbox.isSelected() && differences;
        d |= recentFileCount.getValue() != Prefs.getInt("processor.recentfile.count");
        d |= documentDir.standardDirProperty().get() != Prefs.getBoolean("processor.documentdir.use.standard");
        // The directory path counts only while the standard directory is in use, matching save.
        d |= documentDir.standardDirProperty().get()
            && !documentDir.selectedDirProperty().get().toString()
                .equals(Prefs.getString("processor.documentdir.standard"));
        d |= scRatio.getValue().doubleValue() != Prefs.getDouble("profiler.sc.ratio");
        d |= experimentalPhasingBox.isSelected() != Prefs.getBoolean("profiler.alternate.phasing.algo");
        
        // Pending changes are reported under the PROCESSOR mode name. The colour set is refilled
        // only after that, and only on valid input.
        pmos.setChangesPending(d, PrefMode.PROCESSOR.toString());
        // Clearing and re-adding updates every bound picker's custom-colour list through
        // bindContent.
        colors.clear();
        colors.add(spectrumColor.getModel().getColor());
        colors.add(sublineColor.getModel().getColor());
        colors.add(csiColor.getModel().getColor());
        colors.add(processingToolsColor.getModel().getColor());
        colors.add(overlayLinesColor.getModel().getColor());
    }

    private void bindListeners()
    {
        // A single handler serves every control, so each edit re-runs the full validation and
        // comparison.
        ActionHandler refresh = e -> refreshModifiedState();

        showSpecLineBox.setOnAction(refresh);
        showSublineBox.setOnAction(refresh);
        initialZoomCheckbox.setOnAction(refresh);
        spectrumColor.getModel().setOnAction(refresh);
        sublineColor.getModel().setOnAction(refresh);
        csiColor.getModel().setOnAction(refresh);
        processingToolsColor.getModel().setOnAction(refresh);
        overlayLinesColor.getModel().setOnAction(refresh);
        recentFileCount.setOnAction(refresh);
        zoomRange.setOnAction(refresh);

        // The summary and text listeners fire on every text change, not only on commit, so
        // validation follows the user's typing.
        textListener = (o, ov, nv) -> refreshModifiedState();
        zoomRange.summaryProperty().addListener(textListener);

        invalidationListener = o -> refreshModifiedState();
        documentDir.standardDirProperty().addListener(invalidationListener);
        documentDir.selectedDirProperty().addListener(invalidationListener);

        // An external change to any listed colour key reloads every control from Prefs, which
        // drops unsaved edits on the other controls as well.
        preferenceListener = key -> load();
        Prefs.addListenerFor(preferenceListener, 
            "processor.color.spectrum",
            "processor.color.processingtools",
            "processor.color.csi", 
            "processor.color.subline"
        );
        scRatio.setOnAction(refresh);
        // The same textListener instance as for the zoom summary; unbindListeners removes it from
        // both properties.
        scRatio.textProperty().addListener(textListener);
        
        experimentalPhasingBox.setOnAction(refresh);
    }

    private void unbindListeners()
    {
        // Mirrors bindListeners: every handler and listener added there is cleared here, so a
        // control added there must also be cleared here.
        showSpecLineBox.setOnAction(null);
        showSublineBox.setOnAction(null);
        initialZoomCheckbox.setOnAction(null);
        spectrumColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        sublineColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        csiColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        processingToolsColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        overlayLinesColor.getModel().setOnAction((EventHandler<ActionEvent>)null);
        recentFileCount.setOnAction(null);
        zoomRange.setOnAction((EventHandler<ActionEvent>)null);
        // Removing a listener that is not registered does nothing in JavaFX, so a second unbind
        // after save and deactivate is harmless for these properties.
        zoomRange.summaryProperty().removeListener(textListener);
        documentDir.standardDirProperty().removeListener(invalidationListener);
        documentDir.selectedDirProperty().removeListener(invalidationListener);
        scRatio.setOnAction(null);
        scRatio.textProperty().removeListener(textListener);
        experimentalPhasingBox.setOnAction(null);
        Prefs.removeListener(preferenceListener);
    }

}
