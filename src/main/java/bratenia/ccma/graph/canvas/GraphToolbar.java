/*
 * Builds the graph view's toolbar actions: zooming, view-slot recall, region selection, gridlines,
 * overview, axis units and value systems, export, and clipboard copy. Each action's handler builds
 * a task object and passes it to context.execute. Enabled states are recomputed in one place,
 * onStateChanged, which reads the canvas size, the zoom controller and the graph settings.
 * collectModules hooks that refresh to zoom changes, to three settings change kinds and to canvas
 * size changes. dispose detaches those same listener instances before the base class disposes.
 */
package bratenia.ccma.graph.canvas;

import static bratenia.ccma.ui.action.ActionBuilder.builder;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.files.FileNavigator;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.a.c.c.axis.RefreshTask;
import bratenia.ccma.a.c.c.axis.UpdateTask;
import bratenia.ccma.core.view.graph.export.CopyGraphToClipboardTask;
import bratenia.ccma.export.graph.GraphExportTask;
import bratenia.ccma.chart.gridlines.GridlinesToggle;
import bratenia.ccma.graph.zoom.ToggleTask;
import bratenia.ccma.a.c.c.selection.SelectRegionFromDragTask;
import bratenia.ccma.a.c.c.selection.SelectRegionTask;
import bratenia.ccma.a.c.c.selection.ToggleRegionAction;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.ccma.core.view.graph.zoom.action.RedoZoomAction;
import bratenia.ccma.core.view.graph.zoom.action.SetZoomAction;
import bratenia.ccma.core.view.graph.zoom.action.UndoZoomAction;
import bratenia.ccma.core.view.graph.zoom.action.ZoomOutFullyAction;
import bratenia.ccma.core.view.graph.zoom.action.ZoomStepAction;
import bratenia.ccma.zoom.action.ZoomToClusterAction;
import bratenia.ccma.zoom.action.ZoomViewSlotAction;
import bratenia.ccma.core.view.module.ModuleAction;
import bratenia.ccma.module.ModuleState;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;

public class GraphToolbar extends FileNavigator
{
    /**
     * Toggle action for region-selection mode. Its label and icon follow the settings rather than
     * its own clicks.
     */
    public static class SelectRegionModeAction extends ModuleAction
    {
        /**
         * The icons are static, so they are loaded once when the class is first used and are
         * shared by all instances.
         */
        private static final Image startIcon = ImageUtils.loadImage("/graphics/icons/common/graph/24x24/start.select.region.mode.png");
        private static final Image stopIcon = ImageUtils.loadImage("/graphics/icons/common/graph/24x24/stop.select.region.mode.png");

        public SelectRegionModeAction(ChartContext context)
        {
            super(context, GraphSettings.ChangeKind.SELECT_REGION_MODE);
            setAccelerator(KeyCombination.valueOf(CommonMessages.selectRegionActionHotKey$));
            // bindSetting ties updateState to this change kind, so the text and graphic switch
            // whenever region mode changes, not only when this action fires.
            bindSetting(context.getSettings(), GraphSettings.ChangeKind.SELECT_REGION_MODE);

            addActionHandler(event ->
            {
                // The handler only hands a ToggleRegionAction to context.execute. It never changes
                // its own text or icon here.
                context.execute(new ToggleRegionAction(context));
            });
        }


        @Override
        protected void updateState(ModuleState state, Object value)
        {
            // The state is cast to GraphSettings, so any other ModuleState passed in throws
            // ClassCastException.
            if (((GraphSettings)state).isRegionMode())
            {
                // While region mode is on, the action offers to turn it off, so it shows the
                // disable text with the stop icon. Otherwise it shows the enable text with the
                // start icon.
                setText(CommonMessages.selectRegionDisableActionName$);
                setGraphic(stopIcon);
            }
            else
            {
                setText(CommonMessages.selectRegionEnableActionName$);
                setGraphic(startIcon);
            }
        }
    }

    /**
     * Starts null and is set in the constructor. The handler lambdas below read this field when
     * they fire, not when they are built, so they see the assigned context even though field
     * initializers run before the constructor body.
     */
    private ChartContext context = null;

    /**
     * Like the other actions here, this one only builds a task and passes it to context.execute.
     * Whether it can be clicked is decided in onStateChanged, here by active plus the zoom
     * controller's undo history.
     */
    public final Action undoZoomAction =
            builder().text(CommonMessages.undoZoomActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/undo.zoom.png")
            .acceleratorFromText(CommonMessages.undoZoomActionHotKey$)
            .onAction(event ->
            {
                context.execute(new UndoZoomAction(context.getCanvas()));
            }).create();

    public final Action redoZoomAction =
            builder().text(CommonMessages.redoZoomActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/redo.zoom.png")
            .acceleratorFromText(CommonMessages.redoZoomActionHotKey$)
            .onAction(event ->
            {
                context.execute(new RedoZoomAction(context.getCanvas()));
            }).create();

    public final Action zoomOutFullyAction =
            builder().text(CommonMessages.zoomOutFullyActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/zoom.out.png")
            .acceleratorFromText(CommonMessages.zoomOutFullyActionHotKey$)
            .onAction(event ->
            {
                context.execute(new ZoomOutFullyAction(context.getCanvas()));
            }).create();

    /**
     * The five recall actions differ only in label, icon, accelerator (shortcut+1 to shortcut+5)
     * and the slot number 1 to 5 passed to ZoomViewSlotAction. All five are enabled by active
     * alone.
     */
    public final Action recallViewSetting1Action =
            builder().text("Recall View Setting 1")
            .graphicFromPath("/graphics/icons/common/graph/24x24/camera1.png")
            .acceleratorFromText("shortcut+1")
            .onAction(event ->
            {
                context.execute(new ZoomViewSlotAction(context, 1, false));
            }).create();

    public final Action recallViewSetting2Action =
            builder().text("Recall View Setting 2")
            .graphicFromPath("/graphics/icons/common/graph/24x24/camera2.png")
            .acceleratorFromText("shortcut+2")
            .onAction(event ->
            {
                context.execute(new ZoomViewSlotAction(context, 2, false));
            }).create();

    public final Action recallViewSetting3Action =
            builder().text("Recall View Setting 3")
            .graphicFromPath("/graphics/icons/common/graph/24x24/camera3.png")
            .acceleratorFromText("shortcut+3")
            .onAction(event ->
            {
                context.execute(new ZoomViewSlotAction(context, 3, false));
            }).create();

    public final Action recallViewSetting4Action =
            builder().text("Recall View Setting 4")
            .graphicFromPath("/graphics/icons/common/graph/24x24/camera4.png")
            .acceleratorFromText("shortcut+4")
            .onAction(event ->
            {
                context.execute(new ZoomViewSlotAction(context, 4, false));
            }).create();

    public final Action recallViewSetting5Action =
            builder().text("Recall View Setting 5")
            .graphicFromPath("/graphics/icons/common/graph/24x24/camera5.png")
            .acceleratorFromText("shortcut+5")
            .onAction(event ->
            {
                context.execute(new ZoomViewSlotAction(context, 5, false));
            }).create();

    /**
     * The four step actions pass two flags to ZoomStepAction: the first is true for increase and
     * the second is true for vertical. So vertical increase is (true, true) and horizontal
     * decrease is (false, false). onStateChanged checks ZoomStepAction.canZoom with the same pair.
     */
    public final Action verticalZoomIncreaseAction =
            builder().text(CommonMessages.verticalZoomIncreaseActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/increase.vertical.zoom.png")
            .acceleratorFromText(CommonMessages.verticalZoomIncreaseActionHotKey$)
            .onAction(event ->
            {
                context.execute(new ZoomStepAction(context.getCanvas(), true, true));
            }).create();

    public final Action verticalZoomDecreaseAction =
            builder().text(CommonMessages.verticalZoomDecreaseActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/decrease.vertical.zoom.png")
            .acceleratorFromText(CommonMessages.verticalZoomDecreaseActionHotKey$)
            .onAction(event ->
            {
                context.execute(new ZoomStepAction(context.getCanvas(), false, true));
            }).create();

    public final Action horizontalZoomIncreaseAction =
            builder().text(CommonMessages.horizontalZoomIncreaseActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/increase.horizontal.zoom.png")
            .acceleratorFromText(CommonMessages.horizontalZoomIncreaseActionHotKey$)
            .onAction(event ->
            {
                context.execute(new ZoomStepAction(context.getCanvas(), true, false));
            }).create();

    public final Action horizontalZoomDecreaseAction =
            builder().text(CommonMessages.horizontalZoomDecreaseActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/decrease.horizontal.zoom.png")
            .acceleratorFromText(CommonMessages.horizontalZoomDecreaseActionHotKey$)
            .onAction(event ->
            {
                context.execute(new ZoomStepAction(context.getCanvas(), false, false));
            }).create();

    /**
     * Enabled only when active and the zoom controller is not already at full zoom, the same rule
     * as zoom out fully.
     */
    public final Action autoVerticalZoomAction =
            builder().text(CommonMessages.autoVerticalZoomActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/auto.vertical.zoom.png")
            .acceleratorFromText(CommonMessages.autoVerticalZoomActionHotKey$)
            .onAction(event ->
            {
                context.execute(new AutoZoomAction(context, null));
            }).create();

    public final Action setZoomAction =
            builder().text(CommonMessages.setZoomActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/set.zoom.png")
            .onAction(event ->
            {
                context.execute(new SetZoomAction(context));
            }).create();

    /**
     * This action and the next need a selected region. onStateChanged enables them only when
     * settings.selectedRegionIn(Unit.PTS) is non-null.
     */
    public final Action expandSelectedRegionAction =
            builder().text(CommonMessages.expandSelectedRegionActionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/expand.selected.region.png")
            .onAction(event ->
            {
                context.execute(new SelectRegionFromDragTask(context, true));
            }).create();

    public final Action autoZoomSelectedRegionAction =
            builder().text(CommonMessages.autoZoomSelectedRegionName$)
            .graphicFromPath("/graphics/icons/common/graph/24x24/autozoom.selected.region.png")
            .onAction(event ->
            {
                context.execute(new SelectRegionTask(context));
            }).create();

    public final Action zoomToClusterNextAction =
            builder().text(CommonMessages.zoomToClusterNextName$)
            .graphicFromPath("/graphics/icons/common/24x24/next.png")
            .acceleratorFromText(CommonMessages.zoomToClusterNextHotKey$)
            .onAction(event ->
            {
                context.execute(new ZoomToClusterAction(context, true));
            }).create();

    public final Action zoomToClusterPrevAction =
            builder().text(CommonMessages.zoomToClusterPrevName$)
            .graphicFromPath("/graphics/icons/common/24x24/previous.png")
            .acceleratorFromText(CommonMessages.zoomToClusterPrevHotKey$)
            .onAction(event ->
            {
                context.execute(new ZoomToClusterAction(context, false));
            }).create();

    public final Action toggleGridlinesAction =
        builder().text(CommonMessages.toggleGridlinesActionName$)
            .acceleratorFromText(CommonMessages.toggleGridlinesHotkey$)
            .onAction(event -> { context.execute(new GridlinesToggle(context)); })
            .create();

    /**
     * Final but assigned in the constructor. SelectRegionModeAction calls context.getSettings()
     * while it is being built, and context is still null during field initialization.
     */
    public final Action selectRegionModeAction;

    public final Action graphOverviewAction = builder().text(CommonMessages.graphOverviewActionName$)
            .onAction(event -> {context.execute(new ToggleTask(context));}).create();

    /**
     * The three unit actions pass the settings and a Unit to UpdateTask. They need only visible,
     * not a loaded spectrum.
     */
    public final Action ppmUnitsAction = builder().text(Unit.PPM.getLabel())
            .onAction(event -> {context.execute(new UpdateTask(context.getSettings(), Unit.PPM));}).create();

    public final Action hzUnitsAction = builder().text(Unit.HZ.getLabel())
            .onAction(event -> {context.execute(new UpdateTask(context.getSettings(), Unit.HZ));}).create();

    public final Action ptsUnitsAction = builder().text(Unit.PTS.getLabel())
            .onAction(event -> {context.execute(new UpdateTask(context.getSettings(), Unit.PTS));}).create();

    /**
     * The three value-system actions pass the settings and a UnitSystem to RefreshTask, and are
     * likewise enabled by visible alone.
     */
    public final Action siValueAction = builder().text(UnitSystem.SI.getLabel())
            .onAction(event -> {context.execute(new RefreshTask(context.getSettings(), UnitSystem.SI));}).create();

    public final Action niValueAction = builder().text(UnitSystem.NI.getLabel())
            .onAction(event -> {context.execute(new RefreshTask(context.getSettings(), UnitSystem.NI));}).create();

    public final Action ptsValueAction = builder().text(UnitSystem.PTS.getLabel())
            .onAction(event -> {context.execute(new RefreshTask(context.getSettings(), UnitSystem.PTS));}).create();

    /**
     * Export and copy need active, and are also disabled while the canvas has zero width or
     * height.
     */
    public final Action exportGraphAction = builder().text(CommonMessages.exportGraphActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/export.graph.png")
            .onAction(event -> {context.execute(new GraphExportTask(context));}).create();

    public final Action copyGraphToClipboardAction = builder().text(CommonMessages.copyGraphToClipboardActionName$)
            .graphicFromPath("/graphics/icons/common/24x24/copy.graph.png")
            .onAction(event -> {context.execute(new CopyGraphToClipboardTask(context));}).create();

    /**
     * The three listeners are kept in fields so dispose can remove the very instances that
     * collectModules added. A freshly built lambda would not match and would leave the originals
     * attached.
     */
    private InvalidationListener modelListener = null;
    private StateListener viewListener = null;
    private ChangeListener<Number> sizeListener = null;


    public GraphToolbar(FilesHost context)
    {
        super(context);
        // Must be assigned before the select-region action is built on the next line, because that
        // constructor reads it straight away.
        this.context = context;
        selectRegionModeAction = new SelectRegionModeAction(context);
    }



    /**
     * Listeners are attached after super.initialize. The first state refresh waits for whenReady,
     * so the canvas and settings it reads are in place.
     */
    @Override
    public void initialize()
    {
        super.initialize();
        collectModules();
        context.runWhenReady(this::onStateChanged);
    }


    @Override
    public void dispose()
    {
        // Detaches the zoom, settings and size listeners first, then lets the base class dispose.
        registerListeners();
        super.dispose();
    }


    /**
     * Attaches three listeners that all end in onStateChanged: one for zoom changes, one for
     * settings change kinds, and one for canvas size.
     */
    private void collectModules()
    {
        GraphCanvas canvas = context.getCanvas();

        modelListener = observable -> onStateChanged();
        ZoomController zoomController = canvas.getZoomModel();
        // A single InvalidationListener serves both zoom properties. onStateChanged rereads
        // everything itself, so the listener needs neither old nor new values.
        zoomController.zoomProperty().addListener(modelListener);
        zoomController.zoomActiveProperty().addListener(modelListener);

        viewListener = state -> onStateChanged();
        // viewListener is passed to settings.fire together with the region-mode,
        // region-mode-enabled and spectrum change kinds, so changes to those settings trigger a
        // refresh.
        context.getSettings().fire(viewListener,
            GraphSettings.ChangeKind.SELECT_REGION_MODE,
            GraphSettings.ChangeKind.SELECT_REGION_MODE_ENABLED,
            GraphSettings.ChangeKind.SPECTRUM);

        // Refreshes only when the canvas switches between empty and non-empty, not on every
        // resize. Since hidden starts false, going from 300 by 200 to 0 by 200 makes empty true
        // and refreshes once. A later height change to 150 leaves empty true and does nothing.
        // Widening back to 300 refreshes again.
        sizeListener = new ChangeListener<Number>()
        {
            private boolean hidden = false;
            private void onSizeChanged(ObservableValue<? extends Number> value,
                Number oldValue, Number newValue)
            {
                // Same test as sizeState in onStateChanged, so this listener fires whenever the
                // export and copy enablement can change.
                boolean empty = (canvas.getWidth() <= 0 || canvas.getHeight() <= 0);
                if (empty != hidden)
                {
                    onStateChanged(); // only when the canvas turns empty or non-empty
                    hidden = empty;
                }
            }

            @Override
            public void changed(ObservableValue<? extends Number> value, Number oldV, Number newV)
            {
                onSizeChanged(value, oldV, newV);
            }
        };

        // One listener watches both dimensions, because either one reaching zero makes the canvas
        // empty.
        canvas.widthProperty().addListener(sizeListener);
        canvas.heightProperty().addListener(sizeListener);
    }



    /**
     * Undoes collectModules: it removes modelListener from both zoom properties, gives
     * viewListener alone to settings.fire, and removes sizeListener from width and height.
     */
    private void registerListeners()
    {
        GraphCanvas canvas = context.getCanvas();

        ZoomController zoomController = canvas.getZoomModel();
        zoomController.zoomProperty().removeListener(modelListener);
        zoomController.zoomActiveProperty().removeListener(modelListener);

        context.getSettings().fire(viewListener);

        canvas.widthProperty().removeListener(sizeListener);
        canvas.heightProperty().removeListener(sizeListener);
    }



    /**
     * Recomputes the enabled state of every action. Here setEnabled(true) is applied when an
     * action is usable.
     */
    @Override
    protected void onStateChanged()
    {
        // The base class refreshes its own state before this class's actions are updated.
        super.onStateChanged();

        GraphCanvas canvas = context.getCanvas();
        GraphSettings settings = context.getSettings();
        ZoomController zoomController = canvas.getZoomModel();

        // visible needs the settings enabled and no zoom animation running, so every action gated
        // below greys out while an animation plays.
        boolean visible = settings.isEnabled() && !zoomController.isAnimating();

        // Some actions rely on a Spectrum being active which can be tested by
        // checking for a non-null spectrum in the settings.

        boolean active = visible && settings.getSpectrum() != null;

        // True when either dimension is zero or less. For example, a 0 by 200 canvas disables
        // export and copy even when active.
        boolean sizeState = (canvas.getWidth() <= 0 || canvas.getHeight() <= 0);

        // Region mode also needs the settings to permit it through isRegionModeEnabled.
        selectRegionModeAction.setEnabled(active && settings.isRegionModeEnabled());
        graphOverviewAction.setEnabled(visible);
        toggleGridlinesAction.setEnabled(active);
        copyGraphToClipboardAction.setEnabled(!sizeState && active);
        exportGraphAction.setEnabled(!sizeState && active);
        // Undo and redo are each enabled only when the zoom controller has history in that
        // direction.
        undoZoomAction.setEnabled(active && zoomController.hasUndoHistory());
        redoZoomAction.setEnabled(active && zoomController.hasRedoHistory());
        recallViewSetting1Action.setEnabled(active);
        recallViewSetting2Action.setEnabled(active);
        recallViewSetting3Action.setEnabled(active);
        recallViewSetting4Action.setEnabled(active);
        recallViewSetting5Action.setEnabled(active);
        zoomOutFullyAction.setEnabled(active && !zoomController.isFullZoom());
        // Each step action additionally asks ZoomStepAction.canZoom whether the canvas can still
        // zoom that way.
        verticalZoomIncreaseAction.setEnabled(active && ZoomStepAction.canZoom(canvas, true, true));
        verticalZoomDecreaseAction.setEnabled(active && ZoomStepAction.canZoom(canvas, false, true));
        horizontalZoomIncreaseAction.setEnabled(active && ZoomStepAction.canZoom(canvas, true, false));
        horizontalZoomDecreaseAction.setEnabled(active && ZoomStepAction.canZoom(canvas, false, false));
        autoVerticalZoomAction.setEnabled(active && !zoomController.isFullZoom());
        setZoomAction.setEnabled(active);
        // The unit and value-system choices need only visible, so they stay usable when no
        // spectrum is set.
        ppmUnitsAction.setEnabled(visible);
        hzUnitsAction.setEnabled(visible);
        ptsUnitsAction.setEnabled(visible);
        siValueAction.setEnabled(visible);
        niValueAction.setEnabled(visible);
        ptsValueAction.setEnabled(visible);
        // Both lines query selectedRegionIn(Unit.PTS). A null result means no region is selected
        // and disables both actions.
        expandSelectedRegionAction.setEnabled(active && settings.selectedRegionIn(Unit.PTS) != null);
        autoZoomSelectedRegionAction.setEnabled(active && settings.selectedRegionIn(Unit.PTS) != null);
    }
}
