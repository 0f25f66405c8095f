/*
 * Builds the spin system panel: a combo for choosing the spin system, SpinDefList below it, and
 * InfoPane to the right, all inside one HBox that is this StackPane's single child. The combo
 * items are spin system indices, and choosing one sets the model's selected spin system.
 * SIMULATION and SELECTED_SPINSYS notifications, and spin system additions or removals, rebuild
 * the items through populateItems and realign the combo's value through updateSelection. The whole
 * HBox is hidden while the model has no spin system, and the combo is hidden unless there is more
 * than one system. refresh disposes the list and the info pane and detaches this pane's own
 * listeners.
 */
package bratenia.ccma.i.spinpanel;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SimulationOverlay.ChangeKind;
import bratenia.ccma.ui.input.UiScale;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class SpinSystemPane extends StackPane {
    private final ComboBox<Integer> systemCombo = new ComboBox<>();
    private final SpinDefList defList;
    private final InfoPane infoPane;

    private final Simulator controller;
    private StateListener simulationListener;
    private SpinSystemListener spinSystemListener;

    public SpinSystemPane(Simulator control) {
        this.controller = checkNotNull(control);
        // Both children are created before buildLayout, which reads defList's preferred width and
        // places both.
        defList = new SpinDefList(control);
        infoPane = new InfoPane(control);

        // Ensure that the ComboBox does not affect the layout if it is hidden
        systemCombo.managedProperty().bind(systemCombo.visibleProperty());

        // The button cell is its own instance; the popup list gets fresh cells from the factory,
        // and both render the same way.
        SpinSystemCell combCell = new SpinSystemCell();
        systemCombo.setButtonCell(combCell);
        systemCombo.setCellFactory(list -> new SpinSystemCell());

        buildLayout();
        // Runs after buildLayout because updateSelection reads the HBox at child index 0.
        // Listeners attach last.
        updateSelection();
        attachListeners();
    }

    public void refresh() {
        defList.dispose();
        infoPane.dispose();
        detachListeners();
    }

    private void buildLayout() {
        // The combo takes the list's preferred width so the two line up in the left column.
        systemCombo.setPrefWidth(defList.getPrefWidth());

        Label label0 = new Label(SimulatorMessages.centrePaneSpinDefListTitle$);
        VBox left = new VBox(UiScale.scale(0.4), label0, systemCombo, defList);
        left.setAlignment(Pos.CENTER);

        HBox.setHgrow(infoPane, Priority.ALWAYS);
        double topBorder = UiScale.scale(0.35);
        double bottomBorder = UiScale.scale(1.0);
        HBox.setMargin(left, new Insets(topBorder, 0, bottomBorder, 0));

        double spacing = UiScale.scale(1.0);
        HBox top = new HBox(spacing, left, infoPane);
        double leftRight = UiScale.scale(1.0);
        top.setPadding(new Insets(0, leftRight, 0, leftRight));

        getChildren().add(top);
        // The initial fill happens before setOnAction is installed, so it cannot write to the
        // model.
        populateItems();
    }

    private void attachListeners() {
        SimulationOverlay model = controller.getModel();
        // Combo items are spin system indices. The combo clears its value for a moment while
        // populateItems replaces its items, which is no choice: a cleared combo leaves the model's
        // selection as it is (the model itself selects -1 when it has no spin system).
        systemCombo.setOnAction(event -> {
            Integer idx = systemCombo.getValue();
            if (idx != null)
                model.setSelectedSpinSystem(idx);
        });

        // Items are rebuilt only on SIMULATION, but the selected value is realigned for both
        // subscribed kinds.
        simulationListener = state -> {
            if (SimulationOverlay.ChangeKind.SIMULATION.equals(state))
                populateItems();
            updateSelection();
        };
        ChangeKind simData = SimulationOverlay.ChangeKind.SIMULATION;
        ChangeKind spinSel = SimulationOverlay.ChangeKind.SELECTED_SPINSYS;
        model.addStateListener(simulationListener, simData, spinSel);

        spinSystemListener = new SpinSystemAdapter() {
            @Override
            public void spinSystemAdded(int sysIndex) {
                // Items are rebuilt before updateSelection so it can find the selected index among
                // them.
                populateItems();
                updateSelection();
            }

            @Override
            public void spinSystemRemoved(int sysIndex) {
                populateItems();
                updateSelection();
            }
        };
        model.getLineTracker().addPair(spinSystemListener);
    }

    private void detachListeners() {
        systemCombo.setOnAction(null);
        controller.getModel().removeStateListener(simulationListener);
        controller.getModel().getLineTracker().removePair(spinSystemListener);
    }

    private void populateItems() {
        SimulationOverlay model = controller.getModel();
        List<Integer> items = new ArrayList<>();
        BoundedSpinSystemCollection bssc = model.getSpinSystem();
        if (bssc != null) {
            // For example, three spin systems give the items [0, 1, 2].
            for (int i = 0; i < bssc.getSpinSystemCount(); i++)
                items.add(i);
            systemCombo.getItems().setAll(items);
        }
        else {
            systemCombo.getItems().clear();
            systemCombo.setValue(null);
        }
    }

    private void updateSelection() {
        SimulationOverlay model = controller.getModel();
        BoundedSpinSystemCollection bssc = model.getSpinSystem();
        // Manage visibility of overall container and subsystem selector. Note that the container (HBox) must be the
        // first child of this StackPane
        getChildren().get(0).setVisible(bssc != null);
        systemCombo.setVisible(bssc != null && bssc.getSpinSystemCount() > 1);
        // The combo value is set only when the selected index is among the items and differs from
        // the current value. Any negative index clears the combo's value.
        Integer caretIdx = model.getSelectedSpinSystemIndex();
        if (caretIdx >= 0) {
            if (systemCombo.getItems().contains(caretIdx) && !caretIdx.equals(systemCombo.getValue()))
                systemCombo.setValue(caretIdx);
        }
        else {
            systemCombo.setValue(null);
        }
    }

    private class SpinSystemCell extends ListCell<Integer> {
        /**
         * Each cell has its own ImageView, because a JavaFX node can belong to only one parent.
         */
        private final ImageView icon = ImageUtils.loadImageView("/graphics/icons/simulator/16x16/spinsys.png");

        @Override
        protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);

            BoundedSpinSystemCollection bssc = controller.getModel().getSpinSystem();
            // Text and icon appear only for a filled cell while the model has a spin system;
            // otherwise both are cleared for reuse.
            if (item != null && !empty && bssc != null) {
                setText(SimulatorMessages.printf(SimulatorMessages.centrePaneSpinSystemLabelText$, item));
                setGraphic(icon);
            }
            else {
                setText("");
                setGraphic(null);
            }
        }
    }
}
