/*
 * Edits the platform-wide preferences: update checks, the transform half-window minimum, search
 * tolerance, zoom box color, zoom animation, hardware acceleration and a request to reset the
 * introductory dialogs. The inherited constructor schedules load on the FX thread. load copies the
 * stored values into the widgets and calls updateState. Every widget action, every text edit and
 * every change to an intro-dialog preference re-runs updateState. That method validates the two
 * number fields, then reports OK blocking, pending changes and restart need to the controller's
 * settings under this class's simple name. save writes the widget values back.
 */
package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.prefman.PrefManMessages;
import bratenia.ccma.prefman.PrefManWindow;
import bratenia.ccma.prefman.PrefMode;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Displays preferences that are common to the entire platform.
 */
final class GeneralPrefPanel extends PrefPanel {

    /**
     * The fifteen preference keys for welcome and introduction dialogs. One set drives the reset
     * in save, the enabled check in updateState, and the listener registration in attachHandlers.
     */
    private static final Set<String> introDialogKeys = ImmutableSet.of(
        "profiler.welcome.dialog", "processor.welcome.dialog", "customizer.welcome.dialog",
        "libman.welcome.dialog", "simulator.welcome.dialog", "refeditor.welcome.dialog",
        "profiler.introduce.colors", "profiler.introduce.stars", "profiler.introduce.maxconc",
        "profiler.introduce.locks", "profiler.introduce.pins", "profiler.introduce.areas",
        "customizer.introduce.addmode", "simulator.introduce.addmode", "refeditor.introduce.savefolder");

    /**
     * Color picker sized to the standard row height by the base class's inner type.
     */
    private final ColorPickerButton zoomBoxColor = new RowHeightControl();
    private final Button welcomeButton = new MnemonicButton(PrefManMessages.generalWelcomeButtonText$);
    private final CheckBox animatedZoomCheck = new CheckBox(PrefManMessages.generalPrefsPanelAnimatedZoomLabelText$);
    private final CheckBox autoUpdateCheck = new CheckBox(PrefManMessages.generalUpdatesAutoButtonText$);
    private final CheckBox hwAccelCheck = new CheckBox(PrefManMessages.generalAllowHwAccelCheckboxText$);
    /**
     * Built in the constructor from the controller's shared check-updates button text; this panel
     * sets no action on it.
     */
    private final Button secondaryButton;
    /**
     * Set only by the welcome button and never cleared here. Once set, the panel keeps reporting
     * pending changes, keeps that button disabled and makes save run the dialog reset.
     */
    private boolean welcomeRequested = false;

    private final Label minTransfLabel = new Label(PrefManMessages.generalMinTransfWindowLabel$);
    private final NumberField minTransfField
        = new NumberField(NumberRange.ofDouble(0.001, 0.100, 2, 3));

    private final Label toleranceLabel = new Label(PrefManMessages.generalSearchAllowedToleranceLabel$);
    private final NumberField toleranceField
        = new NumberField(NumberRange.ofDouble(0.0005, 0.0200, 4, 4));

    /**
     * Both listeners are kept in fields so detachHandlers can remove the same instances that were
     * added.
     */
    private PreferenceListener prefListener;
    private ChangeListener<String> textListener;

    /**
     * Constructor. Builds the layout and attaches listeners.
     *
     * @param controller - reference to the controller
     */
    GeneralPrefPanel(final PreferencesManager controller) {
        // The base constructor schedules load on the FX thread, so the widgets are filled after
        // the layout and handlers below are in place.
        super(controller, PrefMode.GENERAL);

        // Button built from the controller's shared button text
        secondaryButton = new MnemonicButton(controller.getButtons().checkUpdatesButton);

        // Build the general panel
        buildLayout();

        // Attach the listeners
        attachHandlers();
    }

    @Override
    public void save() {

        // The listeners are removed first, including the preference listener on the intro-dialog
        // keys. That way the writes below do not run updateState against a half-saved state.
        detachHandlers();
        Prefs.setColor("platform.graphs.color.zoombox", zoomBoxColor.getModel().getColor());
        Prefs.setBoolean("platform.graphs.animation.enabled", animatedZoomCheck.isSelected());
        Prefs.setBoolean("platform.updater.check.automatically", autoUpdateCheck.isSelected());
        Prefs.setDouble("platform.library.xform.halfwindow.min", minTransfField.getValue().doubleValue());
        Prefs.setDouble("platform.multiplet.search.tolerance", toleranceField.getValue().doubleValue());
        // Hardware acceleration is written only while its check box is enabled.
        if (!hwAccelCheck.isDisable()) {
            Prefs.setBoolean("platform.javafx.hwaccel.allow", hwAccelCheck.isSelected());
        }

        // Flip every welcome dialog preference that is not at its default
        if (welcomeRequested) {
            // Each intro-dialog key that is not at its default gets the inverse of its current
            // boolean stored. Keys still at their default are left alone.
            for (String key : introDialogKeys) {
                if (!Prefs.isUsingDefault(key)) {
                    Prefs.setBoolean(key, !Prefs.getBoolean(key));
                }
            }
        }
    }

    @Override
    public void deactivate() {
        detachHandlers();
    }

    /**
     * The widget values are set before updateState, so its comparisons run against freshly loaded
     * values.
     */
    @Override
    protected void load() {

        // Update unbound widget states
        zoomBoxColor.getModel().setColor(Prefs.getColor("platform.graphs.color.zoombox"));
        animatedZoomCheck.setSelected(Prefs.getBoolean("platform.graphs.animation.enabled"));
        autoUpdateCheck.setSelected(Prefs.getBoolean("platform.updater.check.automatically"));
        hwAccelCheck.setSelected(Prefs.getBoolean("platform.javafx.hwaccel.allow"));
        minTransfField.setValue(Prefs.getDouble("platform.library.xform.halfwindow.min"));
        toleranceField.setValue(Prefs.getDouble("platform.multiplet.search.tolerance"));

        updateState();
    }

    /**
     * Builds the general preference pane.
     */
    private void buildLayout() {

        // Build the grid panel for the updates section
        GridPane updatesPane = new GridPane();
        // Two equal columns put the auto-update check beside the check-updates button.
        updatesPane.getColumnConstraints().addAll(new ColumnConstraints(), new ColumnConstraints());
        updatesPane.getColumnConstraints().get(0).setPercentWidth(50);
        updatesPane.getColumnConstraints().get(1).setPercentWidth(50);
        updatesPane.add(autoUpdateCheck, 0, 0);
        updatesPane.add(secondaryButton, 1, 0);

        // Build the grid panel for the graphics section
        GridPane graphicsPane = new GridPane();
        graphicsPane.setVgap(UiScale.scale(1.0));
        graphicsPane.setAlignment(Pos.BASELINE_LEFT);
        graphicsPane.getColumnConstraints().addAll(new ColumnConstraints(), new ColumnConstraints());
        graphicsPane.getColumnConstraints().get(0).setPercentWidth(50);
        graphicsPane.getColumnConstraints().get(1).setPercentWidth(50);

        HBox box = new HBox(UiScale.scale(0.75),
            new Label(PrefManMessages.generalZoomboxColorLabelText$),
            zoomBoxColor);
        box.setAlignment(Pos.CENTER_LEFT);
        graphicsPane.add(box, 0, 0);
        graphicsPane.add(animatedZoomCheck, 1, 0);
        graphicsPane.add(welcomeButton, 0, 1);
        // Hidden rather than removed, so the unlicensed case still reserves the grid cell beside
        // the hardware acceleration check.
        welcomeButton.setVisible(!Activation.getInstance().isUnlicensed());
        graphicsPane.add(hwAccelCheck, 1, 1);
        graphicsPane.setPadding(new Insets(UiScale.scale(0.25), 0, UiScale.scale(0.5), 0));

        // Prep the icon and style shared by the transform and tolerance tooltips
        Image icon = ImageUtils.loadImage("/graphics/icons/common/24x24/help.png");
        // CSS fragment applied to both help tooltips below.
        final String tooltipStyle =
            "\n"
            + "    -fx-border-width: 5px;\n"
            + "    -fx-font-size: 14px ;\n"
            + "    -fx-background-radius: 4;\n"
            + "    -fx-border-radius: 4;\n";

        // Prep the tooltip for the transform half-width field
        minTransfLabel.setGraphic(new ImageView(icon));
        // Tooltip for the half-window minimum; it explains that the value acts as a floor on the
        // transform window.
        String text = "The lower the value, the more stringent the transform windows on peak clusters will be.\n"
            + "The allowed transform window on a given peak cluster is calcualted by the MAXIMUM between: \n"
            + " 1) the exepected range of chemical shfts values predicted by the pH and \u2206pH \n"
            + " and \n"
            + "2) the value entered here.";
        Tooltip tooltip = new WrappingTooltip(text);
        tooltip.setStyle(tooltipStyle);
        minTransfLabel.setTooltip(tooltip);

        // Prep the tooltip for the search tolerance field
        toleranceLabel.setGraphic(new ImageView(icon));
        // The same text variable and tooltip reference are reused for the tolerance label.
        text = "Peak matching tolerance when performing compound searches based on peak positions.";
        tooltip = new WrappingTooltip(text);
        tooltip.setStyle(tooltipStyle);
        toleranceLabel.setTooltip(tooltip);

        // Build the transform panel
        GridPane transformPane = new GridPane();
        transformPane.setHgap(UiScale.scale(2.25));
        transformPane.setAlignment(Pos.BASELINE_LEFT);
        transformPane.add(minTransfLabel, 0, 0);
        transformPane.add(minTransfField, 1, 0);

        // Build the search panel
        GridPane searchPane = new GridPane();
        searchPane.setHgap(UiScale.scale(2.25));
        searchPane.setAlignment(Pos.BASELINE_LEFT);
        searchPane.add(toleranceLabel, 0, 0);
        searchPane.add(toleranceField, 1, 0);

        // Build a titled pane for each section
        getChildren().addAll(
            new IndentedTitledPane(PrefManMessages.generalUpdatesPanelTitle$, updatesPane),
            new IndentedTitledPane(PrefManMessages.genenalTransformPaneTitle$, transformPane),
            new IndentedTitledPane(PrefManMessages.genenalSearchPaneTitle$, searchPane),
            new IndentedTitledPane(PrefManMessages.generalGraphicsPaneTitle$, graphicsPane));
    }

    /**
     * Updates all widgets that need it.
     */
    private void updateState() {

        PreferenceManager prefManager = getController().getSettings();

        // Determine if all of the welcome dialogs are enabled
        boolean enabled = true;
        // Starts true and ANDs every key in, so it stays true only if every intro dialog is
        // enabled.
        for (String key : introDialogKeys) {
            enabled &= Prefs.getBoolean(key);
        }
        enabled = enabled &
            Prefs.getBoolean("profiler.introduce.colors") &
            Prefs.getBoolean("profiler.introduce.stars") &
            Prefs.getBoolean("profiler.introduce.pins") &
            Prefs.getBoolean("profiler.introduce.areas") &
            Prefs.getBoolean("customizer.introduce.addmode") &
            Prefs.getBoolean("simulator.introduce.addmode");
        // There is nothing to reset when all dialogs are already on, or when a reset is already
        // requested.
        welcomeButton.setDisable(enabled || welcomeRequested);

        // Validate the fields; if validation error give up
        PrefManWindow prefMan = getController().getPrefManWindow();
        boolean good = true;
        // Validation runs only while the window returned by getPrefManWindow is not null;
        // otherwise good stays true.
        if (prefMan != null) {
            String className = getClass().getSimpleName();
            // OK is blocked up front and unblocked only in the branch where both fields are valid.
            // Only the first invalid field's message is shown; if both fail, the minimum-transform
            // error wins.
            prefManager.setOkBlocked(true, className);
            if (!minTransfField.isTextValid()) {
                good = false;
                prefManager.setCondition(new StatusMessage(minTransfField.getErrorMessage(false), MessageLevel.ERR));
            } else if (!toleranceField.isTextValid()) {
                good = false;
                prefManager.setCondition(new StatusMessage(toleranceField.getErrorMessage(false), MessageLevel.ERR));
            } else {
                prefManager.setCondition((StatusMessage) null);
                prefManager.setOkBlocked(false, className);
            }
        }

        // Don't do anything until the state of the parameter controls is valid
        if (!good) {
            return;
        }

        // Determine if anything has changed and update the manager
        boolean changed =
            minTransfField.getValue().doubleValue() == Prefs.getDouble("platform.library.xform.halfwindow.min") &
            toleranceField.getValue().doubleValue() == Prefs.getDouble("platform.multiplet.search.tolerance") &
            autoUpdateCheck.isSelected() == Prefs.getBoolean("platform.updater.check.automatically") &
            zoomBoxColor.getModel().getColor().equals(Prefs.getColor("platform.graphs.color.zoombox")) &
            animatedZoomCheck.isSelected() == Prefs.getBoolean("platform.graphs.animation.enabled") &
            hwAccelCheck.isSelected() == Prefs.getBoolean("platform.javafx.hwaccel.allow") &
            !welcomeRequested;
        prefManager.setChangesPending(!changed, getClass().getSimpleName());

        // Flag an app restart if the hardware acceleration setting changed
        changed = hwAccelCheck.isSelected() != Prefs.getBoolean("platform.javafx.hwaccel.allow");
        prefManager.setRestartRequired(changed, getClass().getSimpleName());
    }

    /**
     * Attaches event listeners.
     */
    @SuppressWarnings("synthetic-access")
    private void attachHandlers() {

        // One handler is shared by every control whose action should trigger a re-check.
        ActionHandler handler = (e) -> {
            updateState();
        };
        autoUpdateCheck.setOnAction(handler);
        animatedZoomCheck.setOnAction(handler);
        zoomBoxColor.getModel().setOnAction(handler);
        hwAccelCheck.setOnAction(handler);
        minTransfField.setOnAction(handler);
        toleranceField.setOnAction(handler);
        // Requests the dialog reset that save performs; updateState then disables this button and
        // marks changes pending.
        welcomeButton.setOnAction((ActionEvent event) -> {
            welcomeRequested = true;
            updateState();
        });

        // Refresh when any welcome dialog preference changes
        prefListener = (String key) -> updateState();
        for (String key : introDialogKeys) {
            Prefs.addListenerFor(prefListener, key);
        }

        // Text fields need to be sync'd as well
        textListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            updateState();
        };
        minTransfField.textProperty().addListener(textListener);
        toleranceField.textProperty().addListener(textListener);
    }

    /**
     * Removes event listeners.
     */
    private void detachHandlers() {

        // Mirrors attachHandlers, so any handler added there must also be cleared here, or it
        // keeps calling updateState after save or deactivate.
        autoUpdateCheck.setOnAction(null);
        animatedZoomCheck.setOnAction(null);
        zoomBoxColor.getModel().setOnAction(null);
        hwAccelCheck.setOnAction(null);
        welcomeButton.setOnAction(null);
        minTransfField.setOnAction(null);
        minTransfField.textProperty().removeListener(textListener);
        toleranceField.setOnAction(null);
        toleranceField.textProperty().removeListener(textListener);
        Prefs.removeListener(prefListener);
    }
}
