package bratenia.ccma.peakfit;

import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.clustering.PeakClusters;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.SubProgressMonitor;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Runs the peak fit (or "optimizer") and sets the new peak values on the compound.
 */
public final class OptimizePeaksAction extends BackgroundTask
{
	private final CustomizerController context;
	/**
	 * Holds the selected peaks as they were (centre, height, width); run() swaps it with the current
	 * values, so the same map serves for both undo and redo.
	 */
	private Map<CellIndex, Object> savedPeakValues;
	/**
	 * Holds the window bounds (lower, upper) of the clusters whose window the fit widened, shared by
	 * the action and its inverses; run() swaps each entry with the current bounds.
	 */
	private final Map<Integer, Expression[]> savedClusterBounds;

	/**
	 * Create the action.
	 *
	 * @param context
	 *            tells us where to execute the optimization action
	 */
	public OptimizePeaksAction(CustomizerController context)
	{
		this(context, null, Maps.newHashMap(), false);
	}

	private OptimizePeaksAction(CustomizerController context, Map<CellIndex, Object> savedPeakValues,
			Map<Integer, Expression[]> savedClusterBounds, boolean isUndo)
	{
		super(false, true, isUndo);

		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(context.getDocumentStore().getDataset());
		setUndoName(CustomizerMessages.optimizePeaksUndoMenuName$);
		setRedoName(CustomizerMessages.optimizePeaksRedoMenuName$);

		this.context = context;
		this.savedPeakValues = savedPeakValues;
		this.savedClusterBounds = savedClusterBounds;
	}

	@Override
	public void run()
	{
		super.run();
		FxThread.assertThread(false);

		final OverlayLinesCustomizer store = context.getDocumentStore();
		final String key = this.getClass().getName();
		ProgressHandle progress = ProgressHandle.EMPTY;
		try
		{
			store.acquireLock(key);

			// A non-null memento means this run is an undo or redo; the fit is only computed on
			// the first run.
			if (savedPeakValues != null) // our memento
			{
				// save the current state without restoring it
				final Map<CellIndex, Object> tmpValues = snapshotPeakValues(savedPeakValues.keySet());

				FxThread.runNowOrWait(() -> {
					// restore the previous peak values and selected peaks
					restorePeakValues(savedPeakValues);
					final Compound compound = context.getDocumentStore().getDataset();
					for (final Map.Entry<Integer, Expression[]> bounds : savedClusterBounds.entrySet())
					{
						final int clusterIndex = bounds.getKey();
						final Expression[] current = { compound.getCenterExpn(clusterIndex), compound.getWidthExpn(clusterIndex) };
						compound.setCenterExpn(clusterIndex, bounds.getValue()[0]);
						compound.setWidthExpn(clusterIndex, bounds.getValue()[1]);
						bounds.setValue(current);
					}
					context.getDocumentStore().refresh(true);
				});

				// update to prepare for swapping
				savedPeakValues = tmpValues;
			}
			else
			{
				final Compound compound = store.getDataset();
				final OverlayStore overlays = store.overlays();
				if (compound == null)
				{
					Log.logObject("Must have a compound to fit.");
					setCancelled(true);
				}
				else if (overlays.size() == 0)
				{
					Log.logObject("Need an overlay to optimize with.");
					setCancelled(true);
				}

				final Set<CellIndex> cells = store.getSelectedClusters();
				// The caller must have selected at least one peak to fit.
				assert (!cells.isEmpty());

				// More than 250 selected peaks is refused before any fitting starts.
				if (!isCancelled() && cells.size() > 250)
				{
					final String text = CustomizerMessages.printf(CustomizerMessages.optimizePeaksMaxPeaksText$, 250);

					MessageDialog.showMessage(context.getFrame(), text, CustomizerMessages.optimizePeaksMaxPeaksTitle$,
							MessageDialog.infoIcon, true);
					setCancelled(true);
				}

				if (!isCancelled())
				{
					progress = ProgressHandle.create(// text displays in delay dialog
					CustomizerMessages.optimizePeaksDelayDialogText$,
							context.getFrame(), ProgressHandle.CancelMode.CANCEL, true);

					optimizePeaks(progress);
					progress.close();
				}
			}
		}
		finally
		{
			progress.close();
			store.releaseLock(key);
		}
	}

	@Override
	public Command createInverse()
	{
		// Each copy reverses direction and carries the memento, so undo and redo alternate on the
		// same map.
		return new OptimizePeaksAction(this.context, savedPeakValues, savedClusterBounds, !isUndo());
	}

	/**
	 * Make a memento of the given peaks.
	 */
	private final Map<CellIndex, Object> snapshotPeakValues(Collection<CellIndex> cells)
	{
		if (cells == null)
		{
			throw new IllegalArgumentException();
		}

		final Map<CellIndex, Object> memento = Maps.newHashMap();
		final Compound cluster = context.getDocumentStore().getDataset();
		Preconditions.checkNotNull(cluster);

		for (final CellIndex cell : cells)
		{
			memento.put(cell, cluster.getPeak(cell.clusterIndex(), cell.peakIndex()));
		}

		return memento;
	}

	/**
	 * Restore the peak values we saved with snapshotPeakValues.
	 */
	private final void restorePeakValues(Map<CellIndex, Object> memento)
	{
		Preconditions.checkNotNull(memento);
		// Must run on the FX thread because it changes the compound and the selection the UI
		// shows.
		FxThread.assertThread(true);

		final OverlayLinesCustomizer store = context.getDocumentStore();
		final Compound cluster = store.getDataset();
		Preconditions.checkNotNull(cluster);

		// if we remove peaks we lose selection so we save it and restore it at the end
		final SortedSet<CellIndex> selected = store.getSelectedClusters();

		for (final CellIndex cell : memento.keySet())
		{
			// Each peak is set back as it was, in place, as the fit wrote it, so the views follow
			// and no cluster is left empty on the way.
			final Expression[] peak = (Expression[]) memento.get(cell); // position, height, width
			cluster.setCenterExpression(cell, peak[0]);
			cluster.setAmplitudeExpression(cell, peak[1]);
			cluster.setWidthExpression(cell, peak[2]);
		}

		store.setSelectedClusters(selected);
	}

	private final void optimizePeaks(ProgressHandle progress)
	{
		final CancelCheck cancel = progress.getCancelHandler();
		final OverlayLinesCustomizer store = context.getDocumentStore();

		final Compound compound = store.getDataset();
		Preconditions.checkNotNull(compound);

		final OverlayStore overlays = store.overlays();
		assert overlays.size() == 1 : "can't optimize peaks with multiple overlays";
		final Spectrum2 spectrum = overlays.getSpectrum(overlays.ids().first());
		assert (spectrum != null);

		// get the selected cells before removing unfit peaks
		final Set<CellIndex> cells = store.getSelectedClusters();
		// The memento is saved before any change so undo restores the values from before the fit.
		savedPeakValues = snapshotPeakValues(new ArrayList<>(cells));

		// subtract the peaks that are not being fit from the spectrum data;
		// this will simply return spectrum.getData() if there are no peaks to subtract
		final double[] data = subtractUnfitPeaks(cells, cancel);

		final ArrayProfile profile = new ArrayProfile(data);

		final SortedSet<PeakRange> ranges = computePeakRanges(compound, spectrum, profile, cells);
		final List<List<CellIndex>> cellGroups = Lists.newArrayList();
		final List<DoubleRange> peakRanges = Lists.newArrayList();
		groupOverlappingRanges(ranges, cellGroups, peakRanges);
		// Each group of cells has exactly one merged range, at the same index.
		assert (cellGroups.size() == peakRanges.size());

		double error1 = 0, error2 = 0;
		boolean failed = false;
		final List<Peak> newFitPeaks = Lists.newArrayList();

		for (int i = 0; i < peakRanges.size() && !failed && !cancel.isCancelled(); ++i)
		{
			final DoubleRange range = peakRanges.get(i);
			final List<CellIndex> rangeCells = cellGroups.get(i);

			final List<Peak> peaks = Lists.newArrayList();
			final List<Peak> oldFitPeaks = Lists.newArrayList();

			for (final CellIndex cellIndex : rangeCells)
			{
				final double ppm = compound.getCenter(cellIndex);
				final double pts = spectrum.convert(Unit.PPM, Unit.PTS, ppm), width = compound.getWidth(cellIndex)
						* spectrum.getPpsw();
				// The start height is the profile value at the center, after other peaks are
				// subtracted, with negatives raised to 0.
				peaks.add(Peak.of(Math.max(0, profile.valueAt(pts)), pts, width));
				oldFitPeaks.add(Peak.of(spectrum.getIntensityScale() * compound.getIntensity(cellIndex), pts, width));
			}

			final DoubleRange fullRange = new DoubleRange(0, data.length - 1);
			if (range.overlaps((Range) fullRange))
			{
				final double clippedLower = fullRange.clamp(range.lowerValue());
				final double clippedUpper = fullRange.clamp(range.upperValue());
				// Points and ppm run in opposite directions, so the upper point bound gives the
				// lower ppm.
				final double lowPPM = spectrum.convert(Unit.PTS, Unit.PPM, clippedUpper);
				final double highPPM = spectrum.convert(Unit.PTS, Unit.PPM, clippedLower);

				final DoubleRange ppmRange = new DoubleRange(lowPPM, highPPM);
				final int low = (int) Math.floor(clippedLower), high = (int) Math.ceil(clippedUpper);
				assert (low <= high);
				// error1 is the residual of the current peaks over the same points later used for
				// error2.
				error1 += PeakClusters.sumSquaredResiduals(data, oldFitPeaks, low, high);

				// give a progress sub-monitor
				final SubProgressMonitor monitor = new SubProgressMonitor(progress.getProgressSource(),
						rangeCells.size() / (double) cells.size());

				// refine all peaks in the range
				final List<Peak> fit = PeakClusters.refineClusters(spectrum, data, ppmRange, peaks,
						progress.getCancelHandler(), monitor);

				if (fit == null)
				{
					// If the fit returns null, only a failure not caused by a user cancel shows
					// the bad-optimization message.
					failed = !cancel.isCancelled(); // a user cancel is not a failure
				}
				else
				{
					newFitPeaks.addAll(fit);

					error2 += PeakClusters.sumSquaredResiduals(data, fit, low, high);
				}
			}
			else // range completely misses spectrum
			{
				for (final Peak oldFit : oldFitPeaks)
				{
					// A range wholly outside the data gives zero-height peaks that keep their old
					// center and width.
					newFitPeaks.add(Peak.of(0.0, oldFit.position, oldFit.width));
				}
			}
		}

		progress.close(); // fitter returned one way or another
		// The result is rejected when the new total residual is larger than the old one; equal
		// residuals are accepted.
		final boolean worse = error1 < error2;
		if (cancel.isCancelled())
		{
			setCancelled(true);
		}
		else if (failed || worse)
		{
			setCancelled(true);

			// put up a popup here regarding optimization failure
			MessageDialog.showMessage(context.getFrame(), CustomizerMessages.optimizePeaksBadOptimizationText$,
					CustomizerMessages.optimizePeaksBadOptimizationTitle$, MessageDialog.infoIcon, true);
		}
		else
		{
			// runLater queues the write and returns; the writes happen later on the FX thread.
			FxThread.runLater(() -> {
				writePeakResults(cellGroups, newFitPeaks, compound, spectrum);

				store.refresh(true);
			});
		}
	}

	/**
	 * Group all the PeakRanges by range, putting a matching cell into a parallel list.
	 *
	 * @param ranges
	 *            sorted set of ranges
	 * @param cellGroups
	 *            empty list, to be filled with groups of cells parallel to rangeGroups
	 * @param rangeGroups
	 *            empty list, to be filled with the union of all ranges in the matching cellGroups parallel to cellGroups
	 */
	private final void groupOverlappingRanges(SortedSet<PeakRange> ranges, List<List<CellIndex>> cellGroups,
			List<DoubleRange> rangeGroups)
	{
		// Ranges are sorted by position, so a range that does not overlap the running union starts
		// a new group.
		DoubleRange current = null;
		List<CellIndex> currentGroup = Lists.newArrayList();

		// ranges is sorted, see PeakRange.compareByPosition() for details
		for (final PeakRange rangePeak : ranges)
		{
			final DoubleRange range = rangePeak.range;
			final CellIndex cell = rangePeak.peak;

			if (current == null) // first range in the set
			{
				current = range;
				currentGroup.add(cell);
			}
			else if (current.overlaps((Range) range))
			{
				// A group's range is the union of its members, so A-B and B-C overlaps put A, B
				// and C in one group.
				current = current.union(range);
				currentGroup.add(cell);
			}
			else // prev range done
			{
				rangeGroups.add(current);
				cellGroups.add(currentGroup);

				current = range;
				currentGroup = Lists.newArrayList();
				currentGroup.add(cell);
			}
		}

		if (current != null)
		{
			rangeGroups.add(current);
			cellGroups.add(currentGroup);
		}
	}

	/**
	 * This function subtracts all the peaks except the ones we're fitting from a profile of the current spectrum and
	 * returns the profile in an Array.
	 *
	 * @param cells
	 *            the peaks being fit
	 * @param cancel
	 *            stops the subtraction when a cancel is requested
	 */
	private final double[] subtractUnfitPeaks(Set<CellIndex> cells, CancelCheck cancel)
	{
		Preconditions.checkNotNull(cells);
		FxThread.assertThread(false);

		final OverlayLinesCustomizer store = context.getDocumentStore();
		final Compound compound = store.getDataset();
		Preconditions.checkNotNull(compound);
		final OverlayStore overlays = store.overlays();
		assert overlays.size() > 0;
		final Spectrum2 spectrum = overlays.getSpectrum(overlays.ids().first());
		assert (spectrum != null);

		final double[] dataPoints = spectrum.getData();
		assert (dataPoints != null);

		// Counts the peaks not being fit; zero means the spectrum data can be used without
		// copying.
		final int peakCount = compound.getTotalPeakCount() - cells.size(); // prune out fit peaks
		double widestPeak = 0.0;
		for (final CellIndex p : cells) // find the widest peak so we can see what to exclude
		{
			widestPeak = Math.max(widestPeak, compound.getWidth(p) * spectrum.getPpsw());
		}

		// need to exclude all peaks within tolerance of our list,
		// using the width of the widest peak in the list
		final double tolerance = spectrum.convertInverse(Unit.PPM, Unit.PTS, 0.0015);

		final Set<DoubleRange> exclude = Sets.newHashSet();
		for (final CellIndex cell : cells)
		{
			final double pts = spectrum.convert(Unit.PPM, Unit.PTS, compound.getCenter(cell));
			int low = (int) Math.floor(pts - tolerance);
			int high = (int) Math.ceil(pts + tolerance);
			final double width = widestPeak;
			// The exclusion zone joins two spans of the widest fitted width, centered on floor(pts
			// - tolerance) and ceil(pts + tolerance).
			exclude.add(RangeFactory.forCenter(low, width, 0.9).union(RangeFactory.forCenter(high, width, 0.9)));
		}

		final double[] copy;

		if (peakCount == 0)
		{
			// nothing to subtract, use the data as is
			copy = dataPoints;
		}
		else
		{
			// need copy for profile, leave the original Spectrum2 data alone
			copy = new double[dataPoints.length];
			System.arraycopy(dataPoints, 0, copy, 0, copy.length);

			final List<Peak> fixed = Lists.newArrayList();
			final int clusterCount = compound.getClusterCount();
			for (int c = 0; c < clusterCount; ++c)
			{
				final int peakCount2 = ((PeakClusterSet) compound).getPeakCount(c);
				peaks: for (int p = 0; p < peakCount2; ++p)
				{
					final CellIndex cell = new CellIndex(c, p);
					if (!cells.contains(cell))
					{
						final double intensity = compound.getIntensity(cell), ppm = compound.getCenter(cell), width = compound.getWidth(cell), si = intensity
								* spectrum.getIntensityScale(), pts = spectrum.convert(Unit.PPM, Unit.PTS, ppm), hz = width
										* spectrum.getPpsw();
						// Only peaks with both nonzero height and nonzero width are subtracted.
						if (si != 0.0 && hz != 0.0)
						{
							final DoubleRange peakRange = RangeFactory.forCenter(pts, hz, 0.9);
							for (final DoubleRange e : exclude)
							{
								if (peakRange.overlaps((Range) e))
								{
									// do nothing here - effectively skip/drop the peak
									continue peaks; // *next* peak
								}
							}
							fixed.add(Peak.of(si, pts, hz));
						}
					}
				}
			}

			final Baseline baseline = new Baseline(fixed.toArray(new Peak[fixed.size()]));

			// A cancel stops the subtraction early, leaving only part of the copy adjusted.
			for (int i = 0; i < copy.length && !cancel.isCancelled(); ++i)
			{
				copy[i] -= baseline.valueAt(i);
			}
		}

		return copy;
	}

	/**
	 * Prepare a sorted set of peak ranges from the given cells.
	 *
	 * @param compound
	 * @param spectrum
	 * @param prof
	 * @param cells
	 */
	private final SortedSet<PeakRange> computePeakRanges(Compound compound, Spectrum2 spectrum, ArrayProfile prof,
			Set<CellIndex> cells)
	{
		double widestPeak = 0.0;
		for (final CellIndex c : cells) // find the widest peak so we can see what to exclude
		{
			widestPeak = Math.max(widestPeak, compound.getWidth(c) * spectrum.getPpsw());
		}

		// save peak ranges, at least two points to each side of the center
		final SortedSet<PeakRange> ranges = Sets.newTreeSet();
		for (final CellIndex cell : cells)
		{
			final double ppm = compound.getCenter(cell);
			final double pts = spectrum.convert(Unit.PPM, Unit.PTS, ppm);
			final double value = prof.valueAt(pts);

			// Each range spans at least 2 points on each side of the center, for example 100.0 to
			// 104.0 for a center at 102.0.
			DoubleRange peakRange = new DoubleRange(pts - 2.0, pts + 2.0);
			if (value > 0.0) // only widen the range where the profile value is positive
			{
				// Where the profile is positive the range may widen to the widest selected peak,
				// so nearby peaks can merge into one group.
				final DoubleRange wide = RangeFactory.forCenter(pts, widestPeak, 0.9);
				if (wide.length() > peakRange.length())
				{
					peakRange = wide;
				}
			}
			ranges.add(new PeakRange(peakRange, cell));
		}

		// PeakRange ordering also compares indices, so distinct cells never collapse into one set
		// entry.
		assert ranges.size() == cells.size() : "Less ranges than peaks?";

		return ranges;
	}

	/**
	 * Make the Expressions out of the newFitPeaks, and set them on the cellGroups.
	 *
	 * @param cellGroups
	 * @param newFitPeaks
	 * @param compound
	 * @param spectrum
	 */
	private final void writePeakResults(List<List<CellIndex>> cellGroups, List<Peak> newFitPeaks, Compound compound,
			Spectrum2 spectrum)
	{
		FxThread.assertThread(true);
		int copiedPeaks = 0;
		final SortedSet<Integer> clusters = Sets.newTreeSet();
		for (int i = 0; i < cellGroups.size(); ++i)
		{
			final List<CellIndex> group = cellGroups.get(i);

			for (int j = 0; j < group.size(); ++j)
			{
				final CellIndex cell = group.get(j);
				clusters.add(cell.clusterIndex());

				// The fitted peaks are read in group order, which must match the order the cells
				// were sent to the fitter.
				final Peak peak = newFitPeaks.get(copiedPeaks++);
				// The height scale reverses the multiplication by getIntensityScale() used when
				// the start peaks were built.
				final double si = peak.intensity / spectrum.getIntensityScale();
				final double ppm = spectrum.convert(Unit.PTS, Unit.PPM, peak.position);
				final double sw = peak.width / spectrum.getPpsw();

				// make the expressions
				final Expression ppmExpn = Expression.parse(Double.toString(ppm));
				final Expression siExpn = SpectrumUtils.sensitivityExpression(spectrum, si, sw);
				final Expression swExpn = SpectrumUtils.regeneratedExpression(spectrum, sw);

				compound.setHeightExpn(cell, siExpn);
				compound.setCenterExpression(cell, ppmExpn);
				compound.setWidthExpression(cell, swExpn);
			}
		}

		assert (copiedPeaks == newFitPeaks.size());

		// If a cluster's peak value moves outside of its range, then extend the range to include it
		for (final Integer clusterIndex : clusters)
		{
			final DoubleRange range = compound.getPeakRange(clusterIndex);
			final double peakValue = compound.getPeakValue(clusterIndex);
			if (!range.contains(peakValue))
			{
				// keep the bounds as they were for undo
				savedClusterBounds.put(clusterIndex, new Expression[] { compound.getCenterExpn(clusterIndex),
						compound.getWidthExpn(clusterIndex) });
			}
			if (peakValue < range.lowerValue())
			{
				// A peak value below the range start becomes the new center expression.
				compound.setCenterExpn(clusterIndex, Expression.parse(Double.toString(peakValue)));
			}
			if (peakValue > range.upperValue())
			{
				// A peak value above the range end becomes the new width expression.
				compound.setWidthExpn(clusterIndex, Expression.parse(Double.toString(peakValue)));
			}
		}
	}

	private static class PeakRange implements Comparable
	{
		final DoubleRange range;
		final CellIndex peak;

		PeakRange(DoubleRange range, CellIndex peak)
		{
			if (range == null || peak == null)
			{
				throw new IllegalArgumentException();
			}

			this.range = range;
			this.peak = peak;
		}

		/**
		 * Compare to another PeakRange by range position, then by cluster index and peak index.
		 *
		 * @param o
		 *            the other PeakRange
		 * @return the comparison result
		 */
		public int compareByPosition(PeakRange o)
		{
			// Ties in position are broken by index, so no two different cells compare as equal in
			// the TreeSet.
			int c = this.range.compareRange(o.range); // compare ranges by position

			if (c == 0)
			{
				// Larger cluster and peak indices sort first, because the other object's index is
				// subtracted from this one's.
				c = o.peak.clusterIndex() - this.peak.clusterIndex();
			}

			if (c == 0)
			{
				c = o.peak.peakIndex() - this.peak.peakIndex();
			}

			return c;
		}

		@Override
		public int compareTo(Object o)
		{
			return compareByPosition((PeakRange) o);
		}
	}

}
