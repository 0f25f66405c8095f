package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.prefman.PrefManMessages;
import bratenia.ccma.prefman.PrefMode;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.layout.VBox;

/**
 * Presents options related to installed reference libraries.
 */
final class LibmanPrefPanel extends PrefPanel {

    private final FileField refLocationChooser;

    /**
     * Constructor. Builds the layout and attaches listeners.
     *
     * @param controller - reference to the controller
     */
    LibmanPrefPanel(final PreferencesManager controller) {
        super(controller, PrefMode.LIBMAN);

        // Create the widgets
        refLocationChooser = new FileField(null, new FileDialog(FileLocation.createTemporary()), FileField.ChooserMode.DIRECTORY);
        refLocationChooser.getDialogs().setTitle(PrefManMessages.libmanRefLocationDirChooserTitle$);

        // Build the general panel and attach the widgets
        buildLayout();

        // Attach the listeners
        attachHandlers();
    }

    @Override
    public void save() {

        detachHandlers();
        // This assumes a directory is selected; a null selected path would throw here.
        Prefs.setValue("platform.refcards.override.location", refLocationChooser.getSelectedPath().toString());
    }

    @Override
    public void deactivate() {
        detachHandlers();
    }

    @Override
    protected void load() {

        // Update unbound widget states
        refLocationChooser.getSelectedPaths().clear();
        // The stored string is turned back into a Path, so an empty preference becomes an empty
        // relative path.
        refLocationChooser.getSelectedPaths().add(Paths.get(Prefs.getString("platform.refcards.override.location")));

        updateState();
    }

    /**
     * Builds the general preference pane.
     */
    private void buildLayout() {

        // Build the panel
        getChildren().add(new IndentedTitledPane(PrefManMessages.libmanRefLocationPanelTitle$,
            new VBox(refLocationChooser)));
    }

    /**
     * Updates all widgets that need it.
     */
    private void updateState() {

        PreferenceManager prefManager = getController().getSettings();

        // Determine if anything has changed and update the manager
        Path path = refLocationChooser.getSelectedPath();
        // True means unchanged, and a null path counts as a change. The value is negated when
        // passed to the manager.
        boolean changed = path != null &&
            path.toString().equals(Prefs.getString("platform.refcards.override.location"));
        prefManager.setChangesPending(!changed, getClass().getSimpleName());
    }

    /**
     * Attaches event listeners.
     */
    @SuppressWarnings("synthetic-access")
    private void attachHandlers() {

        // Only the chooser's action updates the pending state; there is no listener on the text.
        refLocationChooser.setActionHandler((e) -> updateState());
    }

    /**
     * Removes event listeners.
     */
    private void detachHandlers() {

        refLocationChooser.setActionHandler(null);
    }
}
