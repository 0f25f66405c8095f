/*
 * Launch task for the library manager, carrying ImportedFilesOptions with paths to import. A first
 * launch gets a new LibmanModule through createModule. When another launch reaches the instance
 * limit, showTooManyInstancesError brings the running instance forward instead. If that request
 * carried files, they are passed to the running instance's importPaths.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.ImportedFilesOptions;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;
import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public final class LibManLauncher extends LaunchTask
{
    public LibManLauncher()
    {
        // Resolves to the ImportedFilesOptions constructor, so the task has no options and the
        // override below only brings the window forward.
        this(null);
    }

    public LibManLauncher(ImportedFilesOptions options)
    {
        super(ModuleId.LIBMAN, options);
    }

    protected ModuleBase createDelegate()
    {
        return new LibmanModule();
    }

    @Override
    protected void showTooManyInstancesError()
    {
        bringToFront(ModuleId.LIBMAN);

        // The cast below relies on both constructors passing ImportedFilesOptions or null to
        // LaunchTask.
        BaseOptions options = getOptions();
        if( options != null )
        {
            // Null or empty file lists do nothing beyond bringing the instance to the front.
            Path[] files = ((ImportedFilesOptions) options).getImportedFiles();
            if( files != null && files.length > 0 )
            {
                // The list is read before the hand-off; the assert states that only one library
                // manager may exist, so index 0 is that instance.
                List<LibmanModule> modules = LauncherService.getInstance().getModules(ModuleId.LIBMAN);
                assert(modules.size() == 1); // Cannot create multiple instances

                // The window call and the import both touch the module's UI, so they run through
                // FxThread.runNowOrWait.
                FxThread.runNowOrWait(() -> {
                    LibmanModule libman = modules.get(0);
                    // The window is brought to the front before the import starts.
                    libman.getWindow().toFront();
                    libman.importPaths(files);
                });
            }
        }
    }

    @Override
    protected LaunchableModule createModule()
    {
        return createDelegate();
    }
}
