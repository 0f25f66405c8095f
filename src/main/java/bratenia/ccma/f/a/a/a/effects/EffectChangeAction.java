/*
 * Base for commands that replace the spectrum's effect history and recompute its data. The
 * constructor fixes the target history. run compares that target with the current history and only
 * cancels when they are equal. Otherwise it records an inverse through the subclass's withEffect
 * and computes new data from either the real data or the time data. It then posts a task that
 * stores the data and history, keeps the zoom and refreshes the overview. For the whole run the
 * overlay lines tab is held in an update keyed by the concrete class name.
 */
package bratenia.ccma.f.a.a.a.effects;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.math.Complex;

import javafx.geometry.Rectangle2D;

abstract class EffectChangeAction extends BackgroundTask {
  private final ProcessorModule context;
  /**
   * The history the spectrum should carry after this command; the new data is computed from it.
   */
  private EffectHistory newEffect;
  /**
   * Set by run: null when nothing changed, otherwise the command that restores the previous
   * history. createInverse returns it, so it only has meaning after run.
   */
  private Command undoAction;

  /**
   * A negative targetIndex appends fromEffect to the current history. Otherwise fromEffect
   * replaces the entry at targetIndex, and every entry after it is dropped.
   */
  public EffectChangeAction(final ProcessorModule context, final CorrectionFilter fromEffect,
      final int targetIndex) {
    this(context,
        targetIndex >= 0 ? createHistory(context, fromEffect, targetIndex) : createHistory(context, fromEffect));
  }

  public EffectChangeAction(final ProcessorModule context,
      final EffectHistory effectHistory) {
    this(context, effectHistory, false);
  }

  protected EffectChangeAction(final ProcessorModule context,
      final EffectHistory effectHistory, final boolean isRedo) {
    super(false, true, isRedo);

    checkNotNull(context);
    checkNotNull(effectHistory);
    this.context = context;
    this.newEffect = effectHistory;

    // These abstract getters are called from the constructor, before subclass fields are assigned,
    // so overrides must not depend on their own fields.
    setUndoName(getUndoMenuName());
    setRedoName(getRedoMenuName());
  }

  private static EffectHistory createHistory(final ProcessorModule context,
      final CorrectionFilter fromEffect) {
    checkNotNull(context);
    checkNotNull(fromEffect);
    return EffectHistory.append(context.getOverlayLinesTab().getSpectrum().getEffectHistory(), fromEffect);
  }

  /**
   * targetIndex must lie inside the history, and the effect there must have exactly the same class
   * as fromEffect; a subclass does not match. With effects [A, B, C] and index 1, the result is
   * [A, fromEffect].
   */
  private static EffectHistory createHistory(final ProcessorModule context,
      final CorrectionFilter fromEffect,
      final int targetIndex) {
    checkNotNull(context);
    checkNotNull(fromEffect);
    final EffectHistory originalHistory = context.getOverlayLinesTab().getSpectrum().getEffectHistory();
    checkArgument(targetIndex < originalHistory.size());
    checkArgument(originalHistory.effectAt(targetIndex).getClass().equals(fromEffect.getClass()));
    final EffectHistory newHistory = EffectHistory.prefix(originalHistory,
        targetIndex);
    return EffectHistory.append(newHistory, fromEffect);
  }

  @Override
  public void run() {
    super.run();
    FxThread.assertThread(false);
    final OverlayLinesTab overlayLinesTab = this.context.getOverlayLinesTab();
    final ProcessorWindow window = this.context.getWindow();
    final Spectrum2 resultSpectrum = overlayLinesTab.getSpectrum();

    final String syncTaskName = getClass().getName();
    try {
      overlayLinesTab.beginUpdate(syncTaskName);

      final EffectHistory oldHistory = resultSpectrum.getEffectHistory();
      // When the current history already equals the target, the task is marked cancelled and
      // createInverse returns null.
      final boolean isLastStepAppend = oldHistory.equals(this.newEffect);

      if (isLastStepAppend) {
        this.undoAction = null;
        setCancelled(true);
      } else {
        // The inverse targets the history as it is now. The flag passed is the opposite of isUndo,
        // so undo and redo alternate.
        this.undoAction = withEffect(oldHistory, !isUndo());
        final ProgressHandle progressHandle =
            ProgressHandle.create(delayDialogText(), window);
        double[] y = null;
        try {
          // When the old history is non-empty and compatible, the new history is applied on top of
          // the current real data. Otherwise the whole history is applied to the time-domain data.
          final boolean isSimpleAppend = oldHistory.size() > 0 &&
              this.newEffect.isCompatibleWith(oldHistory);
          if (isSimpleAppend) {
            final double[] y0 = resultSpectrum.getRealData();
            y = this.newEffect.applyWithHistory(oldHistory, y0);
          } else {
            final Complex[] time = resultSpectrum.getTimeData();
            y = this.newEffect.apply(time);
          }
        } finally {
          // The UI update is built in the finally block but only posted when a result exists. If
          // apply throws, y stays null, and the spectrum keeps its old data and history.
          final double[] savedImpl = y;
          final BackgroundTask last = new BackgroundTask(true, false) {
            @Override
            public void run() {
              final GraphCanvas drawWindow = EffectChangeAction.this.context.getProcessorView();
              final ZoomController zc = drawWindow.getZoomController();
              // Zoom state and visible bounds are captured before the data is set. If the new data
              // changes the bounds, the previous zoom state can then be restored.
              final Object oldState = zc.getState();
              final Rectangle2D oldZoom = drawWindow.getVisibleBounds();

              resultSpectrum.setData(savedImpl);
              overlayLinesTab.setSaveNeeded(true);
              resultSpectrum.setEffectHistory(EffectChangeAction.this.newEffect);
              boolean boundingV = !drawWindow.getVisibleBounds().equals(oldZoom);
              if (boundingV) {
                zc.reset();
                zc.restore(oldState,
                    ZoomController.ZoomMode.SINGLE, false);
              }
              EffectChangeAction.this.context.getOverview().updateMirror(true);
            }
          };
          // The progress dialog is closed before the UI update is posted.
          progressHandle.close();
          // a null result means no new data to apply
          if (savedImpl != null) {
            // Subclasses can override isInvokeAndWait to block until the spectrum is updated. The
            // default queues the update with invokeLater.
            if (isInvokeAndWait()) {
              EffectChangeAction.this.context.getLifecycleRegistry().invokeAndWait(last);
            } else {
              EffectChangeAction.this.context.getLifecycleRegistry().invokeLater(last);
            }
          }
        }
      }
    } finally {
      // endUpdate runs on every path, including the cancelled case and a failing apply.
      overlayLinesTab.endUpdate(syncTaskName);
    }
  }

  protected boolean isInvokeAndWait() {
    return false;
  }

  @Override
  public Command createInverse() {
    return this.undoAction;
  }

  protected abstract String getUndoMenuName();

  protected abstract String getRedoMenuName();

  /**
   * Builds a command of the same kind that carries the given history; run uses it to form the
   * inverse.
   */
  protected abstract Command withEffect(EffectHistory resultHistory, boolean isRedo);

  /**
   * Subclasses may override this to change the progress dialog text.
   */
  protected String delayDialogText() {
    return Messages.changeEffectDelayDialogText$;
  }
}
