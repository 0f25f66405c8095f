package bratenia.ccma.document.command;

import bratenia.ccma.application.cache.AutoSaveCache;
import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * This {@link Command} performs autosave within a given {@link AutosaveModule}.
 * <p>
 * This might not do anything depending on whether or not anything has
 * actually changed in the module since last save.
 */
public abstract class AutosaveCommand extends BackgroundTask {

    //----------------------------------------------------------------------

    private final AutosaveModule module;
    /**
     * Tri-state result: null until run() finishes, then true or false. wasSuccessful() relies on
     * null meaning the command has not run yet.
     */
    private Boolean failed = null;

    //======================================================================

    /**
     * Create this command block for the given module
     * @param module the module holding the document to be saved
     */
    protected AutosaveCommand(AutosaveModule module) {
        super(false, false);
        Preconditions.checkNotNull(module);

        this.module = module;
    }

    //======================================================================

    /** {@inheritDoc} */
    @Override
    public void run() {

        super.run();
        FxThread.assertThread(false);

        try {

            // Perform an autosave if required
            DocumentState state = module.getDocumentState();
            DocumentLocation location = state.getFile();
            // With no file location there is nothing to save to, so an untitled document is never
            // autosaved. An unchanged document is skipped too, but this still counts as a
            // successful run.
            if (location != null && state.isSaveNeeded()) {

                // Create the save command
                CacheWriter saveCommand = createSaveCommand(module);

                // Register it with the autosave cache
                AutoSaveCache.put(new AutoSaveCache.CacheKey(module.getModuleId(), module.hashCode()),
                        location,
                        saveCommand);

                // Post a notification that an autosave just occured
                if (Prefs.getBoolean("platform.autosave.notifications")) {
                    // The notification goes to the FX thread because run() asserts it is off that
                    // thread. It checks cancellation again when it runs, because the command may
                    // have been cancelled after this point was queued.
                    FxThread.runLater(() -> {
                        if (!isCancelled()) {
                            module.getMessageBar().showMessage(
                                    CommonMessages.saveDocumentAutosaveStatusBarText$);
                        }
                    });
                }
            }
            // This is set only after the cache put finishes. An exception from createSaveCommand
            // or AutoSaveCache leaves the flag true instead.
            failed = false;

        } catch (Throwable t) {
            failed = true;
            // The failure is recorded before rethrowing, so a caller that catches the exception
            // can still call wasSuccessful() and get false.
            throw new RuntimeException(t);
        }
    }

    //----------------------------------------------------------------------

    /**
     * Determine if this command succeeded.  This is defined only once {@link #run} has completed.
     * @return true if the autosave was successful
     */
    public boolean wasSuccessful() {

        // Calling this before run() has finished is a misuse and throws rather than returning a
        // default.
        if (failed == null) {
            throw new IllegalStateException("Command hasn't been run yet");
        }
        return !failed;
    }

    //----------------------------------------------------------------------

    /**
     * Create the command that actually performs the save.
     * @param module nonNull module to have the autosave performed on
     * @return the save command
     */
    protected abstract CacheWriter createSaveCommand(AutosaveModule module);

    //======================================================================
}
