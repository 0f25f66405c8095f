/*
 * Keeps one Double multiplication factor as the modulet's model, starting at 1.0, and keeps three
 * views in step with it: the control panel, a line drawn from the current spectrum at 0.3 of its
 * values, and a triangle ruler. Each model change flows through onModelChanged into the panel, the
 * line's scaling, the ruler refresh and the overview mirror. A legend entry for the tool line is
 * added on state change and removed when modules are collected. cleanUp releases the panel and
 * both widgets before the base cleanup runs.
 */
package bratenia.ccma.f.f.multiplication;

import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.a.c.c.path.SubtracteeLine;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.ccma.overlaylines.LineId;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.scene.paint.Color;

public class MultiplicationModel extends Modulet<Double>
{
    private final MultiplicationPanel panel;
    private SubtracteeLine subtrahendLine;
    private final TriangleAxis triangles;
    private Double factor = 1.0;

    public MultiplicationModel(ProcessorModule module)
    {
        super(module, 1.0, Messages.moduletSubtractAddModelName$);
        Preconditions.checkNotNull(module);
        panel = new MultiplicationPanel(this);
        final Spectrum spectrum = module.getOverlayLinesTab().getSpectrum();
        final int spectrumSize = spectrum.getSize();
        // Cloning lets the 0.3 scaling write into a copy instead of into the array returned by
        // getValues; a value of 10 becomes 3 in the line's data.
        final double[] subtrahend = spectrum.getValues().clone();
        for (int i = 0; i < spectrumSize; i++)
            subtrahend[i] *= 0.3;
        subtrahendLine = new SubtracteeLine(this, subtrahend);
        triangles = new TriangleAxis(this);
    }

    @Override
    protected void cleanUp()
    {
        panel.releasePanel();
        subtrahendLine.dispose();
        triangles.dispose();

        super.cleanUp();
    }

    @Override
    protected Set<Widget> getAddedNodes()
    {
        // A new set is built on each call, holding the two widgets created in the constructor.
        final Set<Widget> result = Sets.newHashSet();
        result.add(subtrahendLine);
        result.add(triangles);
        return result;
    }

    protected MultiplicationPanel getPanel()
    {
        return panel;
    }

    @Override
    protected void logAccepted(String set)
    {
        final Double current = getCurrentModel();
        super.logAccepted(current.toString());
        // Checked only when assertions are enabled: an accepted factor must differ from the
        // initial model.
        assert !getInitialModel().equals(current);
    }

    @Override
    protected void onStateChanged()
    {
        super.onStateChanged();
        toggleLine(false);
    }

    @Override
    protected void onCancel()
    {
        super.onCancel();
    }

    @Override
    protected void collectModules()
    {
        toggleLine(true);
        super.collectModules();
    }

    /**
     * Both branches test the legend first, so repeated calls neither add the entry twice nor
     * remove a missing one; adding also selects the entry, removing clears the selection.
     */
    private void toggleLine(boolean remove)
    {
        final LegendModel legend = getApp().getOverlayLinesTab().getLegend();
        final LineId id = LineId.PROC_TOOL_LINE_ID;
        if (remove)
        {
            if (legend.contains(id))
            {
                legend.remove(id);
                getApp().getOverlayLinesTab().setSelectedItem(null);                
            }
        }
        else
        {
            if (!legend.contains(id))
            {
                legend.add(id, LegendHost.placeholder, "Subtrahend", "", Color.BLACK, null);
                getApp().getOverlayLinesTab().setSelectedItem(LineId.PROC_TOOL_LINE_ID);                
            }
        }        
    }



    @Override
    protected void onModelChanged()
    {
        panel.updateFromModel();
        subtrahendLine.scaleData(getCurrentModel());
        triangles.refreshFromModel();
        getApp().getOverview().updateMirror(false);
    }

    @Override
    protected ModuletButtons createButtons()
    {
        return getPanel();
    }
}
