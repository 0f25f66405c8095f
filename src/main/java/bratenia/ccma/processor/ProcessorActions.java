/*
 * Builds the processor module's menu and toolbar actions; when fired, each passes a new task or
 * command to the module's runTask. onStateChanged is where their enabled state is computed. It
 * runs the base update, then each update method reads the overlay tab's spectrum, enabled flag,
 * selection and modulet state. Finally it forces every action in disabledActions off while a
 * modulet is installed. That set is filled once by reflection over the public Action fields, minus
 * a fixed list of view, zoom and undo actions. A launcher-service listener reruns onStateChanged
 * when the profiler module starts or stops, and dispose unregisters it.
 */
package bratenia.ccma.processor;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launcher.ModuleListener;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.OverlayToolbar;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.processor.action.profiler.OpenProfilerTask;
import bratenia.ccma.processor.action.profiler.ProfilerActionFactory;
import bratenia.ccma.batch.BatchConvertTask;
import bratenia.ccma.batch.BatchExportTask;
import bratenia.ccma.batch.BatchProcessCommand;
import bratenia.ccma.batch.ExportOptions;
import bratenia.ccma.batch.JcampExporter;
import bratenia.ccma.export.jcamp.arithmetic.AddSubtractTask;
import bratenia.ccma.f.a.a.b.export.ExportTraceCommand;
import bratenia.ccma.f.a.a.b.export.LogFirstMetaprofileCommand;
import bratenia.ccma.f.a.a.b.export.ShowConverterLogCommand;
import bratenia.ccma.f.a.spectrum.CloseSpectrumTask;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.ccma.f.a.spectrum.SaveCnxTask;
import bratenia.ccma.f.a.a.a.compute.ComputeFrequencyCommand;
import bratenia.ccma.processor.action.effect.csi.CsiRefreshAction;
import bratenia.ccma.processor.action.effect.ccsi.RunCcsiAction;
import bratenia.ccma.f.a.a.a.effects.ClearEffectAction;
import bratenia.ccma.f.a.a.a.effects.InstallBcModuleAction;
import bratenia.ccma.f.a.a.a.effects.InstallEditModuleAction;
import bratenia.ccma.f.a.a.a.effects.InstallLocalModuleAction;
import bratenia.ccma.f.a.a.a.effects.InstallModuleAction;
import bratenia.ccma.f.a.a.a.effects.InstallModuleTask;
import bratenia.ccma.f.a.a.a.effects.LoadModuleAction;
import bratenia.ccma.f.a.a.a.effects.ReverseEffectCommand;
import bratenia.ccma.f.a.a.a.ph.ComputeMetaprofileCommand;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.document.command.ExitModuleCommand;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Actions for the Processor module.
 */
public final class ProcessorActions extends OverlayToolbar 
{
    /**
     * The action lambdas read this field when they fire, not when they are built, so they use the
     * module assigned in the constructor.
     */
    private ProcessorModule processor = null;

    /**
     * The model options are built with no arguments, so unlike the files pane no path or preserve
     * settings are passed.
     */
    public final Action openAction = ActionBuilder.builder()
	.text(Messages.openSpectrumOpenActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/open.png")
	.acceleratorFromText(Messages.openSpectrumOpenActionHotKey$)
	.onAction(e -> processor.runTask(new OpenSpectrumTask(processor, new CnxModelOptions())))
	.create();

    public final Action closeAction = ActionBuilder.builder()
	.text(Messages.closeSpectrumActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/folder.closed.png")
	.acceleratorFromText(Messages.closeSpectrumActionHotKey$)
	.onAction(e -> processor.runTask(new CloseSpectrumTask(processor, true)))
	.create();

    /**
     * saveAction and saveAsAction build the same task type and differ only in the saveAs flag;
     * their enabling also differs, as updateFileActions shows.
     */
    public final Action saveAction = ActionBuilder.builder()
	.text(Messages.saveCNXFileSaveActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/save.png")
	.acceleratorFromText(Messages.saveCNXFileSaveActionHotKey$)
	.onAction(e -> processor.runTask(new SaveCnxTask(processor, false /* saveAs */)))
	.create();

    public final Action saveAsAction = ActionBuilder.builder()
	.text(Messages.saveCNXFileSaveAsActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/save.as.png")
	.onAction(e -> processor.runTask(new SaveCnxTask(processor, true /* saveAs */)))
	.create();

    /**
     * The label names the profiler module through ModuleId. Whether the action is enabled depends
     * on whether the launcher service can start that module.
     */
    public final Action sendToProfilerAction = ActionBuilder.builder()
	.text(Messages.printf(Messages.sendToProfilerActionName$, ModuleId.PROFILER.getModuleName()))
        .graphicFromPath("/graphics/icons/processor/24x24/send.to.profiler.png")
	.acceleratorFromText(Messages.sendToProfilerActionHotKey$)
	.onAction(e -> processor.runTask(new OpenProfilerTask(processor))) 
	.create();

    /**
     * The factory is passed as a lambda, so a ProfilerActionFactory is created only when the
     * command calls it.
     */
    public final Action exitAction = ActionBuilder.builder()
	.text(Messages.exitProcessorActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/exit.png")
	.onAction(e -> processor.runTask(ExitModuleCommand.closing(processor, () -> new ProfilerActionFactory(processor))))
	.create(); 

    public final Action exportJCampAction = ActionBuilder.builder()
	.text(Messages.exportJCampActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/export.jcamp.png")
	.onAction(e -> processor.runTask(new JcampExporter(processor)))
	.create();

    /**
     * Each of the five modulet actions from here on passes -1 as its task's second argument. Each
     * is enabled only when a spectrum is loaded in an enabled tab.
     */
    public final Action phasingAction = ActionBuilder.builder()
	.text(Messages.printf(Messages.installPhasingModuletActionName$, ProcessorEffectType.PHASING.getLabel()))
        .graphicFromPath(ProcessorEffectType.PHASING.getIconPath())
	.acceleratorFromText(Messages.installPhasingModuletActionHotKey$)
	.onAction(e -> processor.runTask(new LoadModuleAction(processor, -1)))
	.create();

    public final Action baselineCorrectionAction = ActionBuilder.builder()
	.text(Messages.printf(Messages.installBCModuletActionName$, ProcessorEffectType.BASELINE_CORRECTION.getLabel()))
        .graphicFromPath(ProcessorEffectType.BASELINE_CORRECTION.getIconPath())
	.acceleratorFromText(Messages.installBCModuletActionHotKey$)
	.onAction(e -> processor.runTask(new InstallBcModuleAction(processor, -1)))
	.create();

    public final Action shimCorrectionAction = ActionBuilder.builder()
	.text(Messages.printf(Messages.installSCModuletActionName$, ProcessorEffectType.SHIM_CORRECTION.getLabel()))
        .graphicFromPath(ProcessorEffectType.SHIM_CORRECTION.getIconPath())
	.acceleratorFromText(Messages.installSCModuletActionHotKey$)
	.onAction(e -> processor.runTask(new InstallModuleTask(processor, -1)))
	.create();

    public final Action lineBroadeningAction = ActionBuilder.builder()
	.text(Messages.printf(Messages.installLBModuletActionName$, ProcessorEffectType.LINE_BROADENING.getLabel()))
        .graphicFromPath(ProcessorEffectType.LINE_BROADENING.getIconPath())
	.acceleratorFromText(Messages.installLBModuletActionHotKey$)
	.onAction(e -> processor.runTask(new InstallEditModuleAction(processor, -1)))
	.create();
    
    public final Action regionDeletionAction = ActionBuilder.builder()
	.text(Messages.printf(Messages.installRDModuletActionName$, ProcessorEffectType.REGION_DELETION.getLabel()))
        .graphicFromPath(ProcessorEffectType.REGION_DELETION.getIconPath())
	.acceleratorFromText(Messages.installRDModuletActionHotKey$)
	.onAction(e -> processor.runTask(new InstallLocalModuleAction(processor, -1)))
	.create();

    public final Action reverseAction = ActionBuilder.builder()
        .text(ProcessorEffectType.REVERSE.getLabel())
        .graphicFromPath(ProcessorEffectType.REVERSE.getIconPath())
        .acceleratorFromText(Messages.addReverseEffectActionHotKey$)
        .onAction(e -> processor.runTask(new ReverseEffectCommand(processor)))
        .create();

    /**
     * Uses literal text and a literal accelerator rather than Messages keys, and shares the JCAMP
     * export icon.
     */
    public final Action addSubtractSpectrumAction = ActionBuilder.builder()
        .text("Add or Subtract a spectrum ")
        .graphicFromPath("/graphics/icons/processor/24x24/export.jcamp.png")
        .acceleratorFromText("shortcut+alt+a")
        .onAction(e -> processor.runTask(new AddSubtractTask(processor)))
        .create();
    
    public final Action csiAction = ActionBuilder.builder()
	.text(Messages.installCSIModuletActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/calibrate.csi.png")
	.acceleratorFromText(Messages.installCSIModuletActionHotkey$)
        .onAction(e -> processor.runTask(new CsiRefreshAction(processor)))
	.create();
    
    public final Action phAction = ActionBuilder.builder()
	.text(Messages.installPhModuletActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/calibrate.ph.png")
	.acceleratorFromText(Messages.installPhModuletActionHotkey$)
	.onAction(e -> processor.runTask(new ComputeMetaprofileCommand(processor)))
	.create();
    

    /**
     * Runs ComputeFrequencyCommand; it shares the pH action's icon and has no accelerator.
     */
    public final Action addSubtractModuletAction = ActionBuilder.builder()
        .text("Add or Subtract spectrum modulet")
        .graphicFromPath("/graphics/icons/processor/24x24/calibrate.ph.png")
        .onAction(e -> processor.runTask(new ComputeFrequencyCommand(processor)))
        .create();

    public final Action customCsiAction = ActionBuilder.builder()
	.text(Messages.installCCSIModuletActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/custom.csi.png")
        .onAction(e -> processor.runTask(new RunCcsiAction(processor)))
	.create();

    public final Action batchConvertAction = ActionBuilder.builder()
	.text(Messages.batchConvertActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/batch.conversion.png")
	.onAction(e -> processor.runTask(new BatchConvertTask(processor)))
	.create();

    public final Action batchProcessAction = ActionBuilder.builder()
	.text(Messages.batchProcessActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/batch.process.png")
	.onAction(e -> processor.runTask(new BatchProcessCommand(processor)))
	.create();

    /**
     * The two batch export actions share one task class and differ only in the ExportFormat
     * passed. Both are enabled whenever the tab is, with or without a loaded spectrum.
     */
    public final Action batchExportJcampAction = ActionBuilder.builder()
	.text("Batch Export JCAMP")
	.graphicFromPath("/graphics/icons/profiler/24x24/export.concentrations.png")
	.onAction(e -> processor.runTask(new BatchExportTask(processor, BatchExportTask.ExportFormat.JCAMP)))
	.create();

    public final Action batchExportTraceAction = ActionBuilder.builder()
	.text("Batch Export Spectrum Trace")
	.graphicFromPath("/graphics/icons/profiler/24x24/export.concentrations.png")
	.onAction(e -> processor.runTask(new BatchExportTask(processor, BatchExportTask.ExportFormat.TRACE)))
	.create();

    public final Action showConverterLogAction = ActionBuilder.builder()
	.text(Messages.showConverterLogActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/debug.red.png")
	.onAction(e -> processor.runTask(new ShowConverterLogCommand(processor)))
	.create();

    /**
     * Both trace exports pass two nulls and a fresh ExportOptions. The fourth argument, false here
     * and true for the time trace, is their only difference.
     */
    public final Action exportFreqTraceAction = ActionBuilder.builder()
	.text(Messages.exportFreqTraceActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/debug.yellow.png")
	.onAction(e -> processor.runTask(new ExportTraceCommand(processor, null, null, false, new ExportOptions())))
	.create();

    public final Action exportTimeTraceAction = ActionBuilder.builder()
	.text(Messages.exportTimeTraceActionName$)
        .graphicFromPath("/graphics/icons/common/24x24/debug.green.png")
	.onAction(e -> processor.runTask(new ExportTraceCommand(processor, null, null, true, new ExportOptions())))
	.create();

    public final Action reportStateAction = ActionBuilder.builder()
	.text("report on state")
        .graphicFromPath("/graphics/icons/common/24x24/debug.green.png")
	.onAction(e -> processor.runTask(new LogFirstMetaprofileCommand(processor)))
	.create();

    /**
     * Enabled only with a highlighted row, no modulet installed, and
     * InstallModuleAction.isInstallable returning true.
     */
    public final Action editEffectAction = ActionBuilder.builder()
        .text(Messages.editEffectActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/edit.effect.png")
        .tooltipText(Messages.editEffectActionToolTip$)
        .onAction(e -> processor.runTask(new InstallModuleAction(processor)))
        .create();

    public final Action clearEffectAction = ActionBuilder.builder()
        .text(Messages.clearEffectActionName$)
        .graphicFromPath("/graphics/icons/processor/24x24/clear.effect.png")
        .tooltipText(Messages.clearEffectActionToolTip$)
        .onAction(e -> processor.runTask(new ClearEffectAction(processor)))
        .create();

    // actions disabled while a modulet is installed
    private final Set<Action> disabledActions = Sets.newHashSet();

    // listeners
    private ModuleListener profilerListener = null;

    /**
     * Field initializers have run before this body, so every action and the disabledActions set
     * already exist when populateDisabledActions scans them. The processor field is set before
     * registerListeners because a profiler event calls onStateChanged, which reads it.
     */
    public ProcessorActions(ProcessorModule processor) 
    {
	super(processor);
	this.processor = processor;
	// A null module fails at construction rather than later, when an action fires or the state is
	// updated.
	Preconditions.checkNotNull(this.processor);
	populateDisabledActions();
	registerListeners();
    }

    @Override
    public void dispose() 
    {
	// The launcher service is reached through a shared getInstance, so the listener is removed
	// first; otherwise profiler start or stop would still call onStateChanged on this disposed
	// toolbar.
	unregisterListeners();
	super.dispose();
    }

    private void registerListeners() 
    {
	profilerListener = new ModuleListener() 
	{
	    @Override
	    public void onModuleStopped(ModuleId moduleId)
	    {
		// Only profiler events matter, because sendToProfilerAction's enabled state depends on
		// LauncherService.canLaunch for the profiler. Other modules' events are ignored.
		if (moduleId == ModuleId.PROFILER)
		{
		    onStateChanged();
		}
	    }
	    @Override
	    public void onModuleStarted(ModuleId moduleId) 
	    {
		if (moduleId == ModuleId.PROFILER)
		{
		    onStateChanged();
		}
	    }
	};
	// The anonymous listener is kept in a field so that unregisterListeners can remove this same
	// instance.
	LauncherService.getInstance().addListener(profilerListener);
    }

    private void unregisterListeners() 
    {
	LauncherService.getInstance().removeListener(profilerListener);
    }

    @Override
    protected void onStateChanged() 
    {
	// Checks the calling thread before any action state is changed.
	FxThread.assertThread(true);
        // The base class updates its own actions first. Any of them that are public fields and
        // absent from the exception list are also in disabledActions, so the loop below applies to
        // them too.
        super.onStateChanged();
	updateFileActions();
	updateNoActions();
	updateProcessingActions();
	updateModuleActions();
	updateDebugActions();
	updateEffectActions();

	// This pass must come after every update method, because those set enabled flags
	// unconditionally and would undo it.
	boolean moduletInstalled = processor.getOverlayTab().isModuletInstalled();
	for (Action action : disabledActions)
	{
	    // The OR keeps an action disabled if it already was. While a modulet is installed, every
	    // action in the set ends up disabled whatever the update methods decided.
	    action.setDisabled(action.isDisabled() || moduletInstalled);
	}
    }

    /**
     * Class.getFields returns only public fields, inherited ones included. A new public Action
     * field therefore joins the set unless it is added to the exceptions, while a non-public one
     * never does.
     */
    private void populateDisabledActions()
    {
	// exceptions
	Set<Action> exceptions = ImmutableSet.of(undoZoomAction, redoZoomAction, zoomOutFullyAction, recallViewSetting1Action, recallViewSetting2Action, recallViewSetting3Action,
		recallViewSetting4Action, recallViewSetting5Action, verticalZoomIncreaseAction, verticalZoomDecreaseAction, horizontalZoomIncreaseAction, horizontalZoomDecreaseAction,
		autoVerticalZoomAction, setZoomAction, expandSelectedRegionAction, autoZoomSelectedRegionAction, zoomToClusterNextAction, zoomToClusterPrevAction,
		toggleGridlinesAction, selectRegionModeAction, graphOverviewAction, ppmUnitsAction, hzUnitsAction, ptsUnitsAction, siValueAction, niValueAction, ptsValueAction,
		exportGraphAction, copyGraphToClipboardAction, undoAction, redoAction); 

	// populate set with every public action field not in the exceptions
	for (Field field : getClass().getFields())
	{
	    try
	    {
		// Reads each field's value from this instance; values that are not Actions are skipped by
		// the check below.
		Object value = field.get(this);
		if (value instanceof Action)
		{
		    Action action = (Action) value;
		    // Compares against the same instances held in the action fields, so an exception
		    // excludes exactly that field's action.
		    if (!exceptions.contains(action))
			disabledActions.add(action);
		}
	    }
	    catch (Exception x) 
	    {
		// A failing field is logged and skipped, and the loop goes on, so only that field's action
		// is left out of the set.
		Log.logFormat("WARNING: error encountered populating modulet disabled actions");
	    }
	}
    }

    private void updateFileActions()
    {
	OverlayLinesTab overlayTab = processor.getOverlayTab();
	Spectrum2 spectrum = overlayTab.getSpectrum();
	boolean overlayEnabled = overlayTab.isOverlayEnabled();
	boolean processorTabEnabled = overlayTab.isEnabled();
	// A spectrum counts as selected only when the tab is also enabled. For example, a disabled tab
	// with a spectrum loaded gives false, which disables every action that depends on it.
	boolean spectrumSelected = processorTabEnabled && (spectrum != null);

	openAction.setEnabled(processorTabEnabled);
	// Example: with a spectrum loaded, the tab enabled, overlay off and saving prohibited, save is
	// disabled while saveAs stays enabled, because saveAs ignores isSaveProhibited. Turning
	// overlay on disables both.
	saveAction.setEnabled(spectrumSelected && !overlayTab.isSaveProhibited() && !overlayEnabled);
	saveAsAction.setEnabled(spectrumSelected && !overlayEnabled);
	closeAction.setEnabled(spectrumSelected);
	// Re-evaluated on every state change, including the profiler start and stop events registered
	// in the constructor.
	sendToProfilerAction.setEnabled(spectrumSelected && LauncherService.getInstance().canLaunch(ModuleId.PROFILER));
	// Open and exit need only an enabled tab, not a loaded spectrum.
	exitAction.setEnabled(processorTabEnabled);
	exportJCampAction.setEnabled(spectrumSelected);
    }

    private void updateNoActions() 
    {
    }

    private void updateProcessingActions() 
    {
	OverlayLinesTab overlayTab = processor.getOverlayTab();
	Spectrum2 spectrum = overlayTab.getSpectrum();
	boolean processorTabEnabled = overlayTab.isEnabled();
	boolean spectrumSelected = processorTabEnabled && (spectrum != null);

	phasingAction.setEnabled(spectrumSelected);
	baselineCorrectionAction.setEnabled(spectrumSelected);
	shimCorrectionAction.setEnabled(spectrumSelected);
	lineBroadeningAction.setEnabled(spectrumSelected);
	regionDeletionAction.setEnabled(spectrumSelected);
	reverseAction.setEnabled(spectrumSelected);

    }

    private void updateModuleActions() 
    {
	OverlayLinesTab overlayTab = processor.getOverlayTab();
	Spectrum2 spectrum = overlayTab.getSpectrum();
	boolean processorTabEnabled = overlayTab.isEnabled();
	boolean spectrumSelected = processorTabEnabled && (spectrum != null);

	addSubtractSpectrumAction.setEnabled(spectrumSelected);
	csiAction.setEnabled(spectrumSelected);
	phAction.setEnabled(spectrumSelected);
	customCsiAction.setEnabled(spectrumSelected);
	addSubtractModuletAction.setEnabled(spectrumSelected);
	// The four batch actions are enabled by the tab's enabled flag alone, whether or not a
	// spectrum is loaded.
	batchConvertAction.setEnabled(processorTabEnabled);
	batchProcessAction.setEnabled(processorTabEnabled);
	batchExportTraceAction.setEnabled(processorTabEnabled);
	batchExportJcampAction.setEnabled(processorTabEnabled);
    }

    private void updateDebugActions() 
    {
	OverlayLinesTab overlayTab = processor.getOverlayTab();
	Spectrum2 spectrum = overlayTab.getSpectrum();
	boolean processorTabEnabled = overlayTab.isEnabled();
	boolean spectrumSelected = processorTabEnabled && (spectrum != null);

	showConverterLogAction.setEnabled(spectrumSelected);
	exportFreqTraceAction.setEnabled(spectrumSelected);
	exportTimeTraceAction.setEnabled(spectrumSelected);
	reportStateAction.setEnabled(spectrumSelected);
    }

    private void updateEffectActions() 
    {
	OverlayLinesTab overlayTab = processor.getOverlayTab();
	Spectrum2 spectrum = overlayTab.getSpectrum();
	boolean processorTabEnabled = overlayTab.isEnabled();
	// A negative selected index counts as no row highlighted; index 0 counts as highlighted.
	boolean highlighted = overlayTab.getSelectedIndex() >= 0;
	boolean spectrumSelected = processorTabEnabled && (spectrum != null);
	boolean moduletInstalled = overlayTab.isModuletInstalled();

	// The modulet state is checked here and again by the disabling loop in onStateChanged. Both
	// effect actions are in disabledActions, since neither is in the exception list.
	editEffectAction.setEnabled(spectrumSelected && !moduletInstalled && highlighted && InstallModuleAction.isInstallable(processor));
	clearEffectAction.setEnabled(spectrumSelected && !moduletInstalled && highlighted);
    }
}
