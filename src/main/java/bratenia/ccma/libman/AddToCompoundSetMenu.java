/*
 * Menu that adds the compounds currently selected in the library manager to a chosen compound set,
 * with a first item that makes a new set from the selection. The constructor registers two
 * listeners: selection changes only re-evaluate the enabled state, while any addition, removal or
 * change of a compound set rebuilds the whole item list from the library database. rebuild and
 * updateEnabled share menuEntries, which holds the per-set actions so they can be disabled
 * together; dispose removes both listeners and clears the items.
 */
package bratenia.ccma.libman;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.compoundset2.CompoundComparator;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.device.SetLibraryListener;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.module.ModuleState.Cause;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.controls.menus.LabelMenuItem;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.libman2.CompoundSelectionState.Change;
import bratenia.ccma.libman.actions.compounds.sets.AddCompoundsCommand;
import bratenia.utils.fxthread.Callback2;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.collections.ObservableList;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public final class AddToCompoundSetMenu extends DisableableMenu {
    private final LibmanModule libman;
    /**
     * Per-set actions from the last rebuild, kept so updateEnabled can toggle each one; cleared
     * and refilled on every rebuild.
     */
    private final HashSet<CompoundSetMenuItem> menuEntries = new HashSet<>();
    private final ActionMenuItem selectAllItem;

    public AddToCompoundSetMenu(LibmanModule libman) {
        this.libman = libman;
        Preconditions.checkNotNull(this.libman);

        setText(LibManMessages.editCSAddActionName$);
        setGraphic(ImageUtils.loadImageView("/graphics/icons/libman/24x24/add.to.compoundset.png"));

        // Fixed first item, reused across rebuilds and disabled together with the set entries.
        selectAllItem = new ActionMenuItem(libman.getLibManMenu().newCompoundSetFromSelectionAction);

        // refresher is a field initializer, so it already exists by the time the set listener
        // registered here can fire.
        registerListeners();
        rebuild();
    }

    /**
     * Removes the listeners and empties the menu.
     */
    public void dispose() {
        unregisterListeners();

        ObservableList<MenuItem> items = getItems();
        items.clear();
    }

    private void registerListeners() {
        // Reacts only to USER_INPUT changes of the selected compounds, and only re-evaluates
        // enablement without rebuilding the items.
        selectionListener = x -> updateEnabled();
        libman.getModel().addListener(selectionListener, Cause.USER_INPUT, Change.SELECTED_COMPOUNDS_LM);

        compoundSetListener = new SetLibraryListener() {
            @Override
            public void onAdded(CompoundSet subject, String id) {
                refresher.invoke();
            }

            @Override
            public void onRemoved(CompoundSet subject, String id) {
                refresher.invoke();
            }

            @Override
            public void onChanged(CompoundSet subject, String id) {
                refresher.invoke();
            }
        };
        LibraryDatabase.getCompoundSets().addListener(compoundSetListener);
    }

    private void unregisterListeners() {
        libman.getModel().removeListener(selectionListener);

        LibraryDatabase.getCompoundSets().removeListener(compoundSetListener);
    }

    public void rebuild() {
        // The TreeSet orders the sets with CompoundComparator and drops any that the comparator
        // treats as equal.
        Set<ListCompoundSet> compoundSets = new TreeSet<>(new CompoundComparator());
        compoundSets.addAll(LibraryDatabase.getCompoundSets().getListCompoundSets());

        List<MenuItem> items = getItems();
        items.clear();
        items.add(selectAllItem);

        // The separator appears only when at least one set entry follows the first item.
        if (!compoundSets.isEmpty()) {
            items.add(new SeparatorMenuItem());
        }

        menuEntries.clear();
        for (ListCompoundSet csi : compoundSets) {
            CompoundSetMenuItem item = new CompoundSetMenuItem(csi);
            items.add(new LabelMenuItem(item));
            menuEntries.add(item);
        }

        // Brings the freshly created entries in line with the current selection state.
        updateEnabled();
    }

    private void updateEnabled() {
        CompoundSelectionState model = libman.getModel();
        // Disabled when the model is disabled or nothing is selected.
        boolean disable = !model.isEnabled() || model.getSelectedCompounds().isEmpty();

        selectAllItem.setDisable(disable);

        setDisable(disable);
        for (CompoundSetMenuItem item : menuEntries) {
            item.setDisabled(disable);
        }
    }

    private class CompoundSetMenuItem extends Action {
        public CompoundSetMenuItem(final ListCompoundSet set) {
            super.setText(set.getName());
            super.setGraphic(set.getIcon(true));

            Preconditions.checkNotNull(set);
            // Reads the selection when the entry fires, not when it was built, and passes it with
            // the target set to AddCompoundsCommand through the module's runTask.
            addActionHandler(x -> {
                Set selectedCandidates = libman.getModel().getSelectedCompounds();
                libman.runTask(AddCompoundsCommand.create(libman, set, selectedCandidates));
            });
        }
    }

    private StateListener selectionListener;
    private SetLibraryListener compoundSetListener;

    private Callback2 refresher = new Callback2() {
        @Override
        public void call() {
            rebuild();
        }
    };
}
