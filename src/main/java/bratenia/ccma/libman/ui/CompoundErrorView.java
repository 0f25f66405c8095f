package bratenia.ccma.libman.ui;

import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.table.ColumnHeaderBar;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.libman.panes.search.CompoundSetPane;

/**
 * The compound set view of a libman module. Its title shows the error message of the active compound set, if it has
 * one.
 */
public final class CompoundErrorView extends ColumnHeaderBar {

    /** The context associated with this selector. */
    private final LibmanModule context;
    private StateListener activeListener;

    public CompoundErrorView(LibmanModule mod) {
        // The module also supplies the compound table view to the base view.
        super(mod, mod.getCompoundTableView());
        this.context = mod;

        addActiveListener();

        // The title is set once at construction, so an existing error shows at once.
        refreshTitle(); // scrub UI state

    }

    @Override
    public void dispose() {
        removeActiveListener();
        super.dispose();
    }

    @Override
    protected ItemSource<BaseCompound> createSelector(ModuleBase context) {
        return new CompoundSetPane((LibmanModule) context);
    }

    @Override
    protected void refreshTitle() {

        // update the header text
        String message = context.getModel().getCompoundSetType().getDescription();
        // An error on the active compound set replaces the normal title, and the tooltip is
        // cleared.
        if (message != null) {
            getTitleLabel().setMessage(message, MessageLevel.ERR);
            getTitleLabel().setTooltip(null);
        } else {
            super.refreshTitle();
        }

    }

    // Refresh the title whenever the active compound set changes
    private void addActiveListener() {
        // The title is refreshed whenever the active compound set changes.
        activeListener = (arg0) -> refreshTitle();
        context.getModel().addListener(activeListener, CompoundSelectionState.Change.ACTIVE_COMPOUNDSET);

    }

    private void removeActiveListener() {
        context.getModel().removeListener(activeListener);

    }

}
