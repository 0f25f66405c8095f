package bratenia.ccma.a.c.c.selection;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.node.StyledGraphNode;
import bratenia.ccma.spectrum.range.RangeDragTool;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.MouseHandler;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

//******************************************************************
/**
 * Draggable, styled, widget for graphically indicating the currently
 * selected region.<br>
 */
//******************************************************************
public class RegionSelectionWidget extends RangeDragTool
{
    /** event bus listener for changes in the spectrum and the region selection */
    private StateListener modeListener;
    /** listener for changes in the canvas sample */
    private ChangeListener<PhSample> selectionChangeListener;
    /** event handler for clicks on the canvas outside of any node */
    private MouseHandler onMouseClickedZoomRegion;
    /** event handler for double-left and middle clicks of a selected region */
    private MouseHandler onMouseClickedZoomData;

    /***************************************************************
     * Public constructor for the class
     *
     * @param context ChartContext instance for the chart this widget is added to
     */
    public RegionSelectionWidget(ChartContext context)
    {
        // The context menu is set up before the listeners, so it is in place when the first
        // listener callback arrives.
        super(context);

        // Set widget appearance
        setFillLevel(StyledGraphNode.FillLevel.MED_ALPHA);
        setStyleFlags(StyledGraphNode.StyleFlag.THICK);
        setId("region-selection-rects");

        // The menu holds the chart context and reads its settings every time it opens, so it
        // always reflects the current region.
        setContextMenu(new RegionSelectionMenu(context));

        // Set listeners
        installListeners();
    }

    /***************************************************************
     * {@inheritDoc}
     */
    @Override
    public void dispose()
    {
        // Detaching the menu first keeps it from being opened while the listeners are being
        // removed.
        setContextMenu(null);

        // Every listener is removed before the base class disposes, so none of them runs against a
        // widget that is half torn down.
        removeListeners();
        super.dispose();
    }

    /***************************************************************
     * Installs listeners for this class
     */
    private void installListeners()
    {
        final GraphSettings settings = getEventBus();
        final GraphCanvas canvas = getView();

        // Only the SPECTRUM and SELECT_REGION_MODE kinds change state here. SELECTED_REGION
        // changes just fall through to the redraw below.
        modeListener = kind ->
            {
                if (GraphSettings.ChangeKind.SELECT_REGION_MODE.equals(kind))
                {
                    if (settings.isRegionMode())
                    {
                        // Entering region mode always starts with no region selected.
                        settings.setSelectedRegion(null, null);
                    }
                    else
                    {
                        // Leaving region mode keeps the current region unless a drag is still in
                        // progress.
                        if (isPressed())
                        {
                            // the mouse is still down; reset the selected region
                            settings.setSelectedRegion(null, null);
                        }
                    }
                }
                else if (GraphSettings.ChangeKind.SPECTRUM.equals(kind))
                {
                    // A new spectrum invalidates the region in points, so the region is cleared
                    // and region mode is left.
                    settings.setSelectedRegion(null, null);
                    settings.setRegionMode(false);
                }
                // The redraw runs for all three kinds. updateContent rebuilds the drawn ranges
                // from the selected region.
                requestRefresh();
            };
        // Adding SELECTED_REGION to this list is what keeps the drawn rectangle in step with
        // region changes made elsewhere.
        settings.addStateListener(modeListener, GraphSettings.ChangeKind.SPECTRUM, GraphSettings.ChangeKind.SELECT_REGION_MODE, GraphSettings.ChangeKind.SELECTED_REGION);

        selectionChangeListener = (observable, oldValue, newValue) ->
            {
                // When the sample changes, a region that is only partly dragged is dropped. A
                // finished region is left as it is.
                if (isPressed())
                {
                    // a drag is in progress; reset the selected region and leave region mode
                    settings.setSelectedRegion(null, null);
                    settings.setRegionMode(false);
                }
            };
        getView().getZoomModel().zoomProperty().addListener(selectionChangeListener);

        // a click on empty canvas space clears the region; a double click enters region mode
        onMouseClickedZoomRegion = event ->
            {
                // isStillSincePress filters out clicks that end a drag, so finishing a drag never
                // clears the region it just made.
                if (    event.getButton() == MouseButton.PRIMARY
                    && event.isStillSincePress())
                {
                    // Clicks that land on any graph node are left for that node to handle.
                    if (getView().widgetAt(event,false) == null)
                    {
                        // Region mode is entered only by a double click, only when it is enabled,
                        // and only when it is currently off. Every other click on empty space
                        // clears the region.
                        if (    !settings.isRegionMode()
                            &&  event.getClickCount() == 2
                            &&  settings.isRegionModeEnabled())
                        {
                            settings.setSelectedRegion(null, null);
                            settings.setRegionMode(true);
                        }
                        else
                        {
                            // leave region mode and clear the selection
                            settings.setRegionMode(false);
                            settings.setSelectedRegion(null, null);
                        }
                        // The event is consumed here so that no other canvas handler also reacts
                        // to this empty-space click.
                        event.consume();
                    }
                }
            };
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, onMouseClickedZoomRegion);

        // run a region task on a double-left or middle click of the region
        onMouseClickedZoomData = event ->
        {
            // A double left click with a region present runs SelectRegionFromDragTask.
            boolean clearRegionWzd  =   getRanges() != null
                            &&  event.getClickCount() == 2
                            &&  event.getButton() == MouseButton.PRIMARY;

            // A single middle click with a region present runs SelectRegionTask.
            boolean showWizard  =   getRanges() != null
                            &&  event.getClickCount() == 1
                            &&  event.getButton() == MouseButton.MIDDLE;

            final ChartContext context = getContext();
            if (clearRegionWzd)
            {
                // These asserts state the expected preconditions. They are only checked when the
                // JVM runs with assertions enabled.
                assert(!isPressed());
                assert(getEventBus().selectedRegionIn(Unit.PTS) != null);

                context.execute(new SelectRegionFromDragTask(getContext(), true));
                event.consume();
            }
            else
            if (showWizard)
            {
                assert(!isPressed());
                assert(getEventBus().selectedRegionIn(Unit.PTS) != null);

                context.execute(new SelectRegionTask(context));
                event.consume();
            }
        };
        // This handler is the widget's own click handler, so it only fires for clicks on the
        // region rectangles. Clicks on empty canvas go to the canvas handler above.
        setOnMouseClicked(onMouseClickedZoomData);
    }

    /***************************************************************
     * Removes listeners for this class
     */
    private void removeListeners()
    {
        // Each removal here must match one registration in installListeners, using the same stored
        // instance.
        final GraphCanvas canvas = getView();

        getEventBus().removeStateListener(modeListener);
        canvas.getZoomModel().zoomProperty().removeListener(selectionChangeListener);
        canvas.removeEventHandler(MouseEvent.MOUSE_CLICKED, onMouseClickedZoomRegion);
        setOnMouseClicked(null);
    }

    /***************************************************************
     * {@inheritDoc}
     */
    @Override
    protected void applyRange(List<DoubleRange> rects, boolean secondaryTarget, DragMode mode)
    {
        // only the first range is used as the selected region
        final DoubleRange freqRange = rects.isEmpty()
                                ? null
                                : rects.get(0);
        // An empty list clears the selected region. Any ranges after the first are dropped.
        getEventBus().setSelectedRegion(freqRange, Unit.PTS);
    }

    /***************************************************************
     * {@inheritDoc}
     */
    @Override
    protected void updateContent()
    {
        // mirror the selected region into the drawn ranges
        final DoubleRange range = getEventBus().selectedRegionIn(Unit.PTS);
        // The event bus holds the authoritative region. The drawn ranges are always replaced from
        // it, never edited in place.
        if (range == null)
        {
            getRanges().clear();
        }
        else
        {
            getRanges().setAll(ImmutableList.of(range));
        }
        // The ranges are set before super.updateContent, so the base class draws the current
        // region.
        super.updateContent();
    }

    /***************************************************************
     * Is the region selection widget of the canvas pressed? If yes, return TRUE.
     *
     * @param canvas current active canvas
     * @return boolean TRUE if the region selection widget is pressed
     */
    public static final boolean isSelectionPressed(GraphCanvas canvas)
    {
        // This returns false when the canvas is null or has no widget with this id.
        boolean result = false;
        if (canvas != null)
        {
            // The lookup relies on the id set in the constructor, "region-selection-rects".
            if (canvas.lookup("#region-selection-rects") instanceof RegionSelectionWidget rw)
            {
                result = rw.isPressed();
            }
        }
        return result;
    }

    //******************************************************************
    //
    //  RegionSelectionMenu
    //
    /**
     * Context menu for the selected region
     */
    //******************************************************************
    public static class RegionSelectionMenu extends ColorPalettePopup
    {
        /** the owner of this menu (used to get the associated graph settings) */
        private final ChartContext owner;

        /** menu item for the auto zoom action */
        private final ActionMenuItem rectItem;

        /** menu item for the expand action */
        private final ActionMenuItem ellipseItem;

        //****************************************************************************
        /**
         * Constructs a new RegionSelectionMenu. */
        /*
         ****************************************************************************/
        public RegionSelectionMenu(ChartContext owner)
        {
            // A null owner is rejected here with IllegalArgumentException, before any toolbar
            // lookup.
            Preconditions.checkArgument(owner != null);
            this.owner = owner;

            // Both menu items wrap toolbar actions, so they share their enabled state with the
            // toolbar.
            GraphToolbar toolbar = this.owner.getToolbar();
            this.rectItem = new ActionMenuItem(toolbar.autoZoomSelectedRegionAction);
            this.ellipseItem = new ActionMenuItem(toolbar.expandSelectedRegionAction);
        }

        /**
         * The items are rebuilt on each opening. The return value says whether the menu is shown
         * at all: selection must be enabled, a spectrum must be loaded, and a region must be
         * selected.
         */
        @Override
        protected boolean populateItems(Node node)
        {
            final GraphSettings settings = owner.getSettings();
            getItems().clear();

            getItems().add(rectItem);
            getItems().add(ellipseItem);

            return  settings.isRegionModeEnabled()
                &&  settings.getSpectrum() != null
                &&  settings.selectedRegionIn(Unit.PTS) != null;
        }
    }

}
