/*
 * Clears the selected compounds' concentration by executing a concentration command that scales
 * all of them by 0.0. The command's undo and redo names are pluralized when more than one compound
 * is selected.
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.fxthread.BackgroundTask;

public final class ClearConcentrationCommand extends BackgroundTask
{
    private final ProfilerWindow document;

    public ClearConcentrationCommand(ProfilerWindow document)
    {
        super(true, false);

        // Fails fast on a null window, since `run` dereferences it.
        if (document == null) {
            throw new IllegalArgumentException();
        }

        this.document = document;
    }

    @Override
    public void run()
    {
        super.run();

        ConcentrationCommand command = ConcentrationCommand.createScaleAll(document, 0.0);
        boolean isPlural = document.getModel()
                .getSelectedCompounds()
                .size() > 1;
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.clearConcRedoAdjustMenuName$, isPlural));
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.clearConcUndoAdjustMenuName$, isPlural));
        document.executeCommand(command);
    }
}
