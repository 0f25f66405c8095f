/*
 * Autosave command for the profiler window whose save step writes through a FileSelector built for
 * that window.
 */
package bratenia.ccma.profiler.commands.tasks.profile;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.FileSelector;

public final class ProfileDisplayCommand extends AutosaveCommand {

    public ProfileDisplayCommand(final ProfilerWindow context) {
        super(context);
    }

    @Override
    protected CacheWriter createSaveCommand(final AutosaveModule context) {
        // The cast requires the autosave module to be a ProfilerWindow.
        return new FileSelector((ProfilerWindow)context);
    }

}
