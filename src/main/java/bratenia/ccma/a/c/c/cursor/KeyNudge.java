package bratenia.ccma.a.c.c.cursor;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.ui.input.KeyComboSuppressor;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Base task for nudge operations driven by the arrow and WASD keys. Without shift a nudge moves ten scale steps,
 * with shift a single step.
 * 
 */
public abstract class KeyNudge extends BackgroundTask {
    private static final EnumSet<KeyCode> NUDGE_KEYS = EnumSet.of(KeyCode.UP, KeyCode.KP_UP, KeyCode.W, KeyCode.DOWN,
                                                                  KeyCode.KP_DOWN, KeyCode.S, KeyCode.LEFT, KeyCode.KP_LEFT,
                                                                  KeyCode.A, KeyCode.RIGHT, KeyCode.KP_RIGHT, KeyCode.D);

    /**
     * Static and shared by all instances. It is written only in run, which checks for the FX
     * thread first.
     */
    private static final Map<String, Long> lastNudgeTimes = Maps.newHashMap();

    private final ChartContext host;
    private final KeyCodeCombination combination;
    private final Point2D[] endpoints;

    protected KeyNudge(ChartContext host, KeyCodeCombination combination) {
        super(true, false);
        // A null combination is only rejected later, inside computeEndpoints.
        Preconditions.checkArgument(host != null);
        this.host = host;
        this.combination = combination;
        // Endpoints are computed once, from the scale and visible bounds at construction time, not
        // at run time.
        endpoints = computeEndpoints(combination);

        // The combination stays suppressed until run finishes; unsuppress happens in the finally
        // block.
        KeyComboSuppressor.suppress(combination);
    }

    /**
     * computes the endpoints for this nudge operation.
     * 
     * @param cc
     *        the key combination
     * 
     * @return the endpoints for this nudge operation. The X- or Y- coordinate of each point will be {@code NaN}
     *         depending on whether the nudge operation is horizontal or vertical. Actual nudging coordinates lie in the
     *         <b>second</b> point in the array.
     */
    private final Point2D[] computeEndpoints(KeyCodeCombination cc) {
        Preconditions.checkArgument(cc != null);

        Point2D[] result = null;

        // default to "fast" mode
        boolean isFree = (cc.getShift() == KeyCombination.ModifierValue.DOWN);
        // Shift makes a 1-step nudge, otherwise 10 steps. With scaleY 0.5, an unshifted vertical
        // nudge moves 5.
        int dstep = (isFree) ? 1 : 10;
        GraphCanvas canvas = host.getCanvas();
        double dvdistance = canvas.getYScale() * dstep;
        double dhdistance = canvas.getXScale() * dstep;

        // center of the visible bounds
        Rectangle2D bounds = canvas.getVisibleBounds();
        double centerX = bounds.getMinX() + bounds.getWidth() / 2d;
        double centerY = bounds.getMinY() + bounds.getHeight() / 2d;

        KeyCode keyCode = cc.getCode();
        switch (keyCode) {
            case UP:
            case KP_UP:
            case W:
                // Only one coordinate is used for each direction; the other one is NaN. Up adds to
                // y and down subtracts.
                result = new Point2D[] {new Point2D(Double.NaN, centerY), new Point2D(Double.NaN, centerY + dvdistance)};
                break;
            case DOWN:
            case KP_DOWN:
            case S:
                result = new Point2D[] {new Point2D(Double.NaN, centerY), new Point2D(Double.NaN, centerY - dvdistance)};
                break;
            case LEFT:
            case KP_LEFT:
            case A:
                result = new Point2D[] {new Point2D(centerX, Double.NaN), new Point2D(centerX - dhdistance, Double.NaN)};
                break;
            case RIGHT:
            case KP_RIGHT:
            case D:
                result = new Point2D[] {new Point2D(centerX, Double.NaN), new Point2D(centerX + dhdistance, Double.NaN)};
                break;
            default:
                throw new IllegalArgumentException("unrecognized keycode: " + cc);
        }

        return result;
    }

    /**
     * executed on downwards nudge.
     * 
     * @param dy
     *        the vertical distance to nudge.
     */
    protected abstract void nudgeDown(double dy);

    /**
     * executed on upwards nudge.
     * 
     * @param dy
     *        the vertical distance to nudge.
     */
    protected void nudgeUp(double dy) {
        // By default an up nudge does the same as a down nudge and gets the signed dy; override to
        // change that.
        nudgeDown(dy);
    }

    /**
     * executed on left nudge.
     * 
     * @param dx
     *        the horizontal distance to nudge.
     */
    protected abstract void nudgeLeft(double dx);

    /**
     * executed on right nudge.
     * 
     * @param dx
     *        the horizontal distance to nudge.
     */
    protected void nudgeRight(double dx) {
        nudgeLeft(dx);
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        FxThread.assertThread(true);

        try {
            super.run();

            KeyCode keyCode = combination.getCode();
            switch (keyCode) {
                case UP:
                case KP_UP:
                case W:
                    // The sign of the difference carries the direction, for example +dvdistance
                    // for up and -dvdistance for down.
                    nudgeUp(endpoints[1].getY() - endpoints[0].getY());
                    break;
                case DOWN:
                case KP_DOWN:
                case S:
                    nudgeDown(endpoints[1].getY() - endpoints[0].getY());
                    break;
                case LEFT:
                case KP_LEFT:
                case A:
                    nudgeLeft(endpoints[1].getX() - endpoints[0].getX());
                    break;
                case RIGHT:
                case KP_RIGHT:
                case D:
                    nudgeRight(endpoints[1].getX() - endpoints[0].getX());
                    break;
                default:
                    throw new IllegalStateException();
            }

            // The time is recorded only after a successful nudge; an exception skips it, but
            // unsuppress still runs.
            lastNudgeTimes.put(nudgeKey(), System.currentTimeMillis());
        } finally {
            KeyComboSuppressor.unsuppress(combination);
        }
    }

    /**
     * Determines if the same nudge (same host, key and nudge class) was executed within the last 750 ms.
     */
    protected final boolean wasRecentlyNudged() {
        Long lastTime = lastNudgeTimes.get(nudgeKey());
        // A window of 750 ms, inclusive.
        return (lastTime == null) ? false : System.currentTimeMillis() - lastTime <= 750;
    }

    /**
     * Forms a key from the host, the key code and the nudge class.
     */
    private String nudgeKey() {
        // The hash code and names are joined without separators, so two different sets of parts
        // could produce the same key.
        return Integer.toString(host.hashCode()) + combination.getCode().getName() + getClass().getName();
    }

    /**
     * establishes this component as a response to key events detected by {@code target}. Specifically, {@code host} is
     * the {@code ChartContext} that will receive the effects of this component and {@code target} is a
     * {@code GraphCanvas} used to detect key events. {@code builder} is responsible for interpreting the event and
     * constructing an appropriate {@code KeyNudge} object to apply to {@code host}.
     * 
     * @param host
     *        the object that will receive the key nudges.
     * @param target
     *        the object that will pick up on the key strokes.
     * @param builder
     *        interprets the key stokes and constructs a proper nudging task.
     */
    public static final void install(ChartContext host, GraphCanvas target, Builder2 builder) {
        Preconditions.checkArgument(host != null);
        Preconditions.checkArgument(target != null);
        target.setOnKeyPressed(ev -> {
            KeyCode key = ev.getCode();
            // Only plain or shift-modified nudge keys are handled; other combinations pass through
            // unconsumed.
            if (!ev.isAltDown() && !ev.isMetaDown() && !ev.isControlDown() && !ev.isShortcutDown() &&
                NUDGE_KEYS.contains(key)) {
                KeyNudge handler;
                if (ev.isShiftDown()) {
                    handler = builder.build(host, new KeyCodeCombination(key, KeyCombination.SHIFT_DOWN));
                } else {
                    handler = builder.build(host, new KeyCodeCombination(key));
                }
                host.execute(handler);
                ev.consume();
            }
        });
    }

    /**
     * undoes the effects of {@link #install(ChartContext, GraphCanvas, Builder2)}.
     * 
     * @param target
     *        the {@code GraphCanvas} object used to initially record key events.
     */
    public static final void uninstall(GraphCanvas target) {
        // Clears the whole key-pressed handler, including any handler that was not set by install.
        target.setOnKeyPressed(null);
    }

    /**
     * creates {@link KeyNudge} objects. Must be provided to {@link KeyNudge#install(ChartContext, GraphCanvas, Builder2)}.
     */
    public static interface Builder2 {
        /**
         * Constructs the component that responds to key events and handles actual communication with the host component.
         * 
         * @param host
         *        the host.
         * @param key
         *        the key stroke combination.
         */
        public KeyNudge build(ChartContext host, KeyCodeCombination key);
    }
}
