/*
 * Toolbar for the overlay graph. It holds five actions, and each one runs an overlay task or
 * command on the context when it is triggered. The constructor sets plural or singular labels for
 * three of them, based on whether the overlay command reports a stacked state. onStateChanged
 * enables each action from whether a spectrum is present and visible and whether the graph already
 * has overlays.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.files.FilesHost;
import bratenia.ccma.graph.canvas.GraphToolbar;
import bratenia.ccma.overlay.stack.StackOverlaysAction;
import bratenia.ccma.overlay.stack.ToggleStackSliderAction;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;

import com.google.common.base.Preconditions;

public class OverlayToolbar extends GraphToolbar {

    /**
     * The action lambdas read this field only when they are triggered, so it can be null during
     * field initialization and is set in the constructor.
     */
    private Component context = null;

    public final Action addAction =
            ActionBuilder.builder()
                         .text("")
                         .graphicFromPath("/graphics/icons/common/24x24/add.overlays.png")
                         .acceleratorFromText(CommonMessages.addOverlayActionHotkey$)
                         .onAction(e -> context.execute(new SpectrumOverlayTask(context))).create();
    public final Action removeAction =
            ActionBuilder.builder()
                         .text("")
                         .graphicFromPath("/graphics/icons/common/24x24/remove.overlays.png")
                         .onAction(e -> {
                             context.execute(new RemoveOverlayCommand(context));
                         }).create();

    public final Action autofitAction =
            ActionBuilder.builder()
                    .text("")
                    .graphicFromPath("/graphics/icons/profiler/24x24/autofit.png")
                    .onAction(e -> {
                        context.execute(new RescaleOverlayCommand(context));
                    }).create();

    public final Action stackAction =
            ActionBuilder.builder()
                    .text(CommonMessages.stackOverlaysActionName$)
                    .graphicFromPath("/graphics/icons/common/24x24/stack.overlays.png")
                    .onAction(e -> {
                        context.execute(new StackOverlaysAction(context));
                    }).create();

    public final Action sliderAction =
            ActionBuilder.builder()
                    .text(CommonMessages.toggleStackSliderActionName$)
                    .onAction(e -> {
                        context.execute(new ToggleStackSliderAction(context));
                    }).create();

    public OverlayToolbar(final FilesHost context) {
        super(context);
        // The labels are chosen once, at construction, from the stacked state; nothing here
        // updates them later.
        final boolean isPlural = context.getOverlayCommand().isStacked();
        addAction.setText(CommonMessages.pluralize(CommonMessages.addOverlayActionName$, isPlural));
        removeAction.setText(CommonMessages.pluralize(CommonMessages.removeOverlaysActionName$, isPlural));
        autofitAction.setText(CommonMessages.pluralize(CommonMessages.rescaleOverlayActionText$, isPlural));
        this.context = context;
        Preconditions.checkNotNull(this.context);
        collectModules();
    }

    @Override
    public void dispose() {
        registerListeners();
        super.dispose();
    }

    private void collectModules() {
    }

    private void registerListeners() {
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();

        final OverlayCommand overlayService = context.getOverlayCommand();
        final boolean hasModel = overlayService.getSpectrum() != null;
        // The short-circuit means isSpectrumVisible is queried only when a spectrum exists.
        final boolean hasModelVisible = hasModel && overlayService.isSpectrumVisible();
        // Adding also needs SpectrumOverlayTask.canAddOverlay to agree.
        addAction.setEnabled(hasModelVisible && SpectrumOverlayTask.canAddOverlay(context));
        // Remove, stack and rescale each need at least one overlay on the graph; the slider toggle
        // needs only a visible spectrum.
        removeAction.setEnabled(hasModelVisible && overlayService.getOverlayStore().size() > 0);
        stackAction.setEnabled(hasModelVisible && overlayService.getOverlayStore().size() > 0);
        sliderAction.setEnabled(hasModelVisible);
        autofitAction.setEnabled(hasModelVisible && overlayService.getOverlayStore().size() > 0);
    }
}
