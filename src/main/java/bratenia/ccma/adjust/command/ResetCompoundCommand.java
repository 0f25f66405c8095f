/*
 * Removes the selected compounds from the meta profile and keeps the removed values so that an
 * inverse command can put them back. In the input map a null value means remove that compound, and
 * a non-null value means restore that stored value. Each run records the opposite action, so
 * inverses alternate between removing and restoring. `totalCount` and `residualCount` hold the
 * compound counts expected before and after a run, and the inverse swaps them. After a run the
 * table's selected row is kept, or moved to the last row if the list became shorter.
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.input.KeyComboSuppressor;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.CompoundTable;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Command to reset the selected compounds.
 *
 */
public final class ResetCompoundCommand extends BackgroundTask
{
    private final ProfilerWindow document;
    private final MetaProfile history;
    /**
     * Per compound: null means remove it from the meta profile; a non-null value is an earlier
     * removed value to restore.
     */
    private Map<Compound, Object> selectedValues = null;

    // Saved values if any have changed
    private Map<Compound, Object> savedValues = null;

    /**
     * Both counts stay -1 unless set by `createForSelection` or `createInverse`; the assertion at
     * the end of `run` compares against `residualCount`.
     */
    private int totalCount = -1;
    private int residualCount = -1;

    /**
     * Creates a command to reset the selected compounds.
     *
     * @param document profile window
     * @return command
     */
    public static ResetCompoundCommand createForSelection(ProfilerWindow document)
    {
        final OverlaySettings model = document.getModel();
        final Set<Compound> selectedCompounds = model.getSelectedCompounds();
        final Map<Compound, Object> selectedValues = new HashMap<>();
        for (Compound compound : selectedCompounds)
        {
            // A null value marks the compound for removal in `run`.
            selectedValues.put(compound, null);
        }

        final MetaProfile history = model.getMetaProfile();
        ResetCompoundCommand command = new ResetCompoundCommand(document, history, selectedValues, true, false);
        boolean isPlural = selectedCompounds.size() != 1;
        command.setUndoName(ProfilerMessages.pluralize(ProfilerMessages.resetCompoundUndoMenuName$, isPlural));
        command.setRedoName(ProfilerMessages.pluralize(ProfilerMessages.resetCompoundRedoMenuName$, isPlural));

        // set counts before run()
        MetaProfile metaProfile = document.getModel().getMetaProfile();
        checkNotNull(metaProfile);
        // Example: with 10 compounds in the profile and 3 selected, of which 2 are in the profile,
        // `totalCount` is 10 and `residualCount` is 8.
        checkState(metaProfile.getCompoundCount() > 0 && selectedCompounds.size() > 0);
        Set<Compound> selectedPresentCompounds = Sets.intersection(metaProfile.getCompounds(), selectedCompounds);
        checkState(selectedPresentCompounds.size() > 0);
        command.totalCount = metaProfile.getCompoundCount();
        command.residualCount = command.totalCount - selectedPresentCompounds.size();

        return command;
    }

    protected ResetCompoundCommand(ProfilerWindow document,
                                   MetaProfile history,
                                   Map<Compound, Object> selectedValues,
                                   boolean suppressKeyCombos,
                                   boolean isRedoable)
    {
        super(true, true, isRedoable);
        checkNotNull(document);

        this.document = document;
        this.history = history;
        this.selectedValues = selectedValues == null
                              ? new HashMap<>()
                              : selectedValues;
        // The reset key combination is suppressed from construction until the `finally` in `run`;
        // inverses pass false and do not suppress it.
        if (suppressKeyCombos) {
            KeyComboSuppressor.suppress(document.getFrame().resetKeyHandler.getKeyCombination());
        }
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(true);
        final MetaProfile history = this.history;
        assert history != null;

        final CompoundTable table = document.getCompoundTable();
        int selectedIndex = table.getSelectionModel().getSelectedIndex();
        final String historyCallerName = getClass().getName();

        // An empty map cancels the run, but the `finally` still unsuppresses the key combination
        // and releases the history block.
        setCancelled(selectedValues.isEmpty());
        try {
            if (!isCancelled()) {
                // wrap entire command in history block
                history.setHistoryBlock(historyCallerName, true);

                // save existing metaprofile values and apply new ones
                savedValues = new HashMap<>();
                for (final Compound compound : selectedValues.keySet())
                {
                    final Object storedValue = selectedValues.get(compound);
                    if (storedValue == null)
                    {
                        // Only non-null removed values are saved, so the inverse restores exactly
                        // the compounds that were actually removed.
                        Object existingValue = history.removeCompound(compound);
                        if (existingValue != null)
                        {
                            savedValues.put(compound, existingValue);
                        }
                    }
                    else
                    {
                        history.restoreCompound(storedValue);
                        // A restored compound is saved with null, so the inverse of this inverse
                        // removes it again.
                        savedValues.put(compound, null);
                    }
                }
                document.getModel().setModified(true);
            }
        } finally {
            KeyComboSuppressor.unsuppress(document.getFrame().resetKeyHandler.getKeyCombination());
            // release history block
            history.setHistoryBlock(historyCallerName, false);
        }
        // When assertions are enabled, this checks the compound count; because inverses swap the
        // counts, the check holds for both removing and restoring.
        assert history.getCompoundCount() == residualCount;
        if (selectedIndex != -1)
        {
            // keep selection intact
            int size = table.getItems().size();
            // Example: if row 5 was selected and the table now has 4 rows, row 3 is selected; if
            // the table is empty, nothing is selected.
            if (selectedIndex < size) {
                table.getSelectionModel().clearAndSelect(selectedIndex);
            } else if (size > 0) {
                table.getSelectionModel().clearAndSelect(size - 1);
            }
        }
    }

    @Override
    public Command createInverse()
    {
        // The inverse is built from `savedValues`, so it only covers what this run changed. It
        // passes false for key suppression and `!isUndo()` for redoability.
        ResetCompoundCommand copy = new ResetCompoundCommand(document, history, savedValues, false, !isUndo());
        copy.residualCount = totalCount;
        copy.totalCount = residualCount;
        copy.setUndoName(getUndoName());
        copy.setRedoName(getRedoName());
        return copy;
    }
}
