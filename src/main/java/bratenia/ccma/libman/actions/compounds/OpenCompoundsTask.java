/*
 * Opens each selected compound in the customizer from a background task while holding the
 * selection lock. Without formula-editing activation, compounds whose loaded name starts with
 * "Bratenia" are dropped first and a ProfileSetup notice is run. The loop then posts one
 * CustomizerLauncher per compound still in the database, counting a success only when the
 * customizer could be launched. A compound that fails to load cancels the task and runs
 * ResetDatabaseAction. Compounds not counted as succeeded are reported in a warning dialog unless
 * the task was cancelled.
 */
package bratenia.ccma.libman.actions.compounds;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launchers.CustomizerLauncher;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.startup.tasks.ResetDatabaseAction;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog.ProfileSetup;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashSet;
import java.util.Set;

public class OpenCompoundsTask extends BackgroundTask {

    private final LibmanModule module;

    /** set of the selected compounds */
    private Set<Compound> compounds = new HashSet<>();

    /**
     * The caller's compounds are added to this object's own new HashSet, so the removeIf below
     * never changes the caller's set; null arguments and an empty set are rejected.
     */
    public OpenCompoundsTask(LibmanModule context, Set<Compound> compounds) {
        super(false, false);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(compounds);
        Preconditions.checkArgument(!compounds.isEmpty());
        module = context;
        this.compounds.addAll(compounds);
    }

    @Override
    public void run() {
        super.run();

        FxThread.assertThread(false);

        final CompoundSelectionState selection = module.getModel();
        final LibManWindow panel = module.getWindow();
        final LauncherService launchService = LauncherService.getInstance();
        final LibraryDatabase device = LibraryDatabase.getInstance();
        final String opName = getClass().getName();

        int succeeded = 0;

        try {
            // The lock is taken before any work and released in the finally block, so it is freed
            // on every exit, including a thrown exception.
            selection.requestLock(opName);

            // True when the customizer cannot be launched at the start; it lets exactly one launch
            // be posted before the loop stops.
            boolean showProfile = !launchService.canLaunch(ModuleId.CUSTOMIZER);

            if (!isCancelled()) {
                // Drop the vendor's own compounds unless editing them is activated
                int originalSetSize = compounds.size();

                if (!Activation.getInstance().isCmxFormulaEditing()) {
                    // Each compound is loaded only to read its name; without formula editing,
                    // names starting with "Bratenia" are dropped before any launch.
                    compounds.removeIf((compound) -> {
                        Compound model = device.loadCompound(compound);
                        return model != null && model.getName().startsWith("Bratenia");
                    });
                }

                int newSetSize = compounds.size();
                Log.logObject("originalSetSize= " + originalSetSize + " newSetSize=" + newSetSize);
                if (newSetSize != originalSetSize) {
                    module.runTask(new ProfileSetup(panel,
                            "Some compounds could not be opened." + "\n\n" + CommonMessages.openDocumentCannotEditBrateniaCompound$,
                            "Offical Acme Compounds"));
                }

                for (Compound compoundSetMember : compounds) {
                    boolean found = launchService.canLaunch(ModuleId.CUSTOMIZER);
                    // Stops once the customizer is unavailable and the single attempt is used.
                    // Example with three compounds and no customizer: the first pass posts a
                    // launch without counting it and sets showProfile false, the second pass
                    // breaks, leaving succeeded 0 and failed 3.
                    if (!showProfile && !found) {
                        break;
                    }

                    // A compound absent from the database is skipped and, never counted, ends up
                    // in the failure total.
                    if (!device.containsCompound(compoundSetMember)) {
                        continue;
                    }
                    final Compound model = device.loadCompound(compoundSetMember);
                    // A null load cancels the task, which also suppresses the failure dialog
                    // below, and a database reset is run.
                    if (model == null) {
                        setCancelled(true);
                        module.runTask(new ResetDatabaseAction(module));
                        break;
                    }
                    LauncherService.postTask(new CustomizerLauncher(new CompoundOptions(ImmutableMap.of("compound.model", model))), true);

                    if (found) {
                        ++succeeded;
                    }

                    // switch off after one pass, otherwise recheck whether the customizer can be launched
                    showProfile = !showProfile && !launchService.canLaunch(ModuleId.CUSTOMIZER);
                }
                assert compounds.size() == succeeded || !launchService.canLaunch(ModuleId.CUSTOMIZER);
            }

            // Dropped Bratenia compounds are no longer in the set, so they are not part of this
            // count; the ProfileSetup notice reported them instead.
            final int failed = compounds.size() - succeeded;
            if (!isCancelled() && failed > 0) {
                String message = failed == 1 ? CommonMessages.singular(LibManMessages.sendToCompoundBuilderErrorDialogText$)
                        : CommonMessages.printf(CommonMessages.plural(LibManMessages.sendToCompoundBuilderErrorDialogText$), failed);
                MessageDialog.showMessage(panel, message,
                        LibManMessages.sendToCompoundBuilderErrorDialogTitle$, MessageDialog.warningIcon, true);
            }
        } finally {
            selection.releaseLock(opName);
        }
    }
}
