package bratenia.ccma.f.scaleline;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.model.spectrum.config.peaks.shim.ShimCorrectionFactory;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.ccma.legend2.LegendHost;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.a.a.effects.RDEffectCommand;
import bratenia.ccma.modulet.EffectModulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.fxthread.FxSupplier;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

import javafx.scene.paint.Color;

/** Defines the shim correction tool that allows users to create and edit
 * corrections.
 */
public final class ScLineTool extends EffectModulet<ShimCorrection>
{
	//----- Subcomponents.

	/** The line showing the shape of the shim correction.
	 */
	private final LineHandle lineHandle;

	/** The buttons of this tool.
	 */
	private final CalibrationTab calibrationTab;

	/** The markers on the axes for moving the line.
	 */
	private final AxisTriangles triangles;

	private final WidthTriangleOverlay legendLabel;

	/** The two resizing rectangles at each end of the range.
	 */
	private final ResizeHandles resizeHandles;

	/** The index of the shim correction effect in the effect list for the current spectrum,
	 * or negative if it is a new effect.
	 */
	private int lineIndex;

	//---- Construction.

	/** Constructor.
	 * @param processor The processor module
	 * @param effectIndex is the index of the effect in the spectrum's list,
	 * or negative if the effect should be inserted at the end.
	 */
	public ScLineTool(ProcessorModule processor, int effectIndex)
	{
		// The initial model is computed before the superclass is built, so it can only use the
		// static initialModel.
		super(processor, initialModel(processor.getOverlayLinesTab().getSpectrum(), effectIndex),
			Messages.moduletShimCorModelName$, effectIndex);

		Preconditions.checkNotNull(processor);
		Spectrum2 spec = processor.getOverlayLinesTab().getSpectrum();
		Preconditions.checkNotNull(spec);

		this.lineIndex = effectIndex;

		// The widgets are created through FxSupplier, so they are built by its evaluation, and
		// returned as an array to assign the final fields.
		Object[] array = new  FxSupplier<Object[]>()
		{
			public Object[] createComponents()
			{
				return new Object[] {
					new LineHandle(ScLineTool.this),
					new CalibrationTab(ScLineTool.this),
					new AxisTriangles(ScLineTool.this),
					new WidthTriangleOverlay(ScLineTool.this),
					new ResizeHandles(ScLineTool.this)};
			}
			@Override public Object[] compute()
			{
				return createComponents();
			}
		}.evaluate();

		lineHandle = (LineHandle)array[0];
		calibrationTab = (CalibrationTab)array[1];
		triangles = (AxisTriangles)array[2];
		legendLabel = (WidthTriangleOverlay)array[3];
		resizeHandles = (ResizeHandles)array[4];
	}

	private static ShimCorrection initialModel(Spectrum2 spectrum, int effectIndex)
	{
		if (effectIndex >= 0)
		{
			// A non-negative index edits the existing effect, which must be a ShimCorrection.
			return (ShimCorrection)spectrum.getEffects().effectAt(effectIndex);
		}
		else
		{
			// A negative index starts from a fresh correction for the spectrum.
			return ShimCorrectionFactory.createShimCorrection(spectrum, false);
		}
	}

	//---- Initialization methods.

	@Override
	protected void cleanUp()
	{
		lineHandle.dispose();
		calibrationTab.releasePanel();
		triangles.dispose();
		legendLabel.dispose();
		resizeHandles.dispose();
		super.cleanUp();
	}

	@Override
	protected Set<Widget> getAddedNodes()
	{
		Set<Widget> result = Sets.newHashSet();
		result.add(lineHandle);
		result.add(triangles);
		result.add(legendLabel);
		result.add(resizeHandles);
		return result;
	}

	protected CalibrationTab getCalibrationTab()
	{
		return calibrationTab;
	}

	@Override
	protected void logAccepted(String legend)
	{
		ShimCorrection model = getCurrentModel();
		super.logAccepted(model.describe());
		// The pending undo uses lineIndex, so it refers to the effect's place in the list or to an
		// appended new effect when negative.
		setPendingUndo(new RDEffectCommand(getApp(), model, lineIndex));
	}
	
	@Override
	protected void onStateChanged()
	{
		super.onStateChanged();
		// Arrow keys are nudges only while the tool is active; collectModules uninstalls them.
		KeyNudge.install(getApp(), getApp().getProcessorView(),
			(app, k) -> new ArrowKeyNudge(ScLineTool.this, k));
		setLegendVisible(false);

		// Zoom to a region around the peak center
		double center = getCurrentModel().getPosition();
		double margin = 1.5 * getCurrentModel().getRange();
		Spectrum2 spectrum = getApp().getOverlayLinesTab().getSpectrum();
		int pointCount = spectrum.pointCount();
		// The zoom window is the centre plus or minus 1.5 ranges as fractions of the point count;
		// centre 500, range 20 and 1000 points give 0.47 to 0.53.
		double start = (center - margin) / pointCount;
		double end = (center + margin) / pointCount;
		PhSample range = new PhSample(start, end, 0.0, 1.0);
		getApp().getProcessorView().getZoomModel().applyZoomRange(range, null, false);
		getApp().execute(new AutoZoomAction(getApp(), null));
	}
	
	@Override
	protected void collectModules()
	{
		// The legend entry is removed again when the tool is collected, reversing onStateChanged.
		setLegendVisible(true);
		KeyNudge.uninstall(getApp().getProcessorView());
		super.collectModules();
	}

	@Override
	protected Iterable<Double> getZoomPoints()
	{
		return ImmutableList.of(getCurrentModel().getPosition());
	}
	
	private void setLegendVisible(boolean isPreview)
	{
		LegendModel legend = getApp().getOverlayLinesTab().getLegend();
		final LineId id = LineId.PROC_TOOL_LINE_ID;

		// A true argument removes the tool's line from the legend; false adds it once, so repeated
		// calls do not duplicate it.
		if (isPreview)
		{
			if (legend.contains(id))
			{
				legend.remove(id);
				getApp().getOverlayLinesTab().setLine((Object) null);
			}
		}
		else if (!legend.contains(id))
		{
			legend.add(id, LegendHost.placeholder, 
				Messages.legendSCLineLabelText$,
				Messages.legendSCLineDescText$,
				Color.BLACK, null);
			getApp().getOverlayLinesTab().setLine(LineId.PROC_TOOL_LINE_ID);
		}
	}
	
	//---- Model changes.

	@Override protected void onModelChanged()
	{
		// Each widget is refreshed from the new model, the resize handles by recomputing their
		// edge values.
		calibrationTab.updateFromModel();
		lineHandle.refreshFromModel();
		triangles.refreshFromModel();
		legendLabel.refreshFromModel();
		resizeHandles.refreshFromModel();
		setLegendVisible(false);

		getApp().getOverview().updateMirror(false);
	}

	@Override protected ModuletButtons createButtons()
	{
		return getCalibrationTab();
	}
}
