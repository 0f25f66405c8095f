package bratenia.ccma.annotation;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;

import java.util.Set;
import java.util.UUID;

/**
 * Receives change events from a profile; the batch argument carries the profile's enabled state
 * when the event fires.
 */
public interface ProfileListener
{
    /**
     * Called when a Compound is added to or removed from this profile.
     *
     * @param compound
     * @param present
     */
    public void onConcChanged(Compound compound, boolean present, boolean batch);

    /**
     * Called when UUID mappings change.
     * 
     * @param uuids
     * @param batch 
     */
    public void onUuidsChanged(Set<UUID> uuids, boolean batch);

    /**
     * Called when the state for the given concentration is changed.
     *
     * @param self
     * @param previous
     * @param current
     */
    public void onStateChanged(Compound self, Concentration previous, Concentration current, boolean batch);

    /**
     * Called on a batch state change.
     *
     * @param batch
     */
    public void onBatch(boolean batch);

    /**
     * Called when a factor is changed.
     *
     * @param ck
     * @param was
     * @param is
     */
    public void onXformChanged(ClusterKey ck, Factor was, Factor is, boolean batch);

    /**
     * Called when an annotation is changed.
     *
     * @param self
     * @param was
     * @param is
     */
    public void onAnnChanged(Compound self, Annotations was, Annotations is, boolean batch);

    /**
     * Called when a range is changed.
     *
     * @param self
     * @param was
     * @param is
     */
    public void onRangeChanged(Compound self, Double was, Double is, boolean batch);
}
