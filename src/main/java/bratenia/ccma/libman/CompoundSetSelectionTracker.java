package bratenia.ccma.libman;

import bratenia.ccma.app.ui.refpane.RefPane;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.metacompound2.MetaCompoundListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.libman2.CompoundSelectionState;

import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * Shows the structure of the single selected compound.
 */
final class CompoundSetSelectionTracker extends RefPane {

    /**
     * The module handling library management.
     */
    private final LibmanModule libMan;

    /**
     * Listens for compound selection changes.
     */
    private StateListener selectionListener;

    /**
     * Listens for meta compound changes.
     */
    private MetaCompoundListener compSetListener;

    /**
     * Constructor.
     * 
     * @param libMan currently handling library management
     */
    public CompoundSetSelectionTracker(final LibmanModule libMan) {
        // The base pane is fully constructed before the listeners are added, so showSelectedStructure
        // can call setStructure at once.
        super();

        Preconditions.checkNotNull(libMan);
        this.libMan = libMan;

        addListeners();
        showSelectedStructure();
    }

    /**
     * Clean-up time.
     */
    @Override
    public void dispose() {
        // The listeners are removed before the base dispose runs, so no refresh can reach a pane
        // that is being torn down.
        removeListeners();
        super.dispose();
    }

    /**
     * Register the listeners of this view
     */
    private void addListeners() {
        // initialize listeners
        this.selectionListener = (changed) -> {
            // The filter passed at registration already limits events, but the lambda checks the
            // change type again.
            if (CompoundSelectionState.Change.SELECTED_COMPOUNDS_LM.equals(changed)) {
                showSelectedStructure();
            }
        };
        this.libMan.getModel().addListener(this.selectionListener,
                CompoundSelectionState.Change.SELECTED_COMPOUNDS_LM);

        // Register listener on meta compounds
        this.compSetListener = (added, removed, updated) -> {
            // refresh as if the selection had changed
            showSelectedStructure();
        };
        // Any meta compound add, remove or update refreshes the view, because the shown structure
        // may belong to the compound that changed.
        MetaCompoundManager.addListener(this.compSetListener);
    }

    /**
     * Clean up all listeners registered by view
     */
    private void removeListeners() {
        // remove listeners
        this.libMan.getModel().removeListener(this.selectionListener);
        MetaCompoundManager.removeListener(this.compSetListener);
    }

    /**
     * Show the structure of the compound if exactly one is selected
     */
    private void showSelectedStructure() {
        // A structure is shown only when exactly one compound is selected; an empty selection or
        // several selected compounds leave the compound number at -1.
        Compound iByRef = null;
        final Set<Compound> selectedCompounds = this.libMan.getModel().getSelectedCompounds();
        if (selectedCompounds.size() == 1) {
            iByRef = selectedCompounds.iterator().next();
        }
        long compoundNumber = -1;
        // look up the library item of the selected compound.
        if (iByRef != null) {
            final ItemLibrary compoundLibrary = LibraryDatabase.getCompounds();
            final BaseCompound learnMeta = compoundLibrary.getItem(iByRef);
            // A compound that is selected but missing from the library also keeps the compound number at
            // -1.
            compoundNumber = learnMeta != null ? learnMeta.getCompoundNumber() : compoundNumber;
        }
        // The compound number serves as the id for the lookup, so -1 is passed when there is no single
        // compound to show.
        setCompound(MetaCompoundManager.getById(compoundNumber));
    }

}
