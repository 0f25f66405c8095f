/*
 * Command that cuts the spectrum's effect history back to the entries before the row selected in
 * the overlay lines tab. It then hands that shorter history to EffectChangeAction, which
 * recomputes the data. Undo and redo are further ClearEffectAction instances that withEffect
 * builds around the history they must restore.
 */
package bratenia.ccma.f.a.a.a.effects;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.command.Command;

public final class ClearEffectAction extends EffectChangeAction {
  private final ProcessorModule context;

  public ClearEffectAction(final ProcessorModule context) {
    // The target history is computed before the private constructor runs, so it reflects the
    // selection at the moment the command is created.
    this(context, createHistory(context), false);
  }

  private ClearEffectAction(final ProcessorModule context, final EffectHistory history,
      final boolean isRedo) {
    super(context, history, isRedo);
    checkNotNull(context);
    this.context = context;
  }

  /**
   * Keeps the first targetIndex effects: with five effects and row 2 selected, the result holds
   * effects 0 and 1. An index equal to size is allowed and keeps the whole history. A negative
   * index, meaning no selection, fails checkArgument.
   */
  private static EffectHistory createHistory(final ProcessorModule context) {
    checkNotNull(context);
    final Spectrum2 resultSpectrum = context.getOverlayLinesTab().getSpectrum();
    checkNotNull(resultSpectrum);
    final EffectHistory originalHistory = resultSpectrum.getEffectHistory();
    checkNotNull(originalHistory);

    final int targetIndex = context.getOverlayLinesTab().getSelectedIndex();

    checkArgument(targetIndex >= 0);
    checkArgument(targetIndex <= originalHistory.size());
    return EffectHistory.prefix(originalHistory, targetIndex);
  }

  @Override
  protected String getUndoMenuName() {
    return Messages.clearEffectUndoMenuName$;
  }

  @Override
  protected String getRedoMenuName() {
    return Messages.clearEffectRedoMenuName$;
  }

  @Override
  protected Command withEffect(final EffectHistory history, final boolean isRedo) {
    return new ClearEffectAction(this.context, history, isRedo);
  }
}
