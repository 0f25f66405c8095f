package bratenia.ccma.ui.ccsitab;

import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.common.util.MessagesBase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.action.effect.ccsi.CcsiChangeAction;
import bratenia.ccma.overlaylines.LineId;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.expression.Expression;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;

import javafx.scene.paint.Color;

public class CcsiTool extends Modulet<RefCsi> {
    /** Number format for formatting value and width. */
    private final NumberFormat numberFormat;
    /** Tab of this Modulet, also used as its buttons. */
    private final CcsiTab rangeTool;
    /** Main Part of the Widget, a line plotting the CSI model. */
    private final CcsiLineTool lineTool;
    /** Widget to present the Linewidth of the CSI and subject to dragging. */
    private final CcsiWidthTriangles widthNode;
    /** Ruler style Widget for demonstrating dragging the CSI. */
    private final AxisTrianglesTool axisTool;

    /** Creates a new CCSI Modulet for the provided ProcessorModule. */
    public CcsiTool(ProcessorModule processor) {
        // The default model needs an active spectrum when no last-used CSI exists, because
        // defaultCsi reads its width and sample volume.
        super(processor, defaultCsi(processor.getOverlayLinesTab().getSpectrum()), Messages.moduletCCSIModelName$);

        this.numberFormat = ProcessorDefaults.formatter.createFormat();

        this.rangeTool = new CcsiTab(this);
        this.lineTool = new CcsiLineTool(this);
        this.widthNode = new CcsiWidthTriangles(this);
        this.axisTool = new AxisTrianglesTool(this);
    }

    /** Returns the last used {@link RefCsi}, otherwise returns a default model
     * appropriate for the provided {@link Spectrum2}.
     */
    private static RefCsi defaultCsi(Spectrum2 focused) {
        RefCsi rv = RefCsiFactory.lastUsed();
        if (rv == null) {
            // The default sits at mid-spectrum in position and half the sample volume in
            // intensity, with width 2 and 1 mM.
            double x = focused.convert(Unit.PTS, Unit.PPM, focused.getPointCount() / 2.0);
            double y = focused.convert(
                    UnitSystem.PTS, UnitSystem.SI,
                    focused.getVerticalSweep().upperValue() / 2.0);
            rv = RefCsiFactory.create(Messages.ccsiTabDefaultCcsiName$, Concentration.ofMmol(1.0),
                    Expression.fromNumber(x), Expression.fromNumber(y), Expression.fromNumber(2));
        }
        return rv;
    }

    /** {@inheritDoc} */
    @Override protected void cleanUp() {
        // Child widgets are disposed before the superclass step runs.
        rangeTool.dispose();
        lineTool.dispose();
        axisTool.dispose();
        widthNode.dispose();
        super.cleanUp();
    }

    /** Returns the {@link CcsiTab} associated with this Modulet (main controller). */
    protected CcsiTab getTab() { return rangeTool; }

    /** On success this method will save the current model requested by the user
     * and pop-up a message dialog.
     */
    @Override protected void logAccepted(String commandName) {
        final RefCsi csi = getCurrentModel();
        super.logAccepted(StringUtils2.format("[Custom CSI called '%s']", csi.getName()));

        // Change action only when the model differs from the last-used CSI, so an unchanged save
        // records nothing new.
        if (!ObjectUtils.areEqual(csi, RefCsiFactory.lastUsed())) {
            getApp().execute(new CcsiChangeAction(getApp(), csi));
        }

        // The confirmation dialog is shown from a background task after the save is submitted.
        getApp().execute(new BackgroundTask(false, false) {
            @Override public void run()  {
                super.run();
                final String title = Messages.ccsiTabSaveFinishedTitleText$;
                final String text = MessagesBase.printf(Messages.ccsiTabSaveFinishedText$, csi.getName());
                MessageDialog.showMessage(CcsiTool.this.getApp().getWindow(), text, title, MessageDialog.infoIcon, true);
            }
        });
    }

    /** {@inheritDoc} */
    @Override protected void onStateChanged() {
        super.onStateChanged();
        // Each key shortcut on the spectrum view gets a ScrollKeyHandler bound to this tool;
        // collectModules uninstalls them.
        KeyNudge.install(getApp(), getApp().getProcessorView(), (view, shortcut) -> new ScrollKeyHandler(this, shortcut));

        // Passing false adds or updates the legend entry; the flag is inverted.
        setLineVisible(false);
    }

    /** {@inheritDoc} */
    @Override protected void collectModules() {
        // True removes the legend entry, undoing what onStateChanged added.
        setLineVisible(true);
        KeyNudge.uninstall(getApp().getProcessorView());
        super.collectModules();
    }

    @Override protected Iterable<Double> getZoomPoints() {
        Spectrum2 focused = getApp().getOverlayLinesTab().getSpectrum();
        // Zoom centers on the model position in points for the active spectrum.
        double x = focused.convert(Unit.PPM, Unit.PTS, getCurrentModel().valueAt(focused.getPhValue()));
        return ImmutableList.of(x);
    }

    /** Removes the CCSI line indicator from the legend model when <code>visibility</code>
     * is true, otherwise adds it and updates its description.
     */
    private void setLineVisible(boolean visibility) {
        final LegendModel legend = getApp().getOverlayLinesTab().getLegend();
        final LineId id = LineId.PROC_TOOL_LINE_ID;
        if (visibility) {
            if (legend.contains(id)) {
                legend.remove(id);
                // Removing the entry also clears the legend selection, since the selected item may
                // have been this line.
                getApp().getOverlayLinesTab().setSelectedLegendItem((Object) null);
            }
        } else {
            if (!legend.contains(id)) {
                legend.add(id, LegendHost.placeholder, Messages.legendCCSILineLabelText$, "", Color.BLACK, null);
                getApp().getOverlayLinesTab().setSelectedLegendItem(LineId.PROC_TOOL_LINE_ID);
            }
            final RefCsi csi = getCurrentModel();
            legend.setDescription(id, Messages.printf(
                    Messages.legendCCSILineDescText$,
                    numberFormat.format(csi.getWidth().evaluate()), csi.getName()));
        }
    }

    /** {@inheritDoc} */
    @Override protected void onModelChanged() {
        // Each widget refreshes after every model change, and the legend description is rebuilt
        // with the new width and name.
        lineTool.refreshFromModel();
        rangeTool.updateFromModel();
        widthNode.refreshFromModel();
        axisTool.refreshFromModel();

        setLineVisible(false);
        getApp().getStatusBar().clear();
    }

    @Override protected ModuletButtons createButtons() {
        return getTab();
    }

    @Override protected Set<Widget> getAddedNodes() {
        final Set<Widget> rv = Sets.newHashSet();
        rv.add(lineTool); rv.add(widthNode); rv.add(axisTool);
        return rv;
    }

}
