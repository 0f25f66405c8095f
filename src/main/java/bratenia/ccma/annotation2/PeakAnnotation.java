/*
 * Draws text labels with leader lines at the detected peaks of one compound on the profiler's
 * spectrum plot. updateContent computes the compound's profile at 1 mmol and splits its clusters
 * into overlap groups plus leftover single clusters. It maps each group's ppm range to spectrum
 * points and finds candidate peaks as runs of negative values in a Savitzky-Golay-smoothed copy of
 * that window. Nearby peak positions are merged. Each merged position gets a label rectangle,
 * colliding rectangles are stacked into one label, and a line joins every peak top to its stack's
 * label. A profile listener and refresh triggers redraw or re-guard the node when the spectrum,
 * zoom, transforms or the compound's concentration change.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.clustering.SavitzkyGolay;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.widget.WidgetPane;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.RefreshingGraphNode.RefreshTrigger;
import bratenia.ccma.graph.node.StyledGraphNode;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.g.legend.CompoundKey;
import bratenia.ccma.profiler.overlay.OverlaySettings;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import javafx.geometry.Point2D;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public final class PeakAnnotation extends StyledGraphNode
{
    // -----------------------------INSTANCE DATA------------------------------
    private final Compound compound;

    /**
     * Created in addListeners and registered on the overlay filter; removeListeners detaches it.
     */
    private ProfileListener profileListener;

    // never assigned, so removing it is a no-op
    private StateListener peakFinder;

    private final ProfilerWindow profiler;

    /**
     * Read once from preferences at construction and used both to measure and to draw labels.
     */
    private int fontSize = Prefs.getInt(
                                        "profiler.peakannotation.fontsize"
                                        );

    // -----------------------------CONSTRUCTORS-------------------------------
    public PeakAnnotation(
                          final ProfilerWindow host,
                          final Compound compound
                          )
    {
        super(host, false);
        // The compound is required, because updateContent calls its getLabel and the listeners
        // compare incoming compounds against it.
        Preconditions.checkNotNull(compound);
        profiler = host;
        this.compound = compound;

        host.getModel().getMetaProfile();

        this.setStyleFlags(new StyleFlag[] { StyleFlag.THICK });
        this.setFillLevel(FillLevel.MED_ALPHA);
        CompoundKey key = new CompoundKey(compound);
        this.setKey(key);

        WidgetPane.setZOrder(this, 36);
        // This installs the overlay-filter listener and refresh triggers; it
        // must run after profiler and compound are set because the listener reads both.
        this.addListeners();
        // Builds the initial labels instead of waiting for the first refresh trigger.
        this.requestRefresh();
    }

    // -----------------------------CLEANUP------------------------------------
    @Override
    public void dispose()
    {
        // Listeners are detached before the superclass disposes the node, so filter events cannot
        // reach a disposed node.
        this.removeListeners();
        super.dispose();
    }

    private void addListeners()
    {
        // Detaches anything from an earlier call so the overlay filter holds at most one profile
        // listener from this node.
        this.removeListeners();

        // Spectrum, screen-space and zoom changes each rebuild the labels, since label positions
        // are in screen coordinates.
        this.setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);

        this.profileListener = new NoOpProfileListener()
        {
            @Override
            public void onStateChanged(final Compound cpd, final Concentration old, final Concentration current, boolean forPlayback)
            {
                // re-evaluate the guards whenever the concentration of the
                // host compound changes
                if (!forPlayback && cpd.equals(compound))
                {
                    registerListeners();  // updates the "conc-is-zero" guard
                }
            }

            @Override
            public void onXformChanged(final ClusterKey key, final Factor old, final Factor currentFactor, boolean forPlayback)
            {
                final OverlaySettings settings = profiler.getModel();
                final Compound cpd = key.getCluster();
                if (cpd.equals(compound) && (settings.getCompoundModel().getCompound(cpd) != null))
                {
                    // note: this refreshes the annotation whenever any cluster
                    // of the same compound has a transform applied/removed
                    requestRefresh();
                }
            }

            @Override
            public void onBatch(boolean currentBatchState)
            {
                // Concentration changes during playback are skipped above; the guard is
                // re-evaluated once a batch ends.
                if (!currentBatchState)
                {
                    registerListeners();
                }
            }
        };

        this.getOverlaySettings().getOverlayFilter().addListener(false, this.profileListener);
    }

    private void removeListeners()
    {
        final OverlaySettings settings = this.profiler.getModel();

        settings.getOverlayFilter().removeListener(this.profileListener);

        settings.removeStateListener(this.peakFinder);

        // Clears any mouse-press handler along with the listeners.
        this.setOnMousePressed(null);
    }

    // -----------------------------ABSTRACT SUPERCLASS OVERRIDES--------------
    @Override
    public List<Shape> getClipShapes()
    {
        // Both the Text labels and the leader Lines pass the filter, since JavaFX Text extends
        // Shape.
        return getChildren().stream()
                                     .filter((n) -> n instanceof Shape)
                                     .map((n) -> (Shape) n)
                                     .collect(Collectors.toList());
    }

    @Override
    protected void registerListeners()
    {
        super.registerListeners();
        final MetaProfile metaProfile = this.getOverlaySettings().getMetaProfile();
        // The node is suppressed when there is no meta profile or this compound's value in it is
        // zero.
        this.setSuppressed(
                           metaProfile == null || metaProfile.getValue(this.compound).isZero(),
                           "conc-is-zero"
                           );
    }

    /**
     * Returns the host's overlay settings.
     */
    public OverlaySettings getOverlaySettings()
    {
        return this.profiler.getModel();
    }

    @Override
    protected void updateContent()
    {
        Spectrum2 spectrum = getOverlaySettings().getSpectrum();

        // peak finding on the compound's own profile, group by group
        final double threshold = PeakMath.computeResidualArea(spectrum, 1024);
        final double frequency = spectrum.getFrequency();
        final double data[] = spectrum.getData();
        // A negative run in the smoothed data must span at least this many points before it counts
        // as a peak.
        final int MINIMUM_LENGTH = 4;

        LoadedCompound cpd = getOverlaySettings().getCompoundModel().getCompound(compound);
        if (cpd == null)
        {
            // Returning here happens before the children are cleared below, so labels from the
            // previous update stay visible.
            return;
        }

        List<Double> tempPositions = new ArrayList<>();
        // setAll with no arguments removes every previous label and line.
        getChildren().setAll();

        PeakOverlapTracker t = new PeakOverlapTracker(spectrum, true);

        // The profile is computed from an entry set to 1 mmol, so peak detection does not depend
        // on the user's current concentration; values is indexed by spectrum point.
        LoadedCompound tmp = new LoadedCompound(cpd);
        tmp.setConcentration(Concentration.ofMmol(1.0));
        t.getChangedProfiles(Set.of(tmp));
        final double values[] = t.getValues();

        // Each inner list holds the cluster indices of one overlap group; the list is appended to
        // below, so it must be modifiable.
        List<List<Integer>> groups = SpectrumUtils.findOverlapGroups(
                                                                     cpd,
                                                                     null,
                                                                     true
                                                                     );

        // find any leftover peaks not joined to overlap groups:
        Set<ClusterKey> keys = SpectrumUtils.distinctChannels(cpd);
        // Removes every key whose index already appears in a group; for example, groups [[0,1]]
        // with key indices {0,1,2} leave only key 2.
        groups.forEach((List<Integer> col) -> {
            col.forEach((Integer indx) -> {
                keys.removeIf((ClusterKey k) -> {
                    return k.getIndex() == indx;
                });
            });
        });
        // Each leftover cluster becomes a single-element group, so every distinct cluster is
        // scanned exactly once.
        keys.forEach((ClusterKey k) -> {
            List<Integer> single = new ArrayList<>();
            single.add(k.getIndex());
            groups.add(single);
        });

        groups.forEach((List<Integer> overlapGroup) ->
        {
            // The window is the union of all member clusters' ppm ranges, so overlapping clusters
            // are searched as one stretch of the spectrum.
            DoubleRange range = ((PageModel) cpd).getRange(overlapGroup.get(0), true);
            for (int i = 1; i < overlapGroup.size(); i++)
            {
                range = range.union(((PageModel) cpd).getRange(overlapGroup.get(i), true));
            }

            final IntegerRange target = PeakMath.toRange(range, Unit.PPM, Unit.PTS, spectrum)
                                                               .toIntRange();

            // profile values over the group's point range
            int length = target.sizeInt();
            double dataPoints[] = new double[length];
            // The group's point range must lie inside values, otherwise arraycopy throws
            // ArrayIndexOutOfBoundsException.
            System.arraycopy(values, target.getLower(), dataPoints, 0, length);

            final double secondPoly[] = SavitzkyGolay.smooth(
                                                             dataPoints,
                                                             5,
                                                             3,
                                                             2
                                                             );

            // flatCounter is the length of the current negative run, firstIndex is where that run
            // began, and offset converts window indices back to spectrum points.
            int flatCounter = 0, firstIndex = 0, offset = target.getLower();
            double absMax = 0;

            // finds largest peak in window
            for (int i = 0; i < length; i++)
            {
                if (dataPoints[i] > absMax)
                    absMax = dataPoints[i];
            }

            // The cutoff is the larger of five times the noise estimate and 0.5% of the window's
            // maximum; for example, threshold 2 and maximum 10000 give max(10, 50) = 50.
            final double INTENSITY_MIN = Math.max(5 * threshold, absMax * .005);

            for (int i = 0; i < secondPoly.length; i++)
            {
                if (dataPoints[i] < INTENSITY_MIN)
                {
                    // Points below the cutoff discard any open run without evaluating it.
                    flatCounter = 0;
                    continue;
                }
                else if (secondPoly[i] < 0)
                {
                    // The first negative point after a reset records where the run starts.
                    if (flatCounter == 0)
                    { // just came out of a plateau or peak
                        firstIndex = i;
                    }
                    flatCounter++;
                    continue;
                }
                else
                {
                    // A non-negative point closes the run; a negative run still open when the
                    // window ends is never evaluated.
                    if (flatCounter >= MINIMUM_LENGTH)
                    {
                        double min = 0;
                        double firstMinDataPoint = 0;
                        double minIndex = -9999;
                        // Finds the most negative smoothed value in the run and the raw value at
                        // that point; because the run starts with a negative value, minIndex is
                        // always replaced.
                        for (int j = firstIndex; j <= i; j++)
                        {
                            if (secondPoly[j] < min)
                            {
                                firstMinDataPoint = dataPoints[j];
                                min = secondPoly[j];
                                minIndex = j;
                            }
                        }
                        // min is negative, so the square root gets a positive argument whenever
                        // the raw value is positive; for example, value 800, min -4 and frequency
                        // 0.5 give sqrt(1600)/0.5 = 80, which is rejected.
                        double width = Math.sqrt(-8 * firstMinDataPoint / min)
                                       / frequency;
                        if (width < 55.0)
                        {
                            // Stored as an absolute spectrum point index.
                            tempPositions.add(minIndex + offset);
                        }
                    }
                    flatCounter = 0;
                }
            }
        });

        // Ascending order is required, because groupNearby only compares each position with its
        // predecessor.
        tempPositions.sort(null);

        // Merge distance is three times the view's horizontal scale, compared against differences
        // in point positions.
        double groupDistance = 3 * this.getView().getScaleX();
        ArrayList<ArrayList<Double>> markPositions = groupNearby(tempPositions, groupDistance);
        List<Point2D> basePosition = new ArrayList<>();
        List<Rectangle> rects = new ArrayList<>();
        // Measures the label once; every rectangle and stacked label uses this width and height.
        Text testText = new Text(compound.getLabel());
        testText.setFont(new Font(this.fontSize));
        double textWidth = testText.getLayoutBounds().getWidth();
        double textHeight = testText.getLayoutBounds().getHeight();
        double textHalfWidth = textWidth / 2;

        markPositions.forEach((ArrayList<Double> pv) -> {
            // The label height follows the tallest raw spectrum value among the merged positions,
            // which are truncated to integer indices.
            double maxPeak = pv.stream()
                               .map((Double d) -> data[d.intValue()])
                               .max(Double::compare)
                               .get();

            double pos = pv.stream().mapToDouble((Double d) -> d).average().getAsDouble();

            // The tip sits 2 units above the peak's base coordinate.
            long xPos = (long) this.getView().toBaseCoordinate(pos, true);
            long yHeight = (long) this.getView().toBaseCoordinate(maxPeak, false) - 2;

            basePosition.add(new Point2D(xPos, yHeight));
            // The rectangle is centred on the peak and placed one text height plus 22 units above
            // the tip.
            rects.add(new Rectangle(xPos - textHalfWidth, yHeight - textHeight - 22, textWidth, textHeight));

        });

        // Greedy clustering: each rectangle joins the first stack whose representative rectangle
        // overlaps it, and otherwise starts a new stack; collRectNum holds the matching indices
        // into rects and basePosition.
        ArrayList<ArrayList<Rectangle>> collRect = new ArrayList<>();
        ArrayList<ArrayList<Integer>> collRectNum = new ArrayList<>();
        for (int i = 0; i < rects.size(); i++)
        {
            Rectangle r = rects.get(i);
            boolean foundCollision = false;
            for (int j = 0; j < collRect.size(); j++)
            {
                ArrayList<Rectangle> test = collRect.get(j);
                // A stack's representative rectangle has its members' average x and topmost y, so
                // it moves as members are added.
                double avgX = test.stream().mapToDouble((Rectangle r1) -> r1.getX()).average().getAsDouble();
                double firstY = test.stream().map((Rectangle r1) -> r1.getY()).min(Double::compare).get();
                Rectangle testR = new Rectangle(avgX, firstY, textWidth, textHeight);
                if (overlaps(r, testR))
                {
                    test.add(r);
                    collRectNum.get(j).add(i);
                    foundCollision = true;
                    break;
                }
            }
            if (!foundCollision)
            {
                ArrayList<Rectangle> newList = new ArrayList<>();
                newList.add(r);
                collRect.add(newList);
                ArrayList<Integer> newListInt = new ArrayList<>();
                newListInt.add(i);
                collRectNum.add(newListInt);
            }
        }

        boolean doStack = true;
        if (doStack)
        {
            for (int i = 0; i < collRect.size(); i++)
            {
                ArrayList<Rectangle> test = collRect.get(i);
                double avgX = test.stream().mapToDouble((Rectangle r) -> r.getX()).average().getAsDouble();
                double firstY = test.stream().map((Rectangle r) -> r.getY()).min(Double::compare).get();

                // The top y is shifted down by one text height because a Text's y is its baseline.
                firstY += textHeight;
                Text labelText = new Text(compound.getLabel());
                labelText.setFont(new Font(this.fontSize));
                labelText.setX(avgX);
                labelText.setY(firstY);
                this.getChildren().add(labelText);

                // Draws one leader line from each member peak's tip to the label's horizontal
                // centre, just below its baseline.
                for (int j = 0; j < test.size(); j++)
                {
                    int realValue = collRectNum.get(i)
                                               .get(j);
                    Line line = createLine(
                                           basePosition.get(realValue)
                                                       .getX(),
                                           (basePosition.get(realValue)
                                                        .getY()),
                                           avgX + textHalfWidth,
                                           firstY + 2);
                    this.getChildren().add(line);
                }
            }
        }
        else
        {
            markPositions.forEach((ArrayList<Double> pv) -> {
                double maxPeak = pv.stream()
                                   .map((Double d) -> data[d.intValue()])
                                   .max(Double::compare)
                                   .get();
                double pos = pv.stream().mapToDouble((Double d) -> d).average().getAsDouble();
                pv.stream()
                  .map((Double d) -> new DoubleRange(
                                                     (long) this.getView().toBaseCoordinate(pos, true),
                                                     (long) this.getView().toBaseCoordinate(pos, true)
                                                     ));

                long xPos = (long) this.getView().toBaseCoordinate(pos, true);
                long yHeight = (long) this.getView().toBaseCoordinate(maxPeak, false) - 2;

                Line l = createLine(xPos, yHeight, xPos, yHeight - 20);

                Text labelText = new Text(compound.getLabel());
                labelText.setFont(new Font(14));
                labelText.setTextAlignment(TextAlignment.CENTER);
                labelText.setX(xPos);
                labelText.setY(yHeight - 20);
                labelText.setX(labelText.getX() - labelText.getLayoutBounds().getWidth() / 2);
                labelText.setY(labelText.getY() - labelText.getLayoutBounds().getHeight() / 2);
                this.getChildren().add(l);
                this.getChildren().add(labelText);

            });

        }
    }

    private Line createLine(
                            double xP1,
                            double yP1,
                            double xP2,
                            double yP2
                            )
    {
        // Endpoints are rounded to whole coordinates.
        Line l = new Line(Math.round(xP1), Math.round(yP1), Math.round(xP2), Math.round(yP2));
        l.setStrokeWidth(1.0);
        return l;
    }

    /**
     * Chains sorted values whose gap to the previous value is at most sensitivity; for example,
     * [10, 12, 14, 20] with 3 gives [[10, 12, 14], [20]], so a chain may span more than
     * sensitivity overall, and empty input gives an empty list.
     */
    private ArrayList<ArrayList<Double>> groupNearby(
                                                     List<Double> input,
                                                     Number sensitivity
                                                     )
    {
        ArrayList<ArrayList<Double>> ans = new ArrayList<>();
        ArrayList<Double> t = new ArrayList<>();
        Iterator<Double> iter = input.iterator();
        if (!iter.hasNext())
        {
            return ans;
        }
        Double prev = iter.next();
        t.add(prev);
        while (iter.hasNext())
        {
            Double ft = iter.next();
            if (ft - prev <= sensitivity.doubleValue())
            {
                t.add(ft);
                prev = ft;
            }
            else
            {
                ans.add(t);
                t = new ArrayList<>();
                prev = ft;
                t.add(prev);
            }
        }
        ans.add(t);
        return ans;
    }

    private boolean overlaps(
                             Rectangle r1,
                             Rectangle r2
                             )
    {
        double r1MinX = r1.getX();
        double r1MaxX = r1MinX + r1.getWidth();
        double r1MinY = r1.getY();
        double r1MaxY = r1MinY + r1.getHeight();
        double r2MinX = r2.getX();
        double r2MaxX = r2MinX + r2.getWidth();
        double r2MinY = r2.getY();
        double r2MaxY = r2MinY + r2.getHeight();
        // Edges are treated as closed, so rectangles that only touch count as overlapping.
        if ((r2MinX > r1MaxX) ||
            (r2MaxX < r1MinX) ||
            (r1MaxY < r2MinY) ||
            (r1MinY > r2MaxY))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public GraphSettings getEventBus()
    {
        // Events are routed through the host's overlay settings.
        return this.getOverlaySettings();
    }
}
