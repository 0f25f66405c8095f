/*
 * Exports library compounds, either handing them to the pack exporter in
 * bratenia.ccma.startup.tasks or writing each compound to its own .xcpd file. The static factories
 * work out the compound keys and the pack name from the module's selection state. run then may ask
 * for a simulation frequency through the inner dialog before choosing the export path. Individual
 * export asks for a file or folder, maps each key to a target path, confirms overwrites and writes
 * everything inside one LibraryDatabase task while the selection state is locked. A message dialog
 * then sums up exported, untargeted, failed and skipped compounds.
 */
package bratenia.ccma.app.library.compound;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.core.OverwriteConfirm;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.startup.tasks.ResetDatabaseAction;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.ProgressCounter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public final class CompoundExportTask extends BackgroundTask
{
    private final LibmanModule context;
    /**
     * A sorted copy of the keys to export: the TreeSet makes first() the single key of a
     * one-compound export, and it fixes the order in which resolveTargets hands out file names.
     */
    private final SortedSet<CompoundKey> selectedComps = Sets.newTreeSet();
    private final String packName;                       // only used for pack export
    private final boolean exportCompound;                // true: export as one pack; false: one file per compound
    private final boolean simulate;
    /**
     * Read only in the simulate branches; run replaces it with the value from SimulationDialog
     * before any simulated export.
     */
    private int frequency = 500;

    /**
     * Builds the task for the current selection. With nothing selected, the whole pack of the
     * current set type is exported under the set's name, and an explicit selection equal to the
     * whole pack keeps that name too. Any other selection gets the generic unknown-pack name. If
     * the set type has no compounds and nothing is selected, the empty key set makes the
     * constructor throw IllegalArgumentException.
     */
    public static CompoundExportTask create(LibmanModule context, boolean exportCompound, boolean simulate)
    {
        Preconditions.checkNotNull(context);

        String packName;
        CompoundSelectionState state = context.getModel();
        CompoundSet type = state.getCompoundSetType();
        Set<CompoundKey> fullPack = CompoundKey.keysOf(LibraryDatabase.getCompounds().findKeys(type, true));
        Set<CompoundKey> selection = state.getSelectedKeys();

        if (selection.isEmpty())    // nothing specific selected? select the entire pack
        {
            selection = fullPack;
            packName = type.getName();
        }
        else if (selection.equals(fullPack))    // entire pack selected explicitly? use that info
        {
            packName = type.getName();
        }
        else
        {
            packName = LibManMessages.exportCompUnknownPackName$;
        }

        return new CompoundExportTask(context, selection, packName, exportCompound, simulate);
    }

    /**
     * Same as create, but it ignores the selection and always takes every compound of the current
     * set type under the set's name.
     */
    public static CompoundExportTask createForAll(LibmanModule context, boolean exportCompound, boolean simulate)
    {
        CompoundSelectionState state = context.getModel();
        CompoundSet type = state.getCompoundSetType();
        Set<CompoundKey> fullPack = CompoundKey.keysOf(LibraryDatabase.getCompounds().findKeys(type, true));

        return new CompoundExportTask(context, fullPack, type.getName(), exportCompound, simulate);
    }

    /**
     * Copies the keys into selectedComps, so later changes to the caller's set do not reach the
     * export. A pack name is checked only when exporting as a pack.
     */
    private CompoundExportTask(
        LibmanModule context,
        Set<CompoundKey> selection,
        String packName,
        boolean exportCompound,
        boolean simulate
    )
    {
        super(false, false);

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(selection);
        Preconditions.checkArgument(!selection.isEmpty());
        if (exportCompound) Preconditions.checkNotNull(packName);

        this.context = context;
        selectedComps.addAll(selection);
        this.packName = packName;
        this.exportCompound = exportCompound;
        this.simulate = simulate;
    }

    @Override
    public void run()
    {
        super.run();

        // Makes the module's selection match what is exported, which matters when create widened
        // an empty selection to the whole pack.
        context.getModel().setSelectedCompounds(selectedComps);

        // Ask for the simulation frequency first
        if (simulate)
        {
            ButtonDialog<Integer> dialog = new SimulationDialog().show();

            // A cancelled dialog cancels the whole task, so neither export path runs.
            if (dialog.isCancelled())
            {
                setCancelled(true);
            }
            else
            {
                Integer freq = dialog.getResult();
                frequency = freq;

                // reject an invalid frequency
                if (freq < 0 || Double.isInfinite(freq) || Double.isNaN(freq))
                {
                    setCancelled(true);
                }
            }
        }

        if (!isCancelled())
        {
            if (exportCompound)
            {
                if (simulate)
                {
                    Log.logFormat("exporting compound pack with simulated compounds");
                    // Pack export goes to a separate task scheduled on the module; this run
                    // returns once that task is queued.
                    bratenia.ccma.startup.tasks.CompoundExportTask pack = new bratenia.ccma.startup.tasks.CompoundExportTask(context, selectedComps, packName, frequency);
                    context.schedule(pack);
                }
                else
                {
                    bratenia.ccma.startup.tasks.CompoundExportTask pack = new bratenia.ccma.startup.tasks.CompoundExportTask(context, selectedComps, packName);
                    context.schedule(pack);
                }
            }
            else
            {
                exportIndividually();
            }
        }
    }

    // Exports each selected compound as its own .xcpd file
    private void exportIndividually()
    {
        // The selection state stays locked under this class's name for the whole export. It is
        // released in finally, even when prepareOutputPath throws.
        CompoundSelectionState state = context.getModel();
        state.requestLock(getClass().getName());

        final boolean single = selectedComps.size() == 1;
        // One-element arrays let the anonymous Performable store the progress handle and the
        // counts. EMPTY gives the close calls an object when no progress dialog was ever created.
        final ProgressHandle[] progress = new ProgressHandle[] { ProgressHandle.EMPTY };

        try
        {
            // Returns a file path for one compound or a directory for several, and cancels the
            // task when the chooser is closed without a choice.
            final Path compoundSelection = prepareOutputPath();

            if (!isCancelled())
            {
                // Slot 0 counts written files, slot 1 counts selected keys that got no target
                // path, and slot 2 counts exports that returned false.
                final int[] tally = new int[] { 0, 0, 0 };    // exported, without target file, failed

                boolean writeSucc = LibraryDatabase.getInstance().performTask(new LibraryDatabase.Performable()
                {
                    @Override
                    public boolean perform()
                    {
                        // tally[1] counts the keys dropped by resolveTargets. For example, 5
                        // selected keys of which 1 is no longer in the library give 4 targets and
                        // tally[1] = 1. A single export always has one target, so the count stays
                        // 0.
                        Map<CompoundKey, Path> targets = resolveTargets(compoundSelection, single);
                        tally[1] = selectedComps.size() - targets.size();    // compounds without a target file

                        // Declining the overwrite question cancels the task, but perform still
                        // returns true, so no database reset follows.
                        setCancelled(!OverwriteConfirm.confirm(context.getWindow(),
                            targets.values().toArray(new Path[0])));

                        if (!isCancelled())
                        {
                            // exporting takes long enough that we must show a progress dialog
                            progress[0] = ProgressHandle.create(LibManMessages.exportCompDelayDialogText$, context.getWindow(),
                                ProgressHandle.CancelMode.STOP, true);

                            LibraryDatabase library = LibraryDatabase.getInstance();
                            CompoundFormat format = new CompoundFormat();
                            ProgressCounter progressCounter = new ProgressCounter(progress[0].getProgressSource(), targets.size());

                            for (CompoundKey key : targets.keySet())
                            {
                                // A compound that fails to load ends perform with false, which
                                // makes the code after performTask schedule a ResetDatabaseAction
                                // instead of the summary.
                                Compound baseComp = library.loadCompound(key);
                                Compound comp;

                                if (baseComp == null)
                                    return false;

                                // Stopping in the progress dialog cancels the task and leaves
                                // perform with true, so files already written stay and no reset is
                                // scheduled.
                                if (progress[0].getCancelHandler().isCancelled())
                                {
                                    setCancelled(true);
                                    return true;
                                }

                                boolean exported;

                                // export a simulated copy
                                if (simulate)
                                {
                                    // The simulation is applied to a new Compound built from the
                                    // loaded one, not to baseComp itself.
                                    comp = new Compound(baseComp);
                                    SpectrumUtils.simulateAtFrequency(comp, frequency);

                                    exported = format.export(comp, targets.get(key));
                                }
                                else
                                {
                                    comp = baseComp;

                                    exported = format.export(comp, targets.get(key));
                                }

                                // The counter advances for every compound tried, whether its
                                // export succeeded or not.
                                progressCounter.increment();

                                if (exported)
                                {
                                    tally[0] += 1;
                                }
                                else
                                {
                                    tally[2] += 1;
                                }
                            }
                        }

                        return true;
                    }
                }, true);

                progress[0].close();

                // A false result from performTask, as when a compound fails to load, resets the
                // database rather than reporting counts.
                if (!writeSucc)
                {
                    context.runTask(new ResetDatabaseAction(context));
                }
                else
                {
                    showSummary(tally[0], tally[1], tally[2]);
                }
            }
        }
        finally
        {
            progress[0].close();
            state.releaseLock(getClass().getName());
        }
    }

    private Path prepareOutputPath()
    {
        String outFilename = null;

        // Only a single-compound export proposes a file name. With several compounds outFilename
        // stays null, which makes the dialog choose a directory instead of a save file.
        if (selectedComps.size() == 1)
        {
            final CompoundKey first = selectedComps.first();
            // The library lookup runs through FxSupplier and yields null for a key the library no
            // longer holds.
            final BaseCompound c = (new FxSupplier<BaseCompound>()
            {
                @Override protected BaseCompound compute()
                {
                    ItemLibrary lib = LibraryDatabase.getCompounds();

                    return lib.containsKey(first) ? lib.getItem(first) : null;
                }
            }).evaluate();

            // A missing compound throws IllegalStateException, which leaves exportIndividually
            // through its finally block.
            if (c == null)
            {
                // the selected compound is not in the library
                throw new IllegalStateException();
            }
            else
            {
                outFilename = fileNameFor(c);
            }
        }

        FileDialog dialog = new FileDialog(context.getDefaultDirectory(), outFilename);
        dialog.getFilters().add(FileDialog.xcpdFilter);
        dialog.setSelectedFilter(FileDialog.xcpdFilter);

        Path chosenPath = (outFilename == null)
            ? dialog.chooseDirectory(context.getWindow())
            : dialog.chooseSaveFile(context.getWindow())
        ;

        // A null choice cancels the task, and exportIndividually checks isCancelled before it uses
        // the path.
        setCancelled(chosenPath == null);

        return chosenPath;
    }

    /**
     * Maps each exportable key to its output path. With one compound, the chosen path gets the
     * .xcpd extension through FileUtils. With several, each key still in the library gets a file
     * in the chosen directory, and keys missing from the library get no entry.
     */
    private Map<CompoundKey, Path> resolveTargets(final Path compoundSelection, boolean single)
    {
        final Map<CompoundKey, Path> targets = Maps.newHashMap();

        if (single)
        {
            final Path outFile = FileUtils.appendExtension(compoundSelection, FileType.XCPD.getExtension());

            targets.put(selectedComps.first(), outFile);
        }
        else
        {
            assert Files.isDirectory(compoundSelection);

            final ItemLibrary library = LibraryDatabase.getCompounds();

            // The library reads and name assignment run through FxThread.runNowOrWait, so targets
            // is filled before the method returns.
            FxThread.runNowOrWait(() ->
            {
                Set<String> usedFilenames = Sets.newHashSet();

                for (CompoundKey key : selectedComps)
                {
                    if (library.containsKey(key))
                    {
                        String baseName = fileNameFor(library.getItem(key));
                        // usedFilenames holds the names already handed out, so
                        // FileUtils.uniqueName can return a distinct name when two compounds
                        // sanitize to the same file name. Each result is added back so later keys
                        // see it.
                        String suffixed = FileUtils.uniqueName(baseName, usedFilenames);

                        targets.put(key, compoundSelection.resolve(suffixed));
                        usedFilenames.add(suffixed);
                    }
                }
            });
        }

        return targets;
    }

    /**
     * Builds the final message from the shared pack summary plus extra paragraphs for skipped and
     * failed compounds. Skipped covers whatever the other counts do not, such as compounds not
     * reached after a stop: 10 selected, 6 exported, 1 without a target and 1 failed give 2
     * skipped. The warning icon is used only when failures is nonzero.
     */
    private void showSummary(int exported, int unwritten, int failures)
    {
        int skipped = selectedComps.size() - exported - unwritten - failures;
        String summary = bratenia.ccma.startup.tasks.CompoundExportTask.buildSummary(exported, unwritten);

        if (skipped > 0)
        {
            summary += "\n\n" + LibManMessages.printf(
                LibManMessages.pluralize(LibManMessages.exportCompNumSkippedFinishedDialogText$, skipped > 1),
                skipped);
        }

        if (failures > 0)
        {
            summary += "\n\n" + LibManMessages.printf(
                LibManMessages.pluralize(LibManMessages.exportCompNumFailedFinishedDialogText$, failures > 1),
                failures);
        }

        MessageDialog.showMessage(context.getWindow(), summary, LibManMessages.exportCompFinishedDialogSummary$,
            (failures == 0) ? MessageDialog.infoIcon : MessageDialog.warningIcon, true);
    }

    /**
     * Takes the compound's name with characters replaced by '_' through FileUtils.sanitize, then
     * adds the .xcpd extension.
     */
    private String fileNameFor(BaseCompound baseComp)
    {
        return FileUtils.appendExtension(FileUtils.sanitize(baseComp.getName(), '_'), FileType.XCPD.getExtension());
    }


    /**
     * Asks for the simulation frequency as an Integer result; OK is enabled only while the field
     * holds a valid value.
     */
    private class SimulationDialog extends ButtonDialog<Integer>
    {
        private NumberField frequencyField;

        private ChangeListener<String> inputListener;

        public SimulationDialog() {
            super(context.getWindow(), "Compound simulation", null, true, true);
        }

        /*** ButtonDialog<> ***/

        @Override
        protected Region buildContent()
        {
            // The field's allowed range comes from Ranges.SIMULATION_FREQUENCY cut to ints, and
            // the field starts at 60.
            final NumberRange range = NumberRange.ofInt(Ranges.SIMULATION_FREQUENCY.lowerValue().intValue(),
                Ranges.SIMULATION_FREQUENCY.upperValue().intValue());
            frequencyField = new NumberField(range);
            frequencyField.setValue(Integer.valueOf(60));
            frequencyField.setPrefColumnCount(7);

            HBox hBox = new HBox(UiScale.scale(0.5), new Label("Simulation frequency"), frequencyField);
            hBox.setAlignment(Pos.BASELINE_LEFT);
            hBox.setPadding(new Insets(UiScale.scale(0.5), UiScale.scale(2.0), 0, UiScale.scale(2.0)));

            // Validation runs once here so that the OK state and the message match the initial
            // value before any typing.
            addListeners();

            updateValidation();

            return hBox;
        }

        @Override
        protected void cleanup()
        {
            // The text listener is removed before the base cleanup, so it stops reacting to the
            // field once the dialog closes.
            removeListeners();
            super.cleanup();
        }

        /**
         * Sets dialog result and closes it
         */
        @Override
        protected void onButtonPressed(ButtonBase button)
        {
            if (button == getOkButton())
            {
                // The field's value is read only on OK, and updateValidation keeps OK disabled
                // while the field is invalid.
                setResult(frequencyField.getValue().intValue());
                close(false);
            }
            else // Cancel or dialog canceled
            {
                setResult(null);
                close(true);
            }
        }

        /*** Private implementation ***/

        private void addListeners()
        {
            inputListener = (observable, oldValue, newValue) -> updateValidation();

            frequencyField.textProperty().addListener(inputListener);
        }

        private void removeListeners()
        {
            frequencyField.textProperty().removeListener(inputListener);
        }

        private void updateValidation()
        {
            boolean isValidPath = true;

            // Clears the earlier messages from the button bar before checking again, so only the
            // current error is shown.
            getButtonBar().clear();

            if (!frequencyField.isValid())
            {
                isValidPath = false;
                getButtonBar().addMessage(frequencyField.getErrorMessage(false), MessageLevel.ERR);
            }

            getOkButton().setDisable(!isValidPath);
        }
    }
}
