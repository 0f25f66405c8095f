package bratenia.ccma.annotation;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Factor;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

public abstract class XformProfile extends FactorMap
{

    //============================================================================================
    // Constructors
    //============================================================================================

    /**
     * This class should never be instantiated by clients.
     */
    protected XformProfile()
    {
    }

    //============================================================================================
    // Methods
    //============================================================================================

    /**
     * Sets the xform for ck. A null xform is treated as the default, and the default removes the
     * entry for ck.
     *
     * @param ck
     * @param xform
     *
     * @throws NullPointerException If ck is null.
     */
    public final void setXform(ClusterKey ck, Factor xform)
    {
        // Null is mapped to the default before any compare, so null and default are the same
        // value.
        if (xform == null)
        {
            xform = Factor.DEFAULT;
        }
        Preconditions.checkNotNull(ck);

        Factor was, is;
        boolean notify = false;

        synchronized (xforms)
        {
            was = xforms.get(ck);
            if (was == null)
            {
                // Make "null" == default.
                was = Factor.DEFAULT;
            }
            is = xform;
            // Setting the value already held is a no-op and fires no event.
            notify = !is.equals(was);

            if (notify)
            {
                // Defaults are never stored; a missing key reads back as the default.
                if (is.isDefault())
                {
                    xforms.remove(ck);
                }
                else
                {
                    xforms.put(ck, is);
                }
            }
        }

        if (notify)
        {
            // Recomputes presence of the key's compound before listeners hear of the xform change.
            onAnnotationChanged(ck.getCluster());
            notifyXform(ck, was, is);
        }
    }

    /**
     * Returns the transform assigned to a ClusterKey.<br>
     * <br>
     * Can be called off the Fx thread. Returns Factor.DEFAULT if ck argument is null or is not in
     * this object.
     *
     * @param ck
     *
     * @return
     */
    public final Factor getXform(ClusterKey ck)
    {
        synchronized (xforms)
        {
            Factor factor = Factor.DEFAULT;

            if (ck != null)
            {
                Factor f = xforms.get(ck);
                if (f != null)
                {
                    // Holds because setXform() never stores a default.
                    assert (!f.isDefault());
                    factor = f;
                }
            }
            return factor;
        }
    }

    /**
     * Replaces all xforms with the given ones; keys not in the map are reset to the default.
     *
     * @param xForms
     */
    public final void replaceAll(final Map<ClusterKey, Factor> xForms)
    {
        // All changes run on the Fx thread, with the caller waiting for them.
        FxThread.runNowOrWait(() ->
        {
            Set<ClusterKey> removeSet;

            // Collect the current keys.
            synchronized (xforms)
            {
                // Snapshot of current keys; any not in the new map is reset below.
                removeSet = new TreeSet<>(xforms.keySet());
            }

            if (xForms != null)
            {
                // Apply the given xforms and keep them from being reset.
                for (ClusterKey ck : xForms.keySet())
                {
                    Factor xForm = xForms.get(ck);

                    // Null keys or factors in the map are skipped and are not treated as resets.
                    if (ck == null || xForm == null)
                    {
                        continue;
                    }

                    setXform(ck, xForm);
                    removeSet.remove(ck);
                }
            }
            // Remove all remaining.
            for (ClusterKey ck : removeSet)
            {
                setXform(ck, Factor.DEFAULT);
            }
        });
    }

    /**
     * Applies the given xforms without resetting any others.
     *
     * @param xforms
     */
    public final void putAllXforms(Map<ClusterKey, Factor> xforms)
    {
        FxThread.runNowOrWait(() ->
        {
            Set<ClusterKey> removeSet;

            // Do not Unapply all transforms.
            synchronized (XformProfile.this.xforms)
            {
                // This key set is collected but never used to reset anything.
                removeSet = new TreeSet<>(XformProfile.this.xforms.keySet());
            }

            if (xforms != null)
            {
                // Apply the given xforms.
                for (ClusterKey ck : xforms.keySet())
                {
                    Factor xForm = xforms.get(ck);

                    if (ck == null || xForm == null)
                    {
                        continue;
                    }

                    setXform(ck, xForm);
                    removeSet.remove(ck);
                }
            }
        });
    }

    /**
     * Returns a copy of the sorted transform set.
     *
     * @return
     */
    public final SortedMap<ClusterKey, Factor> copyXforms()
    {
        synchronized (xforms)
        {
            return new TreeMap<>(xforms);
        }
    }

    /**
     * Returns all xforms assigned to c. Never returns null, rather returns an empty map.
     *
     * @param c
     *
     * @return
     */
    public final SortedMap<ClusterKey, Factor> xformsFor(Compound c)
    {
        Preconditions.checkNotNull(c);

        SortedMap<ClusterKey, Factor> ret = Maps.newTreeMap();

        synchronized (xforms)
        {
            for (ClusterKey ck : xforms.keySet())
            {
                if (ck.getCluster().equals(c))
                {
                    // getXform() takes the same lock again, which Java permits for the holding
                    // thread.
                    ret.put(ck, getXform(ck));
                }
            }
        }

        return ret;
    }

    /**
     * Returns true if any xform is assigned to c.
     *
     * @return
     */
    public final boolean hasXforms(Compound c)
    {
        synchronized (xforms)
        {
            return xformsFor(c).size() > 0;
        }
    }

    /**
     * Counts the number of xforms assigned to concentration c.
     * If c is null, counts all xforms.
     *
     * @param c
     *
     * @return
     */
    public final int countXforms(Compound c)
    {
        synchronized (xforms)
        {
            if (c == null)
            {
                return xforms.size();
            }
            else
            {
                int count = 0;

                for (ClusterKey ck : xforms.keySet())
                {
                    if (ck.getCluster().equals(c))
                    {
                        count++;
                    }
                }

                return count;
            }
        }
    }

    /**
     * Visits each key and factor currently held.
     * No filter is applied.
     * Cannot be called with a null argument.
     *
     * @param visitor
     */
    public final void forEachXform(BiConsumer<ClusterKey, Factor> visitor)
    {
        Preconditions.checkArgument(visitor != null);
        // Iterates a copy taken under the lock.
        copyXforms().forEach(visitor);
    }

    /**
     * Fire an event for xform changes.
     *
     * @param ck
     * @param was
     * @param is
     */
    private void notifyXform(ClusterKey ck, Factor was, Factor is)
    {
        Preconditions.checkNotNull(was);
        Preconditions.checkNotNull(is);
        Preconditions.checkNotNull(ck);

        getListeners().fireAll(l -> l.onXformChanged(ck, was, is, isEnabled()));
    }

    public void shiftFreq(double freqOffset)
    {
        // Enable is pushed for the shift; it is not popped if an exception escapes.
        setEnabledFor("freqChange", true);

        Map<ClusterKey, Factor> map = Maps.newTreeMap();

        forEachXform((ClusterKey ck, Factor xform) ->
        {
            Factor f = getXform(ck);

            // Example: an amount of 3.2 shifted by an offset of 0.5 becomes 2.7, with the estimated
            // and fixed flags unchanged.
            map.put(ck, Factor.of(f.getAmount() - freqOffset, f.isEstimated(), f.isFixed()));
        });

        // Keys are only overwritten; putAllXforms() resets none.
        putAllXforms(map);

        setEnabledFor("freqChange", false);
    }

    //============================================================================================
    // Implementation
    //============================================================================================

    /**
     * The xforms held by this object, sorted by key. A stored Factor is never null or the
     * default.
     */
    private final TreeMap<ClusterKey, Factor> xforms = Maps.newTreeMap();
}
