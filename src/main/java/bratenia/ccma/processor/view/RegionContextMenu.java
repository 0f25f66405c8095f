package bratenia.ccma.processor.view;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.a.c.c.selection.RegionSelectionWidget;
import bratenia.ccma.overlay.RescaleOverlayCommand;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.adjust.command.StatisticsReportCommand;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;

/**
 * This is the context menu of the region selection widget.
 */
final class RegionContextMenu extends RegionSelectionWidget.RegionSelectionMenu
{
    /**
     * The model that is associated with this context menu.
     */
    private final ProcessorModule processor;

    /**
     * Autofit menu item for selected region.
     */
    private final ActionMenuItem autofitItem;
    /**
     * Statistics menu item for selected region.
     */
    private final ActionMenuItem statisticsItem;

    /**
     * Constructs a new instance for the given model.
     * @param processor the model for the overlay, as required by the parent
     */
    public RegionContextMenu(final ProcessorModule processor)
    {
        super(processor);

        this.processor = processor;
        
        // Build the actions behind the menu items.
        final Action rescaleAction = ActionBuilder.builder()
            .text(ProfilerMessages.rescaleSelRegPopupMenuLocFilterText$)
            .graphicFromPath("/graphics/icons/profiler/24x24/autofit.png")
            .onAction(event -> processor.execute(new RescaleOverlayCommand(processor, 
                processor.getOverlayLinesTab().getFrequencyRange(Unit.PPM))))
            .create();
        
        final Action statisticsAction = ActionBuilder.builder()
            .text(ProfilerMessages.statsSelRegPopupMenuLocFilterText$)
            .graphicFromPath("/graphics/icons/common/24x24/statistics.png")
            .onAction(event -> processor.execute(new StatisticsReportCommand(processor)))
            .create();
        
        autofitItem = new ActionMenuItem(rescaleAction);
        statisticsItem = new ActionMenuItem(statisticsAction);
    }
    
    @Override
    protected boolean populateItems(final Node node)
    {
        // The parent items come first and the two region items are appended after them on each
        // populate.
        final boolean result = super.populateItems(node);
        final List<MenuItem> items = getItems();

        items.add(autofitItem);
        items.add(statisticsItem);

        assert processor.getOverlayLinesTab().getXScale() != null;
        // Autofit is disabled when the selection has zero or negative size; statistics stays
        // enabled.
        autofitItem.setDisable(processor.getOverlayLinesTab().selectedRegionIn(Unit.PTS).length() <= 0);
        
        return result;
    }
    
}
