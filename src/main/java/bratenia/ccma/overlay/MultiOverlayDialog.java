/*
 * Builds a plan for overlaying several spectrum files on the current graph: the files, the overlay
 * type, a color mode, and either default scaling or custom included and excluded regions.
 * buildContent creates the controls and seeds them from preferences and from the active spectrum,
 * then wires their handlers through attachListeners; cleanup removes them again through
 * detachListeners. Choosing files runs updatePaths, which turns the selection into the paths list
 * and expands directories on a background task. Every change ends in updateStatus, which shows the
 * first problem it finds and enables OK only when there is none. onButtonPressed turns the control
 * state into an OverlayPlan result, or null for any other button.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.rangefield.RegionsField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.Labeled;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.PeakMath;
import bratenia.utils.extension.ExtensionPathMatcher;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.NamedThread;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

final class MultiOverlayDialog extends ButtonDialog<SpectrumOverlayTask.OverlayPlan> {

    /**
     * Source of the owner window, the overlay command, its legend, the active spectrum and the
     * overlay store; it must not be null.
     */
    private final Component                             context;

    private FileField                                   pathSelector;
    private RadioButton                                 singleColorButton;
    private RadioButton                                 autoColorButton;
    private final ToggleGroup                           colorModeGroup         = new ToggleGroup();
    private final ToggleGroup                           scalingModeGroup       = new ToggleGroup();
    private RadioButton                                 defaultScalingButton;
    private RadioButton                                 customScalingButton;
    private RegionsField                                includedRegionsView;
    /**
     * One-element array that buildContent fills with the default inclusion range and hands to
     * includedRegionsView.
     */
    private DoubleRange[]                               includedRegions        = new DoubleRange[1];
    private RegionsField                                excludedRegionsView;
    // by default we wish to exclude all the peaks
    private DoubleRange[]                               excludedRegions;
    private ComboBox<SpectrumOverlayTask.OverlayType>   overlayTypeCombo       = new ComboBox<>();
    private ColorPickerButton                           colorPicker;
    /**
     * Files that go into the plan once updatePaths has filtered and expanded the selector's
     * entries; its size is what gets checked against maxOverlays.
     */
    private List<Path>                                  paths                  = new ArrayList<>();
    /**
     * How many overlays this dialog may still add, fixed at construction; it is always at least 1,
     * because the constructor throws otherwise.
     */
    private final int                                   maxOverlays;
    /**
     * Kept in fields so that detachListeners can remove the same listener instances that
     * attachListeners added.
     */
    private ChangeListener<Toggle>                      colorModeListener;
    private ChangeListener<String>                      textListener;

    // preselected paths
    public MultiOverlayDialog(final Component context, final List<Path> paths) {
        // Delegating first runs the capacity check before anything else is stored.
        this(context);
        // The caller's list is kept rather than copied, so updatePaths later clears and refills
        // that same list.
        this.paths = paths;
    }

    public MultiOverlayDialog(final Component context) {
        super(context.getWindow(), CommonMessages.multiOverlayDialogTitleText$, null, true, true);
        Preconditions.checkNotNull(context);
        this.context = context;
        // use the max overlays count (at least 2), less the overlays already present on the graph
        this.maxOverlays = Math.max(2, Prefs.getInt("platform.graphs.maxoverlays")) - this.context.getOverlayCommand().getOverlayStore().size();
        // With no room left for even one overlay, the dialog refuses to open.
        if (this.maxOverlays <= 0) {
            throw new IllegalStateException();
        }
    }

    @Override
    protected void cleanup() {
        // Detaches every handler installed by attachListeners, so the lambdas stop referencing the
        // dialog once it closes.
        detachListeners();
        super.cleanup();
    }

    private void attachListeners() {
        // Stores the chosen color mode, so the next dialog starts in the same mode; the preference
        // is true only when automatic coloring is selected.
        colorModeListener = (observable, oldValue, newValue) -> {
            final Toggle selectedToggle = colorModeGroup.getSelectedToggle();
            Prefs.setBoolean("platform.overlays.cyclecolors", selectedToggle == autoColorButton);
        };
        colorModeGroup.selectedToggleProperty().addListener(colorModeListener);
        // Picking a color also switches to single-color mode and saves the color under the overlay
        // command's label, which is where buildContent reads the initial color from.
        colorPicker.getModel().setOnAction(e -> {
            // change the selection when we choose a color
            singleColorButton.setSelected(true);
            final Color color = colorPicker.getModel().getColor();
            if (color != null) {
                Prefs.setColor(context.getOverlayCommand().getLabel(), color);
            }
        });

        // updatePaths rebuilds the path list from the selector, expanding directories into
        // matching files.
        pathSelector.setActionHandler(e -> updatePaths());

        // Revalidates on every edit of either region field, so the OK button follows the text as
        // the user types.
        textListener = (source, previous, current) -> updateStatus();
        includedRegionsView.textProperty().addListener(textListener);
        excludedRegionsView.textProperty().addListener(textListener);
        // The region fields can be edited only under custom scaling; default scaling ignores them
        // in onButtonPressed.
        final ActionHandler onToggleChange = e -> {
            if (customScalingButton.isSelected()) {
                includedRegionsView.setDisable(false);
                excludedRegionsView.setDisable(false);
            } else {
                includedRegionsView.setDisable(true);
                excludedRegionsView.setDisable(true);
            }
            updateStatus();
        };
        defaultScalingButton.setOnAction(onToggleChange);
        customScalingButton.setOnAction(onToggleChange);
    }

    /**
     * Removing by the stored instances is what lets the lambdas stop referencing the dialog after
     * it closes.
     */
    private void detachListeners() {
        colorModeGroup.selectedToggleProperty().removeListener(colorModeListener);
        colorPicker.getModel().setOnAction(null);
        pathSelector.setActionHandler(null);
        includedRegionsView.textProperty().removeListener(textListener);
        excludedRegionsView.textProperty().removeListener(textListener);
        includedRegionsView.setOnAction(null);
        excludedRegionsView.setOnAction(null);
    }

    @Override
    protected Region buildContent() {
        singleColorButton = new RadioButton(CommonMessages.multiOverlayDialogSingleColorText$);
        autoColorButton = new RadioButton(CommonMessages.multiOverlayDialogAutoColorText$);
        colorPicker = new ColorPickerButton();

        // Multi-open file field that uses the context's chooser settings; its chooser is limited
        // to the CNX filter below.
        pathSelector = new FileField(CommonMessages.multiOverlayDialogFFText$, new FileDialog(context.getChooserSettings()), FileField.ChooserMode.MULTI_OPEN, true);
        final FileDialog chooser = pathSelector.getDialogs();
        chooser.getFilters().add(FileDialog.cnxFilter);
        chooser.setTitle(CommonMessages.multiOverlayDialogChooserTitle$);

        // The initial color comes from the same preference key that the color picker handler
        // writes to.
        colorPicker.getModel().setColor(Prefs.getColor(context.getOverlayCommand().getLabel()));

        // look at all graphed line colors, and add them to the model's custom color list
        final LegendModel legend = context.getOverlayCommand().getLegend();
        // Each color already used by an overlay in the legend is offered as a custom color, so a
        // new overlay can match an existing one.
        if (legend.hasChildren(OverlayCommand.OVERLAY_CATEGORY)) {
            for (Object node : legend.getChildren(OverlayCommand.OVERLAY_CATEGORY)) {
                colorPicker.getModel().getCustomColors().add(legend.getColor(node));
            }
        }

        colorModeGroup.getToggles().setAll(singleColorButton, autoColorButton);
        // The toggle is selected before attachListeners runs, so this setup does not write the
        // preference back.
        if (Prefs.getBoolean("platform.overlays.cyclecolors")) {
            colorModeGroup.selectToggle(autoColorButton);
        } else {
            colorModeGroup.selectToggle(singleColorButton);
        }

        final HBox colorPane = new HBox(UiScale.scale(1));
        colorPane.setAlignment(Pos.CENTER_LEFT);
        colorPane.getChildren().setAll(singleColorButton, colorPicker);
        // The full list of overlay types is offered only to a beta build run under one specific
        // user name; every other run gets the three listed types.
        if(Activation.getInstance().isBeta() && System.getProperty("user.name").compareTo("devuser") == 0) {
            overlayTypeCombo.getItems().addAll(SpectrumOverlayTask.OverlayType.values());

        }
        else {
            overlayTypeCombo.getItems().addAll(EnumSet.of(
                    SpectrumOverlayTask.OverlayType.EXPERIMENTALLINE,
                    SpectrumOverlayTask.OverlayType.SUMLINE,
                    SpectrumOverlayTask.OverlayType.SUBTRACTIONLINE));
        }
        // The same cell type renders both the drop-down items and the selected value shown on the
        // button.
        overlayTypeCombo.setCellFactory(item -> new Labeled.NamedItemCell<>());
        overlayTypeCombo.setButtonCell(new Labeled.NamedItemCell<>());
        //adding default scaling and custom scaling options
        defaultScalingButton = new RadioButton(CommonMessages.defaultScalingLabel$);
        customScalingButton = new RadioButton(CommonMessages.customScalingLabel$);
        scalingModeGroup.getToggles().setAll(defaultScalingButton, customScalingButton);
        final Spectrum2 activeSpectrum = context.getOverlayCommand().getSpectrum();
        // The bounds span the shifts of the last and the first data points; both region fields use
        // them as their allowed range.
        final DoubleRange fullRange = new DoubleRange(activeSpectrum.toShift(activeSpectrum.getValues().length - 1), activeSpectrum.toShift(0));
        String tooltipStyle = "\n" +
                "    -fx-border-width: 5px;\n" +
                "    -fx-font-size: 14px ;\n" +
                "    -fx-background-radius: 4;\n" +
                "    -fx-border-radius: 4;\n";
        Tooltip toolTipInc = new WrappingTooltip();
        toolTipInc.setStyle(tooltipStyle);
        toolTipInc.setText(CommonMessages.inclusionRegionToolTipLabel$);
        Tooltip toolTipExc = new WrappingTooltip();
        toolTipExc.setText(CommonMessages.exclusionRegionToolTipLabel$);
        toolTipExc.setStyle(tooltipStyle);
        Image iconImg = ImageUtils.loadImage("/graphics/icons/common/24x24/help.png");
        // by default, the inclusion field covers the spectrum less its end points
        includedRegions[0] = new DoubleRange(activeSpectrum.toShift(activeSpectrum.getValues().length - 2), activeSpectrum.toShift(1));
        includedRegionsView = new RegionsField(includedRegions, fullRange);
        includedRegionsView.setLeftIcon(iconImg, toolTipInc);
        // by default we exclude all the peaks
        excludedRegions = PeakMath.getPeakRanges(activeSpectrum).stream().toArray(length -> new DoubleRange[length]);

        excludedRegionsView = new RegionsField(excludedRegions, fullRange);
        excludedRegionsView.setLeftIcon(iconImg, toolTipExc);
        scalingModeGroup.getToggles().setAll(defaultScalingButton, customScalingButton);

        // panel to show the different forms of type options
        Pane panel = new VBox(UiScale.scale(2));
        VBox.setMargin(pathSelector, new Insets(0,0,UiScale.scale(2),0));
        // hbox to display the possible type of overlay and the label for it
        HBox overlayPane = new HBox(UiScale.scale(0.5), new Label(CommonMessages.overlayTypeLabel$), overlayTypeCombo);
        overlayPane.setAlignment(Pos.CENTER_LEFT);

        // color options titled pane
        TitledBorderPane singleColorTitledPane = new TitledBorderPane("Color options" ,
                new VBox(UiScale.scale(0.5), colorPane, autoColorButton));
        singleColorTitledPane.setMinWidth(500);
        VBox includeRegionBox = new VBox(UiScale.scale(0.5), new Label(CommonMessages.includedRegionsLabel$), includedRegionsView);
        VBox excludeRegionBox = new VBox(UiScale.scale(0.5), new Label(CommonMessages.excludedRegionsLabel$), excludedRegionsView);
        VBox toggles = new VBox(UiScale.scale(1.5),
                defaultScalingButton, // default selection when dialog is display
                new VBox(UiScale.scale(0.5), customScalingButton, includeRegionBox, excludeRegionBox));
        TitledBorderPane scalingTitledPane = new TitledBorderPane(CommonMessages.scalingOptionsLabel$, toggles);
        scalingTitledPane.setMinWidth(500);
        panel.getChildren().setAll(pathSelector, overlayPane, singleColorTitledPane, scalingTitledPane);

        // Handlers are attached only after every control exists, because they refer to these
        // fields.
        attachListeners();
        // Calling setSelected does not fire the button's action handler, so onToggleChange does
        // not run here and the region fields are disabled explicitly.
        defaultScalingButton.setSelected(true);
        includedRegionsView.setDisable(true);
        excludedRegionsView.setDisable(true);
        pathSelector.requestFocus();
        // Preselected paths go into the selector, and updateStatus then checks that selection.
        pathSelector.getSelectedPaths().addAll(paths);
        updateStatus();


        // EXPERIMENTALLINE appears in both possible item lists, so a value is always set when OK
        // reads it.
        overlayTypeCombo.setValue(SpectrumOverlayTask.OverlayType.EXPERIMENTALLINE);
        return panel;
    }

    @Override
    protected double getSpacing() {
        return UiScale.scale(2);
    }

    @Override
    protected void onButtonPressed(final ButtonBase button) {
        if (button == getOkButton()) {
            // A null color stands for automatic coloring in the plan; otherwise the plan uses the
            // picker's current color.
            final Color selectedColor = colorModeGroup.getSelectedToggle() == autoColorButton ? null : colorPicker.getModel().getColor();
            // Default scaling passes null for both region sets; custom scaling passes the values
            // parsed from the two fields.
            if(defaultScalingButton.isSelected()) {
                Log.logObject("default scaling with overlayType= " + overlayTypeCombo.getValue().getLabel());
                this.setResult(new SpectrumOverlayTask.OverlayPlan(overlayTypeCombo.getValue(), null, null, selectedColor, paths.toArray(new Path[0])));
            } else {
                Log.logObject("custom scaling with overlayType= " + overlayTypeCombo.getValue().getLabel());
                this.setResult(new SpectrumOverlayTask.OverlayPlan(overlayTypeCombo.getValue(), includedRegionsView.getValue(),
                        excludedRegionsView.getValue(), selectedColor, paths.toArray(new Path[0])));
            }
        } else {
            // Any button other than OK yields a null result.
            this.setResult(null);
        }
        // The result is set before the base class handles the button.
        super.onButtonPressed(button);
    }

    /**
     * Rebuilds paths from the selector's entries and then revalidates. If any entry is a
     * directory, the whole selection is expanded to matching CNX files on a background task.
     * Otherwise, the nulls, the directories and the files with other extensions are dropped right
     * away.
     */
    private void updatePaths() {
        final Collection<Path> selectedPaths = pathSelector.getSelectedPaths();
        // A single directory among the entries is enough to send the whole selection down the
        // background path.
        boolean hasDirectoryElement = selectedPaths.stream().anyMatch(p -> p != null && Files.isDirectory(p));
        final ExtensionPathMatcher matcher = new ExtensionPathMatcher(FileType.CNX.getExtension());

        if(hasDirectoryElement) {
            // Directly selected files are passed to collectMatching together with the directories.
            final BackgroundTask<Set<Path>> task = new BackgroundTask<Set<Path>>() {
                @Override
                protected Set<Path> compute() {
                    // Starting from EMPTY gives the finally block a handle to close even if create
                    // throws.
                    ProgressHandle handle = ProgressHandle.EMPTY;
                    Set<Path> result = Collections.emptySet();
                    try {
                        handle = ProgressHandle.create(CommonMessages.multiOverlayDialogDDText$,
                                getStage(), ProgressHandle.CancelMode.CANCEL, false);
                        result = FileUtils.collectMatching(selectedPaths, matcher, 20, handle.getCancelHandler(), null);
                    } finally {
                        handle.close();
                        // A cancelled scan returns null, which onResult treats as a cancellation
                        // whatever was collected.
                        if (handle.getCancelHandler().isCancelled()) {
                            result = null;
                        }
                    }
                    return result;
                }

                @Override
                protected void onResult(Set<Path> result) {
                    // Cancelling clears the selector as well as paths, so the dialog then reports
                    // that no spectra are selected.
                    boolean canceled = result == null;

                    if (canceled) {
                        pathSelector.getSelectedPaths().clear();
                        result = Collections.emptySet();
                    }
                    paths.clear();
                    paths.addAll(result);
                    updateStatus();
                    warnIfTooManyOverlays();
                }
            };
            task.start();
        } else {
            paths.clear();
            // Synchronous path: keeps only existing, non-directory entries that have the CNX
            // extension.
            selectedPaths.stream().filter(t -> t != null && Files.isDirectory(t) == false && matcher.matches(t)).forEach(p -> paths.add(p));
            updateStatus();
            warnIfTooManyOverlays();
        }

    }

    /**
     * Shows a warning only when the chosen files exceed maxOverlays; the status bar already
     * disables OK in that case.
     */
    private void warnIfTooManyOverlays() {
        if (paths.size() > maxOverlays) {
            final Thread warnThread = new NamedThread("multi-overlays-warning-thread") {
                @Override
                public void run() {
                    super.run();
                    // The overlay count is read again here. With a preference of 10 and 3 existing
                    // overlays, maxOverlays is 7 and totalAllowed is 10.
                    final int existing = context.getOverlayCommand().getOverlayStore().size();
                    final int totalAllowed = maxOverlays + existing;

                    // With no overlays on the graph, the short text gets the file count and then
                    // totalAllowed twice. Otherwise, the long text is made plural unless exactly
                    // one overlay exists, and it gets totalAllowed, the existing count and the
                    // file count.
                    if (existing == 0) {
                        MessageDialog.showMessage(
                                getStage(),
                                CommonMessages.printf(
                                        CommonMessages.multiOverlayTooManyShortText$,
                                        paths.size(),
                                        totalAllowed,
                                        totalAllowed),
                                CommonMessages.multiOverlayTooManySpecsTitle$,
                                MessageDialog.warningIcon,
                                true);
                    } else {
                        final String longText = CommonMessages.pluralize(
                                CommonMessages.multiOverlayTooManyLongText$,
                                existing != 1);
                        MessageDialog.showMessage(
                                getStage(),
                                CommonMessages.printf(
                                        longText,
                                        totalAllowed,
                                        existing,
                                        paths.size()),
                                CommonMessages.multiOverlayTooManySpecsTitle$,
                                MessageDialog.warningIcon,
                                true);
                    }
                }
            };
            warnThread.start();
        }
    }


    /**
     * Checks run in order: custom regions first, then the file selection. Only the first failure
     * is shown, and the OK button is enabled only when every check passes.
     */
    private void updateStatus() {
        boolean isOkay = true;
        // Clearing first keeps a message from an earlier check from lingering.
        getButtonBar().clear();

        // check whether the selected regions are within range
        if(customScalingButton.isSelected()) {
            // The included field is checked before the excluded one, so an error in both fields
            // reports only the included one.
            if(!includedRegionsView.isTextValid()) {
                getButtonBar().setMessage(includedRegionsView.getErrorMessage(false), MessageLevel.ERR);
                isOkay = false;
            } else if(!excludedRegionsView.isTextValid()) {
                getButtonBar().setMessage(excludedRegionsView.getErrorMessage(false), MessageLevel.ERR);
                isOkay = false;
            } else {
                Spectrum2 activeSpectrum = context.getOverlayCommand().getSpectrum();
                List<IntegerRange> netRegions;
                // check whether the included region is completely neutralized by the excluded field
                netRegions = IntegerRange.subtractAll(
                        PeakMath.getRangeIntervalsVarargs(activeSpectrum, includedRegionsView.getValue()),
                        PeakMath.getRangeIntervalsVarargs(activeSpectrum, excludedRegionsView.getValue()));
                if(netRegions.size() == 0) {
                    getButtonBar().setMessage(CommonMessages.noResultingNetRegionsErr$, MessageLevel.ERR);
                    isOkay = false;
                }
            }
        }
        // The file checks run only if the region checks passed, so at most one error message is
        // set.
        if (isOkay == true) {
            final Collection<Path> selectedPaths = pathSelector.getSelectedPaths();
            if (selectedPaths.isEmpty()) {
                getButtonBar().setMessage(CommonMessages.multiOverlayNoSpecsStatusText$, MessageLevel.ERR);
                isOkay = false;
            } else if (paths.size() > maxOverlays) {
                getButtonBar().setMessage(CommonMessages.multiOverlayTooManyStatusText$, MessageLevel.ERR);
                isOkay = false;
            } else {
                // The success text is plural unless exactly one file is chosen, and it is filled
                // in with the count from paths.
                final String okText = CommonMessages.pluralize(
                        CommonMessages.multiOverlayOkStatusText$,
                        paths.size() != 1);
                getButtonBar().setMessage(
                        CommonMessages.printf(
                                okText,
                                paths.size()),
                        MessageLevel.OK);
            }
        }

        getOkButton().setDisable(!isOkay);
    }
}
