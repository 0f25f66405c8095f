/*
 * Hands the open document to a profiler launcher and then closes it in the processor. run first
 * shows the unlicensed-feature dialog and cancels when the profiler and processor save flags from
 * Activation differ. It then logs an error and stops if the document has no CnxDetails or no
 * further profiler can be launched. Otherwise it schedules a ProfilerLauncher with the document
 * model, file and save-needed flag, closes the spectrum and queues a ProfilerActionFactory.
 */
package bratenia.ccma.processor.action.profiler;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launchers.ProfilerLauncher;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.core.UnlicensedFeatureDialogs;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.spectrum.CloseSpectrumTask;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.CommandInvoker;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableMap;

public final class OpenProfilerTask extends BackgroundTask {
  private final ProcessorModule context;

  public OpenProfilerTask(final ProcessorModule context) {
    super(false, false);
    checkNotNull(context);
    this.context = context;
  }

  @Override
  public void run() {
    super.run();
    final OverlayLinesTab docDirs = this.context.getOverlayLinesTab();
    final CommandInvoker cmds = this.context.getLifecycleRegistry();

    final CnxDetails profile = docDirs.getCnxDetails();

    final Activation activation = Activation.getInstance();
    final boolean profilerSave = activation.isProfilerSave();
    final boolean processorSave = activation.isProcessorSave();

    // Only a mismatch between the two flags cancels; both true or both false let the task proceed.
    if (profilerSave != processorSave) {
      UnlicensedFeatureDialogs.showUnlicensedFeatureDialog(this.context.getWindow());
      setCancelled(true);
    }

    if (!isCancelled()) {
      if (profile == null) {
        Log.logObject("ERROR: can't send to profiler with no persistent state");
        return;
      }

      if (!LauncherService.getInstance().canLaunch(ModuleId.PROFILER)) {
        Log.logObject("ERROR: max number of profilers already open");
        return;
      }

      // Built from the tab's details, spectrum and meta profiles as returned, whereas
      // DocumentPathFilter builds new ones.
      final CnxFile cnx = new CnxFile(docDirs.getCnxDetails(), docDirs.getSpectrum(), docDirs.getMetaProfiles());
      final CompSelectionOptions compSelectionOptions = new CompSelectionOptions(
          ImmutableMap.of("cnxmodel", cnx, "document.file", docDirs.getFile(), "save.needed",
              docDirs.isSaveNeeded()));
      final ProfilerLauncher launcher = new ProfilerLauncher(compSelectionOptions);
      launcher.schedule();

      // The close runs through invokeAndWait before the ProfilerActionFactory is queued with
      // invokeLater, so the close finishes first.
      cmds.invokeAndWait(new CloseSpectrumTask(this.context, false));
      cmds.invokeLater(new ProfilerActionFactory(this.context));
    }
  }

}
