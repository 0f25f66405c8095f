/*
 * Holds a compound's descriptive properties: identity (UUID, creation time and name), fit method,
 * compound number, formula, peak width, pulse sequence, range, notes and concentration expression.
 * Every setter follows the same order: reject the call if the compound is read-only and validate
 * the argument, then compare and assign under the object's lock, then fire one listener event
 * outside the lock, and only if the value actually changed. The UUID, timestamp and name live
 * together in one CompoundIdentity, which is replaced with a new object rather than edited. Once
 * makeReadOnly has been called, every setter throws. Equality compares every property, but the
 * hash uses the identity alone.
 */
package bratenia.ccma.compound;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.model.compound.core.key.CompoundIdentity;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import java.util.UUID;

/**
 * Object model for compound library information.
 * 
 */
public abstract class CompoundBase implements PeakClusterSource
{
    // ------------------------------------------------------------ Constants
    
    /** See {@link #getScore}. */
    private static final double DEFAULT_WIDTH = Activation.getInstance().isBenchtopRestricted() ? 90 : 800;
    
    /** The default concentration expression. */
    private static final Expression DEFAULT_OFFSET = Expression.fromNumber(5.0);
    
    // ------------------------------------------------------------ Properties
    
    /** See {@link #getMethod}. */
    private FitStyle method = defaultMethod;
    
    /** See {@link #getName}. */
    private String name = displayName;
    
    /** See {@link #getDescription}. */
    private String formula = "";
    
    /** See {@link #makeReadOnly}. */
    private boolean readOnly = false;
    
    /** See {@link #getScore}. */
    private double peakWidth = DEFAULT_WIDTH;
    
    /** See {@link #getPulseSequence}. */
    private String pulseSequence = "";
    
    /** See {@link #getRange}. */
    private DoubleRange range = PhValue.RANGE;
    
    /** See {@link #getNotes}. */
    private String notes = "";
    
    /** See {@link #getCompoundNumber}. */
    private long compoundNumber = -1;

    /** See {@link #getConcentrationExpn()}. */
    private Expression concentrationExpn = DEFAULT_OFFSET;
    
    /** See {@link #getBaseModel()}. */
    private CompoundIdentity identity = null;
    
    /**
     * See {@link #getListeners()}.
     */
    private ListenerRegistry<CompoundListener> listeners = null;
    
    // ---------------------------------------------------------- Construction
    
    /**
     * Creates a new compound with a random {@link UUID}, the current time and the name "Unknown".
     */
    protected CompoundBase()
    {
        // Only the identity is built here; every other property keeps its field initializer.
        identity = new CompoundIdentity(UUID.randomUUID(), System.currentTimeMillis(), "Unknown");
    }
        
    /**
     * Copy-constructs a new CompoundBase from another CompoundBase.
     * 
     * @param that other CompoundBase
     * @throws NullPointerException if that is null
     */
    protected CompoundBase(CompoundBase that)
    {
        // check for null
        checkNotNull(that);
        
        // The identity is shared first, so the setUuid and setTimestamp calls below find equal
        // values and fire nothing. Each remaining value passes through its setter, which validates
        // it again. The readOnly flag is not copied, so a copy of a read-only compound can still
        // be changed.
        this.identity = that.identity;
        setUuid(that.getUuid());
        setTimestamp(that.getCreationTime());
        setMethod(that.getMethod());
        setCompoundNumber(that.getCompoundNumber());
        setName(that.getName());
        // getDescription returns the formula field, so this copies the formula unchanged.
        setFormula(that.getDescription());
        // getScore returns the peakWidth field, so this copies the width.
        setPeakWidth(that.getScore());
        setPulseSequence(that.getPulseSequence());
        setRange(that.getRange());
        setNotes(that.getNotes());
        setConcentrationExpn(that.getConcentrationExpn());
    }

    // ----------------------------------------------------------- Properties

    /**
     * Gets the model with identity information for the compound.
     * This is an immutable thread-safe object.
     */
    @Override
    public CompoundKey getBaseModel()
    {
        // The lock keeps this read from overlapping a setter that is swapping in a new identity.
        synchronized(this)
        {
            return identity.getKey();
        }
    }

    /**
     * Gets the UUID for a compound.
     * 
     * @see #identity
     */
    @Override
    public UUID getUuid()
    {
        synchronized (this)
        {
            assert(identity.getUuid() != null);
            return identity.getUuid();
        }
    }

    /**
     * Sets the UUID for the Compound in the system.
     * 
     * @param uuid The UUID for the Compound in the system.
     */
    public void setUuid(UUID uuid)
    {
        checkNotReadOnly();
        checkNotNull(uuid);
        
        boolean changed = false;
        
        synchronized(this)
        {
            // The identity is rebuilt only on a real change, and the new one keeps the old
            // timestamp and name.
            changed = !uuid.equals(identity.getUuid());
            if (changed)
            {
                identity = new CompoundIdentity(uuid, identity.getTimestamp(), identity.getName());
            }
        }
        
        if (changed)
        {
            // Listeners run after the lock is released, so a listener that calls back into this
            // compound does not do so while the lock is held.
            getListeners().fireAll(CompoundListener::uuidChanged);
        }
    }

    /**
     * Gets the fit method of the compound.
     * 
     * @see #method
     */
    @Override
    public FitStyle getMethod()
    {
        assert(method != null);
        return method;
    }

    /**
     * Sets the fit method
     * 
     * @param method the new fit method
     * @throws IllegalArgumentException if method is null
     */
    public void setMethod(FitStyle method)
    {
        checkArgument(method != null);
        checkNotReadOnly();
        
        boolean changed = false;
        
        synchronized(this)
        {
            // Compared by reference. The field is assigned even when nothing changed, which leaves
            // the value the same.
            changed = (method != this.method);
            this.method = method;
        }

        if (changed)
        {
            getListeners().fireAll(CompoundListener::peakDataChanged);
        }
    }
    
    
    /** @see #identity */
    @Override
    public long getCreationTime()
    {
        synchronized(this)
        {
            assert(identity.getTimestamp() >= 0);
            return identity.getTimestamp();
        }
    }
    
    /** @see #identity */
    public void setTimestamp(long timestamp)
    {
        checkNotReadOnly();
        // Negative timestamps are rejected. A change rebuilds the identity and keeps its UUID and
        // name.
        checkArgument(timestamp >= 0);
        
        boolean changed = false;
        
        synchronized(this)
        {
            changed = (timestamp != identity.getTimestamp());
            if (changed)
            {
                identity = new CompoundIdentity(identity.getUuid(), timestamp, identity.getName());
            }
        }
        
        if (changed)
        {
            getListeners().fireAll(CompoundListener::timestampChanged);
        }
    }
    
    /** @see #compoundNumber */
    @Override
    public long getCompoundNumber()
    {
        synchronized (this)
        {
            assert((compoundNumber > 0) || (compoundNumber == -1));
            return compoundNumber;
        }
    }
    
    /** @see #compoundNumber */
    public void setCompoundNumber(long newValue)
    {
        checkNotReadOnly();
        // Only positive numbers or the unset marker -1 are accepted. For example, 0 or -5 throws
        // IllegalArgumentException.
        checkArgument((newValue > 0) || (newValue == -1));

        boolean changed;
        
        synchronized (this)
        {
            // Comparing before assigning keeps a repeated value from firing an event.
            changed = newValue != compoundNumber;

            if (changed)
            {
                compoundNumber = newValue;
            }
        }
        
        if( changed )
        {
            getListeners().fireAll(CompoundListener::compoundNumberChanged);
        }
    }

    /** @see #name */
    @Override
    public String getName()
    {
        synchronized (this)
        {
            assert (name != null);
            return name;
        }
    }

    /** @see #name */
    public void setName(String newName)
    {
        checkNotReadOnly();
        // Blank names are rejected before truncation. StringUtils2.truncate is then called with a
        // limit of 1000.
        checkArgument(!StringUtils2.isBlank(newName));
        newName = StringUtils2.truncate(newName, 1000, false);
        
        boolean changed = false;
        
        synchronized (this)
        {
            changed = (!newName.equals(name));
            if (changed)
            {
                // The identity is rebuilt with the new name, so getBaseModel reflects the rename.
                name = newName.intern();
                identity = new CompoundIdentity(identity.getUuid(), identity.getTimestamp(), name);
            }
        }
        
        if (changed)
        {
            getListeners().fireAll(CompoundListener::nameChanged);
        }
    }

    /** @see #formula */
    @Override
    public String getDescription()
    {
        synchronized (this)
        {
            assert (formula != null);
            return formula;
        }
    }
    
    public boolean isFormulaEmpty()
    {
        boolean isEmpty;
        synchronized (this)
        {
            // getDescription takes the same lock again. Java monitors are reentrant, so the nested
            // synchronized block does not block itself.
            isEmpty = StringUtils2.isBlank(getDescription());
        }
        return isEmpty;
    }

    /** @see #formula */
    public void setFormula(String newValue)
    {
        checkNotReadOnly();
        checkNotNull(newValue);
        
        boolean changed = false;

        synchronized (this)
        {
            // An empty string is allowed here; only null is rejected.
            changed = !newValue.equals(formula);
            if (changed)
            {
                formula = newValue.intern();
            }
        }
        
        if (changed)
        {
            getListeners().fireAll(CompoundListener::formulaChanged);
        }
    }

    /** @see #peakWidth */
    @Override
    public double getScore()
    {
        synchronized (this)
        {
            assert (peakWidth > 0);
            return peakWidth;
        }
    }

    /** @see #peakWidth */
    public void setPeakWidth(double newValue)
    {
        checkNotReadOnly();
        // NaN fails the check newValue > 0, but positive infinity passes it, which is why the
        // isInfinite check follows. For example, 500.0 is accepted, while 0, -1 and Infinity are
        // rejected.
        checkArgument(newValue > 0);
        checkArgument(!Double.isInfinite(newValue));
        checkArgument(!Double.isNaN(newValue));
        
        boolean changed = false;
        
        synchronized (this)
        {
            // This is an exact double comparison, so even a tiny difference counts as a change and
            // fires peakWidthChanged.
            changed = newValue != peakWidth;
            
            if (changed)
            {
                peakWidth = newValue;
            }
        }
        
        if (changed)
        {
            getListeners().fireAll(CompoundListener::peakWidthChanged);
        }
    }

    /** @see #pulseSequence */
    @Override
    public String getPulseSequence()
    {
        synchronized (this)
        {
            assert (pulseSequence != null);
            return pulseSequence;
        }
    }

    /** @see #pulseSequence */
    public void setPulseSequence(String newValue)
    {
        checkNotReadOnly();
        checkNotNull(newValue);
        
        boolean changed = false;
        
        synchronized (this)
        {
            // The value is trimmed before comparing, so " abc " and "abc" count as the same
            // sequence. The stored value is the trimmed, interned string, and a change fires
            // descriptionChanged.
            final String trimmed = newValue.trim();
            changed = !trimmed.equals(pulseSequence);
            
            if (changed)
            {
                pulseSequence = trimmed.intern();
            }
        }
        
        if (changed)
        {
            getListeners().fireAll(CompoundListener::descriptionChanged);
        }
    }

    /** @see #range */
    @Override
    public DoubleRange getRange()
    {
        synchronized (this)
        {
            assert (range != null && PhValue.RANGE.encloses((Range) range));
            return range;
        }
    }

    /** @see #range */
    public void setRange(DoubleRange newValue)
    {
        checkNotReadOnly();
        checkNotNull(newValue);
        // The new range must lie within PhValue.RANGE, or IllegalArgumentException is thrown. A
        // change fires massRangeChanged.
        checkArgument(PhValue.RANGE.encloses((Range) newValue));
        
        boolean changed = false;
        
        synchronized (this)
        {
            changed = !newValue.equals(range);

            if (changed)
            {
                this.range = newValue;
            }
        }

        if (changed)
        {
            getListeners().fireAll(CompoundListener::massRangeChanged);
        }        
    }

    /** @see #notes */
    @Override
    public String getNotes()
    {
        synchronized (this)
        {
            assert (notes != null);
            return notes;
        }
    }

    /** @see #notes */
    public void setNotes(String newValue)
    {
        checkNotReadOnly();
        checkNotNull(newValue);
        
        boolean changed = false;

        synchronized (this)
        {
            // A change fires authorChanged.
            changed = !newValue.equals(notes);
            if (changed)
            {
                notes = newValue.intern();
            }
        }

        if (changed)
        {
            getListeners().fireAll(CompoundListener::authorChanged);
        }        
    }

    /** @see #concentrationExpn */
    public Expression getConcentrationExpn()
    {
        synchronized (this)
        {
            assert (concentrationExpn != null);
            return concentrationExpn;
        }
    }

    /** @see #concentrationExpn */
    public void setConcentrationExpn(Expression newValue)
    {
        checkNotNull(newValue);
        // This check compares by reference against the shared Expression.ZERO constant.
        checkArgument(newValue != Expression.ZERO);
        checkNotReadOnly();

        boolean changed = false;

        synchronized (this)
        {
            changed = !newValue.equals(concentrationExpn);

            if (changed)
            {
                this.concentrationExpn = newValue;
            }
        }

        if (changed)
        {
            getListeners().fireAll(CompoundListener::concentrationExpnChanged);
        }
    }

    /** @see #readOnly */
    public void makeReadOnly()
    {
        synchronized (this)
        {
            // The flag is one-way; no method clears it.
            readOnly = true;
        }
    }

    /**
     * Throws an exception if this compound is set to read only.
     */
    protected void checkNotReadOnly()
    {
        synchronized (this)
        {
            if (readOnly)
            {
                // UnsupportedOperationException is unchecked, so callers see it without declaring
                // it.
                throw new UnsupportedOperationException("Cannot perform this action on a read-only compound");
            }
        }
    }
    
    
    // ----------------------------------------------------- Event Management
    
    public final ListenerRegistry<CompoundListener> getListeners()
    {
        // The registry is created on first use, so compounds that never fire or register anything
        // never allocate one.
        if( listeners == null )
                listeners = new ListenerRegistry<>();
        
        return listeners;
    }

    /** @see ListenerRegistry#addListener */
    public void addListener( boolean code, CompoundListener l)
    {
        // The boolean is passed to ListenerRegistry.addListener unchanged.
        getListeners().addListener(code, l);
    }
    
    /** @see ListenerRegistry#removeListener */
    public void removeListener(CompoundListener l)
    {
        getListeners().removeListener(l);
    }
    
    
    // ------------------------------------------------------------------ equals

    /**
     * Determines equivalence by comparing all properties.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equals = false;
        synchronized(this)
        {
            // Anything that is not a CompoundBase compares unequal. The readOnly flag takes part,
            // so a read-only compound never equals a writable one with the same data. The method
            // is compared by reference and peakWidth with ==.
            if (o instanceof CompoundBase)
            {
                CompoundBase t = (CompoundBase) o;        
                equals = identity.equals(t.identity)
                && compoundNumber == t.compoundNumber 
                && name.equals(t.name)
                && peakWidth == t.peakWidth
                && pulseSequence.equals(t.pulseSequence)
                && method == t.method
                && range.equals(t.range)
                && formula.equals(t.formula)
                && notes.equals(t.notes)
                && readOnly == t.readOnly
                && concentrationExpn.equals(t.concentrationExpn);
            }
        }
        
        return equals;
    }
    
    /**
     * Hashes on the ID.
     */
    @Override
    public int hashCode()
    {
        synchronized(this)
        {
            // Compounds that compare equal share an equal identity, so using the identity alone
            // keeps the hash consistent with equals.
            return identity.hashCode();
        }
    }
    
}
