/*
 * Shows a dialog where the user either picks a CNX-type file to import a spectral environment
 * from, or chooses the default environment, and returns the chosen path as its result.
 * buildContent builds the two radio buttons in one toggle group and a file field whose chooser
 * opens in the host's default directory. It then attaches handlers and sets the initial button
 * state. Every radio or file change runs updateEnabledStates. OK stays enabled unless the file
 * option is chosen with no path. onButtonPressed stores the path, or null for the default option
 * or cancel, and cleanup detaches the handlers again.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Import spectral environment dialog.
 */
public final class ImportEnvironmentDialog extends ButtonDialog<Path>
    {
    @Override
    protected double getSpacing()
        {
        // Spacing between the dialog's parts is two UI units, scaled by UiScale.
        return UiScale.scale(2.0D);
        }

    /**
     * The host is dereferenced by host.getFrame() in the super call before checkNotNull runs, so a
     * null host fails inside that call.
     */
    public ImportEnvironmentDialog(final CustomizerController host)
        {
        super(host.getFrame(), CustomizerMessages.importCompoundFileEnvDialogTitle$, null, true, true);

        Preconditions.checkNotNull(host);

        // Kept for buildContent, which reads the default directory from it.
        this.host = host;
        }

    @Override
    protected void cleanup()
        {
        // Detaches the radio and file field handlers, so cleanup leaves no handler pointing back
        // at this dialog.
        detachListeners();
        super.cleanup();
        }

    private void attachListeners()
        {
        // Any change to either radio button or to the chosen file re-runs the OK and field state
        // update (updateEnabledStates), so the two states never drift apart.
        ActionHandler handler = (ActionEvent event) ->
            {
            updateEnabledStates();
            };

        spectrumRadio.setOnAction(handler);
        defaultRadio.setOnAction(handler);
        fileChooser.setActionHandler(handler);
        }

    /**
     *  Removes all listeners.
     */
    private void detachListeners()
        {
        // Setting each handler to null detaches it; this is the counterpart of attachListeners.
        spectrumRadio.setOnAction(null);
        defaultRadio.setOnAction(null);
        fileChooser.setActionHandler(null);
        }

    @Override
    @SuppressWarnings("UseOfObsoleteCollectionType")
    protected Region buildContent()
        {
        VBox box = new VBox();

        Label label = new Label(CustomizerMessages.importCompoundFileEnvDialogText$);

        spectrumRadio = new RadioButton(CustomizerMessages.printf(CustomizerMessages.importCompoundFileEnvDialogSpectrumRadioButtonText$,
                                                                  FileType.CNX.getExtension()));
        VBox.setMargin(spectrumRadio, new Insets(UiScale.scale(1.5D), 0.0D, 0.0D, UiScale.scale(2.0D)));

        // The chooser starts in the host's default directory and is limited to, and preset with,
        // the CNX filter.
        FileDialog chooser = new FileDialog(this.host.getDefaultDirectory());
        chooser.setTitle(CustomizerMessages.importCompoundFileFileDialogChooserTitle$);
        chooser.getFilters().add(FileDialog.cnxFilter);
        chooser.setSelectedFilter(FileDialog.cnxFilter);

        // Wraps the chooser in a field opened in FILE_OPEN mode; its selected path drives both the
        // OK state and the result.
        fileChooser = new FileField(null, chooser, FileField.ChooserMode.FILE_OPEN);
        VBox.setMargin(fileChooser, new Insets(UiScale.scale(0.5D), 0.0D, 0.0D, UiScale.scale(3.5D)));

        defaultRadio = new RadioButton(CustomizerMessages.importCompoundFileEnvDialogDefaultRadioButtonText$);
        VBox.setMargin(defaultRadio, new Insets(UiScale.scale(2.0D), 0.0D, UiScale.scale(1.0D), UiScale.scale(2.0D)));

        // Create the radio button group.
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        ToggleGroup group = new ToggleGroup();
        ObservableList<Toggle> toggles = group.getToggles();
        // Putting both radios in one group makes them exclusive, so exactly one option is selected
        // once the spectrum radio is set.
        toggles.addAll(this.spectrumRadio, this.defaultRadio);

        // The file option starts selected, so the first state update disables OK unless the field
        // already reports a path.
        this.spectrumRadio.setSelected(true);

        box.getChildren().addAll(new Node[] {label, this.spectrumRadio, this.fileChooser, this.defaultRadio});

        // The dialog's button bar is hidden.
        this.getButtonBar().setVisible(false);

        // Handlers go on only after every control exists, because each of them calls
        // updateEnabledStates, which touches all of them.
        attachListeners();

        // Sets the initial OK and field state, since no handler has fired yet.
        updateEnabledStates();

        return box;
        }

    @Override
    protected void onButtonPressed(final ButtonBase button)
        {
        if (button == this.getOkButton())
            {
            // The file path is the result only for the file option; the default option gives null,
            // which getResultText shows as the default environment.
            setResult(this.spectrumRadio.isSelected() ? this.fileChooser.getSelectedPath() : null);

            close(false);
            }
        else
            {
            // Cancel also leaves a null result, and closes with true instead of false.
            setResult((Path)null);
            close(true);
            }
        }

    @Override
    protected String getResultText()
        {
        // A null result is shown as the default environment; otherwise the path's text is shown.
        return getResult() == null ? "Default Spectral Environment" : getResult().toString();
        }

    private void updateEnabledStates()
        {
        // OK is disabled only in one case: file option selected and no path chosen. With the
        // default option selected, or with a chosen path, it is enabled.
        this.getOkButton().setDisable(this.spectrumRadio.isSelected() && this.fileChooser.getSelectedPath() == null);

        // The file field is greyed out while the default option is chosen, so a path can't be
        // edited when it would be ignored.
        this.fileChooser.setDisable(this.defaultRadio.isSelected());
        }

    /**
     *  The host controller.
     */
    private final CustomizerController host;

    /**
     *  File chooser component.
     */
    private FileField fileChooser;

    /**
     *  Determines if spectrum file is to be used to import new Spectral Environment.
     */
    private RadioButton spectrumRadio;

    /**
     *  Determines if default should be used.
     */
    private RadioButton defaultRadio;
    }
