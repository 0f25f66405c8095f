package bratenia.ccma.f.regiondelete;

import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.WaterRegionFinder;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.f.a.a.a.effects.RegionDeletionEffectCommand;
import bratenia.ccma.modulet.EffectModulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Region deleting tool.
 */
public class RegionDeleteTool extends EffectModulet<RegionDeletion>
{
    private final ProcessorModule owner;            // The containing module
    private final RegionEditor editor;              // The editing tab
    private final RegionRectLayer rectLayer;        // The rectangles showing region location

    /**
     * Create the region deletion tool.
     * @param ownerModule owner of the modulet
     * @param index       index of region deletion model to edit in the
     *                    processor modules effect chain
     */
    public RegionDeleteTool(ProcessorModule ownerModule, int index)
    {
        // The model is built before fields are set; a negative index seeds a new deletion from a
        // region found in the base spectrum.
        super(ownerModule, createModel(ownerModule.getOverlayLinesTab().getSpectrum(), index),
              Messages.moduletRegionDelModelName$, index);
        owner = ownerModule;
        Spectrum2 baseSpec = ownerModule.getOverlayLinesTab().getSpectrum();
        Preconditions.checkNotNull(baseSpec);

        // Overlay components
        Object[] objs = new FxSupplier<Object[]>() {
            @Override
            public Object[] compute() {
                return create();
            }

            public Object[] create() {
                return new Object[] {
                    new RegionEditor(RegionDeleteTool.this),
                    new RegionRectLayer(RegionDeleteTool.this)
                };
            }
        }.evaluate();
        editor = (RegionEditor) objs[0];
        rectLayer = (RegionRectLayer) objs[1];
    }

    /**
     * Get the region deletion model at the given index, or create one
     * from a region found in the spectrum.
     * @param spectrum base spectra of the processor module
     * @param index    index of the model in the spectrum's effect chain
     * @return region deletion model
     */
    private static RegionDeletion createModel(Spectrum2 spectrum, int index)
    {
        if (index >= 0) {
            return (RegionDeletion) spectrum.getEffects().effectAt(index);
        } else {
            // The region is searched relative to the CSI only when it has a reference peak in the
            // sample; otherwise around the spectrum centre.
            DoubleRange peak = WaterRegionFinder.findRegion(spectrum,
                    !spectrum.getCsi().getPhase().isReferenced());
            return new RegionDeletion(peak);
        }
    }

    /**
     * Release the overlay components.
     */
    @Override
    protected void cleanUp()
    {
        rectLayer.dispose();
        editor.dispose();
        super.cleanUp();
    }

    /**
     * Get the modulet's editing tab.
     */
    protected RegionEditor getEditor()
    {
        return editor;
    }

    @Override
    protected Set<Widget> getAddedNodes()
    {
        return ImmutableSet.of(rectLayer);
    }

    @Override
    protected void onStateChanged()
    {
        super.onStateChanged();
        // While the tool is active, selection and the region overlay are turned off and cleared so
        // they don't compete with the deletion rectangle.
        owner.getOverlayLinesTab().setSelectionEnabled(false);
        owner.getOverlayLinesTab().setSelection(null, null);
        owner.getOverlayLinesTab().setRegionOverlayVisible(false);
        updateLegendLine(false);
    }

    @Override
    protected void collectModules()
    {
        updateLegendLine(true);
        // Selection and the region overlay are restored on the way out, mirroring onStateChanged.
        owner.getOverlayLinesTab().setSelectionEnabled(true);
        owner.getOverlayLinesTab().setRegionOverlayVisible(true);
        super.collectModules();
    }

    @Override
    protected void logAccepted(String modelname)
    {
        RegionDeletion deletion = getCurrentModel();
        // Only frequency domain deletions are expected here.
        assert !deletion.isTimeDomain();
        super.logAccepted(deletion.describe());
        setPendingUndo(new RegionDeletionEffectCommand(owner, deletion, getEffectIndex()));
    }

    @Override
    protected Iterable<Double> getZoomPoints()
    {
        RegionDeletion range = getCurrentModel();
        // Zooms on the region's midpoint, e.g. 2.0 and 4.0 give 3.0.
        return ImmutableList.of((range.getRegion().lowerValue()
                + range.getRegion().upperValue()) / 2.0);
    }

    /**
     * Remove the region line legend entry, or add it if missing.
     */
    private void updateLegendLine(boolean remove)
    {
        LegendModel legend = getApp().getOverlayLinesTab().getLegend();
        LineId lineId = LineId.PROC_TOOL_LINE_ID;
        if (remove) {
            if (legend.contains(lineId)) {
                legend.remove(lineId);
            }
        } else if (!legend.contains(lineId)) {
                legend.add(lineId, LegendHost.placeholder,
                        Messages.legendRDLineLabelText$,
                        Messages.legendRDLineDescText$, Color.BLACK, null);
        }
    }

    @Override
    protected void onModelChanged()
    {
        // The field is refreshed before the rectangles so both show the new model.
        editor.updateFromModel();
        rectLayer.syncRects();
        updateLegendLine(false);
        owner.getOverview().updateMirror(false);
    }

    @Override
    protected ModuletButtons createButtons()
    {
        return getEditor();
    }
}
