/*
 * Command that puts a BaselineCorrection into the spectrum's effect history, while
 * EffectChangeAction does all the work. The effect is either appended or replaces the entry at
 * targetIndex. withEffect builds the paired undo or redo command around a given history, so the
 * inverse of each run is another AddBcEffectAction.
 */
package bratenia.ccma.f.a.a.a.effects;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.command.Command;

public final class AddBcEffectAction extends EffectChangeAction {
  private final ProcessorModule context;

  /**
   * A negative targetIndex makes the base class append the effect. Zero or more keeps the first
   * targetIndex effects and then appends this one.
   */
  public AddBcEffectAction(final ProcessorModule context, final BaselineCorrection fromEffect,
      final int targetIndex) {
    super(context, fromEffect, targetIndex);
    checkNotNull(context);
    checkNotNull(fromEffect);
    this.context = context;
  }

  private AddBcEffectAction(final ProcessorModule context, final EffectHistory history,
      final boolean isRedo) {
    super(context, history, isRedo);
    checkNotNull(context);
    this.context = context;
  }

  @Override
  protected String getUndoMenuName() {
    return Messages.addBCEffectUndoMenuName$;
  }

  @Override
  protected String getRedoMenuName() {
    return Messages.addBCEffectRedoMenuName$;
  }

  @Override
  protected Command withEffect(final EffectHistory history, final boolean isRedo) {
    return new AddBcEffectAction(this.context, history, isRedo);
  }
}
