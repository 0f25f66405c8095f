/*
 * Closes the profiler document. The save prompt appears only with the profiler save license,
 * saving goes through SaveProfileCommand, and closing empties the model's selection, details,
 * spectrum, metaprofiles and active compound sets.
 */
package bratenia.ccma.profiler.commands.tasks.profile;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.CloseDocumentCommand;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.command.Command;

import java.util.ArrayList;
import java.util.Set;

public final class ProfileResetCommand extends CloseDocumentCommand {

    public ProfileResetCommand(final ProfilerWindow context, final boolean clean) {
        super(context, clean);
    }

    @Override
    protected boolean shouldPrompt() {
        // If the user doesn't have the profiler_save license, don't show the prompt
        // to save, because they can't save the project.
        return Activation.getInstance().isProfilerSave();
    }

    @Override
    protected Command createSaveCommand() {
        // getModule is cast to ProfilerWindow here and in closeDocument, so the module has to be a
        // profiler window.
        final ProfilerWindow context = (ProfilerWindow)getModule();
        return new SaveProfileCommand(context, false);
    }

    @Override
    protected void closeDocument() {
        final OverlaySettings overlay =
                ((ProfilerWindow)getModule()).getModel();

        // Clear the profiler's UI
        overlay.setSelectedCompounds((Set<Compound>) null);
        overlay.setCnxDetails((CnxDetails) null);
        overlay.setSpectrum((Spectrum2) null);
        overlay.setMetaProfiles((ArrayList<MetaProfile>) null);

        overlay.setActiveCsets(null);
    }

}
