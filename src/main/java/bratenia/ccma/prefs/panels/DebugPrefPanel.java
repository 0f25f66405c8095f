package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.preferences.PlatformPrefs;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.prefman.PrefMode;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/**
 * Debug page: switches for the hidden platform preferences. Shown only in debug mode, so its texts
 * are not localized.
 */
final class DebugPrefPanel extends PrefPanel {

    /** The hidden boolean preferences, each with the check box that edits it. */
    private final Map<String, CheckBox> checkBoxes = ImmutableMap.<String, CheckBox>builder()
            .put(PlatformPrefs.DEBUG_MEM, new CheckBox("Track memory use"))
            .put(PlatformPrefs.RESEARCH_MODE, new CheckBox("Research mode (view simulated spectra)"))
            .put(PlatformPrefs.MATHEMATICA_MODE, new CheckBox("Mathematica mode"))
            .put(PlatformPrefs.SHOW_SPLASH_SCREEN, new CheckBox("Show the splash screen at launch"))
            .put(PlatformPrefs.DETECT_CRASHES, new CheckBox("Detect crashes"))
            .put(PlatformPrefs.SHOW_CLUSTER_IDS, new CheckBox("Show cluster IDs"))
            .build();

    /** Updates the pending state when a check box is toggled. */
    private final EventHandler<ActionEvent> toggleHandler = event -> updateState();

    /**
     * Constructor. Builds the layout and attaches listeners.
     *
     * @param controller - reference to the controller
     */
    DebugPrefPanel(final PreferencesManager controller) {
        super(controller, PrefMode.DEBUG);

        // ImmutableMap keeps insertion order, so the boxes appear top to bottom in the order they
        // are put in the map, half a scaled unit apart.
        getChildren().add(new IndentedTitledPane("Hidden Preferences",
                new VBox(UiScale.scale(0.5), checkBoxes.values().toArray(new CheckBox[0]))));

        // Handlers are attached only here. Once detachHandlers runs, toggling a box no longer
        // updates the pending state.
        checkBoxes.values().forEach(box -> box.setOnAction(toggleHandler));
    }

    @Override
    public void save() {
        detachHandlers();
        // Writes every box, changed or not.
        checkBoxes.forEach((key, box) -> Prefs.setBoolean(key, box.isSelected()));
    }

    @Override
    public void deactivate() {
        detachHandlers();
    }

    @Override
    protected void load() {
        // setSelected does not fire the boxes' action handlers, so the pending state is recomputed
        // explicitly below.
        checkBoxes.forEach((key, box) -> box.setSelected(Prefs.getBoolean(key)));
        updateState();
    }

    /**
     * Tells the manager whether any check box differs from its stored preference.
     */
    private void updateState() {
        final PreferenceManager prefManager = getController().getSettings();
        final boolean changed = checkBoxes.entrySet().stream()
                .anyMatch(entry -> entry.getValue().isSelected() != Prefs.getBoolean(entry.getKey()));
        // The simple class name tells the manager which page reports the change.
        prefManager.setChangesPending(changed, getClass().getSimpleName());
    }

    /**
     * Removes the check box handlers.
     */
    private void detachHandlers() {
        checkBoxes.values().forEach(box -> box.setOnAction(null));
    }
}
