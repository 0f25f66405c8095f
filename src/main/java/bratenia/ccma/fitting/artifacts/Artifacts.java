package bratenia.ccma.fitting.artifacts;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What an auto-fit of one compound produces and works with: its inputs and intermediate values by
 * key, the fitted concentration, a factor (transform) per cluster and the timed steps it went
 * through.
 */
public final class Artifacts
{
    /** The kinds of intermediate values an auto-fit keeps. */
    public enum Key
    {
        /** Copy of the compound being fitted (a Compound). */
        COMPOUND,
        /** Spectrum fitted to (a Spectrum2). */
        SPECTRUM,
        /** Values of the spectrum as a line (a LineView). */
        SPECTRUM_FUNCTION,
        /** Standard deviation of the spectrum noise, in intensity units (a Double). */
        SPECTRUM_NOISE_STDEV_PTS,
        /** Shift of each cluster in points that best matches the spectrum (a double[]). */
        IDEAL_TRANSFORMS_PTS
    }

    private final String name;
    private final int clusterCount;
    /**
     * EnumMap rejects a null key on put but accepts null values.
     */
    private final Map<Key, Object> values = new EnumMap<>(Key.class);
    private final Factor[] factors;
    private final List<Step> steps = new ArrayList<>();
    private Concentration concentration = null;
    private boolean finished = false;

    /**
     * @param name name of the fitted compound
     * @param clusterCount number of clusters of the compound
     */
    public Artifacts(String name, int clusterCount)
    {
        // Zero clusters is allowed; such artifacts always report isEmpty().
        Preconditions.checkArgument(clusterCount >= 0);
        this.name = name;
        this.clusterCount = clusterCount;
        // Factors start as null. describe prints "null" for a cluster that never got a factor, and
        // likewise for a missing concentration.
        this.factors = new Factor[clusterCount];
    }

    public String getName()
    {
        return name;
    }

    public int getClusterCount()
    {
        return clusterCount;
    }

    public void put(Key key, Object value)
    {
        // Values, the concentration and the factors are all refused once finish() has run. addStep
        // does not check this.
        Preconditions.checkState(!finished, "artifacts are finished");
        values.put(key, value);
    }

    /** @return the value under the key, or null if none was put */
    public Object get(Key key)
    {
        return values.get(key);
    }

    public boolean has(Key key)
    {
        // A key that was put with a null value counts as absent.
        return values.get(key) != null;
    }

    /** @return the fitted concentration, or null if none was fitted */
    public Concentration getConcentration()
    {
        return concentration;
    }

    public void setConcentration(Concentration concentration)
    {
        Preconditions.checkState(!finished, "artifacts are finished");
        this.concentration = concentration;
    }

    /** @return the factor fitted for the cluster, or null if the cluster has none */
    public Factor getFactor(int cluster)
    {
        // Throws IndexOutOfBoundsException unless the cluster is between 0 and clusterCount − 1.
        Preconditions.checkElementIndex(cluster, clusterCount);
        return factors[cluster];
    }

    public void setFactor(int cluster, Factor factor)
    {
        Preconditions.checkState(!finished, "artifacts are finished");
        Preconditions.checkElementIndex(cluster, clusterCount);
        factors[cluster] = factor;
    }

    public void addStep(Step step)
    {
        Preconditions.checkNotNull(step);
        steps.add(step);
    }

    /** Ends every running step; the artifacts take no more values after this. */
    public void finish()
    {
        for (Step step : steps) {
            step.finish();
        }
        finished = true;
    }

    /** @return true if nothing was fitted: the compound has no clusters or no concentration */
    public boolean isEmpty()
    {
        // This is true for zero clusters even when a concentration was set.
        return clusterCount == 0 || concentration == null;
    }

    /**
     * @param withSteps whether the timed steps are listed too
     * @return a text telling the fitted concentration and the factor of each cluster
     */
    public String describe(boolean withSteps)
    {
        final StringBuilder text = new StringBuilder("Auto-fit of ").append(name)
                .append(": concentration ").append(concentration);
        for (int cluster = 0; cluster < clusterCount; ++cluster) {
            text.append("\n   cluster ").append(cluster).append(": ").append(factors[cluster]);
        }
        if (withSteps) {
            for (Step step : steps) {
                text.append("\n   ").append(step);
            }
        }
        return text.toString();
    }

    public boolean isFinished()
    {
        return finished;
    }
}
