package bratenia.ccma.libman;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.SetLibraryListener;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.utils.log.Log;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.UndoHistory;

/**
 * Manages and clears the LibMan document's UndoHistory based on changes to the LibraryDatabase and its compound sets.
 */
public final class UndoHistoryManager {

    /*******************************************************************************
     * Instance variables
     *******************************************************************************/

    /**
     * Hold on to module so that its internals can be queried.
     */
    private final LibmanModule libMan;
    /**
     * Watch for modifications outside of library management.
     */
    private ConnectionListener changeListener;
    /**
     * Watch for compound set modifications outside of library management.
     */
    private SetLibraryListener libraryListener;

    /*******************************************************************************
     * Construction.
     *******************************************************************************/

    /**
     * Constructor
     * 
     * @param libMan module handling library management
     */
    public UndoHistoryManager(LibmanModule libMan) {
        // A null module is rejected at construction, since every listener later dereferences it.
        if (libMan == null) {
            throw new IllegalArgumentException("received null libman");
        }

        this.libMan = libMan;

        // Listeners are registered only when the module reloads, not in this constructor.
        libMan.runWhenReady(() -> {
            registerListeners();
        });
    }

    void dispose() {
        unregisterListeners();
    }

    /*
     * Register all the listeners used by this class.
     */
    private void registerListeners() {

        // Connect to the LibraryDatabase.
        ItemLibrary itemLibrary = LibraryDatabase.getCompounds();

        // Clear the UndoHistory if anyone else changes the LibraryDatabase.
        this.changeListener = new ConnectionListener() {
            // Are there any outstanding changes we should be clearing once the dust has settled?
            private boolean dirty = false;

            @Override
            public void onCompoundAdded(BaseCompound baseCompound, String origin, boolean isSealed) {
                handleChange(origin);
            }

            @Override
            public void onCompoundRemoved(BaseCompound baseCompound, String origin, boolean isSealed) {
                handleChange(origin);
            }

            @Override
            public void onBatchEnd(boolean suppressActions) {
                // Clear the undo history for changes that were deferred.
                if (!suppressActions && dirty) {
                    clearUndoHistory();
                    dirty = false;
                }
            }

            private void handleChange(String changedFrom) {
                // Changes not made by LibMan clear the UndoHistory; while the library
                // reports enabled, the clear is deferred until the batch ends.
                if (!"libman.undoable.change".equals(changedFrom)) {
                    // While the library reports enabled, clearing is deferred to onBatchEnd;
                    // otherwise the history is cleared at once.
                    if (itemLibrary.isEnabled()) {
                        dirty = true;
                    } else {
                        UndoHistoryManager.this.clearUndoHistory();
                    }
                }
            }
        };
        itemLibrary.addListener(this.changeListener);

        // Now the same, for compound sets.
        this.libraryListener = new SetLibraryListener() {
            @Override
            public void onAdded(CompoundSet compoundSet, String origin) {
                if (!"libman.undoable.change".equals(origin)) {
                    clearUndoHistory();
                }
            }

            @Override
            public void onRemoved(CompoundSet compoundSet, String origin) {
                if (!"libman.undoable.change".equals(origin)) {
                    clearUndoHistory();
                }
            }

            @Override
            public void onChanged(CompoundSet compoundSet, String origin) {
                if (!"libman.undoable.change".equals(origin)) {
                    clearUndoHistory();
                }
            }
        };

        LibraryDatabase.getCompoundSets().addListener(this.libraryListener);
    }

    /*
     * Unregister the listeners used by this class.
     */
    private void unregisterListeners() {
        LibraryDatabase.getCompounds().removeListener(this.changeListener);
        LibraryDatabase.getCompoundSets().removeListener(this.libraryListener);
    }

    /*
     * Clear the UndoHistory as a background operation.
     */
    private void clearUndoHistory() {
        BackgroundTask task = new BackgroundTask(false, false) {
            @Override
            public void run() {
                // The base run is called first, and then the current history is cleared through a
                // snapshot.
                super.run();
                UndoHistory undoHistory = UndoHistoryManager.this.libMan.getLifecycleRegistry().getUndoHistory();
                if (undoHistory.getRedoCommand() != null || undoHistory.getUndoCommand() != null) {
                    Log.logObject("Non-libman module changed Library; clearing Libman's undo history.");
                }
                // After the snapshot, the assertion expects that nothing is left to undo or redo.
                undoHistory.takeSnapshot();
                assert (undoHistory.getUndoCommand() == null && undoHistory.getRedoCommand() == null);
            }
        };

        // The clear is handed to the module to run as a background task rather than performed
        // inside the listener callback.
        this.libMan.runTask(task);
    }

}
