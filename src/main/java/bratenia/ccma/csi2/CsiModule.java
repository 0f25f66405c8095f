/*
 * Runs an editing session on the spectrum's CalibrationPeak, owning the calibration panel and four
 * drawing widgets that each hold this module. Every model change refreshes all widgets and the
 * panel, updates the legend, writes the peak into the overlay tab's spectrum, and auto-zooms when
 * the phase changed. The peak captured at construction is written back to the spectrum once, on
 * accept, cancel or collectModules. Keyboard nudges are installed on each state change and removed
 * in collectModules. Accepted edits are logged with the peak's description and queued as a
 * CsiChangeAction.
 */
package bratenia.ccma.csi2;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.action.effect.csi.CsiChangeAction;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.ObjectUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;

import javafx.scene.paint.Color;

/**
 * Encapsulation of the CSI Peak.
 */
public class CsiModule extends Modulet<CalibrationPeak>
{
    /**
     * Formats the concentration value shown in the legend description.
     */
    private final NumberFormat numberFormat = Ranges.RANGE_UP_TO_X_G.createFormat();

    private final CsiCalibrationPanel calibrationPanel;
    private CsiLineNode lineLayer;
    private CsiLine csiLine;
    private CsiWidthTriangles widthTriangles;
    private CsiAxisTriangles axisTriangles;
    /**
     * The spectrum's peak at construction; null once clearCurrentPoint has written it back.
     */
    private CalibrationPeak currentPoint;
    /**
     * Phase last seen by onModelChanged, used to auto-zoom only when the phase changes.
     */
    private RefCsi lastUnit;

    public CsiModule(final ProcessorModule app)
    {
        // The spectrum must already exist, since its peak becomes the initial model.
        super(app, app.getOverlayLinesTab().getSpectrum().getPeak(), Messages.moduletCSIModelName$);
        currentPoint = app.getOverlayLinesTab().getSpectrum().getPeak();
        lastUnit = currentPoint.getPhase();
        calibrationPanel = new CsiCalibrationPanel(this);
        lineLayer = new CsiLineNode(this);
        csiLine = new CsiLine(this);
        widthTriangles = new CsiWidthTriangles(this);
        axisTriangles = new CsiAxisTriangles(this);
        // Called last because onModelChanged refreshes the panel and every widget created above.
        onModelChanged();
    }

    @Override
    protected void cleanUp()
    {
          // Disposing the widgets removes listeners such as the line node's spectrum listener.
          calibrationPanel.releasePanel();
          lineLayer.dispose();
          csiLine.dispose();
          widthTriangles.dispose();
          axisTriangles.dispose();
          super.cleanUp();
   }

   @Override
   protected Set<Widget> getAddedNodes() {
       // Built fresh on each call from the four drawing widgets.
       Set<Widget> set = Sets.newHashSet();
       set.add(lineLayer);
       set.add(csiLine);
       set.add(widthTriangles);
       set.add(axisTriangles);
       return set;
   }

   protected CsiCalibrationPanel getCalibrationPanel()
   {
       return calibrationPanel;
   }

    @Override
    protected void logAccepted(final String message)
    {
        // Writes the captured original peak back to the spectrum before the accepted model is
        // queued as an undoable change.
        clearCurrentPoint();
        final CalibrationPeak model = getCurrentModel();
        super.logAccepted(model.describe());
        // The accepted model must differ from the initial one; this is checked only with
        // assertions enabled.
        assert !getInitialModel().equals(model);
        setPendingUndo(new CsiChangeAction(getApp(), model));
    }

    @Override
    protected void onCancel()
    {
        clearCurrentPoint();
        super.onCancel();
    }

    @Override
    protected void onStateChanged()
    {
        super.onStateChanged();
        // Each nudge key gets its own CsiKeyNudge bound to this module.
        KeyNudge.install(getApp(), getApp().getProcessorView(),
                (service,keyi) -> new CsiKeyNudge(this, keyi));
        updateLegend(false);
    }

    @Override
    protected void collectModules()
    {
        clearCurrentPoint();
        // Forcing removes the CSI legend entry whatever the phase.
        updateLegend(true);
        KeyNudge.uninstall(getApp().getProcessorView());
        super.collectModules();
    }

    @Override
    protected Iterable<Double> getZoomPoints()
    {
        final CalibrationPeak model = getCurrentModel();
        // An imaginary phase has no zoom point; otherwise only the peak position is used.
        return model.getPhase().isImaginary() ? null : ImmutableList.of(model.getPosition());
    }

    private void clearCurrentPoint()
    {
        if (currentPoint != null) {
            final Spectrum2 specLine = getApp().getOverlayLinesTab().getSpectrum();
            if (specLine != null) {
                specLine.setPeak(currentPoint);
            }
            currentPoint = null;
        }
    }

    /**
     * On force or an imaginary phase, removes the entry and clears the selection. Otherwise it
     * adds and selects the entry once, then rewrites the description with concentration and phase
     * name on every call.
     */
    private void updateLegend(final boolean force)
    {
        final LegendModel legend = getApp().getOverlayLinesTab().getLegend();
        final LineId lineId = LineId.CSI_LINE_ID;
        final CalibrationPeak model = getCurrentModel();
        if (model.getPhase().isImaginary() || force) {
            if (legend.contains(lineId)) {
                legend.remove(lineId);
                getApp().getOverlayLinesTab().setSelectedItem((Object) null);
            }
        } else {
            if (!legend.contains(lineId)) {
                legend.add(lineId, LegendHost.placeholder, Messages.legendCSILineLabelText$, "", Color.BLACK, null);
                getApp().getOverlayLinesTab().setSelectedItem(LineId.CSI_LINE_ID);
            }
            legend.setDescription(lineId, Messages.printf(Messages.legendCSILineDescText$, numberFormat.format(getCurrentModel().getCompound().getValue()), getCurrentModel().getPhase().getName()));
        }
    }

    @Override
    protected void onModelChanged()
    {
        // The panel and the drawings are refreshed from the model before it is pushed into the
        // spectrum.
        lineLayer.refreshFromModel();
        calibrationPanel.updateFromModel();
        csiLine.refreshFromModel();
        widthTriangles.refreshFromModel();
        axisTriangles.refreshFromModel();

        updateLegend(false);

        final Spectrum2 specLine = getApp().getOverlayLinesTab().getSpectrum();
        // Unlike clearCurrentPoint, this does not null-check the spectrum.
        specLine.setPeak(getCurrentModel());

        // The zoom follows the new phase only on an actual phase change, not on every edit.
        if (!ObjectUtils.equal(lastUnit, getCurrentModel().getPhase()))
        {
            lastUnit = getCurrentModel().getPhase();
            autoZoom();
        }
    }

    @Override
    protected ModuletButtons createButtons()
    {
        return getCalibrationPanel();
    }

    /** @see #getApp() */
    public ProcessorModule getGraph()
    {
        return getApp();
    }

    /** @see #getCurrentModel() */
    public CalibrationPeak getCurrent()
    {
        return getCurrentModel();
    }

    /** @see #setModelUndoable(Object, boolean) */
    public void setCurrent(CalibrationPeak peak, boolean coalesce)
    {
        setModelUndoable(peak, coalesce);
    }
}
