/*
 * Legend category for annotated compounds. It gives each entry a colour picker bound to its
 * compound and a button that removes that compound's annotation, plus category-wide actions.
 * refresh shows the check-all and hide-all actions only when the category has more than one child.
 * An overlay-filter listener keeps the annotation button's icon and tooltip in step with the
 * selected compound's peak annotation. The listeners are registered in the constructor and removed
 * in dispose, together with the check-all item.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.legend.LegendEntryBox;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.AnnotationAction;
import bratenia.ccma.profiler.overlay.OverlaySettings;

import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;

final class LegendAnnotationItem extends CompoundCategory {
    /**
     * Category-wide action: removes every annotation and, when compound data is loaded, clears the
     * compound selection.
     */
    private final Action hideAllButton;
    private final Action clearAllButton;
    private final Image clearIcon;
    private final Image notPinnedIcon;
    private final Action annotationButton;
    /**
     * A shared builder: each createItem call sets a new onAction on it and then builds a separate
     * action for that entry.
     */
    private final ActionBuilder annotationItem;
    private StateListener noOpListener;
    private ProfileListener annotationListener;
    private ChangeListener<Boolean> pinnedListener;

    LegendAnnotationItem(ProfilerWindow context) {
        // The category is keyed by OverlaySettings.CHANGE_LOCK, the same key LegendTrack uses to
        // create this class.
        super(context, ProfilerMessages.legendAnnotationCategoryName$, OverlaySettings.CHANGE_LOCK, 6);

        hideAllButton = ActionBuilder.builder()
                .graphicFromPath("/graphics/icons/common/legend/24x24/hide.item.png")
                .text(ProfilerMessages.legendUnpinAllActionName$)
                .onAction(event -> {
                    // Deannotation runs as a command through the window; the selection is cleared
                    // only when compound data is present.
                    getWorkspace().execute(AnnotationAction.deannotateAll(getWorkspace()));
                    if(getWorkspace().getModel().getCompoundData() != null) {
                        getWorkspace().getModel().setSelectedCompounds((Set<Compound>)null);
                    }
                }).create();

        // Check-all item under the same key; refresh shows it only while showPinned is true, and
        // dispose disposes it.
        clearAllButton = new LegendCategory.CheckAllItem(OverlaySettings.CHANGE_LOCK);

        clearIcon = ImageUtils.loadImage("/graphics/icons/profiler/legend/16x16/clearAnnotation.png");

        notPinnedIcon = ImageUtils.loadImage("/graphics/icons/profiler/legend/16x16/not.pinned.png");

        annotationButton = ActionBuilder.builder().graphic(clearIcon).tooltipText(ProfilerMessages.singular(ProfilerMessages.legendAnnotationCompoundToolTipText$)).onAction(event -> {
            OverlaySettings settings = getWorkspace().getModel();
            // This assumes a selected compound and a meta profile are present when the button is
            // pressed.
            Annotations anns = settings.getMetaProfile().annotationsFor(settings.getSelectedCompound());
            // Toggles the selected compound's peak annotation. An annotated compound gets
            // setAnnotated(false), and an unannotated one gets true.
            getWorkspace().execute(AnnotationAction.setAnnotated(getWorkspace(), settings.getSelectedCompound(), !anns.isPeakAnnotated()));
        }).create();

        annotationItem = ActionBuilder.builder().graphic(clearIcon).tooltipText(ProfilerMessages.singular(ProfilerMessages.legendAnnotationCompoundToolTipText$));

        // Called last, once the buttons and icons exist, because the listeners call
        // updateAnnotationButton, which uses them.
        registerListeners();
    }

    @Override
    public void dispose() {
        unregisterListeners();
        clearAllButton.dispose();
        super.dispose();
    }

    @Override
    protected ProfilerWindow getWorkspace() {
        return super.getWorkspace();
    }

    @Override
    protected LegendEntryBox createItem(Object item) {
        // The entry box is told whether the overlay command is stacked when it is built.
        Boolean inLegend = getWorkspace().getOverlayCommand().isStacked();
        LegendEntryBox cell = new LegendEntryBox(item, getWorkspace().getModel().getLegend(), inLegend);
        cell.opacityProperty().bind((ObservableValue) hoverOpacity);
        SelectedCompoundBinding colorPicker = new SelectedCompoundBinding(getWorkspace(), ((CompoundKey)item).getCompound());

        // onAction is rebound on the shared builder for each item, so every entry's action removes
        // the annotation of its own compound.
        Action hideCompoundAction = annotationItem.onAction(event -> {
            getWorkspace().execute(AnnotationAction.setAnnotated(getWorkspace(), ((CompoundKey)item).getCompound(), false));
        }).create();
        cell.getContentNodes().add(hideCompoundAction);
        cell.colorProperty().set(colorPicker);
        // When the colour property is first replaced, the original picker is disposed and this
        // listener removes itself, so it runs at most once.
        cell.colorProperty().addListener(new ChangeListener<ColorPickerButton>() {
            @Override
            @SuppressWarnings("SuspiciousMethodCalls")
            public void changed(ObservableValue<? extends ColorPickerButton> property, ColorPickerButton oldButton, ColorPickerButton newButton) {
                assert oldButton == colorPicker;
                colorPicker.dispose();
                cell.colorProperty().removeListener(this);
            }
        });

        // The button is updated each time an entry is created, so its icon matches the current
        // selection.
        updateAnnotationButton();

        return cell;
    }

    @Override
    protected void refresh() {
        super.refresh();

        LegendModel model = getWorkspace().getModel().getLegend();
        // Nothing changes when the legend has no children for this key. With more than one child
        // the items become [check-all if showPinned, hide-all]; with exactly one child they are
        // cleared. For example, 3 children with showPinned true give two items.
        if (model.hasChildren(getKey())) {
            if (model.getChildren(getKey()).size() > 1) {
                getItems().clear();

                if (showPinnedProperty().get()) {
                    getItems().add(clearAllButton);
                }

                getItems().add(hideAllButton);

                updateAnnotationButton();
            } else {
                getItems().clear();
            }
        }
    }

    private void registerListeners() {
        final OverlaySettings settings = getWorkspace().getModel();

        // No-op state listener
        noOpListener = change -> {};
        // A state listener with no keys that does nothing; it is kept so that it can be removed in
        // unregisterListeners.
        settings.addStateListener(noOpListener);

        // Update the annotation button on annotation changes
        annotationListener = new NoOpProfileListener() {
            @Override
            public void onAnnChanged(Compound compound, Annotations old, Annotations ann, boolean abatch) {
                if (!abatch) {
                    updateAnnotationButton();
                }
            }

            @Override
            public void onBatch(boolean abatch) {
                if (!abatch) {
                    updateAnnotationButton();
                }
            }
        };
        settings.getOverlayFilter().addListener(false, annotationListener);
        // Toggling showPinned re-runs refresh, which adds or drops the check-all item.
        pinnedListener = (observable, oldValue, newValue) -> refresh();
        showPinnedProperty().addListener(pinnedListener);
    }

    private void unregisterListeners() {
        // Removes the same three listener instances that registerListeners added.
        getWorkspace().getModel().removeStateListener(noOpListener);
        getWorkspace().getModel().getOverlayFilter().removeListener(annotationListener);
        showPinnedProperty().removeListener(pinnedListener);
    }

    private void updateAnnotationButton() {
        OverlaySettings settings = getWorkspace().getModel();
        Compound compound = settings.getSelectedCompound();
        MetaProfile metaProfile = settings.getMetaProfile();
        // Without a meta profile the button keeps its last icon and tooltip.
        if(metaProfile != null) {
            Annotations anns = metaProfile.annotationsFor(compound);

            // An annotated compound shows the clear icon and the singular tooltip; an unannotated
            // one shows the not-pinned icon and the plural tooltip.
            annotationButton.setGraphic(anns.isPeakAnnotated() ? clearIcon : notPinnedIcon);
            annotationButton.getTooltip().setText(ProfilerMessages.pluralize(ProfilerMessages.legendAnnotationCompoundToolTipText$, !anns.isPeakAnnotated()));
        }
    }

    @Override
    protected ProfilerWindow getModel() {
        return getWorkspace();
    }
}
