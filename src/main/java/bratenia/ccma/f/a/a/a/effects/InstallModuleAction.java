/*
 * Reopens the editor for the effect selected in the overlay lines tab. The constructor records the
 * selected index. run looks up the effect at that index, clears the selection and dispatches a
 * follow-up task chosen by the effect's type. isInstallable lets callers check beforehand whether
 * the selection is one of the five supported types, and the constructor asserts it.
 */
package bratenia.ccma.f.a.a.a.effects;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.fxthread.BackgroundTask;

public final class InstallModuleAction extends BackgroundTask {
  private final ProcessorModule context;
  private final int moduleIndex;

  public InstallModuleAction(final ProcessorModule context) {
    super(true, false);
    checkNotNull(context);
    // The assert only runs with assertions enabled. Without them, an unsupported selection
    // surfaces as the IllegalStateException in run.
    assert isInstallable(context);
    this.context = context;
    this.moduleIndex = context.getOverlayLinesTab().getSelectedIndex();
  }

  @Override
  public void run() {
    super.run();
    final CorrectionFilter selectedEffect =
        this.context.getOverlayLinesTab().getSpectrum().getEffectHistory().effectAt(this.moduleIndex);

    // The index was captured at construction, so clearing the selection here does not change which
    // effect is opened.
    this.context.getOverlayLinesTab().setSelectedIndex(-1);

    BackgroundTask task = null;
    // Phasing goes to LoadModuleAction and ShimCorrection goes to InstallModuleTask; any type not
    // listed throws.
    if (selectedEffect instanceof Phasing) {
      task = new LoadModuleAction(this.context, this.moduleIndex);
    } else if (selectedEffect instanceof LineBroadening) {
      task = new InstallEditModuleAction(this.context, this.moduleIndex);
    } else if (selectedEffect instanceof BaselineCorrection) {
      task = new InstallBcModuleAction(this.context, this.moduleIndex);
    } else if (selectedEffect instanceof ShimCorrection) {
      task = new InstallModuleTask(this.context, this.moduleIndex);
    } else if (selectedEffect instanceof RegionDeletion) {
      task = new InstallLocalModuleAction(this.context, this.moduleIndex);
    } else {
      throw new IllegalStateException();
    }
    this.context.execute(task);
  }

  /**
   * Returns false when nothing is selected or no spectrum is loaded, because findEffect then
   * returns null and every instanceof test fails.
   */
  public static final boolean isInstallable(final ProcessorModule context) {
    final CorrectionFilter selectedEffect = findEffect(context);
    return (selectedEffect instanceof Phasing) ||
        (selectedEffect instanceof LineBroadening) ||
        (selectedEffect instanceof BaselineCorrection) ||
        (selectedEffect instanceof ShimCorrection) ||
        (selectedEffect instanceof RegionDeletion);
  }

  /**
   * Returns null for a negative selection or a missing spectrum.
   */
  private static CorrectionFilter findEffect(final ProcessorModule context) {
    CorrectionFilter result = null;
    final Spectrum2 spectrum = context.getOverlayLinesTab().getSpectrum();
    final int index = context.getOverlayLinesTab().getSelectedIndex();
    if (index >= 0 && spectrum != null) {
      final EffectHistory history = spectrum.getEffectHistory();
      result = history.effectAt(index);
    }
    return result;
  }

}
