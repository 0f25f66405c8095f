/*
 * Computes, logs and shows the reference-pack fingerprint of the compound set that the Library
 * Manager model holds. The set is read from the model through FxSupplier.callOnFx and then handed
 * to ReferencePacks.uuidForPackEntry. One message string serves both the log and the dialog, so
 * the two always show the same text.
 */
package bratenia.ccma.libman.ui.task.database;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Debug task: computes the digest UUID (the fingerprint used for reference packs) of the compounds
 * of the active compound set, logs it and shows it.
 */
public final class FingerprintPackTask extends BackgroundTask {

    private final LibmanModule libMan;

    public FingerprintPackTask(final LibmanModule libMan) {
        super(false, false);
        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;
    }

    @Override
    public void run() {
        super.run();
        final CompoundSet compoundSet = FxSupplier.callOnFx(() -> libMan.getModel().getCompoundSetType());

        final UUID fingerprint = ReferencePacks.uuidForPackEntry(compoundSet);
        // A null fingerprint gets the message that the set holds no library compounds; any other
        // UUID is printed after the set's name.
        final String message = (fingerprint == null)
                ? "The compound set \"" + compoundSet.getName() + "\" holds no compounds of the library."
                : "Fingerprint of \"" + compoundSet.getName() + "\": " + fingerprint;
        Log.logObject(message);
        MessageDialog.showMessage(libMan.getWindow(), message, "Fingerprint Compound Pack", MessageDialog.infoIcon, false);
    }
}
