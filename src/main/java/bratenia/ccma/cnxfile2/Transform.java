/*
 * Keeps an amount for each Compound in a sorted map and reports each change to every registered
 * listener, passing the old and new amounts. Amounts smaller than 1e-06 in size are never stored,
 * so an absent compound means an amount of zero. merge, setAmounts and clear all work through
 * setAmount, so each of them sends the same per-compound notifications.
 */
package bratenia.ccma.cnxfile2;

import bratenia.ccma.compound.Compound;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

final class Transform {
    // ==============================
    public interface Listener {
        /**
         * aValidity is always 10 in the calls made by this class.
         */
        void onChange(Compound compound, int aValidity, double oldAmount,double newAmount);
    }

    // ==============================
    // instance variables
    private final Map<Compound,Double> compounds = Maps.newTreeMap();
    private final Set<Listener> listeners = Sets.newHashSet();

    // ==============================
    public Transform() {
    }

    /**
     * Copies the amounts only; listeners are not carried over.
     */
    public Transform(final Transform transform) {
        if (transform != null) {
            this.compounds.putAll(transform.compounds);
        }
    }

    // Value-Setting =====================
    public void merge(Transform rhs) {
        // Compounds only present here are reset to zero, then rhs amounts are applied.
        if (rhs == null) {
            rhs = new Transform();
        }
        final Map<Compound,Double> aggregate = new TreeMap<Compound,Double>(rhs.sortedAmounts());
        final Set<Compound> lhsChemicals = this.sortedAmounts().keySet();
        // This key set belongs to a copied map, so removing keys here does not touch
        // this.compounds.
        lhsChemicals.removeAll(aggregate.keySet());
        for (final Compound n : lhsChemicals){
            this.setAmount(n, 0.0);
        }
        setAmounts(aggregate);
    }

    private void notifyListeners(final Compound compound, final int aValidity,final double newAmount,final double oldAmount) {
        Preconditions.checkNotNull(compound);
        Preconditions.checkArgument(compound.isValid());
        // The only caller passes 10, so this check always passes for calls from this class.
        Preconditions.checkArgument(aValidity == 10);
        for (final Listener listener:this.listeners){
            listener.onChange(compound, aValidity, oldAmount, newAmount);
        }
    }

    public void setAmount(final Compound compound, final double amount) {
        // Null compounds and non-finite amounts are ignored without notice, but an invalid
        // compound throws.
        if ((compound == null)||Double.isInfinite(amount)||Double.isNaN(amount)) {
            return;
        }
        if (!compound.isValid()) {
            throw new IllegalArgumentException();
        }
        Double oldAmount = this.compounds.get(compound);
        if (oldAmount == null) {
        	oldAmount = 0.0;
        }
        // An absent compound counts as 0.0, so setting 0 on it does nothing and sends no
        // notification.
        if (!(Double.valueOf(amount).equals(oldAmount))) {
        	// For example, 5e-07 removes the entry; listeners are still told the new amount is
        	// 5e-07.
        	if (Math.abs(amount)<1e-06) {
        		this.compounds.remove(compound);
            } else {
                this.compounds.put(compound,amount);
            }
            notifyListeners( compound, 10, amount, oldAmount);
        }
    }

    public void setAmounts(final Map<Compound,Double> newCompounds) {
        if (newCompounds == null) {
            return;
        }
        final Iterator<Compound> iterator = newCompounds.keySet().iterator();
        while (iterator.hasNext()) {
            final Compound compound = iterator.next();
            final Double amount = newCompounds.get(compound);
            if ((compound != null)&&(amount != null)) {
                this.setAmount(compound,amount);
            } else {
                // Entries handled before the null one have already been applied when this
                // exception is thrown.
                throw new IllegalArgumentException("map contains null values");
            }
        }
    }

    // Value-Getting =====================

    public SortedMap<Compound, Double> sortedAmounts() {
        return new TreeMap<Compound,Double>(this.compounds);
    }

    // general
    public void clear() {
        // The keys are copied because each setAmount(…, 0) below removes an entry from
        // this.compounds while the loop runs.
        final HashMap<Compound,Double> oldCompounds = new HashMap<Compound,Double>(this.compounds);
        final Iterator<Compound> iterator = oldCompounds.keySet().iterator();
        Compound compound;
        while (iterator.hasNext()) {
            compound = iterator.next();
            this.setAmount(compound,0.);
        }
        assert this.compounds.size() == 0;
    }

    @Override
    public boolean equals(final Object object) {
        boolean result = false;
        // Only the amounts are compared; listeners play no part in equals or hashCode.
        if (object instanceof Transform) {
            final Transform that = (Transform)object;
            result = this.compounds.equals(that.compounds);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.compounds.hashCode();
    }

    public int compoundCount() {
        // Counts distinct ids, so two Compound keys sharing one getId() count as one compound.
        final Set<Long> idClasses = Sets.newHashSet();
        for (final Compound n : this.compounds.keySet()){
            idClasses.add(n.getId());
        }
        return idClasses.size();
    }

    @Override
    public String toString() {
        return StringUtils2.format("[Transform: %d compounds]", this.compoundCount());
    }


}
