/*
 * Wraps a graph canvas in a border pane with a horizontal and a vertical scrollbar, kept in sync
 * with the canvas's zoom range in both directions. A shared updatingFlag stops the two directions
 * from triggering each other. A boolean state, driven by named reasons passed to setStatusFlag,
 * shows a snapshot image over the live canvas while it is true. The pane also forwards focus and
 * disabled state to and from the canvas. It accepts one dropped file of the type that matches its
 * module, and opens that file through the module's own open command.
 */
package bratenia.ccma.graph.canvas;

import bratenia.utils.fxthread.FxThread;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.application.options.SimulationOptions;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.ccma.overlay.OverlayPathEditor;
import bratenia.ccma.dialog.ProfileSetup;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound.file.OpenCompoundFileTask;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.i.b.a.c.SimulationSampleAction;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.ActivityTracker;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public final class GraphScrollPane extends BorderPane {
    private final ChartContext model;
    private ScrollBar verticalScrollBar = new ScrollBar();
    private ScrollBar horizontalScrollBar = new ScrollBar();
    /**
     * This state is not tied to keyboard focus. It follows an activity tracker fed only by
     * setStatusFlag, and while it is true a snapshot of the canvas covers the canvas.
     */
    private final FocusStateProperty focusState = new FocusStateProperty();
    private final ImageView snapshotView = new ImageView();
    /**
     * This is a re-entrancy guard shared by rangeListener and scrollListener. Setting a scrollbar
     * value from a zoom change would fire scrollListener, and zooming from a scrollbar would fire
     * rangeListener. The flag makes the second listener return at once.
     */
    private boolean updatingFlag = false;

    /**
     * The listeners are held in fields so removeListeners can detach the very instances that
     * addListeners attached.
     */
    private ChangeListener<Boolean> requestFocusListener;
    private ChangeListener<Boolean> pseudoClassListener;
    private ChangeListener<PhSample> rangeListener;
    private ChangeListener<Number> scrollListener;
    private ChangeListener<Boolean> snapshotListener;
    private ChangeListener<Number> sizeListener;

    public GraphScrollPane(ChartContext model) {
        Preconditions.checkArgument(model != null);

        this.model = model;

        getStyleClass().add("graph-scrollpane");
        setFocusTraversable(true);

        setupLayout();
        addListeners();
    }

    /**
     * Drops the snapshot image and detaches the focus, disable, range and scroll listeners. The
     * snapshot, size and drag handlers set in addListeners stay in place.
     */
    public void clearImage() {
        snapshotView.setImage(null);
        removeListeners();
    }

    private void addListeners() {
        final GraphCanvas canvas = model.getCanvas();
        final ZoomController zoomController = canvas.getZoomModel();

        // Copies the canvas's focus onto this pane as the "focused" CSS pseudo-class, so the pane
        // can be styled as focused while the canvas holds focus.
        pseudoClassListener = (value, oldValue, newValue) -> GraphScrollPane.this
                .pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), newValue);
        canvas.focusedProperty().addListener(pseudoClassListener);

        requestFocusListener = (value, oldValue, newValue) -> {
            // Focus that reaches the pane, for example through traversal, since the pane is
            // focus-traversable, is passed on to the canvas.
            if (newValue) model.getCanvas().requestFocus();
        };
        focusedProperty().addListener(requestFocusListener);

        disableProperty().bind(model.getCanvas().disableProperty());

        // Listen for external range changes to update the scrollbars
        rangeListener = (value, oldValue, newRange) -> {
            if (updatingFlag) return;
            try {
                updatingFlag = true;

                // The visible amount is the zoom width. For example, a range centred at 0.3 with
                // width 0.2 gives a value of (0.3 - 0.1) / 0.8 = 0.25 and a unit increment of
                // 0.02, which is a tenth of the view.
                double horizAmount = newRange.getWidth();
                horizontalScrollBar.setVisibleAmount(horizAmount);
                double horizValue = computeScrollValue(newRange.getCenterX(), horizAmount);
                horizontalScrollBar.setValue(horizValue);
                horizontalScrollBar.setUnitIncrement(horizAmount * 0.1);

                double verticalAmount = newRange.getHeight();
                verticalScrollBar.setVisibleAmount(verticalAmount);
                double verticalValue = computeScrollValue(newRange.getCenterY(), verticalAmount);
                verticalScrollBar.setValue(verticalValue);
                verticalScrollBar.setUnitIncrement(verticalAmount * 0.1);
            } finally {
                updatingFlag = false;
            }
        };
        canvas.getZoomModel().zoomProperty().addListener(rangeListener);
        // This is called once by hand so the scrollbars match the zoom already in place before any
        // change event arrives.
        rangeListener.changed(null, null, canvas.getZoomModel().getZoom());

        // Listen for scrollbar changes to update the axes ranges
        scrollListener = (value, oldValue, newValue) -> {
            if (updatingFlag) return;
            try {
                updatingFlag = true;

                // One listener serves both bars, and the observable it receives tells which bar
                // moved.
                boolean horizontal = (value == horizontalScrollBar.valueProperty());

                final PhSample range = zoomController.getZoom();
                // Turns the bar value back into a centre on that axis. For example, a value of
                // 0.25 with width 0.2 gives 0.25 - 0.05 + 0.1 = 0.3. Only that axis's centre
                // moves, and the size of the range is kept.
                double thumb = computeThumbOffset(newValue
                        .doubleValue(), horizontal ? range.getWidth() : range.getHeight());
                zoomController.zoomTo(horizontal ? range.withCenter(thumb, range.getCenterY()) : range.withCenter(range
                        .getCenterX(), thumb), ZoomController.ZoomMode.SERIAL, false);
            } finally {
                updatingFlag = false;
            }
        };
        horizontalScrollBar.valueProperty().addListener(scrollListener);
        verticalScrollBar.valueProperty().addListener(scrollListener);

        // Listen for focus state changes to update the snapshot shown in the graph
        snapshotListener = (value, oldValue, newValue) -> {
            // A new snapshot is taken each time this runs while the state is true. The current
            // image is reused when its size still equals the canvas size; otherwise null lets
            // snapshot allocate a new one.
            if (isFocusedState()) {
                final WritableImage image = (WritableImage) snapshotView.getImage();
                boolean reuseImage = image != null
                        && canvas.getHeight() == image.getHeight()
                        && canvas.getWidth() == image.getWidth();

                snapshotView.setImage(canvas.snapshot(new SnapshotParameters(), reuseImage ? image
                        : null));
            }
            snapshotView.setVisible(isFocusedState());
        };
        // This runs once so the snapshot's visibility matches the state's starting value.
        snapshotListener.changed(null, null, null);
        focusedStateProperty().addListener(snapshotListener);

        // Clear all flag reasons when the pane is resized
        sizeListener = (value, oldValue, newValue) -> focusState.flagSink.clearReasons();
        heightProperty().addListener(sizeListener);
        widthProperty().addListener(sizeListener);

        // Each module type accepts a single file type for drops. The profiler and the processor
        // both take CNX files.
        Map<ModuleId, FileType> docTypes = new HashMap<>();
        docTypes.put(ModuleId.CUSTOMIZER, FileType.XCPD);
        docTypes.put(ModuleId.PROFILER, FileType.CNX);
        docTypes.put(ModuleId.PROCESSOR, FileType.CNX);
        docTypes.put(ModuleId.SIMULATOR, FileType.XSS);

        FileType fileType = docTypes.get(model.getType());
        DragDropHandler handler = new DragDropHandler(false, fileType.getExtension()) {
            @Override
            protected void onFilesDropped(List<Path> files) {
                // Several files at once are refused as a whole by executing a ProfileSetup that
                // carries a message; none of the files is opened.
                if (files.size() > 1) {
                    model.execute(new ProfileSetup(model,
                            "You can only drag a single file in this window",
                            model.getType().getModuleName() + " Open File"));
                } else {
                    // A single file is opened only if it matches the module's file type; any other
                    // file is ignored.
                    files.stream()
                            .filter(fileType::matchesFile)
                            .findFirst()
                            .ifPresent(GraphScrollPane.this::openFile);
                }
            }
        };
        setOnDragOver(handler);
        setOnDragDropped(handler);
    }

    private void removeListeners() {
        final GraphCanvas canvas = model.getCanvas();
        canvas.focusedProperty().removeListener(pseudoClassListener);
        focusedProperty().removeListener(requestFocusListener);
        disableProperty().unbind();
        canvas.getZoomModel().zoomProperty().removeListener(rangeListener);
        horizontalScrollBar.valueProperty().removeListener(scrollListener);
        verticalScrollBar.valueProperty().removeListener(scrollListener);
    }

    private void setupLayout() {
        final GraphCanvas canvas = model.getCanvas();

        verticalScrollBar.setOrientation(Orientation.VERTICAL);
        horizontalScrollBar.setOrientation(Orientation.HORIZONTAL);
        setRight(verticalScrollBar);
        setBottom(horizontalScrollBar);
        // The snapshot is sized to the canvas and placed at 0,0. Being unmanaged and
        // mouse-transparent, it covers the canvas in the StackPane without changing the layout or
        // catching mouse events.
        snapshotView.fitHeightProperty().bind(canvas.heightProperty());
        snapshotView.fitWidthProperty().bind(canvas.widthProperty());
        snapshotView.setVisible(false);
        snapshotView.setMouseTransparent(true);
        snapshotView.setManaged(false);
        snapshotView.setLayoutX(0.0);
        snapshotView.setLayoutY(0.0);
        setCenter(new StackPane(canvas, snapshotView));
        // This is deferred because the vertical bar has no width before it is laid out. The right
        // margin keeps the horizontal bar out of the corner under the vertical one.
        FxThread.runLater(() -> BorderPane.setMargin(horizontalScrollBar, new Insets(0.0, verticalScrollBar
                .getWidth(), 0.0, 0.0)));

        verticalScrollBar.disableProperty().bind(this.disableProperty());
        verticalScrollBar.setFocusTraversable(false);
        // Both bars span the bounds of PhSample.FULL, so bar values and zoom coordinates share one
        // scale.
        verticalScrollBar.setMin(PhSample.FULL.getYFrom());
        verticalScrollBar.setMax(PhSample.FULL.getYTo());

        horizontalScrollBar.disableProperty().bind(this.disableProperty());
        horizontalScrollBar.setFocusTraversable(false);
        horizontalScrollBar.setMin(PhSample.FULL.getXFrom());
        horizontalScrollBar.setMax(PhSample.FULL.getXTo());
    }

    /**
     * Maps a view centre to a bar value: the left edge of the view, position - visible/2, is
     * divided by the travel left, 1 - visible. When the view spans everything (visible 1.0) that
     * divisor is zero, so the middle value 0.5 is returned.
     */
    private static double computeScrollValue(double position, double visible) {
        return (visible == 1.0) ? 0.5 : (position - (visible / 2)) / (1.0 - visible);
    }

    /**
     * This is the inverse of computeScrollValue: centre = value * (1 - visible) + visible / 2. For
     * visible 1.0 it returns 0.5 whatever the value.
     */
    private static double computeThumbOffset(double value, double visible) {
        return value - (value * visible) + (visible / 2);
    }

    public final BooleanProperty focusedStateProperty() {
        return focusState;
    }

    /**
     * true adds the reason to the tracker and false removes it. The state follows the tracker's
     * active flag, so several callers can each hold the state with their own reason.
     */
    public final void setStatusFlag(boolean s, String reason) {
        Preconditions.checkArgument(!StringUtils2.isBlank(reason));
        focusState.setFlag(reason, s);
    }

    public final boolean isFocusedState() {
        assert focusState.getValue() != null;
        return focusedStateProperty().getValue();
    }

    /**
     * The path is wrapped in the options class of the current module, and the module's open
     * command for that class is then executed.
     */
    private void openFile(Path path) {
        OverlayPathEditor editor = null;
        switch (model.getType()) {
        case PROFILER:
            editor = new OpenProfileCommand((ProfilerWindow) model, new CompSelectionOptions(path));
            break;
        case PROCESSOR:
            editor = new OpenSpectrumTask((ProcessorModule) model, new CnxModelOptions(path));
            break;
        case CUSTOMIZER:
            editor = new OpenCompoundFileTask((CustomizerController) model, new CompoundOptions(
                    path));
            break;
        case SIMULATOR:
            editor = new SimulationSampleAction((Simulator) model, new SimulationOptions(path));
        default:
            break;
        }
        model.execute(editor);
    }

    /**
     * A boolean property whose value is pushed by the tracker whenever its active flag changes.
     * The constructor seeds the value from the tracker's starting state.
     */
    private static final class FocusStateProperty extends SimpleBooleanProperty {
        private final ActivityTracker flagSink = new ActivityTracker() {
            @Override
            public void onActiveChanged(boolean active) {
                FocusStateProperty.this.setValue(active);
            }
        };

        private FocusStateProperty() {
            setValue(flagSink.isActive());
        }

        public final void setFlag(String reason, boolean f) {
            if (f) flagSink.addReason(reason);
            else flagSink.removeReason(reason);
        }
    }
}
