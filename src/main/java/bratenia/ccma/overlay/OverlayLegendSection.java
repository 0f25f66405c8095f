/*
 * Builds the legend category for overlays, giving each overlay key an entry box with a remove
 * button, a context menu and a ratio slider. The slider is wired both ways: moving it writes the
 * ratio to the overlay store and the shared values model, and value events from that model move
 * the slider back. Header actions (auto colour, single colour, show/hide sliders, remove all) are
 * rebuilt in refresh and appear only when the category has more than one child. The first three of
 * these also need the category to be expanded. Listeners attached in the constructor keep the
 * colour action, header actions and sliders in step, and dispose detaches them and disposes the
 * two inner actions that hold listeners.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.ColorPalettePopup;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.legend.LegendEntryBox;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.legend2.LegendContentListener;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

final class OverlayLegendSection extends LegendCategory
{
    /**
     * Built with only the controller, unlike the per-entry removal in createItem, which also
     * passes the entry's key; it is the one header action added whenever the category has more
     * than one child.
     */
    private final Action removeAllAction =  ActionBuilder.builder()
            .graphicFromPath("/graphics/icons/common/legend/24x24/hide.item.png")
            .text(CommonMessages.legendRemoveAllOverlaysActionName$)
            .onAction(e -> getController().execute(new RemoveOverlayCommand(getController())))
            .create();

    /**
     * These two icons are swapped onto singleColorAllAction by updateColorAction, together with a
     * matching label.
     */
    private final Image autoColorIcon = ImageUtils.loadImage("/graphics/icons/common/legend/24x24/auto.color.png");
    private final Image singleColorIcon = ImageUtils.loadImage("/graphics/icons/common/legend/24x24/single.color.png");
    /**
     * The flag passed is true when every child shares one colour and false when they differ, so
     * with red, red and blue children the command gets false while the action is labelled as
     * single colour.
     */
    private final Action singleColorAllAction =  ActionBuilder.builder()
            .graphicFromPath("/graphics/icons/common/legend/16x16/single.color.png")
            .text(CommonMessages.legendSingleColorAllOverlaysActionName$)
            .onAction(e -> getController().execute(new ApplyColorCommand(getController(), !colorsDiffer())))
            .create();

    private static final Image warningIcon = ImageUtils.loadImage("/graphics/icons/common/16x16/warning.png");
    /**
     * Both inner actions call getController() while fields are initialised, which works because
     * field initialisers run after the super constructor has stored the model; they are disposed
     * in dispose because they hold listeners or handlers on the controller.
     */
    private final Action showHideAllAction = new ToggleAllSlidersAction(OverlayCommand.OVERLAY_CATEGORY);
    private final Action autoColorAllAction = new AutoColorAction(OverlayCommand.OVERLAY_CATEGORY);

    /**
     * One builder is reused for every entry: createItem sets a handler for that entry's key on it
     * immediately before each create().
     */
    private final ActionBuilder hideOverlayAction = ActionBuilder.builder()
        .graphicFromPath("/graphics/icons/common/legend/16x16/hide.item.png")
        .tooltipText(CommonMessages.legendRemoveOverlayToolTipText$);

    /**
     * The three listener fields keep the exact instances so detachListeners can remove what
     * attachListeners registered.
     */
    private LegendItemListener selectionListener;
    private ChangeListener<Boolean> visibilityListener;
    private OverlayValueListener sliderListener;

    public OverlayLegendSection(final Component controller)
    {
        // The category name is pluralised unless exactly one overlay is stored, so 0 or 2 overlays
        // give the plural form; it is computed once, at construction.
        super(controller, CommonMessages.pluralize(CommonMessages.legendOverlayCategoryName$,
                                    controller.getOverlayCommand().getOverlayStore().size() != 1), OverlayCommand.OVERLAY_CATEGORY, 10);
        Preconditions.checkNotNull(controller);
        // Runs after the super constructor so expandedProperty and the controller's models are
        // available.
        attachListeners();
    }

    @Override
    public void dispose()
    {
        // Listeners are removed before the actions and the base class are disposed, so no callback
        // reaches a half-disposed section.
        detachListeners();
        autoColorAllAction.dispose();
        showHideAllAction.dispose();
        super.dispose();
    }

    protected Component getController()
    {
        // Must call super.getModel(), because getModel() in this class delegates back to
        // getController() and would recurse without end.
        return (Component) super.getModel();
    }

    @Override
    protected LegendEntryBox createItem(Object object)
    {
        // Every item in this category must be a FileLine; any other object fails the cast with
        // ClassCastException.
        final FileLine key = (FileLine) object;
        final LegendEntryBox box = super.createItem(object);
        final Label label = box.getNameLabel();

        // Each entry gets its own remove button whose command carries this entry's key.
        box.getContentNodes()
                .add(hideOverlayAction.onAction(e -> getController().execute(new RemoveOverlayCommand(getController(), key))).create());

        // Context menu
        final MenuItem revealMenuItem = new ActionMenuItem(CommonMessages.filesPaneRevealInOSActionName$, ImageUtils.loadImageView("/graphics/icons/common/24x24/open.png"));
        // Opens the folder that contains the overlay's file, using the path held by the legend
        // model.
        revealMenuItem.setOnAction(e -> DesktopUtils.browse(getController().getOverlayCommand().getLegend().getPath(key).getParent().toUri()));
        // No handler is set; the item only appears, in place of the reveal item, when the file is
        // gone.
        final MenuItem missingFileMenuItem = new ActionMenuItem(CommonMessages.fileCannotBeFound$, new ImageView(warningIcon));
        MenuItem manualScalingItem = new ActionMenuItem(CommonMessages.manualScalingRatioActionName$, ImageUtils.loadImageView("/graphics/icons/profiler/24x24/autofit.png"));
        manualScalingItem.setOnAction(e -> {
            Log.logObject("activatated " + getController().getOverlayCommand().getOverlayStore().getName(key));
            getController().execute(new ScalingRatioCommand(getController(), key));
        });

        // The popup rebuilds its items every time it opens, so a file deleted after the entry was
        // created shows the warning item instead of the reveal item.
        label.setContextMenu(new ColorPalettePopup()
        {
            @Override
            protected boolean populateItems(Node anchor)
            {
                getItems().clear();
                // The existence check uses the overlay store's path at the moment the menu opens.
                if (getController().getOverlayCommand().getOverlayStore().getPath(key).toFile().exists())
                {
                    getItems().addAll(manualScalingItem, revealMenuItem);
                }
                else
                {
                    getItems().addAll(manualScalingItem, missingFileMenuItem);
                }
                // Delegating to the base popup keeps its palette items after the two items added
                // here.
                return super.populateItems(anchor);
            }
        });

        final OverlayStore store = getController().getOverlayCommand().getOverlayStore();
        final double ratio = store.getRatio(key);

        final Slider slider = box.getSlider();
        // The slider starts at the ratio already held in the store for this key.
        slider.setValue(ratio);
        LegendEntryBox.zoomSlider(slider);
        // A slider move updates the store and then the values model; that model notifies the
        // sliderListener here, whose setValue with an equal value fires no further change, so the
        // round trip ends.
        slider.valueProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                        Number oldValue,
                                        Number newValue)
            {
                store.setRatio(key, newValue.doubleValue());
                getController().getOverlayCommand().getValues().setValue(key, newValue.doubleValue());
            }
        });
        return box;
    }

    @Override
    protected void refresh()
    {
        // When the category has no children, the method returns straight after the base refresh
        // and leaves the header items as they are.
        super.refresh();
        final LegendModel model = getController().getOverlayCommand().getLegend();
        if (!model.hasChildren(getKey()))
        {
            return;
        }

        // Header actions need at least two children; with exactly one child the list is emptied.
        final boolean hasOverlays = model.getChildren(getKey()).size() > 1;
        if (hasOverlays)
        {
            getItems().clear();
            if (expandedProperty().get())
            {
                // The auto, single-colour and show/hide actions are only listed while the category
                // is expanded, and remove-all is listed in both states.
                getItems().add(autoColorAllAction);
                getItems().add(singleColorAllAction);
                getItems().add(showHideAllAction);
            }
            getItems().add(removeAllAction);
            // Brings the single-colour action's icon and label in line with the current colours.
            updateColorAction();
        }
        else
        {
            getItems().clear();
        }
    }

    private void attachListeners()
    {
        LegendModel model = getController().getOverlayCommand().getLegend();

        selectionListener = new LegendListener()
        {
            @Override
            public void colorChanged(Object item, Object category, Color color)
            {
                // Identity comparison with this category's key, so colour changes in other
                // categories are ignored.
                if (category == getKey())
                {
                    updateColorAction();
                }
            }
        };
        model.addItemListener(null, selectionListener);

        // Expanding or collapsing the category reruns refresh to add or drop the three
        // expanded-only actions.
        visibilityListener = (observable, oldValue, newValue) -> refresh();
        expandedProperty().addListener(visibilityListener);

        sliderListener = new OverlayValueListener()
        {
            @Override
            public void valueChanged(FileLine file, double ratio)
            {
                // findItem returns null for a file with no entry box in this category, and such
                // events are skipped.
                final LegendEntryBox box = findItem(file);
                if (box != null)
                {
                    final Slider slider = box.getSlider();
                    final double min = slider.getMin();
                    final double max = slider.getMax();
                    final double range = max - min;

                    // Re-centre the range around a value that falls outside it.
                    if (min > ratio || max < ratio)
                    {
                        // Widens nothing, only shifts: with min 0, max 2 and ratio 3.5 the range
                        // becomes 2.5 to 4.5, the same width centred on the new value, set before
                        // setValue so the value lies inside it.
                        slider.setMin(ratio - 0.50 * range);
                        slider.setMax(ratio + 0.50 * range);
                    }
                    slider.setValue(ratio);
                }
            }
        };
        getController().getOverlayCommand().getValues().addListener(sliderListener);
    }

    private void detachListeners()
    {
        // Removes the same three instances that attachListeners registered.
        getController().getOverlayCommand().getLegend().removeItemListener(selectionListener);
        expandedProperty().removeListener(visibilityListener);
        getController().getOverlayCommand().getValues().removeListener(sliderListener);
    }

    /**
     * Returns true when the colours differ and false when all match,
     * including when the category has no children.
     */
    private boolean colorsDiffer()
    {
        final LegendModel model = getController().getOverlayCommand().getLegend();
        boolean sameColor = true;

        Color referenceColor = null;
        // Each colour is compared with the first child's colour and the loop stops at the first
        // mismatch; red, red, blue returns true, and red, red returns false.
        for (Object key : model.getChildren(getKey()))
        {
            Color nextColor = model.getColor(key);
            if (referenceColor == null)
            {
                referenceColor = nextColor;
            }
            else if (!referenceColor.equals(nextColor))
            {
                sameColor = false;
                break;
            }
        }

        return !sameColor;
    }

    private void updateColorAction()
    {
        // When colours differ the action offers to make them one colour; when they all match it
        // shows the auto colour icon and label.
        if (colorsDiffer())
        {
            singleColorAllAction.setGraphic(singleColorIcon);
            singleColorAllAction.setText(CommonMessages.legendSingleColorAllOverlaysActionName$);
        }
        else
        {
            singleColorAllAction.setGraphic(autoColorIcon);
            singleColorAllAction.setText(CommonMessages.legendAutoColorAllOverlaysActionName$);
        }
    }

    @Override
    protected Component getModel()
    {
        return getController();
    }

    /**
     * Action that turns the automatic coloring of overlays on or off; it is disabled while
     * automatic coloring is on. Turning it on also recolors the owner's overlays with the color
     * cycle.
     */
    protected class AutoColorAction extends Action
    {
        /**
         * Used only to check that the key has children before recolouring.
         */
        private final Object owner;

        /**
         * @param owner the legend key whose overlays are colored
         */
        public AutoColorAction(final Object owner)
        {
            Preconditions.checkNotNull(owner);
            this.owner = owner;

            setText(CommonMessages.multiOverlayDialogAutoColorText$);
            // Disabled while auto colouring is on, so in practice the handler runs only to turn it
            // on.
            setDisabled(getController().getOverlayCommand().isAutoColor());
            addActionHandler(event -> {
                final OverlayCommand command = getController().getOverlayCommand();
                // Toggles the flag and then re-reads it, so the disabled state and the recolour
                // test both use the new value.
                command.setAutoColor(!command.isAutoColor());
                setDisabled(command.isAutoColor());
                if (command.isAutoColor() && command.getLegend().hasChildren(this.owner))
                {
                    // The same true flag that singleColorAllAction passes when all colours already
                    // match.
                    getController().execute(new ApplyColorCommand(getController(), true));
                }
            });
        }
    }

    /**
     * Action that toggles the visibility of all sliders.
     */
    protected class ToggleAllSlidersAction extends Action
    {
        private final Image uncheckAllIcon = ImageUtils.loadImage("/graphics/icons/common/legend/24x24/uncheck.all.png");
        private final Image checkAllIcon = ImageUtils.loadImage("/graphics/icons/common/legend/24x24/check.all.png");

        private final Object owner;
        private LegendContentListener visibilityListener;

        /**
         * @param owner the object that will own the action
         */
        public ToggleAllSlidersAction(final Object owner)
        {
            Preconditions.checkNotNull(owner);
            this.owner = owner;

            setTooltip(new WrappingTooltip());
            addActionHandler(event -> {
                List<?> siblings = getController().getOverlayCommand().getLegend().getChildren(getKey());
                // The current icon encodes the next step: checkAllIcon means every slider is
                // hidden, so this click shows them all.
                boolean showTrue = getGraphic() == checkAllIcon;
                for (Object sibling : siblings)
                {
                    findItem(sibling).setDetailsVisible(showTrue);
                }
                // Re-reads visibility after the change so the icon, text and tooltip flip.
                initBindings();
            });

            // Any content change under the owner re-evaluates the label, for example after an
            // entry is added or removed.
            visibilityListener = tag -> initBindings();
            getController().getOverlayCommand().getLegend().addContentListener(owner, visibilityListener);

            initBindings();
        }

        @Override
        public void dispose()
        {
            super.dispose();
            getController().getOverlayCommand().getLegend().removeContentListener(visibilityListener);
        }

        /**
         * Updates the tooltip, text and icon from the current slider visibility.
         */
        private void initBindings()
        {
            LegendModel model = getController().getOverlayCommand().getLegend();
            // Defaults to offering "show", which is kept when there are no children or every
            // slider is hidden.
            boolean showTrue = true;

            LegendModel colorModel = getController().getOverlayCommand().getLegend();
            if (model.hasChildren(owner))
            {
                for (Object item : colorModel.getChildren(getKey()))
                {
                    // If any slider is visible, offer to hide all of them.
                    if (findItem(item) != null && findItem(item).getDetailsBox() != null && findItem(item).getDetailsBox().isVisible())
                    {
                        showTrue = false;
                        break;
                    }
                }
            }

            // The same boolean picks the message form for both the tooltip and the text.
            getTooltip().setText(CommonMessages.pluralize(CommonMessages.legendShowHideAllSlidersActionName$, showTrue));
            setText(CommonMessages.pluralize(CommonMessages.legendShowHideAllSlidersActionName$, showTrue));
            setGraphic(showTrue ? checkAllIcon : uncheckAllIcon);
        }
    }
}
