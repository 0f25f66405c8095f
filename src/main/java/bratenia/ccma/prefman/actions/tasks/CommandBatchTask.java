package bratenia.ccma.prefman.actions.tasks;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.prefman.PrefManMessages;
import bratenia.ccma.prefman.PrefManWindow;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Queues the commands to run when the preferences dialog closes, applying the changes first if requested, and closes the dialog.
 *
 */
public final class CommandBatchTask extends BackgroundTask {

    public CommandBatchTask(final PreferencesManager manager, final boolean applyChanges) {
        super(false, false);
        if (manager == null) {
            throw new IllegalArgumentException("received null parameter");
        }
        this.manager = manager;
        this.applyChanges = applyChanges;
    }

    @Override
    public void run() {
        super.run();

        // Must run off the FX thread, because runNowOrWait below blocks until the FX thread has
        // saved the panels.
        FxThread.assertThread(false);

        // get open dialog
        final PrefManWindow window = manager.getPrefManWindow();

        final PreferenceManager model = manager.getSettings();
        // The lock taken here is not released in this method.
        model.requestLock(this.getClass().getName());

        if (applyChanges) {

            FxThread.runNowOrWait(() -> window.savePanels());

            // Prefs is reset only when the override text differs from the file, so an unchanged
            // override triggers no reset.
            final boolean doReset = !ObjectUtils.equal(model.getOverrideString(), Prefs.getOverrideFileContents());
            if (doReset) {
                Prefs.reset(model.getOverrideString());
            }
        }



        // Runs in order: progress dialog, save, module commands, progress close, window close.
        final List<Command> commands = Lists.newLinkedList();

        if (applyChanges) {
            commands.add(new BackgroundTask(false, false) {

                @Override
                public void run() {
                    super.run();

                    Prefs.save();
                }
            });
        }

        if (applyChanges) {

            // get all the commands and add them to the list to be executed
            final List<Command> _commands = model.getCommands();
            // getCommands returns a copy, so the commands added here are not affected if the model
            // list is cleared later.
            commands.addAll(_commands);

            // if there are no commands to run, then do nothing
            if (!_commands.isEmpty()) {

                // the first thing we do is show a progress dialog
                final ProgressHandle[] handles = new ProgressHandle[] {ProgressHandle.EMPTY};
                // Inserted at index 0, so the progress dialog opens before the save task that was
                // added first.
                commands.add(0, new BackgroundTask(false, false) {

                    @Override
                    public void run() {
                        super.run();

                        handles[0] = ProgressHandle.create(PrefManMessages.closePrefManCommandApplyDelayDialogMsg$, window);
                    }
                });

                // executed after the other commands, hide the progress dialog
                commands.add(new BackgroundTask(false, false) {

                    @Override
                    public void run() {
                        super.run();
                        handles[0].close();
                    }
                });
            }
        }

        // close the prefman window at the end
        commands.add(new BackgroundTask(true, false) {

            @Override
            public void run() {
                window.close();
            }
        });

        // put them on the queue
        for (Command cmd : commands) {
            manager.execute(cmd);
        }
    }

    private final boolean applyChanges;
    private final PreferencesManager manager;
}
