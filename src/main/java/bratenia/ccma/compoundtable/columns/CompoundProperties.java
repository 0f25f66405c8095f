/*
 * Holds one compound-table row's column values as JavaFX observable properties, on top of the
 * entry built from the given Compound. Every property starts with a null value, no owning bean and
 * a lowercase name string. The getters return the property objects themselves, so callers bind to
 * them, attach listeners or set values on the same instances the row keeps. Nothing in this class
 * fills the values; they stay null until some caller sets them.
 */
package bratenia.ccma.compoundtable.columns;

import com.google.common.collect.ImmutableSet;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

import bratenia.ccma.experiment.CompoundResult;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.table.compound.CompoundTableColumns.CompoundEntry;

public class CompoundProperties extends CompoundEntry {

	private final ObjectProperty<Double> concentration;
	private final ObjectProperty<Double> maximum;
	private final ObjectProperty<Color> color;
	private final ObjectProperty<Boolean> starred;
	private final ObjectProperty<Boolean> locked;
	private final ObjectProperty<Boolean> peakAnnotated;
	private final ObjectProperty<Boolean> pinned;

	/**
	 * Holds a whole CompoundResult rather than a plain number, so a cell showing it has to pull
	 * the value out itself.
	 */
	private final ObjectProperty<CompoundResult> area;
	/**
	 * The integer-set values are Guava ImmutableSets, which cannot be changed in place; a changed
	 * set must be stored as a new set through set() to change the value and notify listeners.
	 */
	private final ObjectProperty<ImmutableSet<Integer>> autofit;
	private final ObjectProperty<ImmutableSet<Integer>> matched;
	private final ObjectProperty<Double> matchFactor;
	private final ObjectProperty<Integer> transformed;
	private final ObjectProperty<Double> snr;

    public CompoundProperties(final Compound keyClustered){

    	// The superclass constructor must run first, so the compound is attached before any
    	// property exists.
    	super(keyClustered);
    	this.concentration = new SimpleObjectProperty<>(null, "concentration");
		this.maximum = new SimpleObjectProperty<>(null, "maximum");
		this.color = new SimpleObjectProperty<>(null, "color");
		this.starred = new SimpleObjectProperty<>(null, "starred");
		this.pinned = new SimpleObjectProperty<>(null, "pinned");
		this.locked = new SimpleObjectProperty<>(null, "locked");
		// The name strings are all lowercase, so this one is "peakannotated" and matchFactor's is
		// "matchfactor"; code that looks a property up by name must use these spellings.
		this.peakAnnotated = new SimpleObjectProperty<>(null, "peakannotated");

		this.area =  new SimpleObjectProperty<>(null, "area");
		this.autofit = new SimpleObjectProperty<>(null, "autofit");
		this.matched = new SimpleObjectProperty<>(null, "matched");
		this.transformed = new SimpleObjectProperty<>(null, "transformed");
		this.matchFactor = new SimpleObjectProperty<>(null, "matchfactor");
		this.snr = new SimpleObjectProperty<>(null, "snr");
    }

	/**
	 * Returns the live property, not a snapshot, so a set() on the result changes this row.
	 */
	public ObjectProperty<Double> getConcentration() {
		return concentration;
	}

	public ObjectProperty<Double> getMaximum() {
		return maximum;
	}

	public ObjectProperty<Color> getColor() {
		return color;
	}

	public ObjectProperty<Boolean> getStarred() {
		return starred;
	}

	public ObjectProperty<Boolean> getLocked() {
		return locked;
	}

	public ObjectProperty<Boolean> getPeakAnnotated() {
		return peakAnnotated;
	}

	public ObjectProperty<Boolean> getPinned() {
		return pinned;
	}

	public ObjectProperty<CompoundResult> getArea() {
		return area;
	}

	public ObjectProperty<ImmutableSet<Integer>> getAutofit() {
		return autofit;
	}

	public ObjectProperty<ImmutableSet<Integer>> getMatched() {
		return matched;
	}

	public ObjectProperty<Double> getMatchFactor() {
		return matchFactor;
	}

	public ObjectProperty<Double> getSnr() {
		return snr;
	}

	public ObjectProperty<Integer> getTransformed() {
		return transformed;
	}


}
