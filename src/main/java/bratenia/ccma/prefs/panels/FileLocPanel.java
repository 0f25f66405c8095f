/*
 * Lets the user choose between reusing the last directory and a standard directory, which the user
 * picks with a directory chooser. The selection is exposed through two properties. Radio and
 * chooser actions write into those properties. Any invalidation of either property runs syncState,
 * which pushes both values back onto the widgets. The directory chooser is enabled only while the
 * standard-directory radio is selected. dispose removes the action handlers set in the
 * constructor.
 */
package bratenia.ccma.prefs.panels;

import bratenia.ccma.dualist.FileField;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.prefman.PrefManMessages;
import bratenia.ccma.ui.binding.UniqueObjectProperty;
import bratenia.ccma.ui.input.UiScale;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Abstracts the logic for determining the preferred directory for saving a platform output.
 */
@SuppressWarnings("synthetic-access")
final class FileLocPanel extends VBox {

    /**
     * Selected by default; the constructor creates the toggle group on this radio and shares it
     * with the other one.
     */
    private final RadioButton lastDirRadio = new RadioButton(PrefManMessages.fileLocPanelLastDirChoiceText$);
    private final RadioButton standardDirRadio = new RadioButton(PrefManMessages.fileLocPanelStandardDirChoiceText$);
    private final FileField dirChooser;

    /**
     * True when the standard directory is chosen. Each invalidation, whether from a radio action
     * or from outside code, re-syncs the radios.
     */
    private final BooleanProperty standardDirProp = new SimpleBooleanProperty() {
        @Override
        protected void invalidated() {
            syncState();
        }
    };

    /**
     * Directory shown in the chooser; each invalidation copies a non-null value into the chooser's
     * selection.
     */
    private final ObjectProperty<Path> selectedDirProp = new UniqueObjectProperty<Path>(Paths.get("")) {
        @Override
        protected void invalidated() {
            syncState();
        }
    };

    /**
     * Constructor. Builds the layout and attaches listeners.
     */
    FileLocPanel() {
        // Vertical spacing between the title label, the two radios and the chooser.
        super(UiScale.scale(0.75));

        // Create the widgets
        dirChooser = new FileField(null, new FileDialog(FileLocation.createTemporary()), FileField.ChooserMode.DIRECTORY);
        dirChooser.getDialogs().setTitle(PrefManMessages.fileLocPanelDirChooserTitle$);

        // Configure the widgets
        lastDirRadio.setSelected(true);
        lastDirRadio.setToggleGroup(new ToggleGroup());
        // Joins the group created on the previous line, so selecting one radio deselects the
        // other.
        standardDirRadio.setToggleGroup(lastDirRadio.getToggleGroup());
        // The chooser follows the radios through this binding rather than through syncState, so it
        // is disabled whenever the last-directory radio is selected.
        dirChooser.disableProperty().bind(lastDirRadio.selectedProperty());

        // Build the panel
        VBox.setMargin(lastDirRadio, new Insets(0, 0, 0, UiScale.scale(0.5)));
        VBox.setMargin(standardDirRadio, new Insets(0, 0, 0, UiScale.scale(0.5)));
        // Indented further than the radios so the chooser reads as belonging to the
        // standard-directory choice.
        VBox.setMargin(dirChooser, new Insets(0, 0, 0, UiScale.scale(2.25)));
        getChildren().addAll(new Label(PrefManMessages.fileLocPanelTitle$), lastDirRadio, standardDirRadio, dirChooser);

        // Attach the listeners
        attachHandlers();
    }

    BooleanProperty standardDirProperty() {
        return standardDirProp;
    }

    ObjectProperty<Path> selectedDirProperty() {
        return selectedDirProp;
    }

    void dispose() {
        detachHandlers();
    }

    private void syncState() {

        // Both radios are set here, since the toggle group only deselects the other radio when one
        // is selected.
        standardDirRadio.setSelected(standardDirProp.get());
        lastDirRadio.setSelected(!standardDirProp.get());
        // A null directory leaves the chooser's current selection untouched. A non-null one
        // replaces it, so the chooser holds at most this single path.
        if (selectedDirProp.get() != null) {
            dirChooser.getSelectedPaths().clear();
            dirChooser.getSelectedPaths().add(selectedDirProp.get());
        }
    }

    private void attachHandlers() {

        // Each radio writes the same property from its own point of view, so selecting either one
        // gives a consistent true or false for the standard choice.
        lastDirRadio.setOnAction(event -> standardDirProp.set(!lastDirRadio.isSelected()));
        standardDirRadio.setOnAction(event -> standardDirProp.set(standardDirRadio.isSelected()));
        // Only chooser actions update the property; it takes the chooser's current selected path.
        dirChooser.setActionHandler(event -> selectedDirProp.set(dirChooser.getSelectedPath()));
    }

    /**
     * Clears exactly the three handlers set in attachHandlers. The property overrides and the
     * disable binding stay in place.
     */
    private void detachHandlers() {

        lastDirRadio.setOnAction(null);
        standardDirRadio.setOnAction(null);
        dirChooser.setActionHandler(null);
    }
}
