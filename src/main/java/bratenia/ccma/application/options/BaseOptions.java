/*
 * Immutable launch options read from a string-keyed parameter map: the opened file, a document
 * location, and save-needed and delete-opened-file flags. A null map or a missing key leaves the
 * defaults null, null, false and false. Subclasses pass the same map up the chain. They override
 * isUntitled and shouldDeleteOpenedFile to account for any models they carry.
 */
package bratenia.ccma.application.options;

import bratenia.ccma.document.command.DocumentState.DocumentLocation;

import java.nio.file.Path;
import java.util.Map;

public class BaseOptions
{
    private final Path openedFile;
    private final DocumentLocation documentFile;
    private final boolean saveNeeded;
    private final boolean deleteOpenedFile;

    public BaseOptions(Map<String, Object> params)
    {
        // Locals collect the values so that each final field is assigned exactly once at the end.
        Path openedFile       = null;
        DocumentLocation documentFile   = null;
        boolean         saveNeeded      = false;
        boolean         deleteOpenedFile = false;

        if( params != null )
        {
            if( params.containsKey("opened.file") )
            {
                // Cast without a type check: a present key with a non-Path value throws
                // ClassCastException, and a null value leaves the file null.
                openedFile = (Path) params.get("opened.file");
            }

            if( params.containsKey("document.file") )
            {
                documentFile = (DocumentLocation) params.get("document.file");
            }

            // Flags accept only a real Boolean; a value of any other type, or null, is ignored and
            // the flag stays false.
            if( params.containsKey("save.needed") &&
                params.get("save.needed") instanceof Boolean )
            {
                saveNeeded = (Boolean) params.get("save.needed");
            }

            if( params.containsKey("delete.opened.file") &&
                params.get("delete.opened.file") instanceof Boolean )
            {
                deleteOpenedFile = (Boolean) params.get("delete.opened.file");
            }
        }

        this.openedFile       = openedFile;
        this.documentFile     = documentFile;
        this.saveNeeded       = saveNeeded;
        this.deleteOpenedFile = deleteOpenedFile;
    }

    public Path getOpenedFile()
    {
        return openedFile;
    }

    public boolean isUntitled()
    {
        // Untitled means no file was opened; subclasses add their own model checks on top of this.
        return openedFile == null;
    }

    public DocumentLocation getDocumentFile()
    {
        return documentFile;
    }

    public boolean isSaveNeeded()
    {
        return saveNeeded;
    }

    public boolean shouldDeleteOpenedFile()
    {
        return deleteOpenedFile;
    }
}
