/*
 * Base options plus an array of paths to import, read from the imported.files key; LibManLauncher
 * passes these paths to a running instance.
 */
package bratenia.ccma.application.options;

import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;

public final class ImportedFilesOptions extends BaseOptions
{
    private final Path[] importedFiles;

    public ImportedFilesOptions(Path... files)
    {
        // A null array gives a null map. Calling with no arguments passes an empty array, which is
        // stored as is.
        this(files == null ? null : ImmutableMap.of("imported.files", (Object) files));
    }

    public ImportedFilesOptions(Map<String, Object> params)
    {
        super(params);

        Path[] filesToImport = null;
        if( params != null && params.containsKey("imported.files") )
        {
            // Cast directly, so a value of another type throws ClassCastException.
            filesToImport = ( Path[] ) params.get("imported.files");
        }

        importedFiles = filesToImport;
    }

    public Path[] getImportedFiles()
    {
        // Returns a shallow copy so callers cannot change the stored array; null stays null.
        return importedFiles == null ? null : importedFiles.clone();
    }
}
