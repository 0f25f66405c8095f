/*
 * Runs automatic fitting of the selected compounds against the current spectrum as an undoable
 * background command. A fitting task made by create builds Options, including a baseline from
 * computeDeviation. It calls ProfileFitter.fitModels on the task's own thread, applies the fitted
 * states on the FX thread, and reports through showResult. Applying states returns undo info,
 * which becomes a second AutofitTask in apply mode (results set, selectedItems null) handed out by
 * getNextCommand. Running that task applies the stored states and chains the inverse in the same
 * way.
 */
package bratenia.ccma.fit.ops;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.input.KeyComboSuppressor;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.adjust.command.ConcentrationCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AutofitTask extends BackgroundTask {
  private final ProfilerWindow project;
  private final MetaProfile settings;
  /**
   * Compounds to fit. This is set only in fitting mode and is null in apply mode.
   */
  private final Set<Compound> selectedItems;
  /**
   * Stored per-compound states to apply in apply mode. This is null in fitting mode.
   */
  private final Map<Compound, Object[]> results;
  private final boolean multipleSelection;
  /**
   * Command returned by getNextCommand. It is set only after states were actually applied and
   * stays null after a cancel or an empty fit.
   */
  private Command nextTask = null;

  /**
   * Takes the current selection and meta profile from the window's model and fails if nothing is
   * selected. More than one selected compound switches result reporting from the status bar to
   * dialogs.
   */
  public static final Command create(ProfilerWindow project) {
    OverlaySettings profile = project.getModel();
    final Set<Compound> selected = profile.getSelectedCompounds();
    MetaProfile start = profile.getMetaProfile();
    Preconditions.checkState(!selected.isEmpty());
    return new AutofitTask(project, start, selected, null, selected.size() > 1, false);
  }

  private AutofitTask(ProfilerWindow project, MetaProfile settings, Set<Compound> selectedItems, Map<Compound, Object[]> results,
      boolean multipleSelection, boolean nextTaskHaltsChain) {
    super(false, true, nextTaskHaltsChain);
    Preconditions.checkNotNull(project);
    // selectedItems and results pick the mode, so at most one of them may be non-null, and a
    // non-null one must be non-empty.
    Preconditions.checkArgument(selectedItems == null || results == null);
    Preconditions.checkArgument(selectedItems == null || selectedItems.size() > 0);
    Preconditions.checkArgument(results == null || results.size() > 0);

    this.project = project;
    this.settings = settings;
    this.selectedItems = selectedItems;
    this.results = results;
    this.multipleSelection = multipleSelection;
    setUndoName(ProfilerMessages.autofitUndoMenuName$);
    setRedoName(ProfilerMessages.autofitRedoMenuName$);
  }

  @Override
  public void run() {
    super.run();
    try {
      // Key combos stay suppressed for the whole run and are restored in the finally block even if
      // fitting throws. Both sides skip a stage without a scene.
      if (project.getStage().getScene() != null) {
        KeyComboSuppressor.suppress(project.getStage().getScene());
      }
      if (results == null) {
        assert !project.getModel().getCompoundModel().isLoading();
        // The restriction check is evaluated on the FX thread. If it reports a restriction, the
        // task is marked cancelled and no fitting starts.
        final boolean needsRestriction = new FxSupplier<Boolean>() {
          @Override
          protected Boolean compute() {
            return ConcentrationCommand.needsProfilerRestriction(project, selectedItems);
          }
        }.evaluate();
        if (needsRestriction) {
          setCancelled(true);
        }
        else {
          runWithProgress();
        }
      } else {
        applyResults();
      }
    }
    finally {
      if (project.getStage().getScene() != null) {
        KeyComboSuppressor.unsuppress(project.getStage().getScene());
      }
    }
  }

  private void applyResults() {
    assert results != null;

    final OverlaySettings profile = project.getModel();

    Preconditions.checkNotNull(profile.getSpectrum());

    // Applying states and marking the model modified happen on the FX thread, and this thread
    // waits for them to finish.
    FxThread.runNowOrWait(() -> {
      if (results.isEmpty()) {
        setCancelled(true);
        nextTask = null;
      } else {
        // applyStates returns the states it replaced, so the next task can restore them as its
        // undo or redo step.
        Map<Compound, Object[]> undoInfo = ProfileFitter.applyStates(results, settings);
        // The chained task carries no selection and is never a multiple selection. !isUndo() is
        // passed as its nextTaskHaltsChain flag.
        nextTask = new AutofitTask(project, settings, null, undoInfo, false, !isUndo());
        profile.setModified(true);
      }
    });
  }

  private void runWithProgress() {
    assert results == null;

    final OverlaySettings profile = project.getModel();
    final Spectrum2 spectrum = profile.getSpectrum();

    Preconditions.checkNotNull(spectrum);
    Preconditions.checkNotNull(selectedItems);
    Preconditions.checkArgument(selectedItems.size() > 0);

    // With one compound there is no progress dialog (ProgressHandle.EMPTY) and no beginBusy call.
    final boolean singleSelection = selectedItems.size() == 1;

    if (!singleSelection) {
      profile.beginBusy(getClass().getName());
    }

    try {
      final ProgressHandle progress = singleSelection ?
          ProgressHandle.EMPTY : ProgressHandle.create(ProfilerMessages.autofitDelayDialogText$, project.getWindow(), ProgressHandle.CancelMode.CANCEL,
              false);
      final Map<Compound, Object[]> fitResults;
      try {
        // Options arguments in order: progress source, cancel handler, no precomputed matches, the
        // compound library, the deviation baseline as weights, no start space, the current meta
        // profile as end space, and a new Spectrum2 built from the spectrum.
        fitResults = ProfileFitter.fitModels(
            selectedItems, spectrum, new Options(
                progress.getProgressSource(), progress.getCancelHandler(), null, profile.getCompoundModel(), computeDeviation(selectedItems),
                null, profile.getMetaProfile(), new Spectrum2(spectrum)));
      } finally {
        // The progress handle is closed even when fitModels throws, so a dialog never stays open.
        progress.close();
      }

      FxThread.runNowOrWait(() -> {
        Map<Compound, Object[]> undoInfo = null;

        // Cancellation is checked first, so results from a cancelled fit are discarded rather than
        // applied.
        if (progress.getCancelHandler().isCancelled()) {
          setCancelled(true);
        } else if (fitResults == null || fitResults.isEmpty()) {
          nextTask = null;
          setCancelled(true);
        } else {
          MetaProfile metaProfile = profile.getMetaProfile();
          undoInfo = ProfileFitter.applyStates(fitResults, metaProfile);
          nextTask = new AutofitTask(project, metaProfile, null, undoInfo, false, !isUndo());
          profile.setModified(true);
        }
      });
      // null tells showResult the run was cancelled, which is distinct from an empty map meaning
      // the fit failed.
      showResult(progress.getCancelHandler().isCancelled() ? null : fitResults);
    } finally {
      profile.endBusy(getClass().getName());
    }
  }

  /**
   * Returns, per spectrum point, the combined profile of all compounds minus the contribution of
   * the selected ones. For example, a total of [5, 3] and a selection contribution of [2, 1] give
   * [3, 2].
   */
  private double[] computeDeviation(Set<Compound> selected) {
    final CompoundCache library = project.getModel().getCompoundModel();
    final MetaProfile settings = project.getModel().getMetaProfile();
    final Spectrum2 source = project.getModel().getSpectrum();

    assert !library.isLoading();

    final Set<Compound> compounds = new HashSet<Compound>();
    for (Compound key : selected) {
      // Only selected compounds present in the meta profile count. Those missing from the library
      // are logged and left out of the subtraction.
      if (settings.contains(key)) {
        final Compound compound = library.getEntry(key);
        if (compound == null) {
          Log.logObject("skipping " + key.getName() + " with UUID " + key.getUuid() + " because not in library");
          continue;
        } else {
          compounds.add(compound);
        }
      }
    }

    // Subtract the contribution of the selected compounds from the combined profile.
    final PeakOverlapTracker total = project.getRepository().getOverlapTracker();
    final PeakOverlapTracker selection = new PeakOverlapTracker(source, true);
    selection.getChangedProfiles((Iterable<Compound>) compounds);
    // The total is cloned so the subtraction does not write into the shared overlap tracker's
    // array.
    final double[] deviation = total.getValues().clone();
    final double[] selectionContribution = selection.getValues();

    assert deviation.length == source.getData().length && selectionContribution.length == deviation.length;

    for (int i = 0; i < deviation.length; ++i) {
      deviation[i] -= selectionContribution[i];
    }

    return deviation;
  }

  /**
   * Reports the outcome. null means cancelled, an empty map means failure, and otherwise a success
   * message is shown, in a dialog for multiple selections or in the status bar for a single one.
   */
  private void showResult(Map<Compound, Object[]> result) {
    Preconditions.checkArgument(results == null);

    if (result == null) {
      project.getStatusBar().setMessage(ProfilerMessages.printf(ProfilerMessages.autofitCancelledStatusText$));
    } else if (result.isEmpty()) {
      if (multipleSelection) {
        MessageDialog.showMessage(project.getWindow(), ProfilerMessages.autofitFailedDialogText$, ProfilerMessages.autofitFailedDialogTitle$,
            MessageDialog.infoIcon, true);
      } else {
        project.getStatusBar().setMessage(ProfilerMessages.printf(ProfilerMessages.autofitFailedStatusText$));
      }
    } else if (multipleSelection) {
      // The message reports how many compounds got results out of how many were selected. It uses
      // the plural form when more than one result exists.
      String messageText = ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.autofitSuccessDialogText$,
          result.size() > 1), result.size(), selectedItems.size());
      String titleText = ProfilerMessages.pluralize(ProfilerMessages.autofitSuccessDialogTitle$, result.size() > 1);
      MessageDialog.showMessage(project.getWindow(), messageText, titleText, MessageDialog.infoIcon, true);
    } else {
      final Compound key = Iterables.getFirst(result.keySet(), null);
      final Object[] compoundResult = result.get(key);
      int fittedMethods = 0;
      // Slot 0 of the result array is skipped; the loop counts non-null slots 1 to length-1. For
      // length 4 with slots 1 and 3 set, it reports 2 of 3.
      for (int fittingAlgorithm = compoundResult.length - 1, i = 0; i < fittingAlgorithm; ++i) {
        if (compoundResult[i + 1] != null) {
          ++fittedMethods;
        }
      }
      project.getStatusBar().setMessage(
          ProfilerMessages.printf(ProfilerMessages.pluralize(ProfilerMessages.autofitSuccessStatusText$, compoundResult.length > 2),
              fittedMethods, compoundResult.length - 1));
      final OverlaySettings settings = project.getModel();
      Compound compound = settings.getCompoundModel().getEntry(key);
      // Region-based compounds get areas introduced after a fresh fit, but not when this task is
      // an undo.
      if (compound != null && compound.getFitStyle() == FitStyle.REGION_BASED && !isUndo()) {
        ConcentrationCommand.introduceAreas(project);
      }
    }
  }


  @Override
  public Command getNextCommand() {
    return nextTask;
  }

  /**
   * Settings bundle for ProfileFitter.fitModels. Every field except the progress monitor and
   * cancel check may be null.
   */
  public static class Options {
    private final ProgressListener progressMonitor;
    private final CancelCheck cancelCheck;
    private final CompoundCache library;
    private final Map<Compound, LoadedCompound> matches;
    private final double[] weights;
    private final MetaProfile startSpace;
    private final MetaProfile endSpace;
    private final Spectrum2 transformer;

    public Options() {
      this(null, null, null, null, null, null, null, null);
    }

    public Options(
        ProgressListener progressMonitor,
        CancelCheck cancelCheck,
        Map<Compound, LoadedCompound> matches,
        CompoundCache library,
        double[] weights,
        MetaProfile startSpace,
        MetaProfile endSpace,
        Spectrum2 transformer) {
      // A null monitor or cancel check is replaced with ProgressListener.NONE or
      // CancelCheck.NEVER, so these two getters never return null.
      this.progressMonitor = progressMonitor == null ? ProgressListener.NONE : progressMonitor;
      this.cancelCheck = cancelCheck == null ? CancelCheck.NEVER : cancelCheck;
      this.library = library;
      this.matches = matches;
      this.weights = weights;
      this.startSpace = startSpace;
      this.endSpace = endSpace;
      this.transformer = transformer;
    }

    public ProgressListener getProgressMonitor() {
      return progressMonitor;
    }

    public CancelCheck getCancelCheck() {
      return cancelCheck;
    }

    public Map<Compound, LoadedCompound> getMatches() {
      return matches;
    }

    public CompoundCache getLibrary() {
      return library;
    }

    public double[] getWeights() {
      return weights;
    }

    public MetaProfile getStartSpace() {
      return startSpace;
    }

    public MetaProfile getEndSpace() {
      return endSpace;
    }

    public Spectrum2 getTransformer() {
      return transformer;
    }
  }

  /** Fits the given compounds and applies the resulting states to the given meta profile. */
  public static void autofitAll(Set<Compound> entries, Spectrum2 data, Options options, MetaProfile settings) {
    // Fitting runs on the calling thread, and only applyStates is handed to the FX thread, which
    // this thread waits for. No undo information is kept.
    FxThread.assertThread(false);
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(entries);
    Preconditions.checkNotNull(settings);

    Map<Compound, Object[]> states = ProfileFitter.fitModels(entries, data, options);
    FxThread.runNowOrWait(() -> {
      ProfileFitter.applyStates(states, settings);
    });
  }
}
