/*
 * Checks that the compounds and compound sets held in memory match what the library database
 * stores, and reports the outcome in a dialog. run sets a flag named after the class on the
 * compound library while validate runs, clearing it in finally; both changes are made on the FX
 * thread. validate takes a snapshot of the in-memory items on the FX thread, loads every compound
 * from the database, and compares the two maps keyed by base model. It then compares negated
 * in-memory sets against all stored sets keyed by UUID, logging the first mismatch in each phase
 * and ending that phase's comparison there.
 */
package bratenia.ccma.d.b.a.packfile;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.libman.LibmanModule;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * Task for ensuring the consistency between the in-memory library and the actual database contents.
 *
 */
public final class ValidateLibraryTask extends BackgroundTask {
    private final LibmanModule app;

    /**
     * @param target    the target for this task, which must not be null
     */
    public ValidateLibraryTask(LibmanModule target) {
        super(false, false);
        if (target == null) {
            throw new IllegalArgumentException();
        }
        this.app = target;
    }

    @Override
    public void run() {
        super.run();
        boolean valid;
        // Created with CancelMode.NONE, and validate never checks for a cancel.
        ProgressHandle ph = ProgressHandle.create("Validating...", app.getWindow(), ProgressHandle.CancelMode.NONE, true);
        try {
            // Set and cleared through runNowOrWait so both changes happen on the FX thread; the
            // finally clears the flag even when validate throws.
            FxThread.runNowOrWait(() -> LibraryDatabase.getCompounds().setFlag(ValidateLibraryTask.class.getSimpleName(), true));
            valid = validate(ph);
        } finally {
            FxThread.runNowOrWait(() -> LibraryDatabase.getCompounds().setFlag(ValidateLibraryTask.class.getSimpleName(), false));
            ph.close();
        }

        // If validate throws, the exception leaves run after the finally block and no result
        // dialog is shown.
        Image icon = valid ? MessageDialog.infoIcon : MessageDialog.warningIcon;
        // Both messages are wrapped at 60 columns.
        String message = valid
            ? StringUtils2.wrapText("Validation succeeded.  The library database was fully readable, and the compounds in memory were consistent with the ones stored in the database.", 60, 0)
            : StringUtils2.wrapText("Validation failed.  See the program application log (debug stream) for more details.", 60, 0);
        MessageDialog.showMessage(app.getWindow(), message, "Validation Results", icon, false);
    }

    private boolean validate(ProgressHandle ph) {
        // ensure that the compounds are correct
        LibraryDatabase database = LibraryDatabase.getInstance();
        ItemLibrary items = LibraryDatabase.getCompounds();
        SetLibrary sets = LibraryDatabase.getCompoundSets();

        // The in-memory item list is read on the FX thread. An item with the same base model as an
        // earlier one replaces it in the map.
        final Map<CompoundKey, BaseCompound> compoundMap =
            new FxSupplier<Map<CompoundKey, BaseCompound>>() {
                @Override
                protected Map<CompoundKey, BaseCompound> compute() {
                    Map<CompoundKey, BaseCompound> myMap = Maps.newHashMap();
                    for (BaseCompound c: items.getItems()) {
                        myMap.put(c.getBaseModel(), c);
                    }
                    return myMap;
                }
            }.evaluate();

        // build up libary compounds
        Map<CompoundKey, BaseCompound> modelMap = Maps.newHashMap();
        int i = 0;
        for (Compound modelKey: database.listCompounds()) {
            // A null load aborts validation with a RuntimeException instead of counting as a
            // mismatch.
            Compound compound = database.loadCompound(modelKey);
            if (compound == null) {
                throw new RuntimeException();
            }
            modelMap.put(modelKey.getBaseModel(), new BaseCompound(compound));
            // Progress is set before i is incremented. With 200 compounds the first step shows 0.0
            // and "Validating 1 of 200", and the last shows 0.995; the setProgress(1.0) at the end
            // completes the bar.
            ph.getProgressSource().setProgress((double) i / database.countCompounds());
            i++;
            ph.setMessage("Validating " + i + " of " +  database.countCompounds() + " compounds...");
        }

        // check compound equality
        boolean compoundValidated = true;
        for (BaseCompound c: compoundMap.values()) {
            // Removing matched entries leaves only database compounds that have no in-memory
            // counterpart, which the check below treats as extras.
            BaseCompound dbCompound = modelMap.remove(c.getBaseModel());
            if (dbCompound == null) {
                Log.logObject("VALIDATION FAILED: library has extra compound(s)");
                compoundValidated = false;
                break;
            }
            if (!c.equals(dbCompound)) {
                Log.logObject("VALIDATION FAILED: compounds differ");
                compoundValidated = false;
                break;
            }
        }

        // any remaining modelmap entries indicate library DB extras
        if (compoundValidated) {
            // Reached only when the pairwise loop found no mismatch.
            if (!modelMap.isEmpty()) {
                Log.logObject("VALIDATION FAILED: librarydatabase has extra compound(s)");
                compoundValidated = false;
            }
        }

        // only negated compound sets are compared against the database
        Map<UUID, CompoundSet> setMap = Maps.newHashMap();
        for (CompoundSet s: new FxSupplier<CompoundSet[]>() {
                @Override
                protected CompoundSet[] compute() {
                    return sets.getCompoundSets();
                }
            }.evaluate()) {
            if (s.isNegated()) {
                setMap.put(s.getUuid(), s);
            }
        }

        // build up libary compoundsets
        Map<UUID, CompoundSet> dbSetMap = Maps.newHashMap();
        // Every stored set is loaded, not only negated ones. Any stored set without a matching
        // negated in-memory set stays in dbSetMap and fails the check below.
        for (UUID setId: database.listCompoundSetIds()) {
            CompoundSet set = database.loadCompoundSet(setId);
            if (set == null) {
                throw new RuntimeException();
            }
            dbSetMap.put(setId, set);
        }

        // check compound-set equality
        boolean compSetValidated = true;
        for (CompoundSet setT: setMap.values()) {
            CompoundSet set = dbSetMap.remove(setT.getUuid());
            if (set == null) {
                Log.logObject("VALIDATION FAILED: setlibrary has extra compset(s)");
                compSetValidated = false;
                break;
            }
            // The database set is the receiver, so its equals method decides whether the two sets
            // match.
            if (!set.equals(setT)) {
                Log.logObject("VALIDATION FAILED: compoundsets differ");
                compSetValidated = false;
                break;
            }
        }

        // any remaining dbsetmap entries indicate library DB extras
        if (compSetValidated) {
            if (!dbSetMap.isEmpty()) {
                Log.logObject("VALIDATION FAILED: librarydatabase has extra csets(s)");
                compSetValidated = false;
            }
        }

        ph.getProgressSource().setProgress(1.0);

        // Both phases always run, and the result is false if either one failed.
        return (compSetValidated && compoundValidated);
    }
}
