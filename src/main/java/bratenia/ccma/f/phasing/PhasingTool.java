package bratenia.ccma.f.phasing;

import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.f.a.a.a.effects.PhasingEffectCommand;
import bratenia.ccma.modulet.EffectModulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.ccma.processor.view.SpectralLineMenu;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.math.Complex;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javafx.scene.paint.Color;

/**
 * The PhasingTool edits a phase correction model in the processor
 * module's effect chain.
 */

public class PhasingTool extends EffectModulet<Phasing>
{
    private final ProcessorModule model;        // Containing processor module
    private final PhaseTab phaseTab;           // The main tab.
    private final PhaseDataModel marker;        // Graph overlay widget
    private final PhasingHandle handle;         // Pivot marker
    private PhaseCurve state;                   // Stored spectrum data
    private int pivotIndex;

    /**
     * Construct the phase correction tool. If no model index is
     * given, a new phase correction model is created.
     * @param module owner of the modulet
     * @param index  index of phasing model to edit in the
     *               processor modules effect chain
     */
    public PhasingTool(final ProcessorModule module, final int index)
    {
        // The model is resolved before any field is set, because the super constructor needs it;
        // an index of 0 or more must name a Phasing effect in the base spectrum's chain or the
        // cast fails.
        super(module, createModel(module.getOverlayLinesTab().getSpectrum(), index),
                Messages.moduletPhasingModelName$, index);
        Preconditions.checkNotNull(module);
        Preconditions.checkNotNull(module.getOverlayLinesTab().getSpectrum());
        model = module;

        // For an existing model, start from the spectrum derived for its index.
        pivotIndex = index;
        Spectrum2 spectrum;
        // A negative index means a new model, so the unmodified base spectrum is the starting
        // data.
        if (pivotIndex >= 0) {
            spectrum = withEffect(model.getOverlayLinesTab().getSpectrum(), index);
            assert getCurrentModel() != null;
        } else {
            spectrum = module.getOverlayLinesTab().getSpectrum();
        }
        // The state holds the spectrum data the phasing model is previewed against; it is rebuilt
        // on every model change.
        state = createState(spectrum, getCurrentModel());

        // Overlay components
        Object[] objs = new FxSupplier<Object[]>() {
            @Override
            public Object[] compute() {
                return create();
            }

            public Object[] create() {
                return new Object[] {
                    new PhaseDataModel(module, PhasingTool.this),
                    new PhaseTab(PhasingTool.this),
                    new PhasingHandle(PhasingTool.this)
                };
            }
        }.evaluate();
        // The array order must match the order in create(): data model, tab, then handle.
        marker = (PhaseDataModel) objs[0];
        phaseTab = (PhaseTab) objs[1];
        handle = (PhasingHandle) objs[2];
    }

    /**
     * Static so it can run inside the super constructor call, before this object's fields exist.
     */
    private static Phasing createModel(Spectrum2 spectrum, int index)
    {
        if (index >= 0) {
            return  (Phasing) spectrum.getEffects().effectAt(index);
        } else {
            return new Phasing();
        }
    }

    /**
     * Release the overlay components and drop the stored state.
     */
    @Override
    protected void cleanUp()
    {
        // The stored state is dropped here, so restoreOriginal must not be called after this.
        marker.dispose();
        phaseTab.dispose();
        handle.dispose();
        state = null;
        super.cleanUp();
    }

    /**
     * Get the modulet's editing tab.
     */
    protected PhaseTab getPhaseTab()
    {
        return phaseTab;
    }

    /**
     * Filter selecting the spectral line menu widgets.
     */
    @Override
    protected Predicate<Widget> getNodeFilter()
    {
        return widget -> widget instanceof SpectralLineMenu;
    }

    /**
     * Get the nodes that will be displayed in the graph canvas.
     * @return set of nodes
     */
    @Override
    protected Set<Widget> getAddedNodes()
    {
        // Only the overlay and pivot handle go on the canvas; the tab is shown separately.
        HashSet<Widget> set = Sets.newHashSet();
        set.add(marker);
        set.add(handle);
        return set;
    }

    /**
     * Log the accepted model and run the phasing effect command.
     */
    @Override
    protected void logAccepted(String modelname)
    {
        Phasing phasing = getCurrentModel();
        super.logAccepted(phasing.describe());
        // The pivot index passed to the command is the effect index given at construction,
        // negative for a new model.
        setPendingUndo(new PhasingEffectCommand(model, phasing, pivotIndex));
    }

    /**
     * Get the spectrum data stored in the modulet state.
     */
    PhaseCurve restoreOriginal()
    {
        assert(state != null);
        return state;
    }

    /**
     * Create a PhaseCurve from the given spectrum. Without effects the
     * spectrum's complex data is used, otherwise data computed from
     * its spectrum with its effects.
     * @param spectrum spectrum to take the data from
     * @param phasing  phasing model of the state
     * @return phase curve state data of the processor module
     */
    private static PhaseCurve createState(Spectrum2 spectrum, Phasing phasing)
    {
        // Asserts the caller is not on the FX thread, since the data may be computed from the FID.
        FxThread.assertThread(false);
        Preconditions.checkNotNull(spectrum);
        Complex[] data;
        // With no effects the stored complex data is used directly; otherwise an FID is rebuilt
        // from the spectrum with its effects, as a phasing applied to it does.
        if (spectrum.getEffects().size() == 0) {
            data = spectrum.getComplexData();
            assert(data != null);
        }  else {
            data = FidUtils.fidFromSignal(spectrum.getRealData());
        }
        return new PhaseCurve(data, phasing);
    }

    @Override
    protected void onStateChanged()
    {
        super.onStateChanged();
        updateLegendLine(false);
    }

    @Override
    protected void collectModules()
    {
        // Removal happens before the superclass collects modules so the legend entry never
        // outlives the tool.
        updateLegendLine(true);
        super.collectModules();
    }

    /**
     * Remove the pivot line legend entry, or add it and show it when
     * the model is pivoted.
     */
    private void updateLegendLine(boolean remove)
    {
        LegendModel legend = getApp().getOverlayLinesTab().getLegend();
        LineId lineId = LineId.PROC_TOOL_LINE_ID;
        if (remove) {
            if (legend.contains(lineId)) {
                legend.remove(lineId);
                // The active line is cleared only when an entry was actually removed.
                getApp().getOverlayLinesTab().setActiveLine(null);
            }
        } else {
            if (!legend.contains(lineId)) {
                legend.add(lineId, LegendHost.placeholder,
                        Messages.legendPivotLineLabelText$,
                        Messages.legendPivotLineDescText$, Color.BLACK, false);
                getApp().getOverlayLinesTab().setActiveLine(LineId.PROC_TOOL_LINE_ID);
            }
            // Runs on every non-removing call, so the pivot line follows isPivoted even when the
            // entry already exists.
            legend.setVisible(lineId, getCurrentModel().isPivoted());
        }
    }

    @Override
    protected void onModelChanged()
    {
        // A new curve is derived from the previous state and the new model, so state must not be
        // null here.
        state = new PhaseCurve(state, getCurrentModel());
        phaseTab.updateFromModel();
        marker.refreshFromModel();
        // Resyncs the handle's position and suppression with the new model.
        handle.refreshFromModel();
        updateLegendLine(false);
        model.getOverview().updateMirror(false);
    }

    @Override
    protected ModuletButtons createButtons()
    {
        return getPhaseTab();
    }
}
