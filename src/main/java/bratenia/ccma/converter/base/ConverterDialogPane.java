/*
 * Dialog that lets the user review and edit conversion settings for one file type before import.
 * buildContent builds a BaselineOptionsView for the type and adds a reset button. It then wires
 * one listener to the view's result and options properties, so every change re-runs refreshState.
 * refreshState shows the view's status message and enables OK and reset. OK saves the view's
 * options through the view's AbstractImportSettings and returns them as the result. Reset
 * repopulates the view with that object's defaults, and any other button closes with a null
 * result. cleanup detaches the listener and disposes the view, so it depends on buildContent
 * having run first.
 */
package bratenia.ccma.converter.base;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.window.OverlayPane;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

//==================================================================================================

public final class ConverterDialogPane extends ButtonDialog<ConversionSettings> {

    /**
     * Half a scaled UI unit. It is the left and right inset of both panes, and three times it is
     * the VBox spacing.
     */
    private static final double padding = UiScale.scale(0.5);

    // Non-model state
    private final FileType fileType;

    /**
     * Assigned only in buildContent. cleanup, refreshState and the listener helpers dereference
     * it, so they need buildContent to have run first.
     */
    private BaselineOptionsView settings;
    private Button resetButton;

    /**
     * Kept in a field so removeListeners can detach the same instance that addListeners
     * registered.
     */
    private InvalidationListener refreshListener;

    //----------------------------------------------------------------------------------------------
    // LIFECYCLE
    //----------------------------------------------------------------------------------------------

    public ConverterDialogPane(Window parent, FileType fileType) {
        // The super call must come first, so dialogTitleFor runs before the null check below. With
        // a null fileType it returns a null title, and checkArgument then throws
        // IllegalArgumentException.
        super(parent, dialogTitleFor(fileType), null, true, true);
        Preconditions.checkArgument(fileType != null);
        this.fileType = fileType;
        return;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void cleanup() {
        // The listener is detached before the view is disposed, so no refresh runs against a
        // disposed view.
        removeListeners();
        settings.dispose();
        super.cleanup();
        return;
    }

    //----------------------------------------------------------------------------------------------
    // PROTECTED METHODS
    //----------------------------------------------------------------------------------------------

    @Override
    protected Region buildContent() {
        // The view must exist and resetButton must be assigned before addListeners and
        // refreshState, because both use them.
        settings = BaselineOptionsView.forFormat(fileType);
        resetButton = addButton(ConverterMessages.convViewResetButtonText$,
                                ConverterMessages.convViewResetButtonTooltip$,
                                ButtonType.CUSTOM_LEFT);
        addListeners();

        // Toggle the overlay once after its first layout, then stop listening
        getStage().getAuxiliaryContent().layoutDoneProperty().addListener(new InvalidationListener() {
            // An anonymous class is used instead of a lambda so that this, passed to
            // removeListener, is the listener itself.
            @Override
            public void invalidated(Observable observable) {
                final OverlayPane overlayStage = getStage().getAuxiliaryContent();
                overlayStage.setDisable(true);
                overlayStage.setDisable(false);
                overlayStage.layoutDoneProperty().removeListener(this);
            }
        });

        final VBox content = new VBox(padding * 3.0);
        final Pane graph = settings.getViewPane();
        final Pane options = settings.getOptionsPane();
        // Only left and right insets are set, leaving the vertical spacing to the VBox.
        graph.setPadding(new Insets(0.0, padding, 0.0, padding));
        options.setPadding(new Insets(0.0, padding, 0.0, padding));
        final TitledBorderPane calibrationBox =
                new TitledBorderPane(ConverterMessages.convViewCalibrationTitle$, graph);
        calibrationBox.setAlignment(Pos.TOP_LEFT);
        // Lets the VBox stretch the calibration box to its full width.
        calibrationBox.setMaxWidth(Double.MAX_VALUE);
        content.getChildren().addAll(calibrationBox,
                                     new TitledBorderPane(ConverterMessages.convViewProcessingTitle$, options));

        // Sets the initial message and button states, because the listeners react only to later
        // changes.
        refreshState();
        return content;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onButtonPressed(ButtonBase source) {
        // The view's AbstractImportSettings supplies saving for OK and defaults for reset.
        final AbstractImportSettings importSettings = settings.getListener();

        if (source == getOkButton()) {
            final ConversionSettings it = settings.getOptions();
            // refreshState disables OK while the options are null, so null here means the buttons
            // and the view disagree. checkState then throws IllegalStateException before anything
            // is saved.
            Preconditions.checkState(it != null);
            // Preferences are written before the result is set and the dialog closes.
            importSettings.saveSettings(it);
            setResult(it);
            close(false);
        } else if (source == resetButton) {
            // Reset leaves the dialog open and only replaces what the view shows.
            settings.populate(importSettings.readDefaults());
        } else {
            // Any button other than OK or reset ends the dialog with a null result.
            setResult(null);
            close(true);
        }
    }

    //----------------------------------------------------------------------------------------------
    // PRIVATE HELPERS
    //----------------------------------------------------------------------------------------------

    private void addListeners() {
        // One listener serves both properties and ignores which Observable changed.
        refreshListener = o -> refreshState();
        settings.getResultProperty().addListener(refreshListener);
        settings.getOptionsProperty().addListener(refreshListener);
        return;
    }

    //----------------------------------------------------------------------------------------------

    private void removeListeners() {
        settings.getResultProperty().removeListener(refreshListener);
        settings.getOptionsProperty().removeListener(refreshListener);
        return;
    }

    //----------------------------------------------------------------------------------------------

    private void refreshState() {
        final ConversionSettings preferences = settings.getOptions();
        // Null options count as invalid and disable OK.
        final boolean refIsGood = preferences != null;
        // equals is called on the defaults, so null options simply compare unequal. When the
        // options equal the defaults, reset is disabled because it would change nothing.
        final boolean prefsAreDefault = settings.getListener().readDefaults().equals(preferences);
        final StatusMessage feedback = settings.getResultValue();
        // A null status message clears the button bar's message area.
        if (feedback == null) {
            getButtonBar().clear();
        } else {
            getButtonBar().setMessage(feedback);
        }
        getOkButton().setDisable(!refIsGood);
        resetButton.setDisable(prefsAreDefault);
        return;
    }


    //----------------------------------------------------------------------------------------------
    // BUILDER HELPERS
    //----------------------------------------------------------------------------------------------

    /** Choose the dialog title for the given file type. */
    private static String dialogTitleFor(FileType fileType) {
        // The title stays null for a null fileType and for UNKNOWN, which falls to the default
        // branch.
        String title = null;

        if (fileType != null) {
            switch (fileType) {
            case AGILENT_FID:
                title = ConverterMessages.agilentFIDConverterDialogTitle$;
                break;
            case AGILENT_PHASEFILE:
                title = ConverterMessages.agilentPDConverterDialogTitle$;
                break;
            case BRUKER_1R:
                title = ConverterMessages.bruker1rdConverterDialogTitle$;
                break;
            case BRUKER_FID:
                title = ConverterMessages.brukerFIDConverterDialogTitle$;
                break;
            case JCAMP:
                title = ConverterMessages.jcampConverterDialogTitle$;
                break;
            case JCAMP_FID:
                title = ConverterMessages.jcampFIDConverterDialogTitle$;
                break;
            case MNOVA:
                title = ConverterMessages.mnovaConverterDialogTitle$;
                break;
            case JEOL_FID:
                title = ConverterMessages.jeolFIDConverterDialogTitle$;
                break;
            case JEOL_PROC:
                title = ConverterMessages.jeolProcConverterDialogTitle$;
                break;
            case NMRPIPE_FID:
                title = ConverterMessages.nmrPipeFIDConverterDialogTitle$;
                break;
            case NMRPIPE_FT2:
                title = ConverterMessages.nmrPipeFTConverterDialogTitle$;
                break;
            default:
                break;
            }
        }

        return title;
    }

}
