/*
 * Builds one UI action per launchable module plus a help action, and each one, when triggered,
 * queues a launcher task on the LauncherService thread without waiting for it. Enabled states are
 * recomputed from LauncherService.canLaunch once at construction and again whenever the activation
 * listener fires or a module starts or stops. Both listener objects are kept in fields so dispose
 * can remove exactly those instances before it disposes every action.
 */
package bratenia.ccma.application.launcher;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.activation.LicenseListener;
import bratenia.ccma.application.launchers.CustomizerLauncher;
import bratenia.ccma.application.launchers.HelpTask;
import bratenia.ccma.application.launchers.LauncherAppLauncher;
import bratenia.ccma.application.launchers.LibManLauncher;
import bratenia.ccma.application.launchers.PrefManLauncher;
import bratenia.ccma.application.launchers.ProcessorLauncher;
import bratenia.ccma.application.launchers.ProfilerLauncher;
import bratenia.ccma.application.launchers.RefEditorLauncher;
import bratenia.ccma.application.launchers.SimulatorLauncher;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;

import com.google.common.base.Preconditions;

import javafx.event.ActionEvent;
import javafx.scene.input.KeyCombination;

/**
 * A set of actions to launch the different ui modules.
 */
public final class LauncherActions
    {
    // ===============================================================
    // Constants
    // ===============================================================
    public final Action launcherAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startLauncherActionName$, ModuleId.LAUNCHER.getModuleName()))
                .graphicFromPath("/graphics/icons/nmrSuite/24x24/nmr.suite.png")
                .onAction((ActionEvent event) -> LauncherService.postTask(new LauncherAppLauncher(), false))
                .create();

    /**
     * Like the launcher action above, each module action formats the module's display name into
     * its label and tooltip messages, and posts a new launcher task asynchronously so the calling
     * UI thread never blocks on a launch.
     */
    public final Action profilerAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startProfilerActionName$, ModuleId.PROFILER.getModuleName()))
                .tooltipText(ApplicationMessages.printf(ApplicationMessages.startProfilerActionToolTip$, ModuleId.PROFILER.getModuleName()))
                .graphicFromPath("/graphics/icons/profiler/24x24/profiler.png")
                .onAction((ActionEvent event) -> LauncherService.postTask(new ProfilerLauncher(), false))
                .create();

    public final Action processorAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startProcessorActionName$, ModuleId.PROCESSOR.getModuleName()))
                .tooltipText(ApplicationMessages.printf(ApplicationMessages.startProcessorActionToolTip$, ModuleId.PROCESSOR.getModuleName()))
                .graphicFromPath("/graphics/icons/processor/24x24/processor.png")
                .onAction((ActionEvent event) -> LauncherService.postTask(new ProcessorLauncher(), false))
                .create();

    public final Action customizerAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startCustomizerActionName$, ModuleId.CUSTOMIZER.getModuleName()))
                .tooltipText(ApplicationMessages.printf(ApplicationMessages.startCustomizerActionToolTip$, ModuleId.CUSTOMIZER.getModuleName()))
                .graphicFromPath("/graphics/icons/customizer/24x24/customizer.png")
                .onAction((ActionEvent event) -> LauncherService.postTask(new CustomizerLauncher(), false))
                .create();

    public final Action simulatorAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startSimulatorActionName$, ModuleId.SIMULATOR.getModuleName()))
                .tooltipText(ApplicationMessages.printf(ApplicationMessages.startSimulatorActionToolTip$, ModuleId.SIMULATOR.getModuleName()))
                .graphicFromPath("/graphics/icons/simulator/24x24/simulator.png")
                .onAction((ActionEvent event) -> LauncherService.postTask(new SimulatorLauncher(), false))
                .create();

    public final Action libManAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startLibManActionName$, ModuleId.LIBMAN.getModuleName()))
                .tooltipText(ApplicationMessages.printf(ApplicationMessages.startLibManActionToolTip$, ModuleId.LIBMAN.getModuleName()))
                .graphicFromPath("/graphics/icons/libman/24x24/libman.png")
                .onAction((ActionEvent event) -> LauncherService.postTask(new LibManLauncher(), false))
                .create();

    public final Action refEditorAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startRefEditorActionName$, ModuleId.REFEDITOR.getModuleName()))
                .tooltipText(ApplicationMessages.printf(ApplicationMessages.startRefEditorActionToolTip$, ModuleId.REFEDITOR.getModuleName()))
                .graphicFromPath("/graphics/icons/libman/24x24/libman.png")
                .onAction((ActionEvent event) -> LauncherService.postTask(new RefEditorLauncher(), false))
                .create();

    public final Action prefManAction = ActionBuilder.builder()
                .text(ApplicationMessages.printf(ApplicationMessages.startPrefManActionName$, ModuleId.PREFMAN.getModuleName()))
                .tooltipText(ApplicationMessages.printf(ApplicationMessages.startPrefManActionToolTip$, ModuleId.PREFMAN.getModuleName()))
                .onAction((ActionEvent event) -> LauncherService.postTask(new PrefManLauncher(), false))
                .create();

    /**
     * Help is the only action with a keyboard accelerator, which KeyCombination.keyCombination
     * parses from a message string; its label and tooltip are used as they are rather than
     * formatted with a module name.
     */
    public final Action helpAction = ActionBuilder.builder()
                .text(ApplicationMessages.helpCommandHelpActionName$)
                .tooltipText(ApplicationMessages.helpCommandHelpActionToolTip$)
                .graphicFromPath("/graphics/icons/common/24x24/help.png")
                .accelerator(KeyCombination.keyCombination(ApplicationMessages.helpCommandHelpActionHotKey$))
                .onAction((ActionEvent event) -> LauncherService.postTask(new HelpTask(null, HelpTask.HelpSource.LOCAL), false))
                .create();

    // ===============================================================
    // Variables
    // ===============================================================
    private LicenseListener activationListener;
    private ModuleListener moduleListener;

    // ===============================================================
    // Methods
    // ===============================================================
    LauncherActions()
        {
        // Listeners are registered before the first update, so a start, stop or activation event
        // that arrives in between still triggers a recomputation instead of being missed.
        registerListeners();
        updateActionStates();
        }

    void dispose()
        {
        // Listeners are removed first, so that no later module or activation event can call
        // updateActionStates on actions that have already been disposed.
        unregisterListeners();

        launcherAction.dispose();
        profilerAction.dispose();
        processorAction.dispose();
        customizerAction.dispose();
        simulatorAction.dispose();
        libManAction.dispose();
        refEditorAction.dispose();
        prefManAction.dispose();
        helpAction.dispose();
        }

    private void registerListeners()
        {
        // Stored in a field because a newly written lambda is a distinct object that
        // removeListener could not match against the registered one.
        activationListener = () -> updateActionStates();
        Activation.getInstance().addListener(activationListener);

        // Both callbacks ignore the module type and recompute every action, because any start or
        // stop can change what canLaunch reports for any type.
        moduleListener = new ModuleListener()
            {
            @Override
            public void onModuleStarted(ModuleId type)
                {
                updateActionStates();
                }

            @Override
            public void onModuleStopped(ModuleId type)
                {
                updateActionStates();
                }
            };
        // Start and stop events come from LauncherService.startModule and from the exit callback
        // it installs on each module it starts.
        LauncherService.getInstance().addListener(moduleListener);
        }

    private void unregisterListeners()
        {
        Activation.getInstance().removeListener(activationListener);
        LauncherService.getInstance().removeListener(moduleListener);
        }

    /**
     * Marks an action disabled when its type cannot be launched because a running instance is
     * busy. Libman, refeditor, help, prefman and launcher are always enabled.
     */
    private void updateActionStates()
        {
        // Only the profiler, customizer, simulator and processor actions depend on canLaunch. Each
        // one is disabled when the first running instance that LauncherService finds for that type
        // reports busy, and it stays enabled when no instance of that type is running.
        LauncherService service = LauncherService.getInstance();

        profilerAction.setDisabled(!service.canLaunch(ModuleId.PROFILER));
        customizerAction.setDisabled(!service.canLaunch(ModuleId.CUSTOMIZER));
        simulatorAction.setDisabled(!service.canLaunch(ModuleId.SIMULATOR));
        libManAction.setDisabled(false);
        refEditorAction.setDisabled(false);
        processorAction.setDisabled(!service.canLaunch(ModuleId.PROCESSOR));
        helpAction.setDisabled(false);
        prefManAction.setDisabled(false);
        launcherAction.setDisabled(false);
        }

    /**
     * Returns the action for a module type. A null type fails the precondition. helpAction cannot
     * be reached through this method, and any value without a case leaves the switch and ends in
     * IllegalStateException.
     */
    public Action getAction(ModuleId type)
        {
        Preconditions.checkNotNull(type);
        switch (type)
            {
            case PROFILER:
                return profilerAction;
            case PROCESSOR:
                return processorAction;
            case CUSTOMIZER:
                return customizerAction;
            case SIMULATOR:
                return simulatorAction;
            case LIBMAN:
                return libManAction;
            case LAUNCHER:
                return launcherAction;
            case PREFMAN:
                return prefManAction;
            case REFEDITOR:
                return refEditorAction;
            }
        throw new IllegalStateException();
        }
    }
