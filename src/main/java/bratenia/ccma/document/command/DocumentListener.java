package bratenia.ccma.document.command;

import bratenia.ccma.document.command.DocumentState.DocumentLocation;

/**
 * Listens to the document of a module: its file being opened, closed or saved, and its edits.
 * The notifications pass each event on to the methods that listeners override; every method has
 * a default, so a listener implements only the events it cares about.
 */
public interface DocumentListener
{
    /**
     * The document's file changed: a file was opened, or, when {@code location} is null, the
     * document was closed.
     *
     * @param location the file now open, or null
     */
    default void onFileChanged(DocumentLocation location)
    {
        // A null location means the document was closed and never reaches the open chain.
        if (location == null)
        {
            onLocationCleared();
        }
        else
        {
            locationChanged(location);
        }
    }

    /** A file was opened. */
    default void locationChanged(DocumentLocation location)
    {
        // Overriding onDocumentOpened catches every open. Overriding a middle link without calling
        // the default cuts off the links after it.
        onLocationChanged(location);
    }

    /** A file was opened. */
    default void onLocationChanged(DocumentLocation location)
    {
        onDocumentOpened(location);
    }

    /** A file was opened. */
    default void onDocumentOpened(DocumentLocation location)
    {
        // nothing to do by default
    }

    /** The document was closed. */
    default void onLocationCleared()
    {
        onDocumentClosed();
    }

    /** The document was closed. */
    default void onDocumentClosed()
    {
        // nothing to do by default
    }

    /** The document was saved to the given file. */
    default void onFileSaved(DocumentLocation location)
    {
        // nothing to do by default
    }

    /** An edit of the document started. */
    default void onEditStart()
    {
        // nothing to do by default
    }

    /** An edit of the document ended: the document changed. */
    default void onEditEnd()
    {
        // Only the end of an edit reaches onChange. Starting an edit or saving does not count as a
        // change.
        documentChanged();
    }

    /** The document changed. */
    default void documentChanged()
    {
        onChange();
    }

    /** The document changed. */
    default void onChange()
    {
        // nothing to do by default
    }
}
