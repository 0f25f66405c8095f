package bratenia.ccma.f.regiondelete;

import bratenia.ccma.graph.node.StyledGraphNode.FillLevel;
import bratenia.ccma.graph.node.StyledGraphNode.StyleFlag;
import bratenia.ccma.spectrum.range.RangeDragTool;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.overlaylines.LineId;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The visual marker of the region removal tool within the graph
 * canvas.
 */
public class RegionRectLayer extends RangeDragTool
{
    private final RegionDeleteTool tool;
    private boolean updating = false;

    /**
     * Create the rectangle marker linked via the region delete tool.
     * @param tool binding modulet
     */
    public RegionRectLayer(RegionDeleteTool tool) 
    {
        super(tool.getApp());
        this.tool = tool;
        setStyleFlags(StyleFlag.THICK);
        setFillLevel(FillLevel.MED_ALPHA);
        setHighlighted(true);
        // Z order 51 places the rectangles below the phasing handle.
        WidgetPane.setZOrder(this, 51);
        setLineId(LineId.PROC_TOOL_LINE_ID);
        setId("rd-rects");
        syncRects();
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    @Override
    protected void applyRange(List<DoubleRange> range,
            boolean undoable, DragMode mode)
    {
        // The updating flag stops syncRects from echoing its own range change back as a new model.
        if (!updating) {
            DoubleRange value = range.isEmpty() ? null : range.get(0);
            assert(value != null);
            RegionDeletion rd = new RegionDeletion(value);
            tool.setModelUndoable(rd, undoable);
        }
    }

    /**
     * Update the drag range model to match the region deletion model.
     */
    void syncRects()
    {
        updating = true;
        DoubleRange region = tool.getCurrentModel().getRegion();
        // A null region leaves the layer with no rectangles.
        getRanges().setAll(region == null ? null : ImmutableList.of(region));
        updating = false;
    }
}
