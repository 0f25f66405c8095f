/*
 * Modulet for editing one correction filter of a spectrum's effect history while previewing the
 * spectrum recomputed from a prefix of that history. When the effect index is non-negative, the
 * constructor computes both the current values and the prefix values off the FX thread. Each state
 * change publishes the working effect and shows the prefix values. Accepting or cancelling puts
 * the original values back. Disposal clears the working effect and the loading flag in a task
 * queued for later.
 */
package bratenia.ccma.modulet;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.processor.ProcessorEffectType;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

public abstract class EffectModulet<M extends CorrectionFilter> extends Modulet<M>
{

    private final double[] originalValues;
    private final double[] effectValues;
    private final int effectIndex;

    public EffectModulet (final ProcessorModule host, final M initialModel,
            final String tabName, final int effectIndex)
    {
        super(host, initialModel, tabName);
        // withEffect recomputes a spectrum and asserts it is off the FX thread, so construction
        // carries the same rule.
        FxThread.assertThread(false);
        Spectrum2 spectrum = host.getOverlayLinesTab().getSpectrum();
        // An index of -1 marks an effect being added, so there is nothing to preview and both
        // arrays stay null.
        if (effectIndex >= 0) {
            originalValues = spectrum.getValues();
            effectValues = withEffect(spectrum, effectIndex).getValues();
            assert originalValues != null && effectValues != null;
        } else {
            originalValues = null;
            effectValues = null;
        }
        this.effectIndex = effectIndex;
    }

    public final int getEffectIndex ()
    {
        return effectIndex;
    }

    @Override
    protected void onStateChanged ()
    {
        super.onStateChanged();
        OverlayLinesTab.EffectEdit temp = new OverlayLinesTab.EffectEdit(
            ProcessorEffectType.fromEffect(getCurrentModel()), effectIndex);
        getApp().getOverlayLinesTab().setWorkingEffect(temp);
        applyEffect();
    }

    @Override
    protected void logAccepted (final String s)
    {
        // Loading stays on until the task queued in collectModules clears it after disposal.
        getApp().getProcessorView().setLoading(true, "effect");
        restoreOriginal();
        super.logAccepted(s);
    }

    @Override
    protected void onCancel ()
    {
        restoreOriginal();
        super.onCancel();
    }

    @Override
    protected void collectModules ()
    {
        BackgroundTask restoreTask = new BackgroundTask(true, false) {
            @Override public void run () {
                getApp().getOverlayLinesTab().setWorkingEffect(null);
                getApp().getProcessorView().setLoading(false, "effect");
            }
        };
        getApp().getLifecycleRegistry().invokeLater(restoreTask);
        super.collectModules();
    }

    private void applyEffect ()
    {
        if (effectValues != null) {
            getApp().getOverlayLinesTab().getSpectrum().setValues(effectValues);
        }
    }

    private void restoreOriginal ()
    {
        if (originalValues != null) {
            getApp().getOverlayLinesTab().getSpectrum().setValues(originalValues);
        }
    }

    /**
     * Builds a new Spectrum2 from the given one, gives it the history returned by
     * EffectHistory.prefix for the index and recomputes it before returning it.
     */
    protected final static Spectrum2 withEffect (final Spectrum2 spectrum,
        final int effectIndex)
    {
        FxThread.assertThread(false);
        EffectHistory history = spectrum.getEffectHistory();
        Spectrum2 replacement = new Spectrum2(spectrum);
        replacement.setEffectHistory(EffectHistory.prefix(history, effectIndex));
        replacement.recompute(true, true);
        return replacement;
    }

}
