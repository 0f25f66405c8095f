/*
 * Context menu for a selected region in the Profiler window. The constructor builds every item and
 * its action once. populateItems appends them after the base class items, then enables or disables
 * them from the current metaprofile and compound selection. Region-based actions read the selected
 * region in ppm when clicked and hand a task or command to the host for execution, so they act on
 * the region as it is at click time.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.a.c.c.selection.RegionSelectionWidget;
import bratenia.ccma.overlay.RescaleOverlayCommand;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.tasks.RangeLabelTask;
import bratenia.ccma.tasks.WaitForCacheTask;
import bratenia.ccma.adjust.command.StatisticsReportCommand;
import bratenia.ccma.fit.ops.LinearFitCommand;
import bratenia.ccma.fit.ops.SnapTask;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.image.ImageView;

import static bratenia.ccma.profiler.ProfilerMessages.*;

/**
 * Popup menu for selected regions in the Profiler.
 */
final class RegionPopupMenu extends RegionSelectionWidget.RegionSelectionMenu
{
    private final ProfilerWindow host;
    private final ActionMenuItem selectedRegionItem = new ActionMenuItem();
    private final ActionMenuItem addSelectedRegionItem = new ActionMenuItem();
    private final DisableableMenu snapMenu = new DisableableMenu(
            findAndSnapSelRegPopupMenuLocFilterText$);
    private final DisableableMenu fitMenu = new DisableableMenu(fitConcSelRegPopupMenuLocFilterText$);

    //The actual menu items.
    private final ActionMenuItem snapOnLineItem, snapOnSubLineItem, fitItem, fitNoGuiItem,
            rescaleItem, statsItem;

    /**
     * Basic constructor. Sets up the current two location filtering menu items with icon images.
     */
    public RegionPopupMenu(final ProfilerWindow host)
    {
        super(host);
        this.host = host;
        selectedRegionItem.setGraphic(new ImageView(LocationFilterMenu.locationFilterIcon));
        // The region is read when the item is chosen, not when the menu is built.
        selectedRegionItem.setOnAction((ActionEvent evt) ->
        {
            final RangeLabelTask rlt2 = new RangeLabelTask(host, host.getModel().selectedRegionIn(Unit.PPM), true);
            host.execute(rlt2);
        });
        selectedRegionItem.setText(selectedRegionPopupMenuLocFilterText$);

        addSelectedRegionItem.setGraphic(new ImageView(LocationFilterMenu.locationFilterIcon));
        addSelectedRegionItem.setOnAction((ActionEvent evt) ->
        {
            // Same task as the item above, differing only by one extra true argument.
            final RangeLabelTask rlt2 = new RangeLabelTask(host, host.getModel().selectedRegionIn(Unit.PPM), true,
                    true);
            host.execute(rlt2);
        });
        addSelectedRegionItem.setText(addSelectedRegionPopupMenuLocFilterText$);

        //Action definitions.
        final Action snapOnLineAction = ActionBuilder.builder().text(
                snapOnLineSelRegPopupMenuLocFilterText$).graphicFromPath(
                        "/graphics/icons/profiler/24x24/snapCompound.png").onAction(
        event ->
        {
            // The final flag is false here and true in the sub-line action; otherwise the two snap
            // actions are identical.
            host.execute(SnapTask.createForRegion(host, host.getModel().selectedRegionIn(Unit.PPM), false));
        }).create();
        final Action snapOnSubLineAction = ActionBuilder.builder().text(
                snapOnSubLineSelRegPopupMenuLocFilterText$).graphicFromPath(
                        "/graphics/icons/profiler/24x24/snapCompound.png").onAction(
        event ->
        {
            host.execute(SnapTask.createForRegion(host, host.getModel().selectedRegionIn(Unit.PPM), true));
        }).create();
        final Action fitAction = ActionBuilder.builder().text(fitConcentrationsMenuName$).
                graphicFromPath("/graphics/icons/profiler/24x24/autofit.png").onAction(
                event ->
                {
                    // The fit command is wrapped in a WaitForCacheTask rather than executed
                    // directly; the no-GUI variant differs only in being built with
                    // createWithOptions.
                    final WaitForCacheTask task = new WaitForCacheTask(host, LinearFitCommand.create(host));
                    host.execute(task);
                }).create();
        final Action fitNoGuiAction = ActionBuilder.builder().text(fitConcentrationsNoGUIMenuName$).
                graphicFromPath("/graphics/icons/profiler/24x24/autofit.png").onAction(
                event ->
                {
                    final WaitForCacheTask task = new WaitForCacheTask(host,
                            LinearFitCommand.createWithOptions(host));
                    host.execute(task);
                }).create();

        final Action rescaleAction = ActionBuilder.builder().text(rescaleSelRegPopupMenuLocFilterText$).
                graphicFromPath("/graphics/icons/profiler/24x24/autofit.png").onAction(
                event ->
                {
                    // Unlike the fit and statistics commands, rescaling is given the selected
                    // region in ppm.
                    final RescaleOverlayCommand command = new RescaleOverlayCommand(host,
                            host.getModel().selectedRegionIn(Unit.PPM));
                    host.execute(command);
                }).create();

        final Action statsAction = ActionBuilder.builder().text(statsSelRegPopupMenuLocFilterText$).
                graphicFromPath("/graphics/icons/common/24x24/statistics.png").onAction(
                event ->
                {
                    // Built from the host alone, with no region argument passed.
                    final StatisticsReportCommand statistics = new StatisticsReportCommand(host);
                    host.execute(statistics);
                }).create();

        //Action member definitions (item 1 of 2).
        snapOnLineItem = new ActionMenuItem(snapOnLineAction);
        snapOnSubLineItem = new ActionMenuItem(snapOnSubLineAction);
        fitItem = new ActionMenuItem(fitAction);
        fitNoGuiItem = new ActionMenuItem(fitNoGuiAction);
        rescaleItem = new ActionMenuItem(rescaleAction);
        statsItem = new ActionMenuItem(statsAction);

        //Action member definitions (item 2 of 2).
        snapMenu.getItems().setAll(snapOnLineItem, snapOnSubLineItem);
        fitMenu.getItems().setAll(fitItem, fitNoGuiItem);
    }

    /**
     * Add all menu items to this popup and then disable the ones that do not apply.
     */
    @Override
    protected boolean populateItems(Node targetNode)
    {
        // Base class items come first and this menu's entries are appended after them; the base
        // result is returned unchanged.
        boolean result = super.populateItems(targetNode);

        getItems().add(snapMenu);
        getItems().add(fitMenu);
        getItems().add(selectedRegionItem);
        getItems().add(addSelectedRegionItem);
        getItems().add(rescaleItem);
        getItems().add(statsItem);

        final MetaProfile profile = host.getModel().getMetaProfile();
        // The profile may be null; a missing profile counts as having no concentrations.
        assert host.getModel().getSpectrum() != null;
        // A null profile is treated like one with no concentrations, and filtering by region needs
        // a profile.
        selectedRegionItem.setDisable(profile == null);
        // Snap stays enabled if the profile has concentrations or at least one compound is
        // selected; it is disabled only when both are missing.
        snapMenu.setDisable((profile == null || profile.getConcs().size() <= 0) &&
            host.getModel().getSelectedCompounds().size() <= 0);
        // Fitting needs at least one concentration in the profile.
        fitMenu.setDisable(profile == null || profile.getConcs().size() <= 0);
        // Rescaling needs at least one selected compound.
        rescaleItem.setDisable(host.getModel().getSelectedCompounds().size() <= 0);

        return result;
    }
}
