package bratenia.ccma.prefs.panels;

import bratenia.ccma.application.prefs.FilePrefs;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.prefman.PrefManMessages;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Presents all the non-interactive preferences that the user can directly edit from within a scrollable text panel.
 */
public final class OverrideDialog extends ButtonDialog<String> {

    private TextArea textArea;
    private final String originalText;
    private ChangeListener<String> textListener;

    /**
     * Constructor. Builds the layout and attaches listeners.
     *
     * @param parent - parent Preferences Manager window handle
     * @param originalText - preference text currently defined by the user
     */
    public OverrideDialog(final ManagedStage parent, final String originalText) {
        super(parent, PrefManMessages.prefOverrideDialogTitle$, null, true, true);
        // originalText must not be null, because updateState trims it on every edit.
        Preconditions.checkNotNull(originalText);

        this.originalText = originalText;
    }

    @Override
    protected void cleanup() {
        detachListeners();
        super.cleanup();
    }

    @Override
    protected Region buildContent() {

        // Build the general panel
        textArea = new ActionTextArea();
        textArea.setText(originalText);
        textArea.setPrefRowCount(20);
        textArea.setPrefColumnCount(45);

        // Attach the listeners
        attachListeners();
        // Running updateState by hand sets the OK button for the unedited text before the first
        // edit fires the listener.
        updateState(); // Do this once by hand

        return new VBox(UiScale.scale(0.5),
            new Label(PrefManMessages.prefOverrideDialogHeaderText$),
            textArea);
    }

    @Override
    protected void onButtonPressed(final ButtonBase button) {
        // A result is recorded only for OK; other buttons leave it unset.
        if (button == getOkButton()) {
            setResult(textArea.getText());
        }
        super.onButtonPressed(button);
    }

    @Override
    protected String getResultText() {

        // Get the full text and bail if No-OP
        String result = super.getResultText();
        String truncated = StringUtils2.truncate(result, 2000, false);
        // An identity check is used: the original string back from truncate is taken to mean
        // nothing was cut off.
        if (result == truncated) {
            return result;
        }
        // Long results are capped at 2000 characters and end with an ellipsis.
        return truncated + "...";
    }

    /**
     * Attaches the text listener.
     */
    private void attachListeners() {

        textListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            updateState();
        };
        textArea.textProperty().addListener(textListener);
    }

    /**
     * Removes the text listener.
     */
    private void detachListeners() {
        textArea.textProperty().removeListener(textListener);
    }

    /**
     * Updates the status message and the OK button from the current text.
     */
    private void updateState() {

        // Determine whether the text was edited
        boolean changed = !originalText.trim().equals(textArea.getText().trim());

        // Check for preference keys that will be rejected
        String badKey = findBadKey();
        if (badKey != null) {
            getButtonBar().setMessage(
                PrefManMessages.printf(PrefManMessages.prefOverrideDialogBadPrefStatusText$, badKey),
                MessageLevel.WARN);
        } else if (changed) {
            getButtonBar().setMessage(PrefManMessages.prefOverrideDialogOkStatusText$, MessageLevel.OK);
        } else {
            getButtonBar().clear();
        }

        // Enable/disable OK button accordingly
        getOkButton().setDisable(!changed);
    }

    /**
     * Returns the first key that is not a known preference, or null if all keys are known.
     */
    private String findBadKey() {

        String badKey = null;
        for (String line : Splitter.on("\n").split(textArea.getText())) {

            // Ignore comments and empty lines
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("//") || trimmed.startsWith("#")) {
                continue;
            }

            // Get the first token of the line
            int index = trimmed.indexOf('=');
            // The key is the text before the first '='. A line with no '=', or one starting with
            // '=', is used whole.
            String tokenText = trimmed.substring(0, index > 0 ? index : trimmed.length()).trim();

            // Error if the key is declared neither as a preference nor as a system preference
            if (!Prefs.isDeclared(tokenText) && !FilePrefs.isSystemPref(tokenText)) {
                badKey = tokenText;
                break;
            }
        }
        return badKey;
    }
}
