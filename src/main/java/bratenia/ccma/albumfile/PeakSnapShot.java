/*
 * Keeps one peak's index, coupling center and offsets in a JIndexRecord, and works out the
 * effective height and width by adding the offsets to the owning spectrum's height and width.
 * Positions and offsets are stored in Hz and converted to and from other units through the
 * frequency object of the profile, reached from the cluster through its cluster set. The
 * center-offset, height-offset and width-offset setters write only when the value differs and then
 * call firePeakUpdated on the parent set. The index and coupling-center setters change state
 * without any notification.
 */
package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.CouplingOffsetData;
import bratenia.ccma.album.template.JIndexRecord;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.StringUtils2;

/**
 * The state data for PeakSnapShot objects is kept within a JIndexRecord object.  Changes to the center offset, height
 * offset and width offset are reported to the parent snapshot.
 */
public class PeakSnapShot implements Peak, Comparable
{
	/**
	 * The spectrum this peak belongs to; its height and width act as the base height and width that
	 * the offsets are added to.
	 */
	private Spectrum snapShot;
	/**
	 * Created fresh in the constructor and never replaced; copyState hands out a new JIndexRecord
	 * built from it rather than the instance itself.
	 */
	private final CouplingOffsetData state;

	public PeakSnapShot(Spectrum snapShot)
	{
		if (snapShot == null)
		{
			throw new IllegalArgumentException("received null argument");
		}

		this.snapShot = snapShot;
		this.state = new JIndexRecord();
	}

	public ClusterSet getParentSnapShot()
	{
		return this.getCluster().getClusterSet();
	}

	@Override
	public Spectrum getCluster()
	{
		return snapShot;
	}

	@Override
	public int getIndex()
	{
		return state.getJIndexID();
	}

	@Override
	public void setIndex(int couplingId)
	{
		if (couplingId < 0)
		{
			throw new IllegalArgumentException("All peak id's must be >= 0");
		}

		if (state.getJIndexID() != couplingId)
		{
			state.setJIndexID(couplingId);
		}
	}

	@Override
	public void setCouplingCenter(double value, Unit unit)
	{
		if (Double.isInfinite(value) || Double.isNaN(value))
		{
			throw new IllegalArgumentException("invalid double value");
		}
		if (unit == null)
		{
			throw new IllegalArgumentException("received null argument");
		}
		// The incoming value is turned into Hz before it is compared, so the same position given
		// in another unit counts as no change.
		double centerHz = getSpectrum().convertPosition(unit, Unit.HZ, value);
		if (Double.compare((state.getJCouplingCenterHz()), centerHz) != 0)
		{
			state.setJCouplingCenterHz(centerHz);
		}
	}

	@Override
	public double getCouplingCenter(Unit unit)
	{
		if (unit == null)
		{
			throw new IllegalArgumentException("received null argument");
		}

		// The result is the stored center plus the center offset, converted as a position, so 100
		// Hz with a 2 Hz offset is reported as 102 Hz in the requested unit.
		return getSpectrum().convertPosition(Unit.HZ, unit, state.getJCouplingCenterHz() + state.getCenterOffsetHz());
	}

	@Override
	public double getCenterOffset(Unit unit)
	{
		if (unit == null)
		{
			throw new IllegalArgumentException("received null parameter");
		}

		// Uses convertOffset rather than the convertPosition used for the center, because this
		// value is kept as a difference in Hz.
		return getSpectrum().convertOffset(Unit.HZ, unit, state.getCenterOffsetHz());
	}

	@Override
	public void setCenterOffset(double value, Unit unit)
	{
		if (Double.isInfinite(value) || Double.isNaN(value))
		{
			throw new IllegalArgumentException("invalid double value");
		}
		if (unit == null)
		{
			throw new IllegalArgumentException("received null argument");
		}

		value = getSpectrum().convertOffset(unit, Unit.HZ, value);
		if (Double.compare(state.getCenterOffsetHz(), value) != 0)
		{
			// PHSnapShot passes this on only when the cluster belongs to that set and the
			// cluster's peak list contains this peak.
			state.setCenterOffsetHz(value);

			// Notify the parent snapshot
			getParentSnapShot().firePeakUpdated(this);
		}
	}

	@Override
	public double getHeightOffset()
	{
		return state.getHeightOffsetSi();
	}

	@Override
	public void setHeightOffset(double value)
	{
		if (Double.isInfinite(value) || Double.isNaN(value))
		{
			throw new IllegalArgumentException("invalid double value");
		}

		// The check uses the new offset, not the stored one: with a spectrum height of 5.0, an
		// offset of -5.0 gives 0 and is accepted, while -6.0 gives -1 and throws.
		if ((snapShot.getHeight() + value) < 0)
		{
			// Can't have a negative peak
			throw new IllegalArgumentException("given value produces bad peak height");
		}

		if (Double.compare(state.getHeightOffsetSi(), value) != 0)
		{
			state.setHeightOffsetSi(value);

			// Notify the parent snapshot
			getParentSnapShot().firePeakUpdated(this);
		}
	}

	@Override
	public double getHeight()
	{
		return snapShot.getHeight() + state.getHeightOffsetSi();
	}

	@Override
	public double getWidthOffset()
	{
		return state.getWidthOffsetSw();
	}

	@Override
	public void setWidthOffset(double value)
	{
		if (Double.isInfinite(value) || Double.isNaN(value))
		{
			throw new IllegalArgumentException("invalid double value");
		}

		// Unlike height, a sum of exactly zero is rejected: base width 2.0 with offset -2.0
		// throws.
		if ((snapShot.getWidth() + value) <= 0)
		{
			// Disallow widths less than or equal to 0 (peak widths are stored in SW Units)
			throw new IllegalArgumentException("invalid width.");
		}

		if (Double.compare(state.getWidthOffsetSw(), value) != 0)
		{
			state.setWidthOffsetSw(value);

			// Notify the parent snapshot
			getParentSnapShot().firePeakUpdated(this);
		}
	}

	@Override
	public double getWidth()
	{
		return snapShot.getWidth() + state.getWidthOffsetSw();
	}

	@Override
	public double getVolume()
	{
		// Both factors already include their offsets, for example width 3.0 and height 4.0 give
		// 12.0.
		return this.getWidth() * this.getHeight();
	}

	@Override
	public CouplingOffsetData copyState()
	{
		return new JIndexRecord(state);
	}

	@Override
	public String toString()
	{
		return StringUtils2.format("[PeakSnapShot: ID = %d]", getIndex());
	}

	/**
	 * Orders peaks by JIndexID alone; compareTo casts its argument, so a non-PeakSnapShot throws
	 * ClassCastException.
	 */
	public int compareByIndexId(PeakSnapShot coupling)
	{
		int compare = 0;
		if (state.getJIndexID() < coupling.state.getJIndexID())
		{
			compare = -1;
		}
		else if (state.getJIndexID() > coupling.state.getJIndexID())
		{
			compare = 1;
		}

		return compare;
	}

	/**
	 * Each unit conversion relies on this chain, so the cluster must be attached to a set whose
	 * profile is present.
	 */
	private Spectrum2 getSpectrum()
	{
		return getCluster().getClusterSet().getProfile().getFrequency();
	}

	@Override
	public int compareTo(Object other)
	{
		return this.compareByIndexId((PeakSnapShot) other);
	}
}
