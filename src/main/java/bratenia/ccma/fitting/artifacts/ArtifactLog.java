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

    /**
     * Logs the description with the timed steps included.
     */
    static void record(Artifacts artifacts)
    {
        Log.logObject(artifacts.describe(true));
    }
}
