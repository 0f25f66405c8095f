/*
 * Launch task for the reference editor under ModuleId.REFEDITOR, taking optional
 * MetaCompoundOptions. It has no createDelegate and builds a RefCardModule directly in
 * createModule.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.options.MetaCompoundOptions;
import bratenia.ccma.metacompound3.RefCardModule;

public final class RefEditorLauncher extends LaunchTask
{
    public RefEditorLauncher()
    {
        // Null options, so the task carries no MetaCompoundOptions at all rather than an empty
        // instance.
        this((MetaCompoundOptions) null); // Default
    }

    public RefEditorLauncher(MetaCompoundOptions options)
    {
        super(ModuleId.REFEDITOR, options);
    }

    // Reference Editor doesn't use a controller, so all code just stays here
    @Override
    protected LaunchableModule createModule()
    {
        return new RefCardModule();
    }
}
