/*
 * Draws a short vertical line and the compound's name above one peak of a compound on the spectrum
 * graph. updateContent places both at the spectrum data point under the peak center, and runs
 * again on spectrum, screen-space and zoom changes. registerListeners decides whether the node is
 * suppressed: for a missing or zero concentration, or when the compound's share around the peak is
 * too small. That override also runs on concentration changes of this compound and on meta profile
 * changes. The constructor adds both listeners and dispose removes them.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.node.StyledGraphNode;
import bratenia.ccma.graph.node.RefreshingGraphNode.RefreshTrigger;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Marks a peak with a short line and the compound name.
 */
public final class PeakAnnotationLine
extends StyledGraphNode {

    private Compound compound;
    private ClusterKey cluster;
    private int peakIndex;
    private int spectrumIndex;
    private ProfilerWindow owner;
    private StateListener metaListener;
    private ProfileListener dataListener;

    /**
     * @param owner the profiler window whose graph shows the line
     * @param compound the compound the peak belongs to
     * @param cluster the cluster of the peak
     * @param spectrumIndex the cluster index of the peak in the compound
     * @param peakIndex the index of the peak in its cluster
     */
    public PeakAnnotationLine(final ProfilerWindow owner, final Compound compound, final ClusterKey cluster,
                              final int spectrumIndex, final int peakIndex) {
        super(owner, false);
        this.owner = owner;
        this.compound = compound;
        this.cluster = cluster;
        this.spectrumIndex = spectrumIndex;
        this.peakIndex = peakIndex;

        // These triggers make the superclass call updateContent again whenever the spectrum, the
        // screen mapping or the zoom changes.
        setRefreshTriggers(RefreshTrigger.SPECTRUM, RefreshTrigger.SCREEN_SPACE, RefreshTrigger.ZOOM);
        // Concentration changes of this compound and a new meta profile re-evaluate suppression.
        dataListener = new NoOpProfileListener() {
            @Override
            public void onStateChanged(final Compound cpd, final Concentration old, final Concentration current, boolean batch) {
                // Only non-batched concentration changes of this line's own compound re-evaluate
                // suppression.
                if (!batch && cpd.equals(PeakAnnotationLine.this.compound)) {
                    registerListeners();
                }
            }
        };
        final OverlaySettings settings = owner.getModel();
        settings.getOverlayFilter().addListener(false, dataListener);
        metaListener = event -> registerListeners();
        settings.addListener(metaListener, MetaProfileSelector.ChangeEvent.METAPROFILE);
        requestRefresh();
    }

    @Override
    public void dispose() {
        removeListeners();
        super.dispose();
    }
    private void removeListeners() {

        final OverlaySettings settings = owner.getModel();
        settings.getOverlayFilter().removeListener(dataListener);
        settings.removeListener(metaListener);
        setOnMousePressed(null);
    }

    @Override
    public List<Shape> getClipShapes() {
        // Logs each child's class name and whether it is a Shape. It then returns only the Shape
        // children, which covers both the Line and the Text, since both are JavaFX Shapes.
        getChildren().stream().forEach(shape -> Log.logObject(shape.getClass().getName() + (shape instanceof Shape)));
        return getChildren().stream().filter(child -> child instanceof Shape)
        .map(child -> (Shape) child).collect(Collectors.toList());
    }

    @Override
    protected void registerListeners() {
        Log.logObject("in PeakAnnotationLine updateVisibility for " + cluster.toString() + " peak " + peakIndex);

        super.registerListeners();

        final OverlaySettings settings = getOverlaySettings();

        final MetaProfile metaProfile = settings.getMetaProfile();
        // A missing meta profile counts as zero concentration, so the annotation is suppressed.
        final boolean concIsZero = metaProfile == null || metaProfile.getConcentration(compound).isZero();

        // Each suppression reason is set under its own tag, so clearing "intensity-too-low" below
        // leaves "conc-is-zero" untouched.
        setSuppressed(concIsZero, "conc-is-zero");

        // If the concentration is zero, do not bother and make line blank.
        if (!concIsZero) {

            // Very low intensity suppresses line (with tracking of reason).
            final Spectrum2 spec = owner.getModel().getSpectrum();
            final PeakOverlapTracker tracker = owner.getRepository().getOverlapTracker();
            final double peakCenterPTS = spec.convert(Unit.PPM, Unit.PTS, getOverlaySettings().getCompoundModel().getEntry(compound).positionValue(spectrumIndex, peakIndex));
            // The slice spans one point on each side of the peak center. Example: a center of
            // 1000.4 gives [999.4, 1001.4].
            final DoubleRange xSlicePts = new DoubleRange(peakCenterPTS-1, peakCenterPTS+1);
            final double contribution = tracker.getScoreFor(xSlicePts, compound).getValue();
            // checks the percentage of spectral area contributed by this component, if very low then hide peak annotation
            final double spectrumArea = PeakMath.integrateOverRange(spec.getData(), xSlicePts) / spec.getScaleFactor();
            Log.logObject("contribution= " + contribution + " spectrumArea=" + spectrumArea + "peakCenterPTS= " + peakCenterPTS + " xSlicePts=" + xSlicePts.format());
            final double thresh = PeakMath.estimateNoiseStd(spec) * 3. / spec.getScaleFactor();
            // Suppressed when the compound's share of the slice area is below 40%, or when its
            // score is below three noise standard deviations. Example: contribution 3 over area 10
            // is 0.3, below 0.4, so the line is hidden.
            if (contribution / spectrumArea < 0.4 || contribution < thresh) {
                setSuppressed(true, "intensity-too-low");
            } else {
                setSuppressed(false, "intensity-too-low");
            }
        }
    }

    /**
     * Returns the window's overlay settings.
     */
    public OverlaySettings getOverlaySettings() {
        return owner.getModel();
    }

    @Override
    protected void updateContent() {
        Log.logObject("in rebuild of PeakAnnotationLine for " + cluster.toString() + " peak " + peakIndex);

        final Spectrum2 spec = getOverlaySettings().getSpectrum();
        final double[] data = spec.getData();
        final double peakCenterPTS = spec.convert(Unit.PPM, Unit.PTS, getOverlaySettings().getCompoundModel().getEntry(compound).positionValue(spectrumIndex, peakIndex));
        final long xValue = (long) getView().toBaseCoordinate(peakCenterPTS, true);
        // The point index is the peak center truncated to an int; a peak outside the data array
        // clears the node and draws nothing.
        final int pointIndex = (int) peakCenterPTS;
        if (pointIndex < 0 || pointIndex >= data.length) {
            getChildren().clear();
            return;
        }
        final double intensity = data[pointIndex];
        final long yValue = (long) getView().toBaseCoordinate(intensity, false);

        // Screen y grows downward, so the line runs from 2 to 22 pixels above the data point's
        // height.
        final Line baseLine = createLine(xValue, yValue - 2, xValue, yValue - 22);
        final Text text = new Text(compound.getName());
        text.setFont(new Font(12));
        text.setX(xValue);
        text.setY(yValue - 22);
        // Shifts the name left by half its width to center it on the line, and up by a quarter of
        // its height.
        text.setX(text.getX() - ((text.getLayoutBounds().getWidth()) / 2));
        text.setY(text.getY() - (text.getLayoutBounds().getHeight() / 4));

        // setAll replaces the previous line and text, so each rebuild leaves exactly these two
        // children.
        getChildren().setAll(baseLine);
        getChildren().add(text);
     }

    private Line createLine(final double xStart, final double yStart, final double xEnd, final double yEnd) {
        Line line;
        line = new Line(Math.round(xStart), Math.round(yStart), Math.round(xEnd), Math.round(yEnd));
        line.setStrokeWidth(1);
        return line;
    }

    @Override
    public GraphSettings getEventBus() {
        return getOverlaySettings();
    }
 }
