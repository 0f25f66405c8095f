package bratenia.ccma.libman;

import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.ui.notice.FadingMessageBar;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Label;

/**
 * The status bar of the Library Manager: counts the compounds of the table, the hidden and the
 * selected ones, shows a status text and fades in messages.
 */
public final class ActionsHandler extends FadingMessageBar {

    private final LibmanModule libMan;

    /** Shows the compound counts or the last status text. */
    private final Label statusLabel = new Label();

    /** Listens for changes of the items and the selection of the compound table. */
    private InvalidationListener tableListener = null;

    ActionsHandler(final LibmanModule libMan) {
        super();
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;

        // Sized for a three-digit count so the layout does not jump as counts grow.
        fitLabelWidth(statusLabel, LibManMessages.printf(LibManMessages.plural(LibManMessages.statusBarCompoundsText$), 999));
        // Index 0 puts the counts before the other nodes of the bar.
        getNodes().add(0, statusLabel);

        attachListeners();
        // The counts are shown from the start rather than only after the first table change.
        updateCounts();
    }

    /**
     * Detaches the listeners from the compound table.
     */
    public void dispose() {
        final AbstractTable table = libMan.getCompoundTableView();
        // These remove the same listener instance that attachListeners added to all three lists.
        table.getMatchedItems().removeListener(tableListener);
        table.getItems().removeListener(tableListener);
        table.getSelectionModel().getSelectedIndices().removeListener(tableListener);
        tableListener = null;
    }

    /**
     * Shows the given text in place of the counts until the table changes again; callable from
     * any thread.
     *
     * @param text the status text
     */
    public void setStatusText(final String text) {
        // The label is a JavaFX node, so its text is set on the FX thread while the caller waits.
        FxThread.runNowOrWait(() -> statusLabel.setText(text));
    }

    private void attachListeners() {
        final AbstractTable table = libMan.getCompoundTableView();
        // One listener serves all three lists; any change recounts and replaces a status text.
        tableListener = observable -> updateCounts();
        table.getMatchedItems().addListener(tableListener);
        table.getItems().addListener(tableListener);
        table.getSelectionModel().getSelectedIndices().addListener(tableListener);
    }

    /**
     * Shows the number of compounds of the table, and how many are hidden by the filter and
     * selected.
     */
    private void updateCounts() {
        final AbstractTable table = libMan.getCompoundTableView();
        final int totalCompounds = table.getItems().size();
        final int matchedCompounds = table.getMatchedItems().size();
        final int selectedCompounds = table.getSelectionModel().getSelectedIndices().size();

        // The plural form is used for any count but 1, so 0 and 2 are plural.
        String message = LibManMessages.printf(LibManMessages.pluralize(LibManMessages.statusBarCompoundsText$, totalCompounds != 1), totalCompounds);
        if (totalCompounds != matchedCompounds) {
            // Hidden is total minus matched; for example, 120 compounds with 95 matched shows 25
            // hidden.
            message = LibManMessages.printf(LibManMessages.statusBarHiddenCompoundsText$, message, Math.abs(totalCompounds - matchedCompounds));
        }
        // The selection count appears only when more than one compound is selected.
        if (selectedCompounds > 1) {
            message = LibManMessages.printf(LibManMessages.statusBarSelectedCompoundsText$, message, selectedCompounds);
        }
        statusLabel.setText(message);
    }
}
