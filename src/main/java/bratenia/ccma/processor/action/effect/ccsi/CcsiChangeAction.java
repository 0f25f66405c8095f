/*
 * Undoable command that swaps the current RefCsi held by RefCsiFactory for the given one. run
 * remembers the previous value, and createInverse wraps it in another CcsiChangeAction with the
 * redo flag flipped. createInverse must follow run, because savedState is null before it.
 */
package bratenia.ccma.processor.action.effect.ccsi;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;

public final class CcsiChangeAction extends BackgroundTask {
  private final ProcessorModule context;
  private final RefCsi state;
  private RefCsi savedState = null;

  public CcsiChangeAction(final ProcessorModule context, final RefCsi state) {
    this(context, state, false);
  }

  private CcsiChangeAction(final ProcessorModule context, final RefCsi state,
      final boolean isRedo) {
    super(false, true, isRedo);
    checkNotNull(context);

    this.context = context;
    this.state = state;

    setUndoName(Messages.changeCcsiUndoMenuName$);
    setRedoName(Messages.changeCcsiRedoMenuName$);
  }

  @Override
  public void run() {
    super.run();
    // Recorded on each run, so the inverse restores whatever was current at that moment.
    this.savedState = RefCsiFactory.getCurrent();
    RefCsiFactory.setCurrent(this.state);
  }

  @Override
  public Command createInverse() {
    return new CcsiChangeAction(this.context, this.savedState, !isUndo());
  }
}
