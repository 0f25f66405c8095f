package bratenia.ccma.libman2;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.CompoundSetAdapter;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.sidebar.SidebarState.SidebarAction;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The CompoundSelectionState is a DocumentState whose job is to hold and manage state
 * related to the information that specifies which set of compounds are active and also in
 * their selection status.
 */
public final class CompoundSelectionState extends DocumentState {

    /**
     * The kinds of changes in CompoundSelectionState that can be fired.
     */
    public enum Change {

        /** The Constant ACTIVE_COMPOUNDSET. */
        ACTIVE_COMPOUNDSET,
        /** The Constant SELECTED_COMPOUNDS_LM. */
        SELECTED_COMPOUNDS_LM,
        /** The Constant CAN_UPDATE_COMPOUNDS. */
        CAN_UPDATE_COMPOUNDS,
    }


    // Fields used to keep track of what compoundset is active and which
    // compounds are selected.

    /** The compound set type. */
    private CompoundSet compoundSetType  = CompoundSet.ALL;


    /** The selected compounds. */
    private Set<Compound> selectedCompounds  = ImmutableSet.of();

    /** Whether the compound set can be updated. */
    private boolean canUpdateCompounds = false;

    /**
     * Keeps the sidebar visibility preferences in sync with this state.
     */
    private SidebarListener sidebarListener;

    /**
     * Instantiates a new compound selection state.
     */
    public CompoundSelectionState() {
        // The sidebar listener's constructor reads both sidebar preferences before the listeners
        // are added, so that initial load does not write the same values back to the preferences.
        registerListeners();

        // Determine whether the compound set can be updated
        updateCanUpdateCompounds();
    }

    @Override
    public void dispose() {
        // Clearing the selection first lets listeners still attached see the selection emptied
        // before they are removed.
        setSelectedCompounds((Set<Compound>)null);
        unregisterListeners();
        super.dispose();
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Gets the active compound set type.
     * 
     * @return the compound set type
     */
    public CompoundSet getCompoundSetType() {
        assert compoundSetType != null;
        return compoundSetType;
    }

    /**
     * Sets the active compound set type.
     * 
     * @param type the new value
     */
    public void setCompoundSetType(final CompoundSet type) {
        if (type == null) {
            throw new IllegalArgumentException();
        }
        // State is changed and listeners are notified only on the FX thread; a call from another
        // thread blocks until that is done.
        FxThread.runNowOrWait(() -> {
            // Setting the same type again fires no ACTIVE_COMPOUNDSET event.
            if (!compoundSetType.equals(type)) {
                compoundSetType = type;
                notifyStateChanged(Change.ACTIVE_COMPOUNDSET);
            }
        });
    }

    /**
     * Gets the selected compounds.
     * 
     * @return the selected compounds
     */
    public Set<Compound> getSelectedCompounds() {
        return selectedCompounds;
    }

    /**
     * Gets the library keys of the selected compounds.
     *
     * @return the keys, a new set
     */
    public Set<CompoundKey> getSelectedKeys() {
        final Set<CompoundKey> keys = new HashSet<>();
        for (Compound compound : selectedCompounds) {
            keys.add(compound instanceof CompoundKey ? (CompoundKey) compound : new CompoundKey(compound));
        }
        return keys;
    }

    /**
     * Sets the selected compounds; null clears the selection.
     * 
     * @param set the new value
     */
    public void setSelectedCompounds(Set<? extends Compound> set) {
        // The copy is made on the calling thread, so later changes to the caller's set never reach
        // this state; null becomes an empty set.
        final Set<Compound> copy;
        if (set == null) {
            copy = Collections.emptySet();
        } else {
            copy = Collections.unmodifiableSet(new HashSet<>(set));
        }
        FxThread.runNowOrWait(() -> {
            // Equal contents fire no event, even if a different set instance is passed.
            if (!copy.equals(selectedCompounds)) {
                selectedCompounds = copy;
                notifyStateChanged(Change.SELECTED_COMPOUNDS_LM);
            }
        });
    }

    /**
     * @return whether the compound set can be updated
     */
    public boolean getCanUpdateCompounds() {
        return canUpdateCompounds;
    }

    /**
     * Updates canUpdateCompounds and notifies listeners
     */
    private void updateCanUpdateCompounds() {
        // Computed in the background, the result is applied when it is ready.
        new BackgroundTask<Boolean>() {

            @Override
            protected Boolean compute() {
                // Updating is allowed only while the current reference packs are missing.
                return !ReferencePacks.hasCurrentPacks();
            }

            @Override
            protected void onResult(Boolean result) {
                // The event fires only when the value flips; several quick checks that give the
                // same result notify once.
                if (result.booleanValue() != canUpdateCompounds) {
                    canUpdateCompounds = result;
                    notifyStateChanged(Change.CAN_UPDATE_COMPOUNDS);
                }
            }
        }.start();
    }

    /**
     * Registers the sidebar listener and the compound listener.
     */
    private void registerListeners() {
        // Register and initialize the sidebar
        sidebarListener = new SidebarListener();
        sidebarListener.registerSidebar();

        // Watch for compounds added or removed
        prefListener = new CompoundSetAdapter() {

            @Override
            public void compoundRemoved(BaseCompound compound, String targetCompoundSet, boolean isFinal) {
                // Only non-final add or remove events start a new check, so a batch of changes
                // does not restart it for its last item.
                if (!isFinal) {
                    updateCanUpdateCompounds();
                }
            }

            @Override
            public void compoundAdded(BaseCompound compound, String targetCompoundSet, boolean isFinal) {
                if (!isFinal) {
                    updateCanUpdateCompounds();
                }
            }

            @Override
            public void connectionChanged(boolean connected) {
                // A lost connection may change pack availability, so the check runs again;
                // reconnecting does not start one.
                if (!connected) {
                    updateCanUpdateCompounds();
                }
            }
        };
        // The compound set is changed only on the FX thread, for both adding and removing this
        // listener.
        FxThread.runNowOrWait(() -> LibraryDatabase.getCompounds().addListener(prefListener));
    }

    private CompoundSetAdapter prefListener;

    /**
     * unregisters Listeners
     */
    private void unregisterListeners() {
        // Must match registerListeners; dispose calls this once, after the selection is cleared.
        sidebarListener.unregisterSidebar();
        FxThread.runNowOrWait(() -> LibraryDatabase.getCompounds().removeListener(prefListener));
    }

    /**
     * SidebarListener
     */
    private class SidebarListener implements StateListener {

        final CompoundSelectionState owner;

        /**
         * Instantiates a new sidebar listener.
         */
        public SidebarListener() {
            owner = CompoundSelectionState.this;

            // Set default value from preferences
            owner.setLeftSidebarVisible(Prefs.getBoolean("libman.show.sidebar.left"));
            owner.setRightSidebarVisible(Prefs.getBoolean("libman.show.sidebar.right"));
        }

        /**
         * Register sidebar.
         */
        public void registerSidebar() {
            owner.addStateListener(this, SidebarAction.SHOW_LEFT_SIDEBAR);
            owner.addStateListener(this, SidebarAction.SHOW_RIGHT_SIDEBAR);
        }

        /**
         * Unregister sidebar.
         */
        public void unregisterSidebar() {
            // One call removes the listener from both sidebar actions.
            owner.removeStateListener(this);
        }

        @Override
        public void stateChanged(Object changes) {
            // Each toggle is written straight to the preferences, so the sidebar state carries
            // over to the next state created.
            if (SidebarAction.SHOW_LEFT_SIDEBAR.equals(changes)) {
                Prefs.setBoolean("libman.show.sidebar.left", owner.isLeftSidebarVisible());
            } else if (SidebarAction.SHOW_RIGHT_SIDEBAR.equals(changes)) {
                Prefs.setBoolean("libman.show.sidebar.right", owner.isRightSidebarVisible());
            }
        }
    }
}
