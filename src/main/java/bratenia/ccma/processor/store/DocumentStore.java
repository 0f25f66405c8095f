package bratenia.ccma.processor.store;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorEffectType;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.sidebar.SideBarItem;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

/**
 * Side bar panel that lists the processing effects of the shown spectrum in the order they are
 * applied. The effect chosen in the list is the processor's selected effect, which the edit and
 * clear effect actions work on.
 */
public final class DocumentStore extends Region {

    public static final SideBarItem sidebarEntry = new SideBarItem(Messages.effectsSideBarName$, "effects",
            ImageUtils.loadImage("/graphics/icons/processor/24x24/edit.effect.png"), 40);

    private final ProcessorModule processor;
    private final ListView<CorrectionFilter> effectList = new ListView<>();

    private StateListener tabListener;
    private Spectrum.Listener historyListener;
    private ChangeListener<Number> selectionListener;
    /** Set while the list is filled from the model, so the list does not write the selection back. */
    private boolean updating = false;

    public DocumentStore(final ProcessorModule processor) {
        Preconditions.checkNotNull(processor);
        this.processor = processor;
        effectList.setCellFactory(list -> new EffectCell());
        getChildren().add(effectList);
        // Listeners are bound before the first refresh. The refresh sets the updating flag, so its
        // own selection change is not sent back to the tab.
        bindListeners();
        refresh();
    }

    /**
     * Removes the listeners from the processor's model.
     */
    public void dispose() {
        // Each listener is removed through the same instance that bindListeners stored, which is
        // why the lambdas are kept in fields.
        final OverlayLinesTab tab = processor.getOverlayLinesTab();
        tab.removeStateListener(tabListener);
        tab.getMetaProfileController().removeListener(historyListener);
        effectList.getSelectionModel().selectedIndexProperty().removeListener(selectionListener);
        effectList.getItems().clear();
    }

    @Override
    protected void layoutChildren() {
        layoutInArea(effectList, getInsets().getLeft(), getInsets().getTop(),
                getWidth() - getInsets().getLeft() - getInsets().getRight(),
                getHeight() - getInsets().getTop() - getInsets().getBottom(), 0.0, HPos.CENTER, VPos.CENTER);
    }

    private void bindListeners() {
        final OverlayLinesTab tab = processor.getOverlayLinesTab();
        // A new spectrum, a changed history or a selection made elsewhere all refill the list.
        tabListener = change -> refresh();
        tab.addStateListener(tabListener, GraphSettings.ChangeKind.SPECTRUM, OverlayLinesTab.ChangeFlag.SELECTED_EFFECT);
        historyListener = (spectrum, attribute) -> refresh();
        tab.getMetaProfileController().addListener(historyListener, Spectrum.Attribute.EFFECT_HISTORY);
        selectionListener = (observable, from, to) -> {
            // The second check stops a loop: setSelectedIndex raises SELECTED_EFFECT, which
            // refreshes the list and selects the same index again. A cleared selection passes -1
            // on to the tab.
            if (!updating && tab.getSelectedIndex() != to.intValue()) {
                tab.setSelectedIndex(to.intValue());
            }
        };
        effectList.getSelectionModel().selectedIndexProperty().addListener(selectionListener);
    }

    /**
     * Shows the effects of the current spectrum and selects the processor's selected effect.
     */
    private void refresh() {
        final OverlayLinesTab tab = processor.getOverlayLinesTab();
        final Spectrum2 spectrum = tab.getSpectrum();
        // With no spectrum the list is emptied and the selection cleared.
        final List<CorrectionFilter> effects = (spectrum == null)
                ? Collections.<CorrectionFilter>emptyList()
                : spectrum.getEffectHistory().getEffects();
        // setAll, select and clearSelection all fire the selection listener, and this flag keeps
        // those changes from reaching the tab.
        updating = true;
        effectList.getItems().setAll(effects);
        final int selected = tab.getSelectedIndex();
        // An index outside the shown effects, such as -1 or one left over after the history got
        // shorter, clears the selection instead of selecting a row.
        if (selected >= 0 && selected < effects.size()) {
            effectList.getSelectionModel().select(selected);
        } else {
            effectList.getSelectionModel().clearSelection();
        }
        updating = false;
    }

    /**
     * Shows an effect by the name of its type and its settings.
     */
    private static final class EffectCell extends ListCell<CorrectionFilter> {
        @Override
        protected void updateItem(final CorrectionFilter effect, final boolean empty) {
            super.updateItem(effect, empty);
            // Cells are reused, so an empty cell has to drop the text and icon of the item it
            // showed before.
            if (empty || effect == null) {
                setText(null);
                setGraphic(null);
            } else {
                final ProcessorEffectType type = ProcessorEffectType.fromEffect(effect);
                setText(type.getLabel() + " " + effect.describe());
                setGraphic(new ImageView(type.getIcon()));
            }
        }
    }
}
