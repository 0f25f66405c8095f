/*
 * Popup menu that shows three zoom actions taken from the graph's toolbar, rebuilt each time it is
 * populated. setUp and tearDown are empty, so construction only checks and stores the graph.
 */
package bratenia.ccma.graph.canvas;

import bratenia.ccma.controls.menus.ColorPalettePopup;

import com.google.common.base.Preconditions;

import javafx.scene.Node;

public class ZoomMenu extends ColorPalettePopup
{
    private final ChartContext graph;



    public ZoomMenu(ChartContext graph)
    {
        Preconditions.checkArgument(graph != null);
        this.graph = graph;
        setUp();
    }



    public void dispose()
    {
        tearDown();
    }



    private void setUp()
    {}



    private void tearDown()
    {}



    @Override
    protected boolean populateItems(Node anchor)
    {
        // Clearing first keeps repeated calls from stacking duplicate items before the toolbar's
        // own Action objects are added.
        getItems().clear();

        GraphToolbar toolbar = graph.getToolbar();
        addAction(toolbar.zoomOutFullyAction);
        addAction(toolbar.autoVerticalZoomAction);
        addAction(toolbar.setZoomAction);

        return super.populateItems(anchor);
    }
}
