package bratenia.ccma.common.ui.dialog.columns;

import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.ui.dialog.columns.ColumnChooserDialog;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.scene.control.TableColumn;

/**
 * Lets the user choose the visible columns of a table in the column chooser dialog, then shows
 * the chosen columns and hides the others.
 */
public final class ChangeColumnsAction extends BackgroundTask {

    private final ModuleBase module;
    private final AbstractTable table;

    public ChangeColumnsAction(final ModuleBase module, final AbstractTable table) {
        // The dialog waits for the user, so the task runs in the background.
        super(false, false);
        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(table);
        this.module = module;
        this.table = table;
    }

    @Override
    public void run() {
        super.run();
        // Must run off the FX thread, because show waits for the user.
        FxThread.assertThread(false);

        final ColumnChooserDialog dialog = new ColumnChooserDialog(module, table);
        dialog.show();

        final List<ColumnSpec> chosen = dialog.getResult();
        // Cancelling or getting a null result leaves the columns as they are.
        if (!dialog.isCancelled() && chosen != null) {
            // Visibility changes on the FX thread, and the task waits for them to finish.
            FxThread.runNowOrWait(() -> {
                for (final TableColumn<?, ?> column : table.getColumns()) {
                    // A column is matched by its user data against the chosen specs. Any column
                    // not chosen, including one with no user data, is hidden.
                    column.setVisible(chosen.contains(column.getUserData()));
                }
            });
        }
    }
}
