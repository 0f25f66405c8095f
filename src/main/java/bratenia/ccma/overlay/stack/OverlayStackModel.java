package bratenia.ccma.overlay.stack;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.overlay.FileLine;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * The OverlayStackModel class models the utility of grouping spectra by stacking them atop each other.
 */
public class OverlayStackModel implements Iterable<FileLine>
{ 
	// Private members
	private final OverlayStore overlays;
	private final Map<FileLine, Double> weights = Maps.newHashMap();
	private double stackAmount = 0;

	private final Set<StackListener> listeners = Sets.newHashSet();
	private OverlayListener overlayListener;
	
	
	/**
	 * Constructs an OverlayStackModel instance.
	 *
	 * @param overlays To be managed.
	 */
	public OverlayStackModel(OverlayStore overlays)
	{
		assert weights != null;

		this.overlays = overlays;

		overlayListener = new OverlayListener()
		{
			@Override
			public void overlayAdded(FileLine id, String htmlName, Spectrum2 s, Path filePath)
			{
				// A new overlay starts at weight zero so getWeight can find it before the
				// redistribution below reassigns every weight.
				weights.put(id, 0.0);
				redistributeWeights();
			}

			@Override
			public void overlayRemoved(FileLine id)
			{
				weights.remove(id);
				if (weights.isEmpty())
				{
					// With no overlays left the stack amount is reset; setStackAmount only
					// redistributes and notifies when the amount actually changes.
					setStackAmount(0);
				}
				else
				{
					redistributeWeights();
				}
			}
		};
		// Overlays already in the store start at weight zero, as the stack amount does.
		for (FileLine id : overlays.ids())
			weights.put(id, 0.0);
		overlays.addListener(overlayListener);
	}
	
	
	/**
	 * @return sorted overlay ids
	 */
	public final SortedSet<FileLine> getSortedOverlays()
	{
		return overlays.ids();
	}


	/**
	 * Sets currently set amount of stacking.
	 *
	 * @param stackAmount Amount of stacking.
	 */
	public final void setStackAmount(double stackAmount)
	{
		// Only finite, non-negative amounts are accepted; NaN or infinity would spread through
		// every weight.
		Preconditions.checkArgument(
			stackAmount >= 0 &&
			!Double.isInfinite(stackAmount) &&
			!Double.isNaN(stackAmount));

		// Equal amounts are ignored, so listeners hear of a stack change only when the value
		// differs.
		if (this.stackAmount != stackAmount)
		{
			this.stackAmount = stackAmount;
			redistributeWeights();
			notifyStackAmountChanged(this.stackAmount);
		}
	}


	/**
	 * Gets the currently set amount of stacking.
	 *
	 * @return The currently set amount of stacking.
	 */
	public final double getStackAmount()
	{
		return stackAmount;
	}
	
	
	/**
	 * Here we set the stack-offset "weight" for a given overlay, as well as propagate the weight to
	 * any listeners of the model.
	 *
	 * @param o Overlay to set weight for.
	 * @param d The desired weight value.
	 */
	private void setWeight(FileLine o, double d)
	{
		if (o != null)
		{
			// Listeners are notified only for real changes; getWeight requires the overlay to
			// already have an entry in the map.
			if (getWeight(o) != d)
			{
				weights.put(o, d);
				notifyWeightChanged(o, d);
			}
		}
	}


	/**
	 * Gets the currently set stack-offset weight for a given spectrum.
	 *
	 * @param o Overlay (spectrum) to get weight of.
	 *
	 * @return The currently set stack-offset weight for the given overlay.
	 */
	public final double getWeight(FileLine o)
	{
		// Throws for a null or unknown overlay rather than unboxing a missing entry.
		Preconditions.checkArgument(o != null && weights.containsKey(o));
		return weights.get(o);
	}


	/**
	 * Redistributes stack offset weights for overlays based on current stack-amount setting.
	 */
	private void redistributeWeights()
	{
		final SortedSet<FileLine> sortedFiles = getSortedOverlays();

		// A zero amount, or no overlays, leaves every overlay at weight zero (an empty set loops
		// zero times).
		if (stackAmount <= 0 || sortedFiles.isEmpty())
		{
			final Double zero = 0.0;
			for (FileLine id : sortedFiles)
			{
				setWeight(id, zero);
			}
		}
		else
		{
			// Weights rise evenly in sorted order, ending at the full amount: amount 3 with three
			// overlays gives 1, 2, 3.
			final double offset = (stackAmount / sortedFiles.size());

			double value = offset;
			for (FileLine id : sortedFiles)
			{
				setWeight(id, value);
				value += offset;
			}
		}
	}
	
	
	/**
	 * Adds a listener to this model.
	 *
	 * @param l Listener to add.
	 */
	public final void addListener(StackListener l)
	{
		if (l != null)
		{
			listeners.add(l);
		}
	}
	
	
	/**
	 * Removes a listener from this model.
	 *
	 * @param l Listener to remove.
	 */
	public final void removeListener(StackListener l)
	{
		if (l != null)
		{
			listeners.remove(l);
		}
	}
	
	
	/**
	 * Notifies stack-amount changed listeners.
	 *
	 * @param newAmount Just set.
	 */
	private void notifyStackAmountChanged(double newAmount)
	{
		// Notifications must come from the FX thread; callers such as the slider view redraw scene
		// nodes in response.
		FxThread.assertThread(true);
		assert newAmount >= 0;

		for (StackListener l : listeners)
		{
			l.stackAmountChanged(newAmount);
		}
	}


	/**
	 * Notifies weight changed listeners.
	 *
	 * @param o     Overlay whose weight just changed.
	 * @param value New value of weight.
	 */
	private void notifyWeightChanged(FileLine o, double value)
	{
		FxThread.assertThread(true);

		for (StackListener l : listeners)
		{
			l.weightChanged(o, value);
		}
	}


	@Override
	public final Iterator<FileLine> iterator()
	{
		// Iterates the weight map's keys, which follow the store's add and remove events rather
		// than the sorted order.
		return weights.keySet().iterator();
	}
}
