package bratenia.ccma.addcomps;

import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.FxThread;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

/**
 * Wizard for adding compounds to the library.
 */
public final class AddCompsWizard extends Wizard<AddCompsModel> {

    /**
     * Constructor.
     *
     * @param appMod owning module
     * @param packRefs pack files to be used as source of reference compounds
     * @param packIds IDs of the reference packs
     * @param paths list of files to be used as source of compound data
     */
    public AddCompsWizard(
            LibmanModule appMod,
            Set<ReferencePacks.PackFile> packRefs,
            Set<UUID> packIds,
            Path... paths
    ) {
        super(new AddCompsModel(packIds, paths),
                LibManMessages.addCompsWizardTitle$, false,
                appMod.getWindow());
        // The steps are added on the FX thread, in order: files, reference steps, merge/replace,
        // confirm.
        FxThread.runNowOrWait( ( ) -> {
            addStep(new ChooseFilesStep(appMod, this));

            // We have two possible reference compound steps...
            addStep(new RefCompsStep(packRefs, false , this));
            addStep(new RefCompsStep(packRefs, true , this));

            addStep( new MergeReplaceStep( this ) );
            addStep( new ConfirmImportStep( this ) );
        } );
    }
} // end class AddCompsWizard
