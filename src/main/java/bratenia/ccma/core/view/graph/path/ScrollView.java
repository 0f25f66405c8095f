/*
 * Draws a residual line: the current spectrum minus the profile's sum line, point by point, cached
 * until a refresh. Spectrum and meta profile changes in the owner's model go through
 * requestRefresh. So does any change of the sum line, once that line is found on the graph.
 * requestRefresh drops the cache, so the next getModel call rebuilds the line.
 */
package bratenia.ccma.core.view.graph.path;

import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.a.c.c.path.AbstractPathWidget;
import bratenia.ccma.annotation2.LegendView;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.range.DoubleRange;

/**
 * The subtraction line of the profiler: the spectrum minus the sum line of its profile, which
 * shows what the profiled compounds leave unexplained.
 */
public final class ScrollView extends AbstractPathWidget {

    private final ProfilerWindow owner;

    /**
     * Null means the next getModel call recomputes the line.
     */
    private LineView cachedLine = null;

    /**
     * Limits addDependent to one call; until the sum line is found, each registerListeners call
     * looks it up again.
     */
    private boolean followsSumLine = false;

    private final StateListener documentListener;

    public ScrollView(final ProfilerWindow owner) {
        super(owner);
        this.owner = owner;
        documentListener = event -> requestRefresh();
        owner.getModel().addStateListener(documentListener, ChangeKind.SPECTRUM,
                MetaProfileSelector.ChangeEvent.METAPROFILE);
    }

    /**
     * The sum line changes with every concentration or transform; once both lines are on the
     * graph, this line refreshes whenever the sum line does.
     */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        if (!followsSumLine) {
            final LegendView sumLine = (LegendView) getView().lookup("#profile-sum-line");
            if (sumLine != null) {
                sumLine.addDependent(this);
                followsSumLine = true;
            }
        }
    }

    @Override
    public void dispose() {
        owner.getModel().removeStateListener(documentListener);
        super.dispose();
    }

    @Override
    protected void requestRefresh() {
        // The cache is dropped before the superclass refresh, so a redraw it triggers reads a
        // fresh line.
        cachedLine = null;
        super.requestRefresh();
    }

    @Override
    public LineView getModel(final DoubleRange notUsed) {
        if (cachedLine == null) {
            final Spectrum2 spectrum = owner.getModel().getSpectrum();
            final double[] sum = LegendView.sumOf(owner);
            double[] residual = null;
            if (spectrum != null && sum != null) {
                final double[] values = spectrum.getValues();
                residual = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    // The spectrum sets the length of the result. A shorter sum counts as 0 past
                    // its end, and extra sum values are ignored. Example: values 5, 4, 3 and sum
                    // 1, 1 give 4, 3, 3.
                    residual[i] = values[i] - (i < sum.length ? sum[i] : 0.0);
                }
            }
            // Without a spectrum or a sum, the profile is built from null and cached like any
            // other result.
            cachedLine = new ArrayProfile(residual);
        }
        return cachedLine;
    }
}
