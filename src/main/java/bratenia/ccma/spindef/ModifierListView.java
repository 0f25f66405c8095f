/*
 * Shows the J couplings and J splits of the one selected spin in the selected spin system as a
 * single list. Couplings are SpinPair items and splits are Integer split indices. Items are
 * rebuilt from the overlay model when the spin or spin system selection changes and when the line
 * tracker reports coupling, split or spin edits. The list's selection is written back to the
 * overlay's selected couplings and splits, and overlay selection changes are read back into the
 * list. The updating flag stops these two directions from triggering each other. The listeners
 * added in the constructor stay registered until tearDown is called.
 */
package bratenia.ccma.spindef;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.ShortcutListView;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinPair;
import bratenia.ccma.simulator.simulation.undo.spin.jmodifier.EditJModifierCommand;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.text.NumberFormat;
import java.util.Set;
import java.util.SortedSet;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * ListView showing J coupling and split modifiers for a single spin in a single spin system.
 */
class ModifierListView extends ShortcutListView<Object>
{
    private final Simulator owner;

    /**
     * True while the list is filled or selected from the model; the selection listener does not
     * write to the overlay while it is set, so the clearing in syncSelection cannot wipe the
     * overlay's selection.
     */
    private boolean updating;
    private StateListener optionListener;
    private SpinSystemListener modelListener;
    private ListChangeListener<Object> selectionChangeListener;

    public ModifierListView(Simulator owner)
    {
        Preconditions.checkNotNull(owner);
        this.owner = owner;

        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        setCellFactory(view -> new ModifierCell());
        setContextMenu(new ModifierListPopup(owner));
        // Items are filled before any listener is bound, so the initial population cannot push a
        // selection into the overlay.
        rebuildItems();
        bindListeners();
    }

    /**
     * Must be called when the view is discarded; otherwise the overlay and line tracker keep this
     * view's listeners and keep rebuilding it.
     */
    public void tearDown()
    {
        unbindListeners();
    }

    private void rebuildItems()
    {
        updating = true;

        SimulationOverlay overlay = owner.getModel();
        BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
        int spinSystemIndex = overlay.getSelectedSpinSystemIndex();
        SortedSet<Integer> selectedSpinDefs = overlay.getSelectedSpinDefs();

        Object[] items;

        // Items exist only with a spin system, a non-negative system index and exactly one
        // selected spin; zero or several selected spins give an empty list.
        if(spinSystems != null && spinSystemIndex >= 0 && selectedSpinDefs.size() == 1) //1 selected spin
        {
            int spinDef = overlay.getSelectedSpinDefs().first();

            assert spinSystems != null;
            int[] others = spinSystems.getCoupledIndices(spinSystemIndex, spinDef);
            int numJCouplings = others.length;
            int numJSplits = spinSystems.getSplitCount(spinSystemIndex, spinDef);
            // Couplings come first, then splits: with 2 coupled spins and 3 splits the list is two
            // SpinPairs followed by Integers 0, 1, 2.
            items = new Object[numJCouplings + numJSplits];

            int j = 0;
            for(int other : others) //add J couplings
            {
                items[j++] = new SpinPair(spinDef, other);
            }
            for(int i = 0; i < numJSplits; i++) //add J splittings
            {
                // A split is identified by its position, so the stored Integer is the index later
                // passed to isValidSplit, getSplitFactor and getSplitHz.
                items[j++] = i;
            }

            assert j == numJCouplings + numJSplits;
        }
        else //no single selected spin
        {
            items = new Object[0];
        }

        // After replacing the items, syncSelection re-applies the overlay's selected couplings and
        // splits to the new list.
        getItems().setAll(items);
        syncSelection();

        updating = false;
    }

    /**
     * Clears the list selection, then selects every item equal to a selected split (Integer
     * equality) or selected coupling (SpinPair equality); overlay selections with no matching item
     * are ignored.
     */
    private void syncSelection()
    {
        updating = true;

        SimulationOverlay overlay = owner.getModel();
        Set<Integer> selectedSplits = overlay.getSelectedSplits();
        Set<SpinPair> selectedCouplings = overlay.getSelectedCouplings();

        // Done with updating set, so the selection listener does not push this temporary empty
        // selection into the overlay.
        getSelectionModel().clearSelection();
        for(Integer selectedSplit : selectedSplits)
        {
            for(int i = 0; i < getItems().size(); i++)
            {
                if(getItems().get(i).equals(selectedSplit))
                {
                    getSelectionModel().select(i);
                }
            }
        }
        for(SpinPair selectedCoupling : selectedCouplings)
        {
            for(int i = 0; i < getItems().size(); i++)
            {
                if(getItems().get(i).equals(selectedCoupling))
                {
                    getSelectionModel().select(i);
                }
            }
        }

        updating = false;
    }

    private void bindListeners()
    {
        SimulationOverlay overlay = owner.getModel();

        optionListener = object -> //rebuild items on spin or spin system selection change, resync selection on coupling or split selection change
        {
            // A spin or spin system selection change rebuilds the list at once. A coupling or
            // split selection change only re-selects, and that is queued with FxThread.runLater
            // instead of running inside the notification.
            if(object.equals(SimulationOverlay.ChangeKind.SELECTED_SPINDEFS) || object.equals(SimulationOverlay.ChangeKind.SELECTED_SPINSYS))
            {
                rebuildItems();
            }
            else if(object.equals(SimulationOverlay.ChangeKind.SELECTED_COUPLINGS) || object.equals(SimulationOverlay.ChangeKind.SELECTED_SPLITS))
            {
                FxThread.runLater(this::syncSelection);
            }
        };
        // Registered only for these four change kinds; unbindListeners removes it again.
        overlay.addStateListener(optionListener, SimulationOverlay.ChangeKind.SELECTED_SPINSYS, SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                SimulationOverlay.ChangeKind.SELECTED_COUPLINGS, SimulationOverlay.ChangeKind.SELECTED_SPLITS);

        //modelListener rebuilds items on model change (add/remove)
        modelListener = new SpinSystemAdapter()
        {
            @Override
            public void couplingAdded(int index, int spinDef, int spinDef1)
            {
                rebuildItems();
            }
            @Override
            public void couplingRemoved(int index, int i1, int spinDef)
            {
                rebuildItems();
            }
            @Override
            public void couplingChanged(int index, int spinDef, int j0)
            {
                rebuildItems();
            }
            @Override
            public void splitChanged(int index, int i1, int i2)
            {
                rebuildItems();
            }
            @Override
            public void splitRemoved(int index, int lastRemovedSpinDef, int removedSpinDefCount)
            {
                rebuildItems();
            }
            @Override
            public void splitAdded(int index, int spinSys, int spinDef)
            {
                rebuildItems();
            }

            @Override
            public void spinDefChanged(int index, int spinDef)
            {
                rebuildItems();
            }
        };
        // Registered on the overlay's line tracker and removed from the same tracker in
        // unbindListeners.
        overlay.getLineTracker().addPair(modelListener);

        //selectionChangeListener updates model with added/removed selections
        selectionChangeListener = change -> //update model
        {
            while(change.next())
            {
                // Permutations, updates and programmatic changes are skipped. For the rest, the
                // full selection is recomputed from every selected index instead of from the
                // change's added or removed entries.
                if(!change.wasPermutated() && !change.wasUpdated() && !updating)
                {
                    Set<Integer> splits1 = Sets.newHashSet();
                    Set<SpinPair> couplings1 = Sets.newHashSet();

                    for(int i = 0; i < getItems().size(); i++)
                    {
                        if(getSelectionModel().isSelected(i))
                        {
                            Object item = getItems().get(i);
                            if(item instanceof Integer)
                            {
                                splits1.add((Integer)item);
                            }
                            else if(item instanceof SpinPair)
                            {
                                couplings1.add((SpinPair)item);
                            }
                            else
                            {
                                // rebuildItems only creates Integers and SpinPairs, so any other
                                // item type is treated as a broken invariant.
                                throw new IllegalStateException("Bad: " + item.getClass());
                            }
                        }
                    }

                    // The overlay receives freshly built sets; any selection notification it sends
                    // back reaches optionListener, which queues a syncSelection.
                    overlay.setSelectedCouplings(couplings1);
                    overlay.setSelectedSplits(splits1);
                }
            }
        };
        getSelectionModel().getSelectedIndices().addListener(selectionChangeListener);

        //keyboard listener for delete
        setOnKeyPressed(event -> //remove selected modifiers on DELETE key press
        {
            if(event.getCode() == KeyCode.DELETE)
            {
                // The key is consumed only when the remove action is enabled, so otherwise DELETE
                // keeps propagating.
                if(!owner.getSimulatorActions().removeJModifierAction.isDisabled()) //only consume if action is enabled
                {
                    owner.getSimulatorActions().removeJModifierAction.fire(); //remove selected modifiers
                    event.consume();
                }
            }
        });
    }

    /**
     * Undoes bindListeners: each listener is removed from the object it was added to, and the key
     * handler is cleared.
     */
    private void unbindListeners()
    {
        owner.getModel().removeStateListener(optionListener);
        owner.getModel().getLineTracker().removePair(modelListener);
        getSelectionModel().getSelectedIndices().removeListener(selectionChangeListener);
        setOnKeyPressed(null); //@refactor: don't want to overwrite handler, which could be more than one
    }

    //////////////////////////////////////////////////////////////////////////
    // CELL IMPLEMENTATION //////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    /**
     * Cell showing a J coupling or J split with its icon.
     */
    private class ModifierCell extends ListCell<Object>
    {
        /**
         * Each cell loads its own icons when it is created.
         */
        private final Image couplingIcon = ImageUtils.loadImage("/graphics/icons/simulator/24x24/jcoupling.png");
        private final Image splitIcon = ImageUtils.loadImage("/graphics/icons/simulator/24x24/jsplit.png");
        /**
         * A transparent image the size of the split icon, shown in empty cells.
         */
        private final Image blankIcon = new WritableImage((int)splitIcon.getWidth(), (int)splitIcon.getHeight());
        private final ImageView iconView = new ImageView();
        /**
         * Formats the coupling and split values in Hz using the ppm range's format.
         */
        private final NumberFormat formatter = SimulatorConstants.ppmRange.createFormat();

        private ModifierCell()
        {
            setPrefWidth(1);
            setOnMouseClicked((MouseEvent event) ->
            {
                // A primary double-click on a non-empty cell runs EditJModifierCommand through the
                // simulator; the clicked cell is expected to be selected by then.
                if(event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY && getItem() != null)
                {
                    assert isSelected();

                    owner.execute(new EditJModifierCommand(owner));
                }
            });
        }

        @Override
        protected void updateItem(Object item, boolean empty)
        {
            super.updateItem(item, empty);

            SimulationOverlay overlay = owner.getModel();
            BoundedSpinSystemCollection spinSystems = overlay.getSpinSystem();
            SortedSet<Integer> selectedSpinDefs = overlay.getSelectedSpinDefs();

            // Empty cells, or a state without exactly one selected spin, show no text and the
            // blank icon.
            if(item == null || empty || spinSystems == null || selectedSpinDefs.size() != 1)
            {
                setText("");
                iconView.setImage(blankIcon);
                setGraphic(iconView); //create empty so all cells stay the same height
            }
            else
            {
                // These defaults are shown when the split index fails isValidSplit or the pair is
                // not active in the selected system.
                String text = "*error*";
                Image icon = null;

                int spinSystemIndex = overlay.getSelectedSpinSystemIndex();
                int spinIndex = selectedSpinDefs.first();

                if(item instanceof Integer)
                {
                    int index = (Integer)item;
                    if(spinSystems.isValidSplit(spinSystemIndex, spinIndex, index))
                    {
                        int factor = spinSystems.getSplitFactor(spinSystemIndex, spinIndex, index);
                        double hz = spinSystems.getSplitHz(spinSystemIndex, spinIndex, index);
                        text = SimulatorMessages.printf(SimulatorMessages.spindDefPaneSplitText$, factor, formatter.format(hz));
                        icon = splitIcon;
                    }
                }
                else if(item instanceof SpinPair)
                {
                    SpinPair spinPair = (SpinPair)item;
                    if(spinPair.isActiveIn(spinSystems, spinSystemIndex))
                    {
                        // getOther gives the pair's partner of the selected spin; the text shows
                        // that partner's index, its proton count and the coupling value.
                        int otherIndex = spinPair.getOther(spinIndex);
                        int otherProtons = spinSystems.getProtons(spinSystemIndex, otherIndex);
                        double hz = spinSystems.getCoupling(spinSystemIndex, spinIndex, otherIndex);

                        text = SimulatorMessages.printf(SimulatorMessages.spindDefPaneCouplingText$, otherIndex, otherProtons,
                                formatter.format(hz));
                        icon = couplingIcon;
                    }
                }

                setText(text);
                // The gap between icon and text is one unit scaled by UiScale.
                setGraphicTextGap(UiScale.scale(1.));
                setGraphic(iconView);
                iconView.setImage(icon);
            }
        }
    }
}
