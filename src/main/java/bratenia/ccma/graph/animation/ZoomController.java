package bratenia.ccma.graph.animation;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.document.command.DocumentListener;
import bratenia.ccma.document.command.ChangeListenerAdapter;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.ui.binding.UniqueObjectWrapper;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.LinkedList;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Rectangle2D;

/**
 * Used to allow zoom and pan actions on a chart.
 * <p/>
 * The chart is a {@link bratenia.ccma.graph.animation.ZoomBase}.
 */
public final class ZoomController {

    // GUI linkages
    private final ChartContext context;
    private final ZoomBase chart;

    // zoom history properties
    private ZoomHistory undoStack = new ZoomHistory();
    private ZoomHistory redoStack = new ZoomHistory();
    private DoubleRange defaultRange = DoubleRange.INFINITE;

    // wrappers for properties
    private final ReadOnlyObjectWrapper<PhSample> zoomWrapper = new UniqueObjectWrapper<PhSample>() {
        {
            setZoomValue(PhSample.FULL);
        }

        public void setZoomValue(PhSample value) {
            super.set(value == null ? PhSample.FULL : value);
        }

        @Override
        public void set(PhSample value) {
            setZoomValue(value);
        }
    };

    /**
     * This flag does not follow the undo stack; only setCanUndo changes it.
     */
    private final ReadOnlyBooleanWrapper zoomActiveWrapper = new ReadOnlyBooleanWrapper(false);

    private final ReadOnlyBooleanWrapper canUndoWrapper = new ReadOnlyBooleanWrapper() {
        {
            set(false);
        }
    };

    // listeners
    private DocumentListener chartListener;

    
    
    /**
     * Internal class for tracking timestamped zoom levels. used in tracking zoom levels when using the
     * {@link ZoomMode#SERIAL} style.
     * <p>
     * Immutable class.
     */
    private static class HistoryEntry {

        private final PhSample zoom;
        private final ZoomMode mode;
        /**
         * This is the creation time, which zoomTo compares when merging SERIAL entries made within
         * 1500 ms.
         */
        private final long timestamp;

        public HistoryEntry(PhSample zoom, ZoomMode mode) {

            Preconditions.checkNotNull(mode);
            Preconditions.checkNotNull(zoom);

            this.zoom = zoom;
            this.mode = mode;
            this.timestamp = System.currentTimeMillis();
        }

        public PhSample getZoom() {
            return zoom;
        }

        public ZoomMode getMode() {
            return mode;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Internal class for tracking zoom levels for undo and redo. The helper methods treat the list as a stack whose
     * newest entry is the last element; it holds at most 20 entries.
     */
    private static class ZoomHistory extends LinkedList<HistoryEntry> {

        /**
         * addLast routes through pushEntry so the cap and the duplicate check apply.
         */
        @Override
        public void addLast(HistoryEntry value) {
            pushEntry(value);
        }

        /**
         * The stack holds at most 20 entries and drops the oldest first. A zoom equal to the
         * newest entry is not added, so repeats collapse into one entry.
         */
        public void pushEntry(HistoryEntry value) {

            if (size() >= 20) {
                removeFirst();
            }

            if ((size() == 0) || (!peekEntry().getZoom().equals(value.getZoom()))) {
                super.addLast(value);
            }

        }

        /**
         * removeLast and getLast never throw on an empty stack; they return a placeholder FULL
         * entry instead.
         */
        @Override
        public HistoryEntry removeLast() {
            return popEntry();
        }

        /**
         * Remove the newest object in the stack.
         *
         * @return a non-null history entry
         */
        public HistoryEntry popEntry() {

            // An empty stack yields a new FULL SINGLE entry, never null, and that entry is not
            // stored. undo relies on this to fall back to the full view.
            if (size() == 0) {
                return new HistoryEntry(PhSample.FULL, ZoomMode.SINGLE);
            }

            return super.removeLast();

        }

        @Override
        public HistoryEntry getLast() {
            return peekEntry();
        }

        public HistoryEntry peekEntry() {

            if (size() == 0) {
                return new HistoryEntry(PhSample.FULL, ZoomMode.SINGLE);
            }

            return super.getLast();

        }
    }


    /**
     * Creates a new Zoom controller for a chart.
     *
     * @param context a non-null ChartContext object
     * @param chart a non-null ZoomBase object
     */
    public ZoomController(ChartContext context, ZoomBase chart) {
        Preconditions.checkNotNull(chart);
        Preconditions.checkNotNull(context);
        this.context = context;
        this.chart = chart;

        addChartListener();
    }

    public void dispose() {
        removeChartListener();
        clearHistory();
    }

    
    
    
    // ==============================================================================================
    //
    //    model listener methods
    //
    // ==============================================================================================

    private void addChartListener() {

        chartListener = new ChangeListenerAdapter() {

            @Override
            public void onChange() {
                zoomTo(PhSample.FULL, ZoomMode.NONE, false); // yes, this resets the zoom level
                // History is cleared after the reset, so undo cannot return to a zoom from before
                // the change. Mode NONE has added nothing to it.
                clearHistory();
            }
        };

        context.addChangeListener(chartListener);
    }

    private void removeChartListener() {
        context.removeChangeListener(chartListener);
    }

    
    
    
    // ==============================================================================================
    //
    //    client api methods
    //
    // ==============================================================================================

    /**
     * Returns a zoom property that may be listened to for changes.
     *
     * @return a non-null read-only property
     */
    public ReadOnlyObjectProperty<PhSample> zoomProperty() {
        return zoomWrapper.getReadOnlyProperty();
    }

    /**
     * Sets the zoom property directly, without triggering animation or recording history. A null zoom is treated as
     * full zoom.
     *
     * @param zoom
     *            a PhSample object
     */
    void setZoom(PhSample zoom) {
        // This skips validation, history and animation; a null zoom stores FULL.
        zoomWrapper.set(zoom);
    }

    /**
     * Moves the view to the specified zoom level and, unless the mode is NONE, records it in the history.
     * <p>
     * Zoom range is defined as follows:
     * <ul>
     * <li>The zoom level is defined as the ratio of the visible width to the chart width.</li>
     * <li>(0, 0) = lower left, (1, 1) = upper right</li>
     * <li>A default of (0, 1, 0, 1) is full zoom</li>
     * </ul>
     * <p>
     * The change is animated only if animation is enabled in the preferences and the animate flag is set.
     *
     * @param zoom
     *            the target ranges in device coordinates
     * @param mode
     *            the mode in which this zoom was performed
     * @param animate
     *            pass TRUE to animate to this level
     *
     * @return TRUE on zoom
     */
    public boolean zoomTo(PhSample zoom, ZoomMode mode, boolean animate) {

        // A null zoom means the full view, and a null mode records nothing.
        PhSample newZoom = (zoom == null) ? PhSample.FULL : zoom;
        ZoomMode newMode = (mode == null) ? ZoomMode.NONE : mode;
        boolean saveAsHistory = (newMode != ZoomMode.NONE);

        // skip the animation/history
        if (newZoom.equals(getZoom())) {
            return false;
        }

        // make sure the view isn't too small
        if (!isZoomValid(newZoom)) {
            
            // A zoom that is too small only fires OverzoomEvent on the chart; the zoom and the
            // history stay as they are.
            chart.fireEvent(new ZoomBase.OverzoomEvent(this, chart));
            return false;
        }

        // save this to the history
        if (saveAsHistory) {

            HistoryEntry newEntry = new HistoryEntry(newZoom, newMode);

            // if we have been serial zooming recently, remove those entries
            if (newEntry.getMode() == ZoomMode.SERIAL) {

                // This pops SERIAL entries made less than 1500 ms before the new one. A chain
                // where each step follows within 1.5 s keeps only its newest zoom, so undo returns
                // to the zoom before the chain. The empty-stack placeholder is SINGLE, which ends
                // the loop.
                HistoryEntry entry = undoStack.peekEntry();
                while ((entry.getMode() == ZoomMode.SERIAL) && newEntry.getTimestamp() - entry.getTimestamp() < 1500) {

                    undoStack.popEntry();
                    entry = undoStack.peekEntry();
                }
            }

            // new entry action implies we cannot redo
            undoStack.pushEntry(newEntry);
            redoStack.clear();
        }

        // update the view region
        boolean disableAnimation = !Prefs.getBoolean("platform.graphs.animation.enabled");
        if (animate && !disableAnimation) {
            ZoomAnimator.animateViewport(chart, newZoom);
        } else {
            ZoomAnimator.setViewportImmediately(chart, newZoom);
        }

        return true;

    }

    /**
     * Returns the current zoom level.
     * <p>
     * Zoom range is defined as follows:
     * <ul>
     * <li>The zoom level is defined as the ratio of the visible width to the chart width.</li>
     * <li>(0, 0) = lower left, (1, 1) = upper right</li>
     * <li>A default of (0, 1, 0, 1) is full zoom</li>
     * </ul>
     *
     * @return a non-null PhSample object
     */
    public PhSample getZoom() {
        return zoomProperty().get();
    }

    /**
     * Returns TRUE if full zoom.
     *
     * @return TRUE if zoomed all the way out
     */
    public boolean isFullZoom() {
        return getZoom().equals(PhSample.FULL);
    }

    /**
     * Restores and animates to the last zoom position in the undo history.
     */
    public void undo() {

        if (hasUndoHistory()) {

            // pull the last entry from the undo and push to redo
            HistoryEntry undoEntry = undoStack.popEntry();
            // The popped entry is the current zoom. The view returns to the entry below it, or to
            // FULL when none is left.
            redoStack.pushEntry(undoEntry);

            // Mode NONE keeps this move out of the history, so the redo stack survives. zoomTo
            // returns false when the target equals the current zoom or is now too small.
            if (!zoomTo(undoStack.peekEntry().getZoom(), ZoomMode.NONE, true)) {
                Log.logObject("Warning: couldn't undo last zoom in history!");
            }
        }

    }

    /**
     * Restores and animates to the next zoom position in the redo history.
     */
    public void redo() {

        if (hasRedoHistory()) {

            HistoryEntry redoEntry = redoStack.popEntry();
            undoStack.pushEntry(redoEntry);

            // Mode NONE leaves the remaining redo entries in place and records nothing new.
            if (!zoomTo(redoEntry.getZoom(), ZoomMode.NONE, true)) {
                Log.logObject("Warning: couldn't redo last zoom in history!");
            }

        }

    }

    /**
     * Clears the undo/redo history.
     */
    public void clearHistory() {
        undoStack.clear();
        redoStack.clear();
    }

    /**
     * Clears the history and returns to the full view at once, without recording it.
     */
    public void reset() {
        clearHistory();
        zoomTo(PhSample.FULL, ZoomMode.NONE, false);
    }

    // ----------------------------------------------------------------------------------------
    // The zoom under the names its users call it by
    // ----------------------------------------------------------------------------------------

    /** @see #zoomProperty() */
    public ReadOnlyObjectProperty<PhSample> rangeProperty() {
        return zoomProperty();
    }

    /** @see #getZoom() */
    public PhSample getSample() {
        return getZoom();
    }

    /** @see #isFullZoom() */
    public boolean isZero() {
        return isFullZoom();
    }

    /** @see #isAnimating() */
    public boolean isRunning() {
        return isAnimating();
    }

    /** @see #zoomTo(PhSample, ZoomMode, boolean) */
    public boolean applyZoomRange(PhSample zoom, ZoomMode mode, boolean animate) {
        return zoomTo(zoom, mode, animate);
    }

    /** @see #zoomTo(PhSample, ZoomMode, boolean) */
    public boolean animate(PhSample zoom, ZoomMode mode, boolean animate) {
        return zoomTo(zoom, mode, animate);
    }

    /** @see #getZoomRange() */
    public Object getState() {
        return getZoomRange();
    }

    /** @see #zoomToRange(Object, ZoomMode, boolean) */
    public void restore(Object state, ZoomMode mode, boolean animate) {
        zoomToRange(state, mode, animate);
    }

    /**
     * Sets the default zoom range that will be applied when clients call
     * {@link #zoomToDefault(ZoomMode, boolean)}.
     * <p>
     * By default this range is set to infinity.
     *
     * @param range
     *            a double range; null resets it to infinity
     */
    public void setRange(DoubleRange range) {

        if (range == null) {
            range = DoubleRange.INFINITE;
        }

        this.defaultRange = range;
    }

    /**
     * Restores the default zoom range set by {@link #setRange(DoubleRange)}.
     *
     * @param mode
     *            a non-null zoom mode
     * @param animate
     *            pass TRUE to animate the zoom range
     */
    public void zoomToDefault(ZoomMode mode, boolean animate) {

        PhSample newZoom = PhSample.FULL;

        Spectrum2 dataset = context.getSettings().getSpectrum();
        if (dataset != null) {

            // Only x follows the default range, and y stays full. The upper value becomes xFrom
            // and the lower value xTo.
            double top = dataset.toRelativeX((double) defaultRange.upperValue());
            double bot = dataset.toRelativeX((double) defaultRange.lowerValue());
            newZoom = new PhSample(top, bot, 0, 1);
        }

        zoomTo(newZoom, mode, animate);
    }

    /**
     * Zooms in on the y-axis of the current view.
     * <p>
     * No action is taken if we will zoom the view too small.
     * <p>
     * The change is animated only if animation is enabled in the preferences and the animate flag is set.
     *
     * @param value[0,1]
     *            how many units to zoom in
     * @param mode
     *            the mode to use when logging in the history
     * @param animate
     *            pass TRUE to animate to this level
     */
    public void zoomIn(double value, ZoomMode mode, boolean animate) {

        // canZoomIn computes the same zoom first, so the value is computed twice against the same
        // state.
        if (canZoomIn(value)) {
            zoomTo(computeZoomIn(value), mode, animate);
        }

    }

    private PhSample computeZoomIn(double value) {

        Spectrum2 dataset = context.getSettings().getSpectrum();

        PhSample currentZoom = getZoom();
        PhSample newZoom = null;

        assert dataset != null;

        // shrink the y-range, anchored relative to y = 0
        double from = 0;
        double to = 1;

        Rectangle2D bounds = chart.getClampedBounds();
        double height = bounds.getHeight();
        double yFrom = bounds.getMinY();
        double yTo = yFrom + height;

        // When the data crosses zero, each edge moves in by value times that side's share of the
        // height. Bounds -20..80 with value 0.5 give 0.4..0.9.
        boolean dataCrossesYAxis = (yFrom < 0) && (yTo > 0);
        if (dataCrossesYAxis) {

            assert yTo > 0;
            assert yFrom < 0;

            from = value * yTo / height;
            to = 1.0 - value * yFrom / height * -1;

        } else if (yFrom > 0) {

            // Data above zero: if the current lower y edge is off 0, value is trimmed from the low
            // side (value..1), else from the top (0..1-value).
            boolean endsAtZero = currentZoom.getYFrom() != 0;
            from = endsAtZero ? value : 0;
            to = endsAtZero ? 1 : 1 - value;

        } else {

            // Data at or below zero: the side to trim depends on whether the current upper y edge
            // is at 1.
            boolean endsAtZero = currentZoom.getYTo() == 1;
            from = endsAtZero ? value : 0;
            to = endsAtZero ? 1 : 1 - value;

        }

        // from exceeds to only when value is above 1, in every branch.
        if (from > to) {

            newZoom = null;

        } else {

            // now intersect
            newZoom = currentZoom.derive(0, 1, from, to);
            // A null result means no zoom in. It also covers a result that is too small or
            // unchanged.
            if (!isZoomValid(newZoom) || currentZoom.equals(newZoom)) {
                newZoom = null;
            }

        }

        return newZoom;

    }

    /**
     * Narrows the x-range of the current view by the given amount, half on each side.
     * <p>
     * No action is taken if we will zoom the view too small.
     * <p>
     * The change is animated only if animation is enabled in the preferences and the animate flag is set.
     *
     * @param value
     *            [0, 1] how many units to zoom
     * @param mode
     *            the zoom mode to use
     * @param animate
     *            pass TRUE to animate to this level
     */
    public void zoomOut(double value, ZoomMode mode, boolean animate) {

        if (canZoomOut(value)) {
            zoomTo(computeZoomOut(value), mode, animate);
        }

    }

    private PhSample computeZoomOut(double value) {

        Spectrum2 dataset = context.getSettings().getSpectrum();

        PhSample currentZoom = getZoom();
        PhSample newZoom = null;

        assert dataset != null;

        // This keeps the middle of the x span: value 0.2 passes 0.1..0.9 to derive, and a value
        // above 1 gives null.
        double left = (value / 2);
        double right = 1 - (value / 2);
        if (left > right) {

            newZoom = null;

        } else {

            newZoom = currentZoom.derive(left, right, 0, 1);
            if (!isZoomValid(newZoom) || currentZoom.equals(newZoom)) {
                newZoom = null;
            }
        }

        return newZoom;


    }

    /**
     * Widens (positive amount) or narrows (negative amount) the x-range of the current view by the
     * given fraction of its width, half on each side, never beyond the full range.
     *
     * @param amount
     *            [-1, 1] the fraction of the view width to add or take away
     * @param mode
     *            the mode to use when logging in the history
     * @param animate
     *            pass TRUE to animate to this level
     */
    public void zoomBy(double amount, ZoomMode mode, boolean animate) {
        double half = amount / 2;
        zoomTo(getZoom().derive(-half, 1 + half, 0, 1).constrain(0, 1, 0, 1), mode, animate);
    }

    /**
     * Pans the view right or left the specified percentage of the visible view. Nothing happens at full zoom.
     * <p>
     * The change is animated only if animation is enabled in the preferences and the animate flag is set.
     *
     * @param percent
     *            [-1,1] how many units to move on the x-axis
     * @param mode
     *            the mode to use when logging in the history (typically NONE)
     * @param animate
     *            pass TRUE to animate to this level
     */
    public void panX(double percent, ZoomMode mode, boolean animate) {

        if (isFullZoom()) {
            return;
        }

        // A translated zoom still passes through zoomTo's equality and size checks.
        PhSample newZoom = getZoom().translate(percent, 0);
        zoomTo(newZoom, mode, animate);
    }

    /**
     * Returns TRUE if us un-zooming is possible.
     *
     * @return true if the history size is greater than zero
     */
    public boolean hasUndoHistory() {
        return undoStack.size() > 0;
    }

    /**
     * Returns TRUE is us re-zooming is possible.
     *
     * @return true if the history size is greater than zero
     */
    public boolean hasRedoHistory() {
        return redoStack.size() > 0;
    }

    /**
     * Checks if the specified region is large enough. A zoom region is valid if either:
     * <p>
     * (1) a spectrum is present and the zoom area is not smaller than {@link #minZoomWidth()} and
     * {@link #minZoomHeight()}, OR
     * (2) the zoom level is the full zoom area of {@link PhSample#FULL}.
     *
     * @param zoom
     *            a zoom object
     * @return TRUE if the zoom is allowed
     */
    public boolean isZoomValid(PhSample zoom) {

        Spectrum2 dataset = context.getSettings().getSpectrum();

        boolean valid = false;
        if (dataset != null && zoom != null) {

            // fix max zoom issues
            valid = (zoom.getWidth() >= minZoomWidth()) && (zoom.getHeight() >= minZoomHeight());
        }

        // always allow our default
        valid = valid || PhSample.FULL.equals(zoom);

        return valid;

    }

    /**
     * Returns TRUE if we may zoom in the specified amount.
     *
     * @param value
     *            [0, 1]
     *
     * @return true if zooming in this amount is possible
     */
    public boolean canZoomIn(double value) {

        PhSample newZoom = computeZoomIn(value);
        return (newZoom != null);

    }

    /**
     * Returns TRUE if we may zoom out the specified amount.
     *
     * @param value
     *            [0, 1]
     *
     * @return true if zooming out this amount is possible
     */
    public boolean canZoomOut(double value) {

        PhSample newZoom = computeZoomOut(value);
        return (newZoom != null);

    }

    /**
     * Returns the minimum zoom width, equivalent to 3 horizontal units of the viewport.
     *
     * @return the minimum amount the view can zoom in horizontal direction
     */
    public double minZoomWidth() {

        // the minimum width is 3 viewport units wide
        double width = 3.0 / chart.getClampedBounds().getWidth();

        // A viewport 3000 units wide gives a minimum width of 0.001.
        assert (width > 0);

        return width;

    }

    /**
     * Returns the minimum zoom height, a fixed fraction of the view height.
     *
     * @return the minimum amount the view can zoom in the vertical direction
     */
    public double minZoomHeight() {

        // This is a fixed 1e-5 of the view height, whatever the viewport size.
        double height = 0.00001;

        return height;

    }

    /**
     * Zooms to the edges given as an array in the form returned by {@link #getZoomRange()}. Full zoom is used if the
     * value is the full zoom marker, no spectrum is present, or the range is empty.
     *
     * @param value
     *            a Double array of length 4, or {@link PhSample#FULL}
     * @param mode
     *            the zoom mode to use
     * @param animate
     *            pass TRUE to animate to this level
     */
    public void zoomToRange(Object value, ZoomMode mode, boolean animate) {

        Spectrum2 dataset = context.getSettings().getSpectrum();
        PhSample zoom;

        // verify
        if ((value != PhSample.FULL) && (dataset != null)) {

            // value is compared with FULL by identity. With a spectrum present, anything else must
            // be a Double[] of at least 4 non-null elements, or this throws.
            Double[] pixelRange = (Double[]) value;

            // Element 0 maps to the right edge and element 1 to the left, matching getZoomRange,
            // which flips its PPM values.
            double xMax = pixelRange[0];
            double xMin = pixelRange[1];
            double yMax = pixelRange[2];
            double yMin = pixelRange[3];

            // translate to pixels
            double fromX = dataset.convertX(Unit.PPM, Unit.PTS, xMin);
            double toX = dataset.convertX(Unit.PPM, Unit.PTS, xMax);

            double toY = dataset.convertY(UnitSystem.SI, UnitSystem.PTS, yMax);
            double fromY = dataset.convertY(UnitSystem.SI, UnitSystem.PTS, yMin);

            // figure out what percentage this is based on the viewport
            Rectangle2D viewport = chart.getClampedBounds();
            fromX = (fromX - viewport.getMinX()) / viewport.getWidth();
            toX = (toX - viewport.getMinX()) / viewport.getWidth();

            // Pixel y grows downward, so the fractions are flipped: with viewport minY 0, height
            // 200, pixel 50 gives 0.75.
            fromY = 1 + (viewport.getMinY() - fromY) / viewport.getHeight(); // reverse Y
            toY = 1 + (viewport.getMinY() - toY) / viewport.getHeight();

            // clamp to the device range
            DoubleRange zoomRange = new DoubleRange(0, 1);
            fromX = zoomRange.clamp(fromX);
            toX = zoomRange.clamp(toX);
            fromY = zoomRange.clamp(fromY);
            toY = zoomRange.clamp(toY);

            // Clamping can collapse an edge pair, as with a range wholly outside the viewport;
            // that case falls back to FULL.
            if ((fromX == toX) || (fromY == toY)) {
                zoom = PhSample.FULL;
            } else {
                zoom = new PhSample(fromX, toX, fromY, toY);
            }

        } else {
            zoom = PhSample.FULL;
        }

        zoomTo(zoom, mode, animate);
    }

    /**
     * Returns the edges of the current zoom region as a Double array {left, right, top, bottom} in PPM and SI units.
     * Passing the array back to {@link #zoomToRange(Object, ZoomMode, boolean)} recreates the current view. At full
     * zoom, or without a spectrum, {@link PhSample#FULL} is returned instead.
     *
     * @return the edges of the current plot, or the full zoom marker
     */
    public Object getZoomRange() {

        Object edges = PhSample.FULL;
        Spectrum2 dataset = context.getSettings().getSpectrum();
        PhSample z = getZoom();

        if ((dataset != null) && !PhSample.FULL.equals(z)) {

            // convert device coordinates to pixels
            Rectangle2D r = chart.getClampedBounds();
            double leftPx = r.getMinX() + (r.getWidth() * z.getXFrom());
            double rightPx = r.getMinX() + (r.getWidth() * z.getXTo());
            // This uses the same y flip as zoomToRange: yTo 0.75 on a 200-high viewport starting
            // at 0 gives pixel 50.
            double topPx = r.getMinY() + (r.getHeight() * (1 - z.getYTo()));
            double botPx = r.getMinY() + (r.getHeight() * (1 - z.getYFrom()));

            // need to flip left & right here
            double leftValue = dataset.convertX(Unit.PTS, Unit.PPM, rightPx);
            double rightValue = dataset.convertX(Unit.PTS, Unit.PPM, leftPx);
            double topValue = dataset.convertY(UnitSystem.PTS, UnitSystem.SI, topPx);
            double botValue = dataset.convertY(UnitSystem.PTS, UnitSystem.SI, botPx);

            // return the values
            edges = new Double[]{leftValue, rightValue, topValue, botValue};

        }

        return edges;

    }

    /**
     * Returns the read-only view of this controller's boolean flag.
     *
     * @return a non-null read-only boolean property
     */
    public ReadOnlyBooleanProperty canUndoProperty() {
        return canUndoWrapper.getReadOnlyProperty();
    }

    /**
     * Returns the current value of the boolean flag.
     *
     * @return the flag value
     */
    public boolean canUndo() {
        return canUndoWrapper.get();
    }

    void setCanUndo(boolean value) {
        canUndoWrapper.setValue(value);
    }

    /**
     * Returns the read-only flag that is true while a zoom animation runs.
     *
     * @return a non-null read-only boolean property
     */
    public ReadOnlyBooleanProperty zoomActiveProperty() {
        return zoomActiveWrapper.getReadOnlyProperty();
    }

    /**
     * @return true while a zoom animation runs
     */
    public boolean isAnimating() {
        return zoomActiveWrapper.get();
    }

    /** Set by the zoom animator when an animation starts and ends. */
    void setAnimating(boolean value) {
        zoomActiveWrapper.set(value);
    }

    /**
     * ZoomMode - defines how zooming level changes should be managed
     *
     * Single - an individual zoom that is recorded as its own history entry
     *
     * Serial - entries recorded within 1.5 seconds of an earlier serial entry replace it
     *
     * None - don't add any undo/redo history entries
     */
    public enum ZoomMode {

        /**
         * Signals that this zoom command is invoked individually and should be treated as its own undo/redo entry.
         * Recording it clears the redo stack.
         */
        SINGLE,

        /**
         * Signals that this zoom command is part of a continuous chain. Serial entries recorded in quick succession
         * are merged into a single history entry.
         */
        SERIAL,

        /**
         * Does not record any entries in the zoom history. Resetting the base zoom uses this mode.
         */
        NONE
    }


}
