/*
 * Hands the current profile to a newly launched processor module and then resets the profiler. run
 * first checks that profiler saving and processor saving are licensed alike; if they differ, it
 * shows the unlicensed-feature dialog and cancels. It then logs and stops when there are no
 * CnxDetails or when LauncherService refuses another PROCESSOR launch. Otherwise it bundles the
 * model into CnxModelOptions, schedules a ProcessorLauncher and runs two reset commands in order.
 */
package bratenia.ccma.tasks;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launchers.ProcessorLauncher;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.commands.tasks.profile.ProfileResetCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Open a new processor
 */
public final class OpenProcessorTask extends BackgroundTask
{
    private final ProfilerWindow controller;

    public OpenProcessorTask(ProfilerWindow controller)
    {
        super(false, false);

        Preconditions.checkNotNull(controller);

        this.controller = controller;
    }

    @Override
    public void run()
    {
        super.run();

        final OverlaySettings model = controller.getModel();
        final CommandInvoker invoker = controller.getLifecycleRegistry();
        final CnxDetails cnxDetails = model.getCnxDetails();
        final Activation activation = Activation.getInstance();

        // if the licensing is non-uniform then let the user know
        if (activation.isProfilerSave() != activation.isProcessorSave())
        {
            UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(controller.getStage());
            // Marking the task cancelled is what skips the launch below; no exception is thrown.
            setCancelled(true);
        }

        // Testing isCancelled rather than using an else means any cancellation recorded on the
        // task skips the launch, not only the licensing one.
        if (!isCancelled())
        {
            if (cnxDetails == null)
            {
                Log.logObject("ERROR: can't send to processor with no persistent state");
            }
            else if (!LauncherService.getInstance().canLaunch(ModuleId.PROCESSOR))
            {
                Log.logObject("ERROR: max number of processors already open");
            }
            else
            {
                // The CnxFile captures the details, spectrum and metaprofiles as they are now,
                // before the reset commands below run.
                CnxFile cnxModel = new CnxFile(model.getCnxDetails(), model.getSpectrum(), model.getMetaprofiles());

                // launch the processor
                ImmutableMap<String, Object> params = ImmutableMap.of(
                        "cnxmodel", cnxModel,
                        "document.file", model.getDocumentFile(),
                        "save.needed", model.isSaveNeeded());
                CnxModelOptions options = new CnxModelOptions(params);
                new ProcessorLauncher(options).schedule();

                // reset the profiler state
                invoker.invokeAndWait(new ProfileResetCommand(controller, false));
                // The first reset passes false directly, and the second passes true through
                // ProcessorTaskFactory; each is run with invokeAndWait in this order.
                invoker.invokeAndWait(new ProcessorTaskFactory(controller));
            }
        }
    }
}
