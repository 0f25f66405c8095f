/*
 * Offers to make a hidden compound-table column visible. run reads the column's visibility through
 * an FxSupplier and picks prompt text from ProfilerMessages for that column. It then holds the
 * model lock while a yes/no question dialog is open, and on a yes runs a ColumnVisibilityCommand
 * through the controller. A visible column passes silently. A hidden column that is neither one of
 * the seven listed ComparisonColumn values nor ColumnId.AUTHOR makes run throw.
 */
package bratenia.ccma.tasks;

import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.common.ui.table.actions.ColumnVisibilityCommand;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxSupplier;

import com.google.common.base.Preconditions;

/**
 * Ask if we should toggle the given column on if it is hidden
 */
public final class ConfirmColumnToggleTask extends BackgroundTask
{
    /**
     * Supplies the compound table, the model whose lock guards the dialog, the stage the dialog is
     * owned by, and the invoker for the toggle command.
     */
    private final ProfilerWindow controller;
    /**
     * Must be a ComparisonColumn or a ColumnId, because run casts it to one or the other once the
     * column is found hidden.
     */
    private final ColumnSpec     column;

    public ConfirmColumnToggleTask(ProfilerWindow controller, ColumnSpec column)
    {
        super(false, false);

        Preconditions.checkNotNull(controller);
        Preconditions.checkNotNull(column);

        this.controller = controller;
        this.column = column;
    }

    @Override
    public void run()
    {
        super.run();

        final CompoundTable table = controller.getCompoundTable();
        // The column lookup is wrapped in an FxSupplier, and its evaluate result is cast to
        // Boolean and unboxed, so a null result would throw NullPointerException here.
        final boolean visible = (Boolean) new FxSupplier()
        {
            @Override
            protected Boolean compute()
            {
                return table.getColumn(column).isVisible();
            }
        }.evaluate();
        if (!visible)
        {
            String title = null;
            String message = null;
            // Each supported column gets its own message template, filled with that column's title
            // from getTitle(false); both branches share the same dialog title.
            if (column instanceof ComparisonColumn)
            {
                switch ((ComparisonColumn) column)
                {
                    case COLOR:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToToggleColorsColumnText$,
                                ComparisonColumn.COLOR.getTitle(false));
                        break;
                    case PINNED:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToTogglePinsColumnText$,
                                ComparisonColumn.PINNED.getTitle(false));
                        break;
                    case PEAKANNOTATED:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToTogglePeakAnnotationColumnText$,
                                ComparisonColumn.PEAKANNOTATED.getTitle(false));
                        break;
                    case STARRED:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToToggleStarsColumnText$,
                                ComparisonColumn.STARRED.getTitle(false));
                        break;
                    case LOCKED:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToToggleLockedColumnText$,
                                ComparisonColumn.LOCKED.getTitle(false));
                        break;
                    case AREA:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToToggleAreaColumnText$,
                                ComparisonColumn.AREA.getTitle(false));
                        break;
                    case MAXIMUM_CONC:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToToggleMaxConcText$,
                                ComparisonColumn.MAXIMUM_CONC.getTitle(false));
                        break;
                    // Reached for any other ComparisonColumn value, but only when that column is
                    // hidden, since a visible column never gets here.
                    default:
                        throw new IllegalStateException("This command doesn't handle " + column);
                }

                title = ProfilerMessages.offerToToggleColumnTitle$;
            }
            else
            {
                // Any column that is not a ComparisonColumn is cast to ColumnId, so a ColumnSpec
                // of another type fails here with ClassCastException.
                switch ((ColumnId) column)
                {
                    case AUTHOR:
                        message = ProfilerMessages.printf(ProfilerMessages.offerToToggleAuthorColumnText$,
                                ColumnId.AUTHOR.getTitle(false));
                        break;
                    default:
                        throw new IllegalStateException("This command doesn't handle " + column);
                }

                title = ProfilerMessages.offerToToggleColumnTitle$;
            }

            // ask if the user wants to enable the column
            controller.getModel().requestLock(getClass().getName());
            // The lock is requested and released under the same class name, and the release sits
            // in finally, so a failing dialog or command still frees it.
            try
            {
                String action = MessageDialog.askQuestionWithIcon(controller.getStage(), message, title, MessageDialog.questionIcon, true);
                // Only the yes button changes anything; any other returned answer leaves the
                // column hidden.
                if (action == MessageDialog.yesButtonName)
                {
                    // The true argument asks for the column to be shown, and the command runs
                    // through the controller before the finally block releases the lock.
                    ColumnVisibilityCommand toggle = new ColumnVisibilityCommand(table, column, true);
                    controller.invokeAndWait(toggle);
                }
            }
            finally
            {
                controller.getModel().releaseLock(getClass().getName());
            }
        }
    }
}
