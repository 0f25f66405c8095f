/*
 * Shows a titled summary of the simulation: the simulation magnet frequency in an editable number
 * field, the number of spin systems, the number of transitions, and the coupling and split counts,
 * with a status bar below. The constructor builds the layout, then the transition-count binding,
 * then attaches listeners to the model's state notifications, its spin line cache and its line
 * tracker. dispose removes those same listeners. Model and spin-system events all lead to
 * updateLabels, which refreshes the values and the field's editability and then calls
 * updateStatus. Pressing Enter in the field runs a SetCenterCommand through the controller instead
 * of writing to the model directly.
 */
package bratenia.ccma.i.spinpanel;

import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.application.Ranges;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.overlay.LineCacheListener;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.i.simulation.undo.spin.SetCenterCommand;
import bratenia.ccma.ui.input.UiScale;

import static bratenia.ccma.simulator.SimulatorMessages.*;
import static com.google.common.base.Preconditions.checkNotNull;
import static javafx.scene.layout.Priority.ALWAYS;

import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

final class InfoPane extends VBox {
    // Manager
    private final Simulator controller;
    // Components
    private final NumberField freqField = new NumberField(Ranges.CONDITIONAL_RANGE);
    /**
     * These labels start empty and get text only when updateLabels runs on a model event, because
     * the constructor never calls it directly.
     */
    private final Label systemCountLabel = new FixedLabel("");
    private final Label transitionCountLabel = new FixedLabel("");
    private final Label splitLabel = new FixedLabel("");
    private final Label couplingLabel = new FixedLabel("");
    // Derived data
    private final IntegerBinding transitionCount;
    // System components
    private final StatusPanel messageBar = new StatusPanel();
    // Listeners
    private StateListener spinListener;
    /**
     * Each listener is kept in a field so that detachListeners can remove the exact instance that
     * attachListeners registered.
     */
    private SpinSystemListener systemListener;
    private ChangeListener<String> textListener;
    private ChangeListener<Boolean> focusListener;
    private LineCacheListener countListener;
    // Assets
    private static final Image splitIcon = ImageUtils.loadImage("/graphics/icons/simulator/24x24/jsplit.png");
    private static final Image couplingIcon = ImageUtils.loadImage("/graphics/icons/simulator/24x24/jcoupling.png");

    public InfoPane(Simulator control) {
        this.controller = checkNotNull(control);
        
        // buildLayout only places controls that field initialisers already created, so it can run
        // before the binding that fills transitionCountLabel.
        buildLayout();

        // This binding has no dependencies of its own and is marked stale only by countListener.
        // It is computed lazily on get() and yields -1 while the model has no spin system.
        transitionCount = new IntegerBinding() {
            @Override protected int computeValue() {
                SimulationOverlay model = controller.getModel();
                return model.getSpinSystem() == null ? -1 : model.getSpinLinesCache().countLines();
            }
        };
        // Depends on transitionCount, so each invalidation redraws the text. A count of -1 gives
        // an empty label; a count of 12 gives the formatted transitions message with 12.
        transitionCountLabel.textProperty().bind(new StringBinding() {
            {
                bind(transitionCount);
            }
            @Override protected String computeValue() {
                int numTrans = transitionCount.get();
                return numTrans < 0 ? "" : printf(infoPanelNumTransitionsContentText$, numTrans);
            }
        });
        
        // Runs last because countListener invalidates transitionCount, which must already exist.
        attachListeners();
    }

    /**
     * Removes the listeners only; the label's text binding to transitionCount stays in place.
     */
    public void dispose() {
        detachListeners();
    }

    private void buildLayout() {
        double gapTop = UiScale.scale(1);
        setPadding(new Insets(gapTop, 0, 0, 0));

        int row = 0;
        // Basic info panel
        GridPane grid = new GridPane();
        double gap = UiScale.scale(0.5);
        grid.setHgap(gap);
        grid.setVgap(gap);

        double freqBottomBorder = UiScale.scale(0.25);
        GridPane.setMargin(freqField, new Insets(0, 0, freqBottomBorder, 0));
        freqField.setPrefColumnCount(6);
        freqField.setMinWidth(0);
        // NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE marker, so the field never stretches
        // beyond its six-column preferred width.
        freqField.setMaxWidth(Double.NEGATIVE_INFINITY);
        grid.add(new FixedLabel(infoPaneFreqLabelText$), 0, row);
        grid.add(freqField, 1, row);
        row++;
        grid.add(new FixedLabel(infoPaneNumSpinSysLabelText$), 0, row);
        grid.add(systemCountLabel, 1, row);
        row++;
        grid.add(new FixedLabel(infoPanelNumTransitionsLabelText$), 0, row);
        grid.add(transitionCountLabel, 1, row);
        row++;
        final ImageView couplingImageView = new ImageView(couplingIcon);
        couplingImageView.setPreserveRatio(true);
        couplingImageView.setFitWidth(UiScale.scale(1.2));
        final ImageView splitImageView = new ImageView(splitIcon);
        splitImageView.setPreserveRatio(true);
        splitImageView.setFitWidth(UiScale.scale(1.2));
        grid.add(new FixedLabel(infoPanelNumJModifiersLabelText$), 0, row);
        // Hides both icons whenever the box is no wider than twice an icon's fit width. For
        // example, a fit width of 1.2 scale units means the icons go below 2.4 scale units,
        // leaving only the counts.
        final HBox couplingBox = new HBox(gap, couplingImageView, couplingLabel, splitImageView, splitLabel) {
            @Override
            protected void layoutChildren() {
                super.layoutChildren();
                double threshold = couplingImageView.getFitWidth() * 2;
                couplingImageView.setVisible(getWidth() > threshold);
                splitImageView.setVisible(getWidth() > threshold);
            }   
        };
        couplingBox.setMinWidth(0);
        grid.add(couplingBox, 1, row);
        grid.setMinWidth(0);
        // Only the first row gets a constraint: the frequency row aligns on the text baseline, and
        // the other rows keep the defaults.
        grid.getRowConstraints().add(new RowConstraints());
        grid.getRowConstraints().get(0).setValignment(VPos.BASELINE);
        grid.getColumnConstraints().addAll(new ColumnConstraints(), new ColumnConstraints());
        // Captions in column 0 sit right-aligned against their values, and both columns share any
        // extra width.
        grid.getColumnConstraints().get(0).setHalignment(HPos.RIGHT);
        grid.getColumnConstraints().get(0).setHgrow(ALWAYS);
        grid.getColumnConstraints().get(1).setHgrow(ALWAYS);
        TitledBorderPane infoPanel = new TitledBorderPane(infoPaneTitleLabelText$, grid);
        infoPanel.setMaxWidth(Double.MAX_VALUE);
        infoPanel.setGroupPadding(new Insets(UiScale.scale(1)));
        infoPanel.setMinWidth(0);

        setAlignment(Pos.CENTER_RIGHT);
        Pane centreRightPane = new Pane();
        Pane rightPane = new Pane();
        VBox.setMargin(messageBar, new Insets(UiScale.scale(0.5), 0, UiScale.scale(0.5), 0));
        // The empty panes before and after the info panel both get ALWAYS vgrow through indices 0
        // and 2. They split the spare height and keep the panel vertically centred, so this add
        // order must stay.
        getChildren().addAll(centreRightPane, infoPanel, rightPane, messageBar);
        VBox.setVgrow(getChildren().get(0), ALWAYS);
        VBox.setVgrow(getChildren().get(2), ALWAYS);
        setMinWidth(0);
    }

    private void attachListeners() {
        SimulationOverlay model = controller.getModel();
        // Only SIMULATION and SPECTRUM changes refresh the labels.
        spinListener = state -> {
            if (state.equals(SimulationOverlay.ChangeKind.SIMULATION))  
                updateLabels();
            else if (state.equals(GraphSettings.ChangeKind.SPECTRUM))
                updateLabels();
        };
        model.addStateListener(spinListener, SimulationOverlay.ChangeKind.SIMULATION, GraphSettings.ChangeKind.SPECTRUM, SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ);

        // Any cache invalidation, whether of all lines or of one system's lines, marks
        // transitionCount stale. The count is then recomputed when the label next reads it.
        countListener = new LineCacheListener() {
            @Override
            public void onInvalidatedAll() {
                InfoPane.this.transitionCount.invalidate();
            }

            @Override
            public void onLineInvalidated(int sysIndex) {
                InfoPane.this.transitionCount.invalidate();
            }
        };
        model.getSpinLinesCache().addListener(countListener);
        
        // Every structural change to systems, definitions, couplings or splits recomputes all
        // labels, because the counts summarise the whole collection.
        systemListener = new SpinSystemAdapter() {
            @Override
            public void spinSystemAdded(int arg) {
                updateLabels();
            }
            @Override
            public void spinSystemRemoved(int arg) {
                updateLabels();
            }
            @Override
            public void spinDefAdded(int arg0, int arg1) {
                updateLabels();
            }
            @Override
            public void spinDefRemoved(int arg0, int arg1) {
                updateLabels();
            }
            @Override
            public void spinDefChanged(int arg0, int arg1) {
                updateLabels();
            }
            @Override
            public void couplingAdded(int arg0, int arg1, int arg2) {
                updateLabels();
            }
            @Override
            public void couplingRemoved(int arg0, int arg1, int arg2) {
                updateLabels();
            }
            @Override
            public void couplingChanged(int arg0, int arg1, int arg2) {
                updateLabels();
            }
            @Override
            public void splitAdded(int arg0, int arg1, int arg2) {
                updateLabels();
            }
            @Override
            public void splitRemoved(int arg0, int arg1, int arg2) {
                updateLabels();
            }
            @Override
            public void splitChanged(int arg0, int arg1, int arg2) {
                updateLabels();
            }        
        };
        model.getLineTracker().addPair(systemListener);
        
        // Text edits and focus changes only re-evaluate the status message; they never touch the
        // model.
        textListener = (ov, ot, nt) -> updateStatus();
        freqField.textProperty().addListener(textListener);

        focusListener = (ov, ot, nt) -> updateStatus();
        freqField.focusedProperty().addListener(focusListener);

        // A null value, or one equal to the current frequency, issues no command. Any other value
        // becomes a SetCenterCommand, and the resulting model change comes back through the
        // listeners.
        freqField.setOnAction(event -> {
            Number newCenter = freqField.getValue();
            if (newCenter != null && !newCenter.equals(controller.getModel().getSimMagnetFrequency())) {
                SetCenterCommand cmd = new SetCenterCommand(controller, newCenter.doubleValue());
                controller.execute(cmd);
            }
        });
    }

    private void detachListeners() {
        controller.getModel().removeStateListener(spinListener);
        controller.getModel().getSpinLinesCache().removeListener(countListener);
        controller.getModel().getLineTracker().removePair(systemListener);
        freqField.textProperty().removeListener(textListener);
        freqField.focusedProperty().removeListener(focusListener);
        freqField.setOnAction(null);
    }

    private void updateLabels() {
        SimulationOverlay model = controller.getModel();
        BoundedSpinSystemCollection bssc = model.getSpinSystem();
        Spectrum2 spectrum = model.getSpectrum();
        // Fields count as nulled when either the spin system collection or the spectrum is
        // missing.
        boolean nulledFields = bssc == null || spectrum == null;
        if (nulledFields) {
            // Nulls are allowed before the field is set to null here. In the other branch, the
            // value is set before nulls are disallowed. Either way, the field never holds null
            // while nulls are forbidden.
            freqField.nullAllowedProperty().set(nulledFields);
            freqField.setValue(null);
            systemCountLabel.setText("");
            couplingLabel.setText("");
            splitLabel.setText("");
        }
        else {
            freqField.setValue(model.getSimMagnetFrequency());
            freqField.nullAllowedProperty().set(nulledFields);
            systemCountLabel.setText(Integer.toString(bssc.getSpinSystemCount()));
            couplingLabel.setText("" + bssc.getCouplingCount());
            splitLabel.setText("" + bssc.getTotalSplitCount());
        }

        // The field is also locked while the undo history holds a command to undo, not only when
        // there is no data.
        boolean locked = bssc == null || spectrum == null || controller.getLifecycleRegistry().getUndoHistory().getUndoCommand() != null;
        freqField.setEditable(!locked);

        // Must follow setEditable, because updateStatus decides its message from isEditable.
        updateStatus();
    }

    private void updateStatus() {
        SimulationOverlay model = controller.getModel();

        // There are three cases. A locked field shows an info note only while focused. Valid text,
        // or no spin system, clears the bar. Otherwise the field's parse error is shown as an
        // error.
        if (!freqField.isEditable()) {
            if (freqField.isFocused())
                messageBar.showMessage(infoPaneFreqLockedWarningText$, MessageLevel.INFO);
            else
                messageBar.clear();
        }
        else if (freqField.isTextValid() || model.getSpinSystem() == null) {
            messageBar.clear();
        }
        else {
            String message = freqField.getErrorMessage(false);
            messageBar.showMessage(message, MessageLevel.ERR);
        }
    }

    /**
     * A minimum width of zero lets the grid shrink these labels instead of reserving their full
     * text width.
     */
    private class FixedLabel extends Label {

        private FixedLabel(String text) {
            super(text);
            this.setMinWidth(0);
        }
    }
}
