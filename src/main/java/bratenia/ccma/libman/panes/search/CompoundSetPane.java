package bratenia.ccma.libman.panes.search;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.filter.CcidFilter;
import bratenia.ccma.ui.filter.CommentFilter;
import bratenia.ccma.ui.filter.CompositeFilter;
import bratenia.ccma.ui.filter.NameFilter;
import bratenia.ccma.ui.filter.QuickFilterField;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.Refreshable;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.utils.ObjectUtils;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventTarget;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Quick-filter field for the compound library table; it clears its filter when the active compound
 * set changes and when escape is pressed in the table or the set list.
 */
public final class CompoundSetPane extends QuickFilterField {

    public static final CompositeFilter sharedFilter;

    public static final NameFilter focusListener = new NameFilter();

    private static final CcidFilter sharedCcidFilter = new CcidFilter();

    private static final CommentFilter sharedCommentFilter = new CommentFilter();

    /**
     * The composite filter followed by the filters it combines.
     */
    private static final List<FilterFactory<BaseCompound>> listenerChain;

    static {
        // The composite is built from the three field filters first and only then put at index 0,
        // so it combines only those three and never itself.
        final List<FilterFactory<BaseCompound>> factories = Lists.newArrayList();
        factories.add(focusListener);
        factories.add(sharedCommentFilter);
        factories.add(sharedCcidFilter);
        sharedFilter = new CompositeFilter(factories);
        factories.add(0, sharedFilter);
        // Shared by every instance and wrapped as unmodifiable, so callers of getFilterFactories
        // cannot reorder or extend the chain.
        listenerChain = Collections.unmodifiableList(factories);
    }

    private final LibmanModule module;
    private UUID activeSetId;
    private StateListener activeSetListener;
    private Refreshable refreshTask;

    private KeyHandler escapeFilter;

    /**
     * The listeners are installed here and taken down in dispose, so every pane must be disposed
     * or its listeners stay registered on the shared selection state.
     */
    public CompoundSetPane(LibmanModule contextArg) {
        if (contextArg == null) {
            throw new IllegalArgumentException("received null profiler");
        }
        this.module = contextArg;
        addListeners();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }

    @Override
    protected List<FilterFactory<BaseCompound>> getFilterFactories() {
        return listenerChain;
    }

    @Override
    public void resetFilter(boolean hide, boolean showAll) {
        super.resetFilter(hide, showAll);
        // Focus moves to the table only on a full reset, such as the escape path; a set change
        // resets with showAll false and leaves focus where it is.
        if (showAll) {
            module.getCompoundTableView().requestFocus();
        }
    }

    /**
     * Installs the listeners that clear the filter when the active compound set changes or when
     * the user presses escape.
     */
    private void addListeners() {
        final CompoundSelectionState selection = module.getModel();

        /**
         * When a different set becomes active, clear any existing filter.
         */
        activeSetListener = change -> {
            CompoundSet newActive = selection.getCompoundSetType();

            // The first notification always resets, because activeSetId starts null; after that,
            // only a change of UUID clears the filter.
            if (!ObjectUtils.equal(activeSetId, newActive.getUuid())) {
                resetFilter(true, false);
            }
            // The UUID is recorded after the comparison, so the next change is measured against
            // the set that is now active.
            activeSetId = newActive.getUuid();
        };
        selection.addListener(activeSetListener, CompoundSelectionState.Change.ACTIVE_COMPOUNDSET);

        // Each filter refresh pushes the current filter into the table.
        refreshTask = () -> module.getCompoundTableView().setItemFilter(getFilter());
        addRefreshable(refreshTask);

        /**
         * When the user hits escape in the table or the compound set list while a filter is
         * applied, clear the filter and move focus to the table.
         */
        escapeFilter = event -> {
            EventTarget target = event.getTarget();
            // The escape check only fires while a filter is set, so escape with no filter passes
            // through to other handlers.
            if (getFilter() != null && KeyCombination.valueOf("ESC").match(event) && (target == module.getCompoundTableView() || target ==
                    module.getCompoundSetHandler())) {
                resetFilter(true, true);
                event.consume();
            }
        };

        /**
         * The escape handler is installed as a filter on the scene root, which we don't have at
         * this time. So we monitor the scene prop, and when it becomes available, install the
         * handler.
         */
        sceneProperty().addListener(new ChangeListener<Scene>() {

            @Override
            public void changed(ObservableValue val, Scene oldScene, Scene newScene) {
                if (newScene != null && newScene.getRoot() != null) {
                    // The listener removes itself after the first scene that has a root, so the
                    // handler is added once; a later scene change does not move it.
                    getScene().getRoot().addEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
                    sceneProperty().removeListener(this);
                }
            }
        });
    }

    private void removeListeners() {
        module.getModel().removeListener(activeSetListener);
        removeRefreshable(refreshTask);
        // If the pane never got a scene, no key filter was added and nothing needs removing.
        if (getScene() != null) {
            getScene().getRoot().removeEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
        }
    }
}
