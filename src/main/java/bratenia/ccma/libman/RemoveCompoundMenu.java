package bratenia.ccma.libman;

import bratenia.ccma.module.ModuleState.Cause;
import bratenia.ccma.compoundset2.CompoundComparator;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.CompoundSetCache;
import bratenia.ccma.compoundset2.CompoundSetListener;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.SetLibraryListener;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.LabelMenuItem;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.app.library.compound.RemoveCompsAction;
import bratenia.ccma.libman2.CompoundSelectionState.Change;
import bratenia.utils.fxthread.Callback2;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import javafx.scene.control.MenuItem;

/**
 * A popup menu exposing one or more "sets" of Compounds that can be deleted from their respective collections
 * in the library on demand.
 */
public class RemoveCompoundMenu extends DisableableMenu {

	/*
	 * The context associated with this menu.
	 */
    private final LibmanModule context;

    /*
     * The collection of groups of compounds managed by this popup menu.
     */
    private final NavigableSet<CompoundSet> compounds = new TreeSet<CompoundSet>(new CompoundComparator());

    /*
     * Callback that is fired when something wishes to trigger a refresh. It fires once the context is ready
     * and whenever the compound sets change.
     */
    private Callback2 refreshCallback = new Callback2() {

        // Every refresh request, whether from the ready hook or any listener, goes through this
        // one callback.
        @Override
        public void call() {
            refresh();
        }
    };

    private ConnectionListener compoundListener; // listener on library-level state of all compounds
    private StateListener selectionListener; // listener needed to wake up this menu on user selection input
    private SetLibraryListener setChangeListener; // listener needed to notify when the number of sets changes.
    private CompoundSetListener setContentsListener; // listener needed to notify when the contents compound sets change.

    /**
     * Constructs a new RemoveCompoundMenu for the given context.
     * 
     * @param context the context to which this menu should be bound.
     */
    RemoveCompoundMenu(LibmanModule context) {
        // Lock in library context
        this.context = context;
        // A null context fails here, before any listener or ready hook is attached to it.
        Preconditions.checkNotNull(this.context);

        // Initialize menu
        setText(LibManMessages.removeActionName$);
        setGraphic(ImageUtils.loadImageView("/graphics/icons/libman/24x24/remove.compounds.png"));
        // Disabling this menu also disables its items, so updateDisabled() alone governs whether
        // any set can be removed.
        setPropagatesDisable(true);

        // Lazy wake-up
        context.runWhenReady(() -> {
            // Listeners are attached before the first refresh, so set changes arriving after the
            // context becomes ready are not missed.
            register(); // listen for change in compound set information
            refreshCallback.invoke(); // initialize state of component
        });
    }

    /**
     * Cleans up this component as part of the destruction of its associated context.
     */
    public void dispose() {
        // Listeners are detached before the items are cleared, so no late notification can
        // repopulate the menu.
        unregister();
        getItems().clear();
    }

    /*
     * Initializes the state of listeners.
     */
    private void register() {
        // handle loading, addition and removal of items by toggling appropriate UI controls
        this.compoundListener = new ConnectionListener() {

            @Override
            public void onReload(boolean compressed) {
                updateDisabled();
            }

            @Override
            public void onCompoundAdded(BaseCompound compound, String packName, boolean compoundUndeleted) {
                updateDisabled();
            }

            @Override
            public void onCompoundRemoved(BaseCompound compound, String packName, boolean compoundDeleted) {
                // Removals reported with compoundDeleted set do not touch the disabled state;
                // every other add, remove or load re-evaluates it.
                if (!compoundDeleted) {
                    updateDisabled();
                }
            }
        };
        LibraryDatabase.getCompounds().addListener(compoundListener);

        // needed to wake up the menu
        this.selectionListener = (arg0) -> updateDisabled(); // handle selection events to wake this component
        // Selection changes and input lock changes wake the menu.
        context.getModel().addListener(selectionListener, Cause.USER_INPUT, Change.SELECTED_COMPOUNDS_LM);

        // needed to notify when sets are altered
        this.setChangeListener = new SetLibraryListener() {

            @Override
            public void onAdded(CompoundSet compoundSet, String contextId) {
                refreshCallback.invoke();
            }

            @Override
            public void onRemoved(CompoundSet compoundSet, String contextId) {
                refreshCallback.invoke();
            }

            @Override
            public void onChanged(CompoundSet compoundSet, String contextId) {
                refreshCallback.invoke();
            }
        };
        // This listener covers sets being added, removed or changed; the cache listener below
        // covers changes to a set's contents. Both trigger a full rebuild.
        LibraryDatabase.getCompoundSets().addListener(setChangeListener);
        this.setContentsListener = (set) -> refreshCallback.invoke();
        CompoundSetCache.addListener(setContentsListener);
    }

    /*
     * Cleans up listeners managed by this menu.
     */
    private void unregister() {
        // The same listener instances created in register() are removed here, so register() must
        // have run first.
        LibraryDatabase.getCompounds().removeListener(compoundListener);
        context.getModel().removeListener(selectionListener);
        LibraryDatabase.getCompoundSets().removeListener(setChangeListener);
        CompoundSetCache.removeListener(setContentsListener);
    }

    /**
     * Refreshes the current state of the menu.
     */
    private void refresh() {
        // kill off any previous state
        this.compounds.clear();

        // get library information
        ItemLibrary library = LibraryDatabase.getCompounds();
        SetLibrary sets = LibraryDatabase.getCompoundSets();

        // create data model
        if (library.size() > 0) {
            // automatically add ALL group
            compounds.add(CompoundSet.ALL);
            // The TreeSet orders entries by CompoundComparator; two sets that compare equal appear
            // only once.
            for (CompoundSet cs : sets.getCompoundSets()) {
                // add compound sets that are not empty
                if (!library.findKeys(cs, false).isEmpty()) {
                    compounds.add(cs);
                }
            }
        }

        // populate menu items
        List<MenuItem> items = getItems();
        // Items are rebuilt from scratch to match the freshly computed model.
        items.clear();
        for (CompoundSet cs : compounds) {
            items.add(new LabelMenuItem(new CompoundMenuItem(cs)));
        }

        // ensure correct state of the menu
        updateDisabled();
    }

    /*
     * Updates the current "disabled" state of this menu.
     */
    private void updateDisabled() {
        ItemLibrary library = LibraryDatabase.getCompounds();
        // Disabled when nothing is selected or the library is empty; for example, a selection plus
        // a library of 3 compounds enables it.
        setDisable(context.getModel().getSelectedCompounds().isEmpty() || library.size() <= 0);
    }

    /*
     * Inner class that handles the display and logic needed to remove a given compound set. 
     */
    private class CompoundMenuItem extends Action {

        public CompoundMenuItem(CompoundSet compoundSet) {
            setText(compoundSet.getName());
            setGraphic(compoundSet.getIcon(true));
            // The set is captured per item, so each entry starts a removal for its own set only.
            addActionHandler((event) -> context.runTask(RemoveCompsAction.forPack(context, compoundSet)));
        }
    } // end: CompoundMenuItem()

}
