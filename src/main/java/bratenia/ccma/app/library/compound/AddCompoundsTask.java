/*
 * Runs the Add Compounds flow off the FX thread. It shows a wizard, then either imports the chosen
 * reference packs or imports custom compound files, reports the outcome in a dialog, and finally
 * auto-selects a resulting compound set. The selection-state lock is held for the whole flow and
 * released in the finally block, which also closes whichever progress handle is current. The
 * task's cancelled flag links the steps: the wizard, the import helpers and failures all set it,
 * and each later step checks it before running. An import error, as opposed to a cancel, also
 * queues a database reset task.
 */
package bratenia.ccma.app.library.compound;

import bratenia.ccma.addcomps.AddCompsModel;
import bratenia.ccma.addcomps.AddCompsWizard;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.device.CompoundImporter;
import bratenia.ccma.device.DeviceSpec;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.startup.tasks.ResetDatabaseAction;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * Task that handles the Add Compounds feature (by adding reference compounds, or importing custom compound data).
 *
 */
public final class AddCompoundsTask extends BackgroundTask {

    private final LibmanModule app;
    /**
     * Passed unchanged to the wizard, which receives them as its initial source files.
     */
    private final Path[] paths;

    /**
     * Class constructor
     * @param target        the target for this task, which must not be null
     * @param filenames     the filenames to import
     */
    public AddCompoundsTask(LibmanModule target, Path... filenames) {
        super(false, false);
        Preconditions.checkNotNull(target);
        this.app = target;
        paths = filenames;
    }

    @Override
    public void run() {
        super.run();

        // The whole flow runs off the FX thread; only createImportedSet and the final selection
        // change are moved onto it.
        FxThread.assertThread(false);
        CompoundSelectionState state = app.getModel();
        LibManWindow window = app.getWindow();
        String taskName = getClass().getName();

        // Taken and released under the same class name, and the release sits in finally, so every
        // exit path, including an exception, frees the lock.
        state.requestLock(taskName);
        // Starts as the EMPTY handle so the close in finally can always be called, even if no real
        // progress dialog was ever created.
        ProgressHandle ph = ProgressHandle.EMPTY;

        try {

            // get the user selection and the reference frequency set for delayed auto-select
            final AddCompsModel model;
            if (!isCancelled()) {
                // A null wizard result marks the task cancelled, so model is only dereferenced
                // below when it is non-null.
                model = selectReferenceCompounds();
            } else {
                model = null;
            }

            // perform the operation
            Set<Integer> freqs = null;
            ListCompoundSet newSet = null;
            if (!isCancelled()) {
                boolean impError;
                if (model.isAddRefComps()) {
                    ph = ProgressHandle.create(LibManMessages.addCompsRefCompsDelayTxt$, window, ProgressHandle.CancelMode.CANCEL, true);
                    // A false return means the pack import failed, which counts as an error and
                    // leads to the database reset further down.
                    impError = !addReferenceCompounds(model, ph);
                    freqs = model.getRefFreqsMhz();
                    ph.close();

                    // Skipped after both a failure and a user cancel, because
                    // addReferenceCompounds marks the task cancelled in either case.
                    if (!isCancelled()) {
                        reportReferenceAdded(freqs);
                    }
                } else {
                    CompoundImporter compImporter =  isCancelled() ? null : new CompoundImporter();
                    ph = ProgressHandle.create(LibManMessages.addCompsCustomImportDelayTxt$, window, ProgressHandle.CancelMode.CANCEL, true);
                    int[] impResults = importCustomCompounds(model, compImporter, ph);
                    // importCustomCompounds returns null only when the database task failed;
                    // otherwise it returns the added, replaced and removed counts, and a -1 added
                    // count is shown by reportResults as a warning.
                    impError = impResults == null;
                    final boolean impWarning = (impResults != null && impResults[0] == -1);
                    if (!isCancelled() && !model.isAddRefComps()) {
                        // if the user wants a new comp set, create it from the imported file(s)
                        final AddCompsModel lmodel = model;
                        final CompoundImporter limporter = (compImporter == null ? null : compImporter);
                        // createImportedSet asserts it is on the FX thread, so it is wrapped in an
                        // FxSupplier whose evaluate returns the set, or null when no name was
                        // given or nothing was imported.
                        newSet = new FxSupplier<ListCompoundSet>() {
                            @Override
                            protected ListCompoundSet compute() {
                                return createImportedSet(lmodel, limporter);
                            }
                        }.evaluate();
                    }
                    ph.close();
                    boolean createdSet = (newSet != null);
                    // A -1 added count marks the task cancelled but is still reported as a
                    // warning. On an error impResults is null, but the task is then cancelled and
                    // impWarning is false, so the array is never read.
                    if (impWarning || !isCancelled()) {
                        reportResults(impResults[0], impResults[1], impResults[2], createdSet);
                    }
                }

                // housekeeping
                if (impError) {
                    ph.close();

                    // the import(s) ended on an unanticipated error - force clear library contents and start from scratch
                    app.runTask(new ResetDatabaseAction(app));
                } else if (isCancelled()) {
                    // display cancellation message in status bar
                    app.getActions().setStatusText(LibManMessages.addCompsCancelledStatusBarText$);
                }
            }

            if (!isCancelled()) {
                // select the new compset (if specified)
                final Set<Integer> lfreqs = freqs;
                // Final copies so the lambda can capture the results computed above.
                final ListCompoundSet ncset = newSet;
                // The selection change is posted to the FX thread rather than waited for.
                FxThread.runLater(() -> {
                    CompoundSet sel = null;

                    // auto-select the set if there is a single newly-added reference set
                    if (model.isAddRefComps()) {
                        // Example: adding only the 400 MHz pack selects that frequency's profiled
                        // set, while adding 400 and 600 leaves the current selection unchanged.
                        if (lfreqs.size() == 1) {
                            Integer freq = lfreqs.iterator().next();
                            sel = LibraryDatabase.getCompoundSets().getProfiledCompoundSet(freq);
                        }
                    } else {
                        if (ncset != null) {
                            sel = ncset;
                        }
                    }

                    if (sel != null) {
                        app.getModel().setCompoundSetType(sel);
                    }
                });

            }
        } finally {
            ph.close();
            state.releaseLock(taskName);
        }

    }

    // return the user's selection choices
    private AddCompsModel selectReferenceCompounds() {
        FxThread.assertThread(false);
        // Builds the wizard inputs: the sorted pack files and one digest UUID for each available
        // frequency, computed from that frequency's reference components.
        SortedSet<ReferencePacks.PackFile> packs = Sets.newTreeSet(ReferencePacks.listPackFiles());
        Set<UUID> prints = new HashSet<>();
        for (Integer mhz: ReferencePacks.availableFrequencies(true)) {
            prints.add(ReferencePacks.digestUuid(ReferencePacks.componentsForFrequency(mhz)));
        }
        // Throws IllegalStateException before the wizard is shown when there are no pack files at
        // all.
        Preconditions.checkState(!packs.isEmpty(), "Error no reference compound packs are available!");
        AddCompsModel model = new AddCompsWizard(app, packs, prints, paths).show();
        // A null model means the user dismissed the wizard, and that becomes the task's cancelled
        // state.
        setCancelled(model == null);
        return model;
    }

    // add/replace library compounds from the selected reference packs; returns false if the import failed
    private boolean addReferenceCompounds(AddCompsModel model, ProgressHandle ph) {
        // Only valid for the reference branch with at least one frequency chosen; otherwise
        // IllegalArgumentException is thrown.
        Preconditions.checkArgument(model.isAddRefComps());
        Set<Integer> freqs = model.getRefFreqsMhz();
        Preconditions.checkArgument(!freqs.isEmpty());
        boolean impResult = ReferencePacks.importReferencePacks(ph.getCancelHandler(), ph.getProgressSource(), freqs);
        // Both a failed import and a cancel from the progress dialog mark the task cancelled, so
        // run skips the success report; only a false return also triggers the reset.
        if (!impResult || ph.getCancelHandler().isCancelled()) {
            setCancelled(true);
        }
        return impResult;
    }

    private void reportReferenceAdded(Set<Integer> freqsMhz) {
        // Sorted copy so the text lists frequencies in ascending order. Example: {800, 400, 600}
        // becomes "400, 600" plus the and-text plus "800", and a single {400} becomes just "400".
        TreeSet<Integer> freqs = new TreeSet<>(freqsMhz);
        Integer lastFreq = null;
        if (freqs.size() > 1) {
            lastFreq = freqs.last();
            freqs.remove(lastFreq);
        }
        String freqsStr = Joiner.on(", ").join(freqs);
        if (lastFreq != null) {
            freqsStr += LibManMessages.addCompsRefCompsDialogAndTxt$ + lastFreq;
        }
        String msg = LibManMessages.printf(LibManMessages.addCompsRefCompsDialogMsg$, freqsStr);
        MessageDialog.showInfo(app.getWindow(), msg, LibManMessages.addCompsSuccessDialogSummary$, false);
    }

    // process the selected files - the method return values is { nadded, nreplaced, nremoved }; returns null if a failure occurred
    private int[] importCustomCompounds(AddCompsModel model, CompoundImporter compImporter, ProgressHandle ph) {
        final AddCompsModel LMODEL = model;
        final CompoundImporter LIMPORTER = compImporter;
        final ProgressHandle LPH = ph;
        Preconditions.checkArgument(!LMODEL.isAddRefComps());
        // Filled from inside the anonymous Performable, hence a mutable array rather than local
        // ints.
        final int[] returnValues = new int[]{ 0, 0, 0 };        // nadded, nreplaced, nremoved

        LibraryDatabase database = LibraryDatabase.getInstance();
        // performTask returning false means perform reported failure, and this method then returns
        // null.
        boolean impError = !database.performTask(new LibraryDatabase.Performable() {

            @Override
            public boolean perform() {
                boolean impResult = true;
                Set<Path> sourceFiles = LMODEL.getSourceFiles();

                // collect the compounds of the selected reference packs, so those not imported again can be removed
                Set<Compound> refComps = new HashSet<>();
                // Only when the user kept an unused reference pack and chose to replace reference
                // compounds; otherwise refComps stays empty and nothing is removed.
                if (LMODEL.hasUnusedRefPack() && LMODEL.isReplaceRefComps()) {
                    for (UUID freq: LMODEL.getPackPrints()) {
                        // Each pack print is mapped back to its device spec, and that spec's
                        // resolution is used as the frequency. Prints with no spec give null and
                        // add nothing.
                        DeviceSpec magnet = DeviceSpec.fromUuid(freq);
                        if (magnet != null) {
                            refComps.addAll(ReferencePacks.componentsForFrequency(magnet.getResolution()));
                        }
                    }
                }

                // import any remaining compounds into the library
                if (impResult) {
                    // Returns null on failure; otherwise elements 0 and 1 hold the added and
                    // replaced counts.
                    int[] result = LIMPORTER.importFiles(sourceFiles, LPH.getCancelHandler(), LPH.getProgressSource());
                    if (result == null) {
                        impResult = false;
                    } else  if (LPH.getCancelHandler().isCancelled()) {
                        impResult = true;           // a cancelled import still counts as success
                    } else {
                        returnValues[0] += result[0];
                        returnValues[1] += result[1];

                        // if we're removing known reference compounds from the current library that aren't in the packfiles, do so
                        refComps.removeAll(LIMPORTER.getImportedCompounds());
                        // Only compounds still present in the library are removed and counted. The
                        // loop stops at the first failed removal, which leaves impResult false.
                        for (Compound c: refComps) {
                            if (database.containsCompound(c)) {
                                impResult &= database.removeCompound(c, null);
                                returnValues[2] += 1;
                            }
                            if (!impResult) {
                                Log.logObject("ERROR: can't remove compound: " + c);
                                break;
                            }
                        }
                    }
                }

                return impResult;
            }
        }, true);

        // Any of these conditions cancels the task, which in run suppresses creating the new set
        // and the final selection.
        if (impError || LPH.getCancelHandler().isCancelled() || returnValues[0] == -1) {
            setCancelled(true);
        }
        return (impError ? null : returnValues);
    }

    private ListCompoundSet createImportedSet(AddCompsModel model, CompoundImporter compImporter) {
        // Both arguments are required; run passes in the wizard model and the importer used for
        // the import.
        if (model == null || compImporter == null) {
            throw new IllegalArgumentException();
        }

        // Must run on the FX thread, which is why run calls it through an FxSupplier.
        FxThread.assertThread(true);
        ListCompoundSet newCset = null;
        String setName = model.getCompSetName();
        if (setName != null) {
            Set<CompoundKey> importedKeys = compImporter.getImportedCompounds();
            // Returns null, and adds nothing to the library, when the wizard gave no set name or
            // the import produced no compounds.
            if (!importedKeys.isEmpty()) {
                // Each new set gets a random UUID, so repeated imports under the same name create
                // separate sets.
                newCset = new ListCompoundSet(UUID.randomUUID(), setName, new HashSet<Compound>(importedKeys));

                // add the cset to the library as it has a name and a non-empty compound list
                SetLibrary library = LibraryDatabase.getCompoundSets();
                library.addCompoundSet(newCset, false, null);
            }
        }
        return newCset;
        }

    private void reportResults(int nadded, int nreplaced, int nremoved, boolean createdSet) {
        // A negative added count is the import's signal for a source it could not use, and it
        // switches the dialog to a warning.
        boolean usrCancelled = (nadded < 0);
        Image icon;
        String infoStr = new String();
        String title;

        if (!usrCancelled) {
            icon = MessageDialog.infoIcon;
            // The added count uses the plural form for any value other than 1, including 0.
            infoStr = LibManMessages.printf(LibManMessages.pluralize(LibManMessages.addCompsAddedCompsMsg$, (nadded != 1)), nadded);
            if (nreplaced > 0) {
                infoStr += "\n\n";

                // The singular replaced text is used only when both counts are exactly 1. For
                // example, 3 added and 1 replaced uses the plural form formatted with 1.
                if (nreplaced == 1 && nadded == 1) {
                    infoStr += LibManMessages.singular(LibManMessages.addCompsReplacedMsg$);
                } else {
                    infoStr += LibManMessages.printf(LibManMessages.plural(LibManMessages.addCompsReplacedMsg$), nreplaced);
                }
            }
            if (nremoved > 0) {
                infoStr += "\n\n";
                // The removed count uses the plural form only when it is above 1.
                infoStr += LibManMessages.printf(LibManMessages.pluralize(LibManMessages.addCompsRemovedMsg$, (nremoved > 1)), nremoved);
            }
            if (createdSet) {
                infoStr += "\n\n";
                infoStr += LibManMessages.addImportCompsSetCreatedMsg$;
            }

            title = LibManMessages.addCompsSuccessDialogSummary$;
        } else {
            icon = MessageDialog.warningIcon;
            // The warning text is formatted with the application's marketing name.
            infoStr = LibManMessages.printf(LibManMessages.addCompsSourceFailedMsg$, BuildInfo.getMarketingName());
            title = LibManMessages.addCompsWarningDialogSummary$;
        }

        MessageDialog.showMessage(app.getWindow(), infoStr, title, icon, false);
    }

}
