package bratenia.ccma.compound;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.utils.expression.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements Compound functionality shared by new CCMA Library & Project models.
 *
 */
public abstract class AbstractPeakList extends CompoundBase
{
    // ------------------------------------------------------------ Properties

    /** List of peaks in this compound. */
    private final List<PeakCluster> peaks = new ArrayList<>(10);

    // ------------------------------------------------------------ Construction

    /**
     * Default constructor.
     */
    protected AbstractPeakList()
    {
        /* Do Nothing */
    }

    /*
     * Copy constructor.
     *
     * @see CompoundBase#CompoundBase(CompoundBase)
     */
    protected AbstractPeakList(AbstractPeakList other)
    {
        // Copies the properties and the identity first; peaks are then rebuilt below.
        super(other);

        // populate the peaks from the other
        for (int p = 0; p < other.getClusterCount(); ++p)
        {
            // put a peak at this index
            addDefaultPeak();

            // populate the peak at the given index
            setWidthExpn(p, other.getWidthExpn(p));
            // Each copied peak fires peaksChanged and, when a value differs from the default, a
            // change event as well.
            setCenterExpn(p, other.getCenterExpn(p));
        }
    }

    // --------------------------------------------------------------------- API

    /**
     * Adds a new peak to the end of the list of peaks.
     */
    public void addDefaultPeak()
    {
        synchronized (this)
        {
            // Holding the lock across the count and the insert keeps another thread from moving
            // the end index in between.
            addNewPeak(getClusterCount());
        }
    }

    /**
     * Adds a new peak at the given index.
     *
     * @param index at which to add the peak
     */
    public void addNewPeak(int index)
    {
        synchronized (this)
        {
            // put something here
            insertPeak(index, new PeakCluster());
        }
    }

    /**
     * Removes the peak from the given index.
     *
     * @param index to remove from
     */
    public void removePeak(int index)
    {
        // Listeners are notified after the lock is released, so a listener that calls back into
        // this list does not run while the lock is held.
        synchronized (this)
        {
            // don't allow changes when read-only
            checkNotReadOnly();

            // try to remove the peak
            peaks.remove(index);
        }

        // fire an event
        getListeners().fireAll(listener ->
        {
            // An index that is out of range throws from remove before this event can fire.
            listener.peaksChanged(index, false);
        });
    }

    // ---------------------------------------------------- PROPERTY ACCESS

    /** @see #peaks */
    @Override
    public int getClusterCount()
    {
        int size;

        synchronized (this)
        {
            size = peaks.size();
        }

        return size;
    }

    /** @see #peaks */
    public void setCenterExpn(int index, Expression center)
    {
        boolean fire = false;

        synchronized (this)
        {
            // don't allow changes when read-only
            checkNotReadOnly();

            // get the existing peak
            PeakCluster peak = peaks.get(index);

            // only fire if changed
            fire = !peak.getLowerLimit().equals(center);

            // perform the modification
            peak.setLowerLimit(center);
        }

        // fire an event if something changes
        if (fire)
        {
            getListeners().fireAll(listener ->
            {
                listener.centerExpnChanged(index);
            });
        }
    }

    /** @see #peaks */
    public Expression getCenterExpn(int index)
    {
        Expression center;

        synchronized (this)
        {
            center = peaks.get(index).getLowerLimit();
        }

        return center;
    }

    /** @see #peaks */
    public void setWidthExpn(int index, Expression width)
    {
        boolean fire = false;

        synchronized (this)
        {
            // don't allow changes when read-only
            checkNotReadOnly();

            // get the existing peak
            PeakCluster peak = peaks.get(index);

            // Throws NullPointerException if the peak's upper limit is null.
            fire = !peak.getUpperLimit().equals(width);

            // perform the modification
            peak.setUpperLimit(width);
        }

        if (fire)
        {
            // fire an event if something changes
            getListeners().fireAll(listener ->
            {
                listener.widthExpnChanged(index);
            });
        }
    }

    /** @see #peaks */
    public Expression getWidthExpn(int index)
    {
        Expression width;

        synchronized (this)
        {
            width = peaks.get(index).getUpperLimit();
        }

        return width;
    }

    /**
     * Adds the given peak at the given index.
     *
     * @param index at which to insert the peak
     * @param peak the peak to insert
     */
    void insertPeak(int index, PeakCluster peak)
    {
        // Index equal to the count is allowed and appends; the count is read before the lock, so
        // it can be out of date by the time the insert runs.
        if ((index > getClusterCount()) || (index < 0) || (peak == null))
        {
            throw new IllegalArgumentException();
        }

        synchronized (this)
        {
            // don't allow changes when read-only
            checkNotReadOnly();

            // try to insert the peak
            peaks.add(index, peak);
        }

        // event
        getListeners().fireAll(listener ->
        {
            listener.peaksChanged(index, true);
        });
    }

    /**
     * Gets an unmodifiable view of the peaks.
     *
     * @return the peaks of this list
     */
    List<PeakCluster> getPeaks()
    {
        synchronized (this)
        {
            // A read-only view of the live list, so later changes to the peaks show through it.
            return Collections.unmodifiableList(peaks);
        }
    }

    /** @see #peaks */
    PeakCluster getPeak(int index)
    {
        synchronized (this)
        {
            return peaks.get(index);
        }
    }

    /**
     * Gets whether or not the peak with the given index is in this <code>PeakList</code>.
     *
     * @param index to search for
     * @return <code>true</code> if the peak is in this <code>PeakList</code>
     */
    public boolean hasPeak(int index)
    {
        return ((index >= 0) && (index < getClusterCount()));
    }

    public ClusterKey getPeakView(int index)
    {
        assert (hasPeak(index));

        // The key refers to the compound's identity and an index, not to the peak itself, so it
        // points elsewhere once peaks are inserted or removed before it.
        return new ClusterKey(getBaseModel(), index);
    }

    // ------------------------------------------------------------------ equals

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equals;

        synchronized (this)
        {
            equals = super.equals(o);

            if (equals)
            {
                if (o instanceof AbstractPeakList)
                {
                    AbstractPeakList that = (AbstractPeakList)o;

                    // Locks only this object, so the other list's peaks are read without its lock.
                    equals = peaks.equals(that.peaks);
                }
                else
                {
                    equals = false;
                }
            }
        }

        return equals;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Equal objects have equal identities, so hashing on the parent's identity alone stays
        // consistent with equals.
        return super.hashCode();
    }
}
