package bratenia.ccma.fitting.artifacts;

import bratenia.utils.log.Log;

/**
 * Writes the outcome of an auto-fit to the log: the compound, its fitted concentration, the
 * factor of each cluster and the time of each step.
 */
final class ArtifactLog
{
    private ArtifactLog()
    {
    }

    static void record(Artifacts artifacts)
    {
        final StringBuilder text = new StringBuilder("Auto-fit of ").append(artifacts.getName())
                .append(": concentration ").append(artifacts.getConcentration());
        for (int cluster = 0; cluster < artifacts.getClusterCount(); ++cluster) {
            text.append("\n   cluster ").append(cluster).append(": ").append(artifacts.getFactor(cluster));
        }
        for (Step step : artifacts.getSteps()) {
            text.append("\n   ").append(step);
        }
        Log.logObject(text.toString());
    }
}
