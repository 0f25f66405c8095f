/*
 * Edits one baseline-correction effect on the spectrum shown in the overlay lines tab. The
 * constructor gets the model, either the existing effect at the given index or a new default one,
 * then builds a fill path, a breakpoint layer, a button pane, a click tool and a deletion box, and
 * keeps all five. When the model changes, onModelChanged redraws the buttons, the fill path, the
 * breakpoints and the overview mirror. onStateChanged and collectModules switch the overlay tools
 * and the tool line's legend entry in opposite directions. logAccepted sets a pending undo action
 * that carries the accepted model and its effect index.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.analysis.peaks.SignalMapper;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.f.a.a.a.effects.AddBcEffectAction;
import bratenia.ccma.modulet.EffectModulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 *
 * This class controls operation of the Baseline Correction Effect. It shows the correction as a filled path, lets the
 * user add breakpoints by clicking in the graph, move them by dragging, and remove them by clicking while their delete
 * marker is shown.
 *
 */
public class BaselineController
        extends EffectModulet<BaselineCorrection> {
    private final ProcessorModule processorModule;
    private final BaselineCorrectionPane correctionPane;
    private final BaselineFillPath fillPath;
    private final BreakpointLayer breakpointLayer;
    private final BaselineClickTool clickTool;
    private final DeletionBox zoomTool;

    public BaselineController(ProcessorModule mod, int effectIndex) {
        // The model has to exist before the superclass constructor runs, so it comes from a static
        // helper that can't touch this instance's fields.
        super(mod, createBaseline(mod.getOverlayLinesTab().getSpectrum(), effectIndex), Messages.moduletBaselineModelName$, effectIndex);

        this.processorModule = mod;
        Spectrum2 spectrum = mod.getOverlayLinesTab().getSpectrum();

        Preconditions.checkNotNull(spectrum);

        // The mask is computed once and given only to the click tool, whose constructor checks
        // that its length equals the spectrum's point count.
        final boolean[] mask = SignalMapper.computeSignalMask(spectrum, true, true);
        FxSupplier<Object[]> maker = new FxSupplier<Object[]>() {
            public Object[] create() {
                // The order of this array is a contract: the casts below read index 0 as the fill
                // path, then the layer, pane, click tool and deletion box.
                return new Object[]{new BaselineFillPath(BaselineController.this),
                        new BreakpointLayer(BaselineController.this),
                        new BaselineCorrectionPane(BaselineController.this),
                        new BaselineClickTool(BaselineController.this, mask),
                        new DeletionBox(BaselineController.this),
                };
            }

            @Override
            public Object[] compute() {
                return create();
            }
        };

        // evaluate returns the array that create builds, and each slot is assigned to a final
        // field straight after.
        Object[] added = maker.evaluate();

        this.fillPath = (BaselineFillPath) added[0];
        this.breakpointLayer = (BreakpointLayer) added[1];
        this.correctionPane = (BaselineCorrectionPane) added[2];
        this.clickTool = (BaselineClickTool) added[3];
        this.zoomTool = (DeletionBox) added[4];
    }

    private static BaselineCorrection createBaseline(Spectrum2 spectrum, int effectIndex) {
        BaselineCorrection model;

        //If an effect already exists at the specified index, return it
        if (effectIndex >= 0) {
            Preconditions.checkNotNull(spectrum);
            // The cast expects a BaselineCorrection at that index and throws ClassCastException
            // for any other effect type.
            model = (BaselineCorrection) spectrum.getEffects().effectAt(effectIndex);
        }

        //Otherwise, build a default correction from the preferences
        else {
            // The correction type and its settings string both come from preferences, and the
            // settings are parsed according to that type.
            BaselineType bcType = BaselineType.fromValue(
                    Prefs.getString("processor.baseline.correction.bctype"));
            Map<String, Object> bcSettings = BaselineCorrector.parseSettings(bcType, Prefs.getString(
                    "processor.baseline.correction.bcsettings"));
            BaselineConfig bConfig = new BaselineConfig(bcType, bcSettings);

            double[] data = spectrum.getData();
            // The default spans the whole data at height zero, so for 1024 samples its two points
            // are (0,0) and (1024,0).
            model = new BaselineCorrection(bConfig, new Point2D(0, 0), new Point2D(data.length, 0));
            assert model.isTimeDomain();
        }

        return model;
    }

    @Override
    protected void cleanUp() {
        // The superclass cleans up first, then each of the five nodes is disposed.
        super.cleanUp();
        // Disposes every node this controller created.
        this.fillPath.dispose();
        this.breakpointLayer.dispose();
        this.correctionPane.dispose();
        this.clickTool.dispose();
        this.zoomTool.dispose();
    }

    protected BaselineCorrectionPane getCorrectionPane()

    {
        return this.correctionPane;
    }

    // -- Overrides EffectModulet -- //
    @Override
    protected Set<Widget> getAddedNodes() {
        // The correction pane is left out of this set because it reaches the module through
        // createButtons.
        Set<Widget> nodes = Sets.newHashSet();
        nodes.add(this.fillPath);
        nodes.add(this.breakpointLayer);
        nodes.add(this.clickTool);
        nodes.add(this.zoomTool);

        return nodes;
    }

    @Override
    protected void logAccepted(String message) {
        BaselineCorrection model = this.getCurrentModel();
        // The incoming message is discarded and replaced by the current model's own description.
        message = model.describe();
        super.logAccepted(message);

        // The undo action keeps the accepted model together with this effect's index.
        AddBcEffectAction add = new AddBcEffectAction(this.processorModule, model, this.getEffectIndex());
        this.setPendingUndo(add);
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        // Overlay tools stay off while the effect is being edited, and setLineVisible(false) adds
        // the tool line's legend entry.
        this.processorModule.getOverlayLinesTab().setToolsEnabled(false);
        this.setLineVisible(false);
    }

    @Override
    protected void collectModules() {
        // This reverses onStateChanged before the superclass runs: tools are enabled again and the
        // legend entry is removed.
        this.processorModule.getOverlayLinesTab().setToolsEnabled(true);
        this.setLineVisible(true);
        super.collectModules();
    }

    // -- Private -- //

    private void setLineVisible(boolean visible) {
        LegendModel lm = this.getApp().getOverlayLinesTab().getLegend();
        LineId ref = LineId.PROC_TOOL_LINE_ID;

        // Because of the contains checks, calling this twice with the same flag changes nothing:
        // true removes the entry only if present, and false adds it only if absent.
        if (visible) {
            if (lm.contains(ref)) {
                lm.remove(ref);
            }
        }

        else if (!lm.contains(ref)) {
            lm.add(ref, LegendHost.placeholder, Messages.legendBCLineLabelText$,
                    Messages.legendBCLineDescText$, Color.BLACK, null);
        }
    }

    @Override
    protected void onModelChanged() {
        // The call must be made on the FX thread, because it changes live scene nodes.
        FxThread.assertThread(true);

        this.correctionPane.updateButtons();

        // Refresh the fill path and breakpoints from the new model

        this.fillPath.refreshFromModel();
        this.breakpointLayer.reloadPoints();

        // The overview's mirror is updated as well, so that it shows the new model.
        this.processorModule.getOverview().updateMirror(false);
    }

    @Override
    protected ModuletButtons createButtons() {
        return this.getCorrectionPane();
    }
}
