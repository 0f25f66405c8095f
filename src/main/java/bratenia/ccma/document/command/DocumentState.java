package bratenia.ccma.document.command;

import bratenia.ccma.sidebar.SidebarState;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.ActivityTracker;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Objects;

/**
 * This {@link SidebarState} allows one to determine which file
 * this {@link AutosaveModule} currently has open, whether it is read-only,
 * whether it needs saving, and whether saving is prohibited.
 */
public class DocumentState extends SidebarState {

    //----------------------------------------------------------------------

    private static final DocumentLocation NO_FILE = null;

    private boolean saveNeeded = false;
    private boolean readOnly   = false;
    private DocumentLocation file = NO_FILE;

    //----------------------------------------------------------------------

    /**
     * Tracks the reasons why saving is currently prohibited.
     */
    private final ActivityTracker prohibitedListener = new ActivityTracker() {
        /** {@inheritDoc} */
        @Override
        public void onActiveChanged(boolean active) {
            FxThread.assertThread(true);
            // Any change to the prohibited flag, whether turning on or off, fires
            // DOCUMENT_SAVE_PROHIBITED from the FX thread.
            fireStateChanged(DocumentState.this, DocumentEvent.DOCUMENT_SAVE_PROHIBITED);
        }
    };

    //======================================================================

    /**
     * The list of possible {@link DocumentEvent}'s that can be registered
     */
    public static enum DocumentEvent {
        DOCUMENT_FILE, 
        DOCUMENT_FILE_READ_ONLY,
        DOCUMENT_SAVE_NEEDED,
        DOCUMENT_SAVE_PROHIBITED,
        DOCUMENT_AUTOSAVE_NEEDED,
    }

    //----------------------------------------------------------------------

    /**
     * Create a default document state, with an un-initialized state.
     */
    public DocumentState() {
        super();
    }

    //----------------------------------------------------------------------

    /**
     * Reset this document state, clearing the file, read-only, save-needed
     * and save-prohibited state.
     */
    public void reset() {
        // All changes run on the FX thread, and the caller waits for them. The file is cleared
        // before save-needed, so listeners already see a null file when save-needed changes.
        FxThread.runNowOrWait(() -> {
            setReadOnly(false);
            setFile(NO_FILE);
            setSaveNeeded(false);
            prohibitedListener.clearReasons();
        });
   }

    //======================================================================

    /**
     * Return the current state of the read-only property.
     * @return true if a file is set and it is read-only
     */
    public boolean isReadOnly() {
        // A read-only flag left over from an earlier file is hidden once the file is cleared.
        return file != null && readOnly;
    }

    //----------------------------------------------------------------------

    /**
     * Maybe change the if the most recently opened file is read-only,
     * and possibly fire an event in doing so.
     * @param readOnly whether or not the final opened file is
     *                 read-only at this time as the user sees it
     */
    public void setReadOnly(final boolean readOnly) {
        FxThread.runNowOrWait(() -> {
            if (readOnly != DocumentState.this.readOnly) {
                DocumentState.this.readOnly = readOnly;
                notifyStateChanged(DocumentEvent.DOCUMENT_FILE_READ_ONLY);
            }
        });
    }

    //======================================================================

    /**
     * Determine whether or not the most recently viewed active document
     * needs saving.
     * @return true if saving is needed, false otherwise
     */
    public boolean isSaveNeeded() {
        return saveNeeded;
    }

    //----------------------------------------------------------------------

    /**
     * Maybe change the state if the most recently viewed active document
     * needs saving.
     * @param saveNeeded whether or not this document needs saving
     */
    public void setSaveNeeded(final boolean saveNeeded) {
        FxThread.runNowOrWait(() -> {
            if (saveNeeded) {
                // AUTOSAVE_NEEDED fires on every true call, even if saveNeeded was already true.
                // AutosaveModule uses this to track each edit time. SAVE_NEEDED fires only when
                // the value actually changes.
                notifyStateChanged(DocumentEvent.DOCUMENT_AUTOSAVE_NEEDED);
            }
            if (saveNeeded != DocumentState.this.saveNeeded) {
                DocumentState.this.saveNeeded = saveNeeded;
                notifyStateChanged(DocumentEvent.DOCUMENT_SAVE_NEEDED);
            }
        });
    }

    //======================================================================

    /**
     * Retrieve the object representing the currently opened file
     *
     * @return an object describing the document this object is currently
     *         opened on, or <tt>null</tt> if there is none
     */
    public DocumentLocation getFile() {
        return file;
    }

    //----------------------------------------------------------------------

    /**
     * @return true if a document is open, i.e. a file is set
     */
    public boolean isLoaded() {
        return getFile() != NO_FILE;
    }

    //----------------------------------------------------------------------

    /**
     * Maybe change the current file, and possibly fire an event in doing so.
     * @param file maybe null current file
     */
    public void setFile(final DocumentLocation file) {
        FxThread.runNowOrWait(() -> {
            // Comparison is by value (path and read-only flag), so setting an equal location fires
            // no event.
            if (!ObjectUtils.equal(file, DocumentState.this.file)) {
                DocumentState.this.file = file;
                notifyStateChanged(DocumentEvent.DOCUMENT_FILE);
            }
        });
    }

    //======================================================================

    /**
     * @return {@code true} if saving the document isn't currently appropriate.
     */
    public boolean isSaveProhibited() {
        return prohibitedListener.isActive();
    }

    //----------------------------------------------------------------------

    /**
     * Adds or removes a specific reason for why saving shouldn't happen.  These causes
     * stack and must be cleared later.
     * @param save {@code true} to prohibit saving, false to allow saving again
     * @param reason the reason causing this behavior
     */
    public void setSaveProhibited(boolean save, String reason) {
        FxThread.runNowOrWait(() -> {
            if (save) {
                // Reasons are tracked by the ActivityTracker, so saving stays prohibited until
                // every reason added has been removed again.
                prohibitedListener.addReason(reason);
            } else {
                prohibitedListener.removeReason(reason);
            }
        });
    }

    //----------------------------------------------------------------------

    /**
     * Fires the given event on the given state.
     * @param state non-null instance to directly change
     * @param cause non-null cause to broadcast
     */
    static void fireStateChanged(DocumentState state, Object cause) {
        state.notifyStateChanged(cause);
    }

    //======================================================================

    /**
     * Represents an opened file and whether it was opened read-only.
     * This is an immutable object after creation.
     */
    public static class DocumentLocation {

        //----------------------------------------------------------------------

        private final Path path;
        private final Boolean readOnly;

        //======================================================================

        /**
         * Create an object filled with non-<tt>null</tt> arguments
         * @param p the non-<tt>null</tt> file opened
         * @param openAsReadOnly whether the file is opened as
         *                       read-only rather than read-write
         */
        public DocumentLocation(Path p, boolean openAsReadOnly) {
            Preconditions.checkNotNull(p);
            this.path = p;
            this.readOnly = openAsReadOnly;
        }

        //----------------------------------------------------------------------

        /**
         * Get the file of this document
         * @return the non-null file
         */
        public Path getPath() {
            return path;
        }

        //----------------------------------------------------------------------

        /**
         * Determine if this {@link DocumentLocation} is read-only
         * @return if this file was opened as read-only
         */
        public boolean isReadOnly() {
            return readOnly;
        }

        //----------------------------------------------------------------------

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object that) {
            boolean retval = false;
            if (that instanceof DocumentLocation) {
                DocumentLocation theOther = (DocumentLocation)that;
                // readOnly is a boxed Boolean, so == compares references. This is correct for
                // autoboxed values because Boolean.valueOf returns shared instances.
                retval = this.path.equals(theOther.path) && this.readOnly == theOther.readOnly;
            }
            return retval;
        }

        //----------------------------------------------------------------------

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            return Objects.hash(path, readOnly);
        }

        //======================================================================
    }

    //======================================================================
}
