package bratenia.ccma.common.ui.table.actions;

import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import javafx.scene.control.TableColumn;

/**
 * Shows or hides a column of the compound table, as an undoable command; its inverse restores the visibility the
 * column had before.
 */
public final class ColumnVisibilityCommand extends BackgroundTask {

    private final CompoundTable table;
    private final ColumnSpec column;
    private final boolean visible;
    private boolean previous;

    public ColumnVisibilityCommand(final CompoundTable table, final ColumnSpec column, final boolean visible) {
        // Runs on the FX thread and is recorded in the undo history.
        super(true, true);
        Preconditions.checkNotNull(table);
        Preconditions.checkNotNull(column);
        this.table = table;
        this.column = column;
        this.visible = visible;
        // Until run, previous equals the target, so an inverse made before running changes
        // nothing.
        this.previous = visible;
    }

    @Override
    public void run() {
        super.run();
        final TableColumn<?, ?> tableColumn = table.getColumn(column);
        // Read at run time, not at construction, so undo restores the visibility that was actually
        // replaced.
        previous = tableColumn.isVisible();
        if (previous == visible) {
            // Nothing changes, so there is nothing to undo.
            setCancelled(true);
        } else {
            tableColumn.setVisible(visible);
        }
    }

    @Override
    public Command createInverse() {
        // The inverse sets the visibility back to the one found at run time.
        final ColumnVisibilityCommand inverse = new ColumnVisibilityCommand(table, column, previous);
        // The undo flag is flipped, so the inverse of an undo runs as a redo.
        inverse.setUndo(!isUndo());
        return inverse;
    }
}
