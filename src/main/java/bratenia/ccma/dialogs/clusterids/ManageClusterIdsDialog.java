/*
 * Lets the user reorder a compound's cluster IDs and returns the new order as a list on OK. The
 * constructor builds the ClusterIdListView through an FxSupplier. buildContent adds up and down
 * buttons that call the list's moveItem. updateButtonStates is run after each button move and on
 * every selection or item change. It keeps each move button usable only where a move is possible,
 * and OK enabled only when the order differs from the original. Listeners are attached in
 * buildContent and removed in cleanup.
 */
package bratenia.ccma.dialogs.clusterids;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

/**
 * Allows operator to shuffle cluster ID order.
 */
public final class ManageClusterIdsDialog extends ButtonDialog<List<Integer>>
    {
    /**
     *  Constructs an instance of this class.
     *
     * @param owner       my owner.
     * @param environment Spectral Environment.
     */
    public ManageClusterIdsDialog(final Window owner, final Compound environment)
        {
        // The environment is null-checked after the super call but before the list is built from
        // it.
        super(owner, CustomizerMessages.manageClusterIDsDialogTitle$, null, true, true);

        Preconditions.checkNotNull(environment);

        // The list view is built through an FxSupplier whose compute returns a new view;
        // evaluate's result becomes the final field.
        this.clusterList = new FxSupplier<ClusterIdListView>()
            {
            protected ClusterIdListView createView()
                {
                return new ClusterIdListView(environment);
                }

            @Override
            protected ClusterIdListView compute()
                {
                return createView();
                }
            }.evaluate();
        }

    @Override
    protected void cleanup()
        {
        // Detaches the button handlers and list listeners at cleanup.
        detachListeners();
        super.cleanup();
        }

    @Override
    protected String getResultText()
        {
        // The result text is the list's item order, wrapped with StringUtils2.wrapText at width
        // 64.
        return "  New IDs: " + StringUtils2.wrapText(this.clusterList.getItems().toString(), 64, 5);
        }

    @Override
    protected Region buildContent()
        {
        // Build widgets...
        TextFlow flow = MarkupText.toTextFlow(CustomizerMessages.manageClusterIDsDialogLabelText$);

        // The instruction text is as wide as the list's preferred width.
        flow.setPrefWidth(this.clusterList.getPrefWidth());

        this.moveUpButton   = new MnemonicButton("", ImageUtils.loadImageView("/graphics/icons/common/16x16/up.arrow.png"));
        this.moveDownButton = new MnemonicButton("", ImageUtils.loadImageView("/graphics/icons/common/16x16/down.arrow.png"));

        this.moveUpButton.setMinWidth(Double.NEGATIVE_INFINITY);
        this.moveDownButton.setMinWidth(Double.NEGATIVE_INFINITY);

        // The initial state is set with nothing selected, so both move buttons are disabled, and
        // OK is too while the order is unchanged.
        updateButtonStates();

        attachListeners();

        // The dialog can be resized.
        this.getStage().setResizable(true);

        // Instructions go above a row holding the list and a column with the two move buttons.
        return new VBox(UiScale.scale(2.0D), flow, new HBox(UiScale.scale(0.5D), this.clusterList, new VBox(UiScale.scale(0.5D), this.moveUpButton, this.moveDownButton)));
        }

    @Override
    protected void onButtonPressed(final ButtonBase button)
        {
        if (button == this.getOkButton())
            {
            // The result is a copy, so later changes to the list's items don't alter it.
            this.setResult(new ArrayList<>(this.clusterList.getItems()));
            }

        super.onButtonPressed(button);
        }

    private void attachListeners()
        {
        this.moveUpButton.setOnAction((ActionEvent e) ->
            {
            Integer peak  = this.clusterList.getSelectionModel().getSelectedItem();
            int     index = this.clusterList.getSelectionModel().getSelectedIndex();

            // The button is enabled only when the selected index is above 0, so moving up stays in
            // range.
            assert peak != null && peak >= 0 && index > 0;

            // Moves the item one place up. With [0,1,2] and index 2 selected, the result is
            // [0,2,1].
            this.clusterList.moveItem(peak, index - 1);

            this.updateButtonStates();
            });

        this.moveDownButton.setOnAction((ActionEvent e) ->
            {
            Integer peak  = this.clusterList.getSelectionModel().getSelectedItem();
            int     index = this.clusterList.getSelectionModel().getSelectedIndex();

            // The button is enabled only below the last index, so moving down stays in range.
            assert peak != null && peak >= 0 && index < this.clusterList.getItems().size() - 1;

            // moveItem handles the one-place-down case by inserting one position further before
            // removing the old copy.
            this.clusterList.moveItem(peak, index + 1);

            this.updateButtonStates();
            });

        // Kept in a field so detachListeners can remove the same instance.
        this.selectionListener = change ->
            {
            this.updateButtonStates();
            };

        this.clusterList.getSelectionModel().getSelectedIndices().addListener(this.selectionListener);

        // Item changes, such as the insert and remove inside moveItem, also update the buttons.
        this.itemsListener = change ->
            {
            this.updateButtonStates();
            };

        this.clusterList.getItems().addListener(this.itemsListener);
        }

    private void detachListeners()
        {
        this.moveUpButton.setOnAction(null);
        this.moveDownButton.setOnAction(null);

        // The same listener instances are removed from the selection and the items.
        this.clusterList.getSelectionModel().getSelectedIndices().removeListener(this.selectionListener);
        this.clusterList.getItems().removeListener(this.itemsListener);
        }

    private void updateButtonStates()
        {
        // The selected index is -1 when nothing is selected, which disables both move buttons.
        int index = this.clusterList.getSelectionModel().getSelectedIndex();

        // Up is disabled at index 0 or with no selection. Down is disabled with no selection or at
        // the last index. With 3 items, index 2 disables down.
        this.moveUpButton.setDisable(index            <= 0);
        this.moveDownButton.setDisable(index          < 0 || index >= this.clusterList.getItems().size() - 1);

        // The order has changed when some ID is no longer at its own position.
        boolean changed = false;

        List<Integer> list = this.clusterList.getItems();

        // An item value doubles as a position: the order has changed when the value at that
        // position is not the item. For [0,2,1], item 2 finds 1 at position 2.
        for (Integer item : list)
            {
            if (!item.equals(list.get(item)))
                {
                changed = true;
                break;
                }
            }

        // OK is enabled only when the order differs from the starting order.
        this.getOkButton().setDisable(!changed);
        }

    /**
     *  Move up arrow.
     */
    private Button moveUpButton;

    /**
     *  Move down arrow.
     */
    private Button moveDownButton;

    /**
     *  Contains cluster IDs to be ordered.
     */
    private final ClusterIdListView clusterList;

    /**
     * Stored so detachListeners can remove it from the selected indices.
     */
    private ListChangeListener<Integer> selectionListener;
    /**
     * Stored so detachListeners can remove it from the list items.
     */
    private ListChangeListener<Integer> itemsListener;
    }
