/*
 * Implements every ProfileListener callback with an empty body, so a subclass can override only
 * the events it handles.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;

import java.util.Set;
import java.util.UUID;

public class NoOpProfileListener implements ProfileListener
{
    /**
     * Does nothing; MetaProfile passes true when a compound joins its present set and false when
     * it leaves.
     */
    @Override
    public void onConcChanged(Compound compound, boolean present, boolean batch)
    {
    }

    /**
     * Does nothing; UuidProfile passes the UUIDs whose mappings it recorded or released.
     */
    @Override
    public void onUuidsChanged(Set<UUID> uuids, boolean batch)
    {
    }

    @Override
    public void onStateChanged(Compound self, Concentration previous, Concentration current, boolean batch)
    {
    }

    @Override
    public void onBatch(boolean safe)
    {
    }

    @Override
    public void onXformChanged(ClusterKey ck, Factor was, Factor is, boolean batch)
    {
    }

    @Override
    public void onAnnChanged(Compound self, Annotations was, Annotations is, boolean batch)
    {
    }

    @Override
    public void onRangeChanged(Compound self, Double was, Double is, boolean batch)
    {
    }
}
