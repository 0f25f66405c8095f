/*
 * Shows a column of rows beside the plot, one for each selected coupling and each selected split,
 * where each row pairs a text label with a JValuesDraggerHandle. A drag on a handle becomes an
 * undoable SpinValueEdit. Overlay state changes and spin-system notifications both lead to
 * requestRefresh, and updateContent then refills the shared values list and adds or removes rows
 * until their count matches it. Labels and handles hold no value themselves: each binds to its row
 * index in values, so replacing the list updates them in place. The cached spectrum property lets
 * handles turn Hz into screen widths, and dispose detaches the listeners registered in the
 * constructor.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode;
import bratenia.ccma.simulator.simulation.undo.spin.edit.SpinValueEdit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationLineTracker;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinPair;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.range.DoubleRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

/**
 * A graph node that displays draggable handles for different values (split,
 * J-coupling) so the user can directly edit the value. The user can drag a
 * handle to increase this value or drag the handle to decrease this value. The
 * current value is given as well.
 *
 */
class JValuesDragger extends RefreshingGraphNode {

    // Configuration information
    static private final int marginX = UiScale.scaleRounded(1.0);
    static private final int marginY = UiScale.scaleRounded(1.4);
    static private final int columnGap = UiScale.scaleRounded(0.5);
    /**
     * Hz limits that clamp a dragged value, copied as doubles from the simulator's ppm range
     * bounds.
     */
    static private final DoubleRange frequencyRange = new DoubleRange(SimulatorConstants.ppmRange.getMin()
                                                                                       .doubleValue(),
                                                                      SimulatorConstants.ppmRange.getMax()
                                                                                       .doubleValue());
    // Index here is the user data for the handle and text label components.
    private final ObservableList<Object> values = FXCollections.observableArrayList();
    /**
     * Read-only view handed to handles through getValues, so only this class changes the list.
     */
    private final ObservableList<Object> unmodifiableValues =
        FXCollections.unmodifiableObservableList(values);

    // Cached value for properties
    private ReadOnlyObjectWrapper<Spectrum2> spectrum = new UniqueObjectWrapper<>();

    // The child components
    private GridPane grid = new GridPane();
    /**
     * Number of label/handle pairs in the grid; row r owns the two children whose user data is the
     * Integer r, so rows are numbered 0 to rowCount - 1.
     */
    private int rowCount = 0;

    // Library interfaces
    private StateListener refreshListener;
    private SpinSystemListener spinSystemListener;

    /**
     * Initializes a new instance of the JValuesDragger class
     * 
     * @param simulator the simulator
     */
    public JValuesDragger(Simulator simulator) {
        super(simulator, true);

        setCursor(GraphCanvas.CROSSHAIR_CURSOR);
        setId("jvalues-dragger");

        bindSpectrum();
        initGrid();
        // The grid starts empty; the refresh requested here builds the first rows in
        // updateContent.
        requestRefresh();
        return;
    }

    @Override
    public void dispose() {
        unbindSpectrum();
        // Removing rows from the end until rowCount reaches zero takes every label and handle out
        // of the grid.
        while (rowCount > 0) {
            removeLastRow();
        }
        super.dispose();
        return;
    }

    /**
     * Binds a StateListener to the spectrum model
     */
    private void bindSpectrum() {
        final SimulationOverlay overlay = getSpectrumModel();

        // The overlay's spectrum is copied into the cached property only on a SPECTRUM change, but
        // every registered change kind requests a refresh.
        refreshListener = (state) -> {
            if (state == GraphSettings.ChangeKind.SPECTRUM) {
                spectrum.setValue(overlay.getSpectrum());
            }
            requestRefresh();
        } ;

        overlay.addStateListener(refreshListener,
                     SimulationOverlay.ChangeKind.SELECTED_SPINSYS, SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                     SimulationOverlay.ChangeKind.SELECTED_SPLITS, SimulationOverlay.ChangeKind.SELECTED_COUPLINGS,
                     SimulationOverlay.ChangeKind.SIMULATION, GraphSettings.ChangeKind.SPECTRUM,
                     SimulationOverlay.ChangeKind.SHOW_COUPLINGS, SimulationOverlay.ChangeKind.SHOW_NAVIGATOR_SS,
                     SimulationOverlay.ChangeKind.ADDING_MODE_SS);

        // Calling the listener once by hand fills the spectrum cache and schedules a refresh
        // without waiting for an overlay event.
        refreshListener.stateChanged(GraphSettings.ChangeKind.SPECTRUM);
        spinSystemListener = new SpinSystemAdapter() {

            @Override
            public void couplingChanged(int spinSystem, int spinDef, int splitIndex) {
                // We're only monitoring the selected couplings
                SpinPair pair = new SpinPair(spinDef, splitIndex);
                Set<SpinPair> pairs = getSpectrumModel().getSelectedCouplings();
                // A coupling edit refreshes only when the pair (spinDef, splitIndex) is one of the
                // selected couplings; the spin system index is not compared.
                if (pairs.contains(pair)) {
                    requestRefresh();
                }
            }

            @Override
            public void splitChanged(int spinSystem, int spinDef, int splitValue) {
                // We're only monitoring the selected splits
                Set<Integer> selectedSplits = getSpectrumModel().getSelectedSplits();
                // Same filter for splits: only a change whose split value is among the selected
                // splits triggers a refresh.
                if (selectedSplits.contains(splitValue)) {
                    requestRefresh();
                }
            }
        };

        overlay.getLineTracker().addPair(spinSystemListener);
        return;
    }

    /**
     * Unbinds a StateListener from the spectrum model
     */
    private void unbindSpectrum() {
        final SimulationOverlay overlay = getSpectrumModel();
        final SimulationLineTracker lineTracker = overlay.getLineTracker();

        // Both listeners added in bindSpectrum are removed here, so after dispose overlay changes
        // no longer request refreshes from this node.
        overlay.removeStateListener(refreshListener);
        lineTracker.removePair(spinSystemListener);
        return;
    }

    /**
     * Builds the grid pane that contains the text labels and slider controls
     */
    private void initGrid() {
        setAutoSizeChildren(true);
        grid.setHgap(columnGap);
        grid.setVgap(0);
        getChildren().add(grid);
        return;
    }

    /**
     * Creates a text label for the row with the given index.
     * 
     * @param index The index of the row
     */
    private Text createLabel(final int index) {
        final SimulationOverlay overlay = getSpectrumModel();

        // Recomputes whenever values changes and yields null when the row index is past the end of
        // the list, which lasts from a shrinking setAll until removeLastRow drops the row.
        ObjectBinding<Object> valueAtIndex = new ObjectBinding<Object>() {
            {   super.bind(values);
            }

            @Override
            protected Object computeValue() {
                return (index < values.size()) ? values.get(index) : null;
            }
        };

        Text label = new Text();
        label.setMouseTransparent(true);
        label.setBoundsType(TextBoundsType.VISUAL);
        label.fillProperty().bind(colorProperty());
        label.textProperty().bind(new StringBinding() {

            {   super.bind(valueAtIndex);
            }

            @Override
            protected String computeValue() {
                BoundedSpinSystemCollection spins = overlay.getSpinSystem();
                Object object = valueAtIndex.get();

                SortedSet<Integer> spinDefs =  overlay.getSelectedSpinDefs();
                // With no spin def selected, -1 is passed on and the validity checks below decide
                // the text.
                int spinDef = (spinDefs.isEmpty()) ? -1 :  spinDefs.first();
                int spinSys = overlay.getSelectedSpinSystemIndex();
                boolean validSS = overlay.getSpinSystem().isValidSpinDefinition(spinSys, spinDef);

                String string;
                // Coupling rows name the partner spin def of the selected one, and split rows show
                // the split factor; an entry that does not fit the current selection gets an empty
                // label.
                if (object instanceof SpinPair && validSS && ((SpinPair) object).contains(spinDef)) {
                    int other = ((SpinPair) object).getOther(spinDef);
                    string = SimulatorMessages.printf(SimulatorMessages.jvaluesDraggerCouplingLabelText$, other);
                }
                else if (object instanceof Integer && spins.isValidSplit(spinSys, spinDef, (Integer) object)) {
                    int value = (Integer) object;
                    string = SimulatorMessages.printf(SimulatorMessages.jvaluesDraggerSplitLabelText$,
                                                      spins.getSplitFactor(spinSys, spinDef, value));
                }
                else {
                    string = "";
                }

                return string;
            }
        });
        return label;
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        final SimulationOverlay overlay = getSpectrumModel();

        // Each suppression reason is set or cleared on its own key: the node is held back while
        // couplings are hidden, while adding mode is on, or unless a spin system is selected with
        // exactly one spin def.
        setSuppressed(!overlay.isShowCouplings(), "jval-dragger-turned-off");
        setSuppressed(overlay.isAddingMode(), "adding-mode-enabled");

        BoundedSpinSystemCollection spins = overlay.getSpinSystem();
        int index = overlay.getSelectedSpinSystemIndex();
        Set<Integer> defs = overlay.getSelectedSpinDefs();

        setSuppressed(spins == null || defs.size() != 1 || index < 0, "no-single-spindef-selected");
        return;
    }

    @Override
    protected void updateContent() {
        super.updateContent();

        // Position the dragger relative to canvas and navigator.
        if (grid.getLayoutX() == 0) {
            // A layoutX of 0 is taken as not yet positioned, and after that the bindings keep the
            // grid placed. X follows the plot's left edge plus marginX; Y sits marginY below the
            // navigator while it is visible, otherwise below the plot's top edge.
            Node navigator = getView().lookup("#simulator-cluster-navigator");
            ReadOnlyObjectProperty<Bounds> ssBounds = navigator.boundsInParentProperty();
            ReadOnlyObjectProperty<Rectangle2D> canvasBounds = getView().plotBoundsProperty();

            grid.layoutXProperty().bind(Bindings.selectInteger(canvasBounds, "minX").add(marginX));
            grid.layoutYProperty().bind(Bindings.when(navigator.visibleProperty()).then(Bindings.selectInteger(ssBounds, "maxY"))
                                        .otherwise(Bindings.selectInteger(canvasBounds, "minY")).add(marginY));
        }

        // Couplings come first, then splits: with two selected couplings and one split, rows 0 and
        // 1 are couplings and row 2 is the split. Order within each group follows the iteration
        // order of the selection sets.
        List<Object> unsorted = new ArrayList<>(getSpectrumModel().getSelectedCouplings());
        unsorted.addAll(getSpectrumModel().getSelectedSplits());

        // values is replaced before rows change, so labels and handles created below bind to an
        // already filled list.
        values.setAll(unsorted);
        // Rows are added or removed only at the end; existing rows keep their bindings and pick up
        // whatever entry now sits at their index.
        while (rowCount < values.size()) {
            addRow();
        }

        while (rowCount > values.size()) {
            removeLastRow();
        }
        return;
    }

    /**
     * Adds a new row with a label and handle to the pane
     */
    private void addRow() {
        // Post-increment: with three rows the new one becomes row 3 and rowCount becomes 4.
        int row = rowCount++;
        Text label = createLabel(row);

        GridPane.setHalignment(label, HPos.RIGHT);
        GridPane.setValignment(label, VPos.CENTER);
        GridPane.setConstraints(label, 0, row);
        // The row number stored as user data is what removeLastRow matches on.
        label.setUserData(row);

        JValuesDraggerHandle handle = new JValuesDraggerHandle(row, this);
        GridPane.setHalignment(handle, HPos.LEFT);
        GridPane.setValignment(handle, VPos.CENTER);
        GridPane.setConstraints(handle, 1, row);
        handle.setUserData(row);

        grid.getChildren().addAll(label, handle);
        return;
    }

    /**
     * Removes a row from the pane
     */
    private void removeLastRow() {
        int row = --rowCount;
        List<Node> children = grid.getChildren();

        // Walking backwards lets children be removed by index without skipping the next one; both
        // the label and the handle of the row match.
        for (int i = children.size() - 1; i >= 0; i--) {
            Object data = children.get(i).getUserData();
            if (data instanceof Integer && (Integer) data == row) {
                children.remove(i);
            }
        }
        return;
    }

    /**
     * The JValuesDraggerHandle component binds to this list, so this accessor
     * is intended to be used by JValuesDraggerHandle components only.
     * 
     * @return The unmodifiable list of values.
     */
    /* package */ ObservableList<Object> getValues() {
        return unmodifiableValues;
    }

    /**
     * The JValuesDraggerHandle component needs to access the spectrum held
     * by this class. So the function exposes a property the handle can bind
     * to.
     * 
     * @return property to the spectrum.
     */
    /* package */ ReadOnlyObjectProperty<Spectrum2> spectrumProperty() {
        return spectrum.getReadOnlyProperty();
    }

    /**
    * @return The SimulatorCanvas model that this node monitors
    */
    public SimulationOverlay getSpectrumModel() {
        // Uses super.getEventBus because this class overrides getEventBus to call back here, so
        // calling its own version would recurse.
        return (SimulationOverlay) super.getEventBus();
    }

    /**
     * Handles the drag event from a JValuesDraggerHandle component
     */
    @Override
    public Object drag(Node node, Point2D startPoint, Point2D endPoint, Object handle) {
        // Only a handle's hit area carries a JValuesDraggerHandle as user data, so a drag starting
        // on any other node is ignored and returns null.
        if ((node == null) || !(node.getUserData() instanceof JValuesDraggerHandle )) {
            return null;
        }

        final SimulationOverlay overlay = getSpectrumModel();
        final BoundedSpinSystemCollection spins = overlay.getSpinSystem();
        final GraphCanvas canvas = getView();

        int spinSys = overlay.getSelectedSpinSystemIndex();
        // first() throws on an empty set, so this relies on a spin def being selected, which the
        // suppression in registerListeners asks for.
        int spinDef = overlay.getSelectedSpinDefs().first();
        assert spins.isValidSpinDefinition(spinSys, spinDef);

        int row = ((JValuesDraggerHandle) node.getUserData()).getIndex();
        // True when the caller passes no handle object; the flag goes unchanged into
        // SpinValueEdit.
        boolean position = (handle == null);

        // Both ends are mapped to visible coordinates, so deltaX is the horizontal drag distance,
        // positive when dragging right.
        double beginX = canvas.toVisibleCoordinate(startPoint.getX(), true);
        double endX = canvas.toVisibleCoordinate(endPoint.getX(), true);
        double deltaX = endX - beginX;

        // The handle's row picks the coupling or split to edit, in the same couplings-then-splits
        // order that updateContent built.
        Object value = values.get(row);
        double oldValue;

        if (value instanceof SpinPair) {
            int other = ((SpinPair) value).getOther(spinDef);
            oldValue = spins.getCoupling(spinSys, spinDef, other);
        }
        else {
            int index = (Integer) value;
            oldValue = spins.getSplitHz(spinSys, spinDef, index);
        }

        // Dragging right always moves the value away from zero. For an old value of -7 Hz and a
        // drag worth 2 Hz, the result is -7 + 2 * -1 = -9 Hz; for +7 Hz it becomes 9 Hz. Zero
        // counts as positive.
        double direction = (oldValue >= 0) ? 1.0 : -1;
        // Converts the drag width from points to Hz with the overlay's current spectrum.
        double deltaValue = overlay.getSpectrum().convertWidth(Unit.PTS, Unit.HZ, deltaX);
        double newValue = frequencyRange.clamp(oldValue + (deltaValue * direction));

        Simulator simulator = (Simulator) getContext();
        SpinValueEdit edit = new SpinValueEdit(simulator, spinSys, spinDef, value,
                                               Double.valueOf(newValue), position);

        // The change is run as an undoable command; the resulting spin
        // system change notifications trigger the refresh.
        simulator.execute(edit);
        // A non-null result marks the drag as handled.
        return Boolean.TRUE;
    }

    @Override
    public GraphSettings getEventBus() {
        return getSpectrumModel();
    }

} // End JValuesDragger class.
