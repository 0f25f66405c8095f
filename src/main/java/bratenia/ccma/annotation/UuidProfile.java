package bratenia.ccma.annotation;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks compounds whose library entry, looked up by UUID, has changed, and moves this
 * profile's data to the library's current compounds.
 */
public abstract class UuidProfile extends AnnotationMap
{
    //============================================================================================
    // Methods
    //============================================================================================

    /**
     * Returns the number of updated UUIDs and correlates compound changes between library and this
     * object.
     *
     * @return
     */
    public int updateAll()
    {
        return updateUuids((Collection<UUID>) null);
    }

    /**
     * Returns the number of updated UUIDs and correlates compound changes between library and this
     * object.
     *
     * @param uuids
     *
     * @return
     */
    public int updateUuids(final Collection<UUID> uuids)
    {
        // Enable is pushed under this token for the whole update and popped in finally.
        String token = "updating-uuids";

        setEnabledFor(token, true);
        try
        {
            if (FxThread.isFxThread())
            {
                return doUpdate(uuids);
            }
            else
            {
                // Off the Fx thread, the update is run there and its count is waited for.
                return new FxSupplier<Integer>()
                {
                    @Override
                    protected Integer compute()
                    {
                        return doUpdate(uuids);
                    }
                }.evaluate();
            }
        }
        finally
        {
            setEnabledFor(token, false);
        }
    }

    /**
     * The main action performed for an update. This must always be called via updateUuids().
     *
     * @param uuids
     *
     * @return
     */
    private int doUpdate(Collection<UUID> uuids)
    {
        // Must run on the Fx thread.
        FxThread.assertThread(true);

        Map<UUID, Compound> updatedConcs = Maps.newHashMap();

        ItemLibrary db = LibraryDatabase.getCompounds();

        // A null or empty collection means every UUID is checked.
        boolean all = (uuids == null || uuids.isEmpty());

        //
        // Set Concentrations.
        //
        Set<Compound> entries = getAllValues().keySet();

        // Entries the library no longer knows, where the lookup returns null, are left unchanged.
        for (Compound c : entries)
        {
            if (!all)
            {
                if (!uuids.contains(c.getUuid()))
                {
                    continue;
                }
            }

            Compound key = db.getKeyByUuid(c.getUuid());
            // Data moves only when the library now maps the UUID to a different compound.
            if (key != null && !key.equals(c))
            {
                assert (key.getUuid().equals(c.getUuid()));

                updatedConcs.put(c.getUuid(), c);

                // The value is copied to the new key before the old one is cleared.
                setValue(key, getValue(c));
                setValue(c, Concentration.UNDEFINED);
            }
        }

        //
        // Set Xform ClusterKeys.
        //
        for (ClusterKey ck : copyXforms().keySet())
        {
            Compound c = ck.getCluster();

            if (!all)
            {
                if (!uuids.contains(c.getUuid()))
                {
                    continue;
                }
            }

            Compound key = db.getKeyByUuid(c.getUuid());
            if (key != null && !key.equals(c))
            {
                assert (key.getUuid().equals(c.getUuid()));

                // The map holds the old compound per UUID, so any of the three passes can record
                // it.
                updatedConcs.put(c.getUuid(), c);

                int index = ck.getIndex();
                Factor f = getXform(ck);

                // The old key is always cleared, but the factor is re-added only when the new
                // compound has the same index.
                setXform(ck, Factor.DEFAULT);
                BaseCompound bc = db.getItem(key);
                if (bc != null && bc.hasIndex(index))
                {
                    setXform(new ClusterKey(key, index), f);
                }
            }
        }

        //
        // Set Annotations.
        //
        for (Compound c : getAllAnnotations().keySet())
        {
            //
            // Set Annotation.
            //
            if (!all)
            {
                if (!uuids.contains(c.getUuid()))
                {
                    continue;
                }
            }

            Compound key = db.getKeyByUuid(c.getUuid());
            if (key != null && !key.equals(c))
            {
                assert (key.getUuid().equals(c.getUuid()));

                updatedConcs.put(c.getUuid(), c);

                // The annotations are copied to the new key before the old key is reset to the
                // default.
                setAnnotations(key, getAnnotations(c));
                setAnnotations(c, Annotations.DEFAULT);
            }
        }

        //
        // Record or release the UUID mappings of the updated compounds.
        //
        Set<UUID> changedUuids = Sets.newHashSet();

        synchronized (uuidConcs)
        {
            for (UUID uuid : updatedConcs.keySet())
            {
                // A UUID is already recorded when an earlier update moved it.
                if (uuidConcs.containsKey(uuid))
                {
                    Compound c = db.getKeyByUuid(uuid);

                    // Took them back to library setting; remove.
                    if (uuidConcs.get(uuid).equals(c))
                    {
                        uuidConcs.remove(uuid);
                        changedUuids.add(uuid);
                    }
                }
                else
                {
                    Compound c = updatedConcs.get(uuid);

                    uuidConcs.put(uuid, c);
                    changedUuids.add(uuid);
                }
            }
        }

        // Listeners get a read-only view of the changed set.
        notifyUuids(Collections.unmodifiableSet(changedUuids));

        // Counts UUIDs whose mapping was added or removed, not compounds moved.
        return changedUuids.size();
    }

    /**
     * Return the observed Compound corresponding to the given uuid. Can be called off the Fx
     * thread.
     *
     * @param uuid
     *
     * @return
     */
    public Compound getConc(UUID uuid)
    {
        Preconditions.checkNotNull(uuid);

        synchronized (uuidConcs)
        {
            return uuidConcs.get(uuid);
        }
    }

    /**
     * Returns the observed UUID count.
     */
    public int uuidCount()
    {
        synchronized (uuidConcs)
        {
            return uuidConcs.size();
        }
    }

    /**
     * Clears all UUID mappings and notifies listeners of the removed UUIDs.
     */
    public void clearUuids()
    {
        Set<UUID> removedUuids;

        synchronized (uuidConcs)
        {
            removedUuids = Sets.newHashSet(uuidConcs.keySet());

            uuidConcs.clear();
        }
        // Notified outside the lock; the set is a copy, so later changes do not affect it.
        notifyUuids(removedUuids);
    }

    /**
     * Fire an event for uuids changes.
     */
    private void notifyUuids(Set<UUID> uuids)
    {
        Preconditions.checkNotNull(uuids);

        getListeners().fireAll(l -> l.onUuidsChanged(uuids, isEnabled()));
    }

    //============================================================================================
    // Implementation
    //============================================================================================

    // Compounds recorded per UUID when their library entry changed.
    final private Map<UUID, Compound> uuidConcs = Maps.newHashMap();
}
