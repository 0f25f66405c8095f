/*
 * Subtracts a baseline built from at least two breakpoints from a real spectrum, and uses each
 * array index as the x position. Instances never change: addPoint, replacePoint and removePoint
 * copy the state and return a new instance. Breakpoints are held twice. One copy is sorted by x
 * and feeds the baseline and iteration. The other is a slot list with a reverse map, so a
 * breakpoint keeps the index it was given while others move or are removed. Every new position
 * first passes through makeUnique, so no two breakpoints lie closer than 0.01 in x.
 */
package bratenia.ccma.a.e.h.effect;

import bratenia.ccma.core.util.SpectrumMath;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.utils.Formatting;
import bratenia.utils.math.Complex;
import bratenia.utils.math.PiecewiseFunction;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

public final class BaselineCorrection extends SpectrumEffect implements Iterable<Point2D> {

    /**
     * A single stateless comparator, shared by sorting, makeUnique and every instance.
     */
    private static final Comparator<Point2D> BREAKPOINT_ORDER = new BreakpointComparator();

    //Breakpoints sorted by x.
    private final List<Point2D> sortedPoints;
    //Breakpoints by insertion index; removed breakpoints leave a null slot.
    private final List<Point2D> indexedPoints;
    /**
     * Reverse of indexedPoints. It maps each live breakpoint to its slot, and removed points have
     * no entry, so its size matches sortedPoints.
     */
    private final Map<Point2D, Integer> indexMap;
    private final PiecewiseFunction baseline;
    /**
     * Passed unchanged to every instance derived by the add, replace and remove methods, and
     * returned by getInterpolation.
     */
    private final BaselineConfig interpolation;

    /**
     * Rejects fewer than two breakpoints. Breakpoints that share an x are shifted by makeUnique
     * rather than rejected. Here slot numbers equal sorted positions, because indexedPoints is the
     * sorted list itself.
     */
    public BaselineCorrection(BaselineConfig interpolation, Point2D... breakpoints) {
        if (breakpoints.length < 2) {
            throw new IllegalArgumentException("must have at least 2 breakpoints");
        }
        Preconditions.checkNotNull(interpolation);
        this.interpolation = interpolation;
        List<Point2D> points = Lists.newLinkedList();
        for (Point2D point : breakpoints) {
            // Each point is checked only against those already accepted, so earlier arguments keep
            // their x and later ones move left.
            points.add(makeUnique(point, points));
        }
        sortedPoints = sortUnmodifiable(points);
        // Runs after sortUnmodifiable has sorted points in place, so the x values given to the
        // baseline are in ascending order.
        baseline = createBaseline(points);
        indexedPoints = sortedPoints;
        indexMap = buildIndexMap(indexedPoints);
        assert indexedPoints.size() >= sortedPoints.size();
        assert sortedPoints.size() == indexMap.size();
    }

    public BaselineCorrection(double x1, double y1, double x2, double y2) {
        this(new BaselineConfig(BaselineType.LINEAR), new Point2D(x1, y1), new Point2D(x2, y2));
    }

    /**
     * Used by the derived-instance methods, which pass fresh slot lists and maps. A null point
     * list becomes an empty list, which createBaseline then rejects with IllegalArgumentException.
     */
    private BaselineCorrection(List<Point2D> points, List<Point2D> indexedPoints, Map<Point2D, Integer> indexMap, BaselineConfig interpolation) {
        if (points == null) {
            points = Lists.newLinkedList();
        }
        this.interpolation = interpolation;
        sortedPoints = sortUnmodifiable(points);
        baseline = createBaseline(points);
        this.indexedPoints = indexedPoints;
        this.indexMap = indexMap;
        assert this.indexedPoints.size() >= sortedPoints.size();
        assert sortedPoints.size() == this.indexMap.size();
    }

    private static List<Point2D> sortUnmodifiable(List<Point2D> points) {
        // Sorts the caller's list in place before wrapping it, so every caller passes a list it
        // owns.
        Collections.sort(points, BREAKPOINT_ORDER);
        return Collections.unmodifiableList(points);
    }

    //Shifts the point left until no existing breakpoint shares its x position.
    private Point2D makeUnique(Point2D point, List<Point2D> existing) {
        Point2D candidate = point;
        int collided;
        // After each shift the scan restarts over all existing points, because the moved x may now
        // hit a different breakpoint. Example with an existing x of 5.0: 5.004 is within 0.01 and
        // becomes 4.994, is still within 0.01 and becomes 4.984, and is returned if no other point
        // is near.
        do {
            collided = 0;
            for (Point2D other : existing) {
                if (BREAKPOINT_ORDER.compare(candidate, other) == 0) {
                    double shiftedX = candidate.getX() - 0.01;
                    candidate = new Point2D(shiftedX, candidate.getY());
                    collided = 1;
                    break;
                }
            }
        } while (collided != 0);
        return candidate;
    }

    private static Map<Point2D, Integer> buildIndexMap(List<Point2D> points) {
        Map<Point2D, Integer> map = Maps.newHashMap();
        for (int i = 0; i < points.size(); i++) {
            map.put(points.get(i), i);
        }
        return map;
    }

    private static PiecewiseFunction createBaseline(List<Point2D> points) {
        // Rejects a baseline with fewer than two breakpoints, including the empty list made from a
        // null input.
        if (points.size() < 2) {
            throw new IllegalArgumentException();
        }
        double[] xs = new double[points.size()];
        double[] ys = new double[xs.length];
        int i = 0;
        for (Point2D point : points) {
            xs[i] = point.getX();
            ys[i] = point.getY();
            i++;
        }
        // xs follows the list order, which every caller has sorted ascending.
        return new PiecewiseFunction(xs, ys);
    }

    /**
     * Moves the breakpoint in slot index and returns a new instance; the moved point keeps the
     * slot number and its map entry. An index outside the slot list or a null point throws
     * IllegalArgumentException, and so does a slot emptied by removePoint, through getPoint.
     */
    public BaselineCorrection replacePoint(int index, Point2D point) {
        if (index >= 0 && index < indexedPoints.size() && point != null) {
            Point2D moved = makeUnique(point, sortedPoints);
            LinkedList<Point2D> points = new LinkedList<>(sortedPoints);
            Point2D previous = getPoint(index);
            // Removal uses exact Point2D equality, which matches the stored instance; the private
            // constructor sorts the new list again.
            points.remove(previous);
            points.add(moved);
            List<Point2D> indexed = new ArrayList<>(indexedPoints);
            indexed.set(index, moved);
            List<Point2D> unmodifiableIndexed = Collections.unmodifiableList(indexed);
            Map<Point2D, Integer> map = new HashMap<>(indexMap);
            Integer removedIndex = map.remove(previous);
            assert removedIndex.intValue() == index;
            map.put(moved, index);
            Map<Point2D, Integer> unmodifiableMap = Collections.unmodifiableMap(map);
            return new BaselineCorrection(points, unmodifiableIndexed, unmodifiableMap, interpolation);
        }
        throw new IllegalArgumentException();
    }

    /**
     * The new breakpoint takes the slot after all existing ones, empty slots included, so indexes
     * handed out earlier never change. Example: with slots 0 and 1 live and slot 2 emptied, the
     * added point gets index 3.
     */
    public BaselineCorrection addPoint(Point2D point) {
        if (point == null) {
            throw new IllegalArgumentException();
        }
        Point2D added = makeUnique(point, sortedPoints);
        LinkedList<Point2D> points = new LinkedList<>(sortedPoints);
        points.add(added);
        List<Point2D> indexed = new ArrayList<>(indexedPoints);
        indexed.add(added);
        List<Point2D> unmodifiableIndexed = Collections.unmodifiableList(indexed);
        int index = unmodifiableIndexed.size() - 1;
        Map<Point2D, Integer> map = new HashMap<>(indexMap);
        map.put(added, index);
        Map<Point2D, Integer> unmodifiableMap = Collections.unmodifiableMap(map);
        return new BaselineCorrection(points, unmodifiableIndexed, unmodifiableMap, interpolation);
    }

    /**
     * Empties the slot with null rather than shrinking the list, so the other breakpoints keep
     * their indexes. With only two breakpoints left it returns this unchanged. An already emptied
     * slot throws IllegalArgumentException from getPoint.
     */
    public BaselineCorrection removePoint(int index) {
        if (index >= 0 && index < indexedPoints.size()) {
            //At least two breakpoints always remain.
            if (sortedPoints.size() > 2) {
                LinkedList<Point2D> points = new LinkedList<>(sortedPoints);
                Point2D removed = getPoint(index);
                points.remove(removed);
                List<Point2D> indexed = new ArrayList<>(indexedPoints);
                // indexOf finds the slot by equality, and that slot is index, because each live
                // point fills exactly one slot.
                indexed.set(indexed.indexOf(removed), null);
                List<Point2D> unmodifiableIndexed = Collections.unmodifiableList(indexed);
                Map<Point2D, Integer> map = new HashMap<>(indexMap);
                assert map.containsKey(removed);
                map.remove(removed);
                Map<Point2D, Integer> unmodifiableMap = Collections.unmodifiableMap(map);
                return new BaselineCorrection(points, unmodifiableIndexed, unmodifiableMap, interpolation);
            }
            return this;
        }
        throw new IllegalArgumentException();
    }

    public int pointCount() {
        assert sortedPoints.size() != 1;
        return sortedPoints.size();
    }

    public Point2D getSortedPoint(int index) {
        if (index >= 0 && index < sortedPoints.size()) {
            return sortedPoints.get(index);
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Looks up by slot. An index outside the list throws IndexOutOfBoundsException from the list,
     * and an emptied slot throws IllegalArgumentException.
     */
    public Point2D getPoint(int index) {
        Point2D point = indexedPoints.get(index);
        if (point == null) {
            throw new IllegalArgumentException();
        }
        return point;
    }

    /**
     * Matches by exact coordinates, not by the 0.01 tolerance, so a point must equal the stored
     * one to be found.
     */
    public int indexOfPoint(Point2D point) {
        Integer index = indexMap.get(point);
        if (index == null) {
            throw new IllegalArgumentException();
        }
        return index;
    }

    public BaselineConfig getInterpolation() {
        return interpolation;
    }

    public double evaluate(double x) {
        return baseline.valueAt(x);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the sorted breakpoints. Interpolation and slot numbering are ignored, so
        // instances reached by different edits can be equal.
        if (o instanceof BaselineCorrection other) {
            return sortedPoints.equals(other.sortedPoints);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A sum of point hashes depends only on which points are present, so it agrees with
        // equals.
        int hash = 0;
        for (Point2D point : sortedPoints) {
            hash += point.hashCode();
        }
        return hash;
    }

    @Override
    public boolean isIdentity() {
        for (Point2D point : sortedPoints) {
            if (point.getY() != 0.0) {
                return false;
            }
        }
        return true;
    }

    @Override
    double[] spectrumToSpectrum(double[] spectrum, boolean inPlace) {
        int length = spectrum.length;
        double[] result;
        if (inPlace) {
            result = spectrum;
        } else {
            result = new double[length];
            System.arraycopy(spectrum, 0, result, 0, length);
        }
        if (!isIdentity()) {
            // Index i is the x passed to the baseline, so breakpoint x positions are in
            // array-index units. Example: with breakpoints (0, 1) and (10, 3), index 5 has
            // evaluate(5.0) subtracted.
            for (int i = 0; i < length; i++) {
                result[i] -= evaluate((double) i);
            }
        }
        return result;
    }

    @Override
    Complex[] spectrumToFid(double[] spectrum, boolean inPlace) {
        return SpectrumMath.toFid(spectrumToSpectrum(spectrum, inPlace));
    }

    @Override
    double[] fidToSpectrum(Complex[] fid, boolean inPlace) {
        if (fid == null) {
            throw new IllegalArgumentException();
        }
        // inPlace is not read here; the array returned by SpectrumMath.toSpectrum is corrected in
        // place.
        return spectrumToSpectrum(SpectrumMath.toSpectrum(fid), true);
    }

    @Override
    Complex[] fidToFid(Complex[] fid, boolean inPlace) {
        return SpectrumMath.toFid(fidToSpectrum(fid, inPlace));
    }

    @Override
    SpectrumEffect.Domain getOutputDomain() {
        return SpectrumEffect.Domain.FREQ;
    }

    @Override
    public String toString() {
        return Formatting.format("[Baseline Correction using %d breakpoints]", new Object[]{Integer.valueOf(pointCount())});
    }

    @Override
    public String getDescription() {
        return toString();
    }

    @Override
    public Iterator<Point2D> iterator() {
        // The list cannot be changed, so remove on this iterator throws
        // UnsupportedOperationException.
        return sortedPoints.iterator();
    }

    //Orders by x; points closer than 0.01 apart count as equal.
    private static class BreakpointComparator implements Comparator<Point2D> {
        @Override
        public int compare(Point2D first, Point2D second) {
            double x = first.getX();
            double x1 = second.getX();
            // Example: x values 2.000 and 2.009 compare as 0, while 2.000 and 2.02 give -1.
            if (Math.abs(x - x1) < 0.01) {
                return 0;
            }
            if (x - x1 < 0.0) {
                return -1;
            }
            return 1;
        }
    }
}
