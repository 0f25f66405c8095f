package bratenia.ccma.annotation;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.ListenerRegistry;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Profile holding concentrations, xforms and annotations for a set of compounds, and tracking
 * which compounds are present.
 */
public final class MetaProfile extends ModeStore
{
    //============================================================================================
    // Properties
    //============================================================================================

    @Override
    public ListenerRegistry<ProfileListener> getListeners()
    {
        // The registry is created on first use, so a profile that never gets a listener never
        // allocates one.
        if (listeners == null)
        {
            listeners = new ListenerRegistry<>();
        }
        return listeners;
    }

    private ListenerRegistry<ProfileListener> listeners = null;

    //============================================================================================
    // Constructors
    //============================================================================================

    /**
     * Standard constructor.
     */
    public MetaProfile()
    {
    }

    /**
     * Copy constructor.
     *
     * @param src
     */
    public MetaProfile(MetaProfile src)
    {
        // A null source is rejected here so copyFrom() is never reached with one.
        if (src == null)
        {
            throw new IllegalArgumentException();
        }

        copyFrom(src);
    }

    /**
     * Copies the given object's state into this one, with enable pushed.
     *
     * @param src
     */
    public void copyFrom(MetaProfile src)
    {
        // Enable is pushed under the class name for the whole copy, and the finally block pops it
        // even if a setter throws, so listeners see every copied change with the same flag.
        try
        {
            setEnabledFor(getClass().getName(), true);
            // Modes are copied before the concentrations so each compound already carries its mode
            // when its value arrives.
            src.forEachConc((Compound c) -> this.setMode(c, src.getMode(c)));
            setAllConcentrations(src.getConcentrations());

            // replaceAll() also resets keys absent from the source, so this profile ends with
            // exactly the source's xforms.
            this.replaceAll(src.copyXforms());
            this.setAllAnnotations(src.getAllAnnotations());
            this.setLabel(src.getLabel());
        }
        finally
        {
            setEnabledFor(getClass().getName(), false);
        }
    }

    //============================================================================================
    // Methods
    //============================================================================================

    /**
     * Registers a profile listener.
     */
    public void addListener(boolean batch, ProfileListener pl)
    {
        // The batch flag is passed through to the registry along with the listener.
        getListeners().addListener(batch, pl);
    }

    /**
     * Unregisters a profile listener.
     */
    public void removeListener(ProfileListener pl)
    {
        getListeners().removeListener(pl);
    }

    /**
     * Returns null if the concentration is not found, or an opaque Object that can be
     * reinserted through restore().
     *
     * @param c
     *
     * @return
     */
    public Object detachConc(Compound c)
    {
        // Stays null when c is absent, which restore() treats as nothing to undo.
        Object data[] = null;

        if (containsConc(c))
        {
            // Slot order is fixed: compound, value, xforms, annotations; restore() reads the same
            // indices.
            data = new Object[]
            {
                c, getValue(c), xformsFor(c), getAnnotations(c)
            };
            // Clearing value, xforms and annotations leaves nothing held for c, so
            // onAnnotationChanged() drops it from the present compounds.
            setConcentration(c, Concentration.UNDEFINED);
            for (ClusterKey ck : xformsFor(c).keySet())
            {
                setXform(ck, Factor.DEFAULT);
            }
            setAnnotations(c, null);
        }

        return data;
    }

    /**
     * Detaches every concentration and returns the opaque data of each, for use with restore().
     *
     * @return
     */
    public List<Object> detachAll()
    {
        // getConcs() returns a snapshot, so detaching inside the loop does not disturb the
        // iteration.
        List<Object> dataList = new ArrayList(concCount());

        // Detach each concentration along with its xforms and annotations.
        for (Compound concentration : getConcs())
        {
            Object data = detachConc(concentration);
            if (data != null)
            {
                dataList.add(data);
            }
        }

        // Every present compound has been detached, so none should remain.
        assert (concCount() == 0);

        return dataList;
    }

    /**
     * Called when a compound's data changes; adds or removes it from the present compounds and
     * notifies listeners.
     *
     * @param concentration
     */
    @Override
    protected void onAnnotationChanged(Compound concentration)
    {
        // A null compound is ignored and fires no event.
        if (concentration != null)
        {
            // Remove if there's an "empty" annotation, and add otherwise.
            boolean add = false;
            boolean remove = false;

            // The present-set check and update happen under one lock so two threads cannot both
            // add or both remove the same compound.
            synchronized (concs)
            {
                // A compound is present while it has a value, annotations or xforms; it is dropped
                // once all three are empty.
                if (hasValue(concentration) || hasAnnotations(concentration) || hasXforms(concentration))
                {
                    add = !concs.contains(concentration);
                    if (add)
                    {
                        concs.add(concentration);
                    }
                }
                else
                {
                    remove = concs.contains(concentration);
                    if (remove)
                    {
                        concs.remove(concentration);
                    }
                }
            }

            // Skipped when the system property platform.mathematica.mode is "true".
            if (! "true".equals(System.getProperty("platform.mathematica.mode"))) {
                // Note add is false both on removal and when an already present compound changes.
                loadMode(concentration, add);
            }

            // Listeners are told only when membership changes, and outside the lock.
            if (add)
            {
                notifyConc(concentration, Boolean.TRUE);
            }
            else if (remove)
            {
                notifyConc(concentration, Boolean.FALSE);
            }
        }
    }

    /**
     * Fire an event for compound changes.
     */
    private void notifyConc(Compound conc, boolean flag)
    {
        getListeners().fireAll(l -> l.onConcChanged(conc, flag, isEnabled()));
    }

    //============================================================================================
    // Concentration Calls
    //============================================================================================

    /**
     * Return the current concentrations. Can be called off the Fx thread.
     *
     * @return
     */
    public SortedSet<Compound> getConcs()
    {
        synchronized (concs)
        {
            // A sorted copy is returned so callers can iterate without holding the lock.
            return Sets.newTreeSet(concs);
        }
    }

    /**
     * Returns true if concentration c is in this object.
     * Can be called off the Fx thread.
     */
    public boolean containsConc(Compound c)
    {
        if (c == null)
        {
            return false;
        }
        else
        {
            synchronized (concs)
            {
                return concs.contains(c);
            }
        }
    }

    /**
     * Returns the count of concs that the compound library holds no compound for, taken on the Fx
     * thread, where the library answers.
     */
    public int getUnmatchedCount()
    {
        ItemLibrary db = LibraryDatabase.getCompounds();
        return FxSupplier.callOnFx(() -> (int) getConcs().stream().filter(c -> db.getKeyByUuid(c.getUuid()) == null).count());
    }

    /**
     * Returns the count of concs.
     */
    public int concCount()
    {
        synchronized (concs)
        {
            return concs.size();
        }
    }

    /**
     * Used for undo/redo, called with the result of detachConc().
     */
    public void restore(Object o)
    {
        if (o != null)
        {
            // Expects the array built by detachConc(); another object throws ClassCastException.
            Object data[] = (Object[]) o;

            Compound c = (Compound) data[0];

            setConcentration(c, (Concentration) data[1]);
            setAnnotations(c, (Annotations) data[3]);

            // Keys that the compound now has but the snapshot lacks are reset to the default
            // first, then the saved factors are applied.
            Map<ClusterKey, Factor> xforms = (Map<ClusterKey, Factor>) data[2];

            // Remove all ClusterKeys that are not in xforms map.
            Set<ClusterKey> toRemove = Sets.difference(xformsFor(c).keySet(), xforms.keySet());

            for (ClusterKey ck : toRemove)
            {
                setXform(ck, Factor.DEFAULT);
            }
            for (ClusterKey ck : xforms.keySet())
            {
                setXform(ck, xforms.get(ck));
            }
        }
    }

    //============================================================================================
    // Accessors by other names
    //============================================================================================

    /** @see #getValue(Compound) */
    public Concentration getConcentration(Compound c)
    {
        return getValue(c);
    }

    /** @see #getValue(Compound) */
    public Concentration getConcentrationValue(Compound c)
    {
        return getValue(c);
    }

    /**
     * @return true if the compound has a concentration that a fit estimated
     */
    public boolean isFitted(Compound c)
    {
        Concentration value = getValue(c);
        return value != null && !value.isUndefined() && value.isEstimated();
    }

    /**
     * @return true if the compound has a concentration that was set rather than estimated
     */
    public boolean isFixed(Compound c)
    {
        Concentration value = getValue(c);
        return value != null && !value.isUndefined() && !value.isEstimated();
    }

    /** @see #getValue(Compound) */
    public Concentration concentrationOf(Compound c)
    {
        return getValue(c);
    }

    /** @return the transform (shift in ppm) of the cluster; see {@link #getXform(ClusterKey)} */
    public Factor getClusterConcentration(ClusterKey ck)
    {
        return getXform(ck);
    }

    /** @see #setValue(Compound, Concentration) */
    public void setConcentration(Compound c, Concentration value)
    {
        setValue(c, value);
    }

    /** @see #setValue(Compound, Concentration) */
    public void setConc(Compound c, Concentration value)
    {
        setValue(c, value);
    }

    /** @see #getAllValues() */
    public SortedMap<Compound, Concentration> getConcentrations()
    {
        return getAllValues();
    }

    /** @see #setAllValues(Map) */
    public void setAllConcentrations(Map<Compound, Concentration> values)
    {
        setAllValues(values);
    }

    /** @see #updateValues(Map) */
    public void setConcentrations(Map<Compound, Concentration> values)
    {
        updateValues(values);
    }

    /** @see #updateValues(Map) */
    public void setConcs(Map<Compound, Concentration> values)
    {
        updateValues(values);
    }

    /** @see #updateValues(Map) */
    public void applyConcs(Map<Compound, Concentration> values)
    {
        updateValues(values);
    }

    /** @see #forEachValue(BiConsumer) */
    public void forEachCompound(BiConsumer<Compound, Concentration> action)
    {
        forEachValue(action);
    }

    /** @see #forEachValue(BiConsumer) */
    public void forEach(BiConsumer<Compound, Concentration> action)
    {
        forEachValue(action);
    }

    /** @see #forEachValue(BiConsumer) */
    public void forEachEntry(BiConsumer<Compound, Concentration> action)
    {
        forEachValue(action);
    }

    /** @return the number of compounds with a concentration */
    public int countConcentrations()
    {
        return valueCount();
    }

    /** @see #countConcentrations() */
    public int getConcentrationCount()
    {
        return countConcentrations();
    }

    /** @return the number of compounds updated in the library since this profile took them; see {@link #uuidCount()} */
    public int countConcs()
    {
        return uuidCount();
    }

    /** @return the number of compounds with annotations */
    public int countAnnotations()
    {
        return annotationCount();
    }

    /** @see #countAnnotations() */
    public int getAnnotationCount()
    {
        return countAnnotations();
    }

    /** @see #getConcs() */
    public SortedSet<Compound> getCompounds()
    {
        return getConcs();
    }


    /** @see #getConcs() */
    public SortedSet<Compound> getCompoundIds()
    {
        return getConcs();
    }

    /** @see #concCount() */
    public int getCompoundCount()
    {
        return concCount();
    }

    /** @see #containsConc(Compound) */
    public boolean contains(Compound c)
    {
        return containsConc(c);
    }

    /** @see #detachConc(Compound) */
    public Object removeCompound(Compound c)
    {
        return detachConc(c);
    }

    /** @see #restore(Object) */
    public void restoreCompound(Object o)
    {
        restore(o);
    }

    /** @see #getXform(ClusterKey) */
    public Factor getTransform(ClusterKey ck)
    {
        return getXform(ck);
    }

    /** @see #getXform(ClusterKey) */
    public Factor transformOf(ClusterKey ck)
    {
        return getXform(ck);
    }

    /** @see #getXform(ClusterKey) */
    public Factor getFactor(ClusterKey ck)
    {
        return getXform(ck);
    }

    /** @see #setXform(ClusterKey, Factor) */
    public void setTransform(ClusterKey ck, Factor xform)
    {
        setXform(ck, xform);
    }

    /** @see #setXform(ClusterKey, Factor) */
    public void setFactor(ClusterKey ck, Factor xform)
    {
        setXform(ck, xform);
    }

    /** @see #xformsFor(Compound) */
    public SortedMap<ClusterKey, Factor> getTransforms(Compound c)
    {
        return xformsFor(c);
    }

    /** @see #xformsFor(Compound) */
    public SortedMap<ClusterKey, Factor> getFactors(Compound c)
    {
        return xformsFor(c);
    }

    /** @see #xformsFor(Compound) */
    public SortedMap<ClusterKey, Factor> getClustersFor(Compound c)
    {
        return xformsFor(c);
    }

    /** @see #copyXforms() */
    public SortedMap<ClusterKey, Factor> getTransformations()
    {
        return copyXforms();
    }

    /** @see #copyXforms() */
    public SortedMap<ClusterKey, Factor> getAllClusters()
    {
        return copyXforms();
    }

    /** @see #getMode(Compound) */
    public FitStyle getFitStyle(Compound c)
    {
        return getMode(c);
    }

    /** @see #setMode(Compound, FitStyle) */
    public void setFitStyle(Compound c, FitStyle style)
    {
        setMode(c, style);
    }

    /** @see #setFactor(Compound, Double) */
    public void setSimilarity(Compound c, double similarity)
    {
        setFactor(c, similarity);
    }

    /** @see #getAnnotations(Compound) */
    public Annotations getCompoundAnnotations(Compound c)
    {
        return getAnnotations(c);
    }

    /** @see #getAnnotations(Compound) */
    public Annotations getAnnotation(Compound c)
    {
        return getAnnotations(c);
    }

    /** @see #getAnnotations(Compound) */
    public Annotations annotationsFor(Compound c)
    {
        return getAnnotations(c);
    }

    /** @see #getAnnotations(Compound) */
    public Annotations getFlags(Compound c)
    {
        return getAnnotations(c);
    }

    /** @see #getAnnotations(Compound) */
    public Annotations getState(Compound c)
    {
        return getAnnotations(c);
    }

    /**
     * The annotations of a cluster are those of its compound; the cluster counts as peak-annotated
     * only when its compound is and this profile holds a transform for the cluster.
     *
     * @param ck key of the cluster
     * @return the annotations of the cluster
     */
    public Annotations getAnnotations(ClusterKey ck)
    {
        final Compound c = ck.getCluster();
        final Annotations annotations = getAnnotations(c);
        return annotations.withPeakAnnotated(annotations.isPeakAnnotated() && xformsFor(c).containsKey(ck));
    }

    /** @see #setAnnotations(Compound, Annotations) */
    public void setCompoundAnnotations(Compound c, Annotations annotations)
    {
        setAnnotations(c, annotations);
    }

    /** @see #getAllAnnotations() */
    public SortedMap<Compound, Annotations> getAnnotationMap()
    {
        return getAllAnnotations();
    }

    /** @see #setEnabledFor(String, boolean) */
    public void setMassUpdate(String reason, boolean enabled)
    {
        setEnabledFor(reason, enabled);
    }

    /** @see #setEnabledFor(String, boolean) */
    public void setSuppressed(String reason, boolean enabled)
    {
        setEnabledFor(reason, enabled);
    }

    /** @see #setEnabledFor(String, boolean) */
    public void setUpdating(String reason, boolean enabled)
    {
        setEnabledFor(reason, enabled);
    }

    /** @see #setEnabledFor(String, boolean) */
    public void setHistoryBlock(String reason, boolean enabled)
    {
        setEnabledFor(reason, enabled);
    }

    /** @see #setEnabledFor(String, boolean) */
    public void setAttribute(String reason, boolean enabled)
    {
        setEnabledFor(reason, enabled);
    }

    /** @see #setEnabledFor(String, boolean) */
    public void setLock(String reason, boolean enabled)
    {
        setEnabledFor(reason, enabled);
    }

    /** @see #setEnabledFor(String, boolean) */
    public void setFlag(String reason, boolean enabled)
    {
        setEnabledFor(reason, enabled);
    }

    /** @see #isEnabled() */
    public boolean isActive()
    {
        return isEnabled();
    }

    /** @see #getLabel() */
    public String getDescription()
    {
        return getLabel();
    }

    //============================================================================================
    // Object Methods
    //============================================================================================

    @Override
    public boolean equals(Object o)
    {
        boolean ret = false;

        // The check is against AnnotationSetBase, but the cast below is to MetaProfile.
        if (o instanceof AnnotationSetBase)
        {
            MetaProfile other = (MetaProfile) o;

            ret = (getConcentrations().equals(other.getConcentrations())) &&
                  (this.copyXforms().equals(other.copyXforms())) &&
                  (this.getAllAnnotations().equals(other.getAllAnnotations()));

            if (ret)
            {
                // This locks the other profile, not its concs set.
                synchronized (other)
                {
                    assert (concs.equals(other.concs));
                }
            }
        }

        return ret;
    }

    @Override
    public int hashCode()
    {
        // Sums the hashes of the same three parts compared in equals(), so equal profiles hash
        // alike.
        return (getConcentrations().hashCode()) + (this.copyXforms().hashCode()) + (this.getAllAnnotations().hashCode());

    }

    @Override
    public String toString()
    {
        return StringUtils2.format("[MetaProfile: %d concs, %d xforms, %d anns]", countConcentrations(), countXforms(null), countAnnotations());
    }

    //============================================================================================
    // Callbacks
    //============================================================================================

    public final void forEachConc(Consumer<Compound> consumer)
    {
        Preconditions.checkArgument(consumer != null);

        // Iterates a copy taken under the lock.
        getConcs().forEach(consumer);
    }

    //============================================================================================
    // Implementation
    //============================================================================================

    /** Compounds currently present in this profile. */
    private final Set<Compound> concs = Sets.newHashSet();
}
