/*
 * Runs the peak generator over the current range of the single overlay spectrum and appends the
 * generated peaks as a new cluster. The work runs off the FX thread and holds a store lock. A
 * forward run copies the spectrum data and subtracts a baseline built from the existing peaks near
 * the shown range. It then calls PeakClusters.findClusters and converts the result to SI, PPM and
 * SW triples, which are added on the FX thread. Undo snapshots the last cluster into savedState
 * and removes it, and createInverse hands that snapshot to the redo action, which restores the
 * cluster instead of generating again. A failed check calls setCancelled(true), and each later
 * step tests isCancelled() to skip itself.
 */
package bratenia.ccma.peakfit;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.sensitivity.select.SelectIndicesTask;
import bratenia.ccma.clustering.PeakClusters;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Runs the peak generator and adds the generated peaks as a new cluster.
 */
public final class GenerateClusterAction extends BackgroundTask
{
	private final CustomizerController context;
	/**
	 * Null for a first forward run; an undo run fills it with the removed cluster's snapshot, and
	 * a forward action built with it restores that snapshot rather than regenerating.
	 */
	private Object savedState;

	/**
	 * Create the action.
	 *
	 * @param context
	 *            tells us where to execute the generate peak command
	 */
	public GenerateClusterAction(CustomizerController context)
	{
		this(context, false, null);
	}

	private GenerateClusterAction(CustomizerController context, boolean isUndo, Object savedState)
	{
		super(false, true, isUndo);
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(context.getDocumentStore().getDataset());
		setUndoName(CustomizerMessages.generateClusterUndoMenuName$);
		setRedoName(CustomizerMessages.generateClusterRedoMenuName$);
		this.context = context;
		this.savedState = savedState;
	}

	@Override
	public void run()
	{
		super.run();
		FxThread.assertThread(false);

		final OverlayLinesCustomizer store = context.getDocumentStore();
		// The class name is the lock key, so the release in the finally block matches the acquire.
		final String key = this.getClass().getName();
		// Starts as EMPTY so the finally block has something to close when no dialog was created.
		ProgressHandle progress = ProgressHandle.EMPTY;
		try
		{
			store.acquireLock(key);
			final Compound cluster = store.getDataset();
			if (!isUndo())
			{
				if (savedState == null)
				{
					if (store.overlays().size() == 0)
					{
						Log.logObject("Need an overlay to optimize with.");
						// setCancelled(true) sets the cancelled state rather than throwing, so the
						// isCancelled() check below is what skips generation.
						setCancelled(true);
					}

					if (!isCancelled())
					{
						// generate peaks uses a progress dialog
						progress = ProgressHandle.create(// the delay dialog text
								CustomizerMessages.generateClusterDelayDialogText$,
								context.getFrame(), ProgressHandle.CancelMode.CANCEL, true);
						generateClusters(progress);
						progress.close();
					}
				}
				else
				{
					// restore snapshot
					FxThread.runNowOrWait(() -> {
						assert savedState != null;
						// The index is the current cluster count, so the cluster goes back at the
						// end, where undo took it from; with 3 clusters left after undo it returns
						// as index 3.
						cluster.restoreCluster(cluster.getClusterCount(), savedState);
						store.refresh(true);
					});
				}
			}
			else
			{
				// The snapshot is taken before the removal below, so redo gets the cluster exactly
				// as it stood.
				this.savedState = cluster.snapshotCluster(cluster.getClusterCount() - 1);

				FxThread.runNowOrWait(() -> {
					// The selection is cleared before the removal so that no selected cluster or
					// line refers to the removed index.
					store.setSelectedClusters((Set) null);
					store.setSelectedLineIds((Set) null);
					cluster.removeCluster(cluster.getClusterCount() - 1);
					store.refresh(true);
				});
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
		if (this.isUndo())
		{
			// The undo action's inverse is a redo carrying the snapshot that this undo stored.
			return new GenerateClusterAction(this.context, false, savedState);
		}
		else
		{
			// The forward action's inverse is an undo that starts with no state and fills
			// savedState itself when run.
			return new GenerateClusterAction(this.context, true, null);
		}
	}

	private final void generateClusters(ProgressHandle progress)
	{
		final OverlayLinesCustomizer store = context.getDocumentStore();

		final Compound compound = store.getDataset();
		Preconditions.checkNotNull(compound);

		final OverlayStore overlays = store.overlays();
		assert overlays.size() == 1 : "can't generate clusters with multiple overlays";
		final Spectrum2 spectrum2 = overlays.getSpectrum(overlays.ids().first());
		assert (spectrum2 != null);
		// The PPM range drives the generator and the width check; the PTS range below only filters
		// which existing peaks go into the baseline.
		final DoubleRange range = store.rangeIn(Unit.PPM);
		final DoubleRange ptsRange = store.rangeIn(Unit.PTS);
		assert (range != null);

		// copy Spectrum2 data, must operate on copy as we subtract baseline here
		final double[] data = new double[spectrum2.getLength()];
		System.arraycopy(spectrum2.getData(), 0, data, 0, data.length);

		Baseline baseline = null;
		if (compound.getTotalPeakCount() > 0)
		{
			final List<Peak> fixed = Lists.newArrayList();
			final int clusterCount = compound.getClusterCount();
			for (int c = 0; c < clusterCount; ++c)
			{
				final int peakCount = ((PeakClusterSet) compound).getPeakCount(c);
				for (int p = 0; p < peakCount; ++p)
				{
					// The intensity is converted from SI to PTS, and the width is scaled by
					// getPpsw() so that the position and width share the point axis.
					final double ppm = compound.getCenter(c, p), intensity = spectrum2.convertSystem(UnitSystem.SI,
							UnitSystem.PTS, compound.getIntensity(c, p)), pts = spectrum2.convert(Unit.PPM, Unit.PTS, ppm),
							width = compound.widthValue(c, p) * spectrum2.getPpsw();
					// A peak is skipped only when both its intensity and its width are zero.
					if (intensity != 0.0 || width != 0.0)
					{
						final DoubleRange peakRange = RangeFactory.forCenter(pts, width, 0.9);
						if (peakRange.overlaps((Range) ptsRange))
						{
							fixed.add(Peak.of(intensity, pts, width));
						}
					}
				}
			}
			// When no existing peak overlaps the point range, the baseline is built from an empty
			// array.
			baseline = new Baseline(fixed.toArray(new Peak[fixed.size()]));
		}

		if (baseline != null)
		{
			for (int i = 0; i < data.length; ++i)
			{
				data[i] -= baseline.valueAt(i);
			}
		}

		// A range wider than 32768 in the converted unit is refused with a warning before the
		// generator runs.
		if (spectrum2.convertInverse(Unit.PPM, Unit.PTS, range.length()) > 32768.0)
		{
			progress.close();
			MessageDialog.showMessage(context.getFrame(),
					CustomizerMessages.generateClusterTooWideText$,
					CustomizerMessages.generateClusterTooWideTitle$,
					MessageDialog.warningIcon, true);
			setCancelled(true);
		}

		List<Peak> generatedClusters = Lists.newArrayList();
		if (!isCancelled())
		{
			try
			{
				generatedClusters = PeakClusters.findClusters(spectrum2, data, range, progress.getCancelHandler(),
						progress.getProgressSource());
				if (generatedClusters == null)
				{
					generatedClusters = Lists.newArrayList();
				}

				// The cancelled state follows the dialog's cancel handler, so a user cancel stops
				// the peaks from being added.
				setCancelled(progress.getCancelHandler().isCancelled());
			}
			catch (RuntimeException e)
			{
				// A generator exception is logged and treated as an empty result, which ends in
				// the no-peaks message below.
				Log.logObjectWithThrowable("Generate cluster failed!", e);
				generatedClusters = Lists.newArrayList();
			}
		}

		if (!isCancelled())
		{
			// When more than 250 peaks come back, all of them are dropped rather than keeping the
			// first 250.
			if (generatedClusters.size() > 0 && generatedClusters.size() > 250)
			{
				// drop all peaks
				generatedClusters = Lists.newArrayList();

				progress.close();

				// Popup a warning that too many peaks were found
				MessageDialog.showMessage(context.getFrame(),
						CustomizerMessages.printf(CustomizerMessages.generateClusterMaxPeaksText$, 250),
						CustomizerMessages.generateClusterMaxPeaksTitle$, MessageDialog.warningIcon, true);

				setCancelled(true);
			}
		}

		if (!isCancelled())
		{
			// A null result means there were no peaks or that one peak failed the range check; in
			// both cases the user gets the no-peaks message.
			final List<double[]> triples = buildPeakTriples(spectrum2, generatedClusters);
			if (triples != null && triples.size() > 0)
			{
				FxThread.runNowOrWait(() -> {
					// The count is read before addDefaultPeak, so every triple goes into the
					// cluster at that index, which is the last cluster that undo later removes.
					final int newClusterIndex = compound.getClusterCount();
					compound.addDefaultPeak();
					for (final double[] triple : triples)
					{
						final double si = triple[0];
						final double ppm = triple[1];
						final double sw = triple[2];
						final Expression ppmExpn = Expression.parse(Double.toString(ppm));

						compound.addPeak(newClusterIndex, ppmExpn, SpectrumUtils.sensitivityExpression(spectrum2, si, sw),
								SpectrumUtils.regeneratedExpression(spectrum2, sw));
					}
					// select new peaks
					new SelectIndicesTask(context, newClusterIndex).run();
					store.refresh(true);
				});
			}
			else
			{
				setCancelled(true);
				progress.close();

				MessageDialog.showMessage(context.getFrame(), CustomizerMessages.generateClusterNoPeaksText$,
						CustomizerMessages.generateClusterNoPeaksTitle$, MessageDialog.infoIcon, true);
			}
		}
	}

	/**
	 * Convert the generated peaks to SI, PPM and SW values.
	 *
	 * @param spectrum2
	 *            the spectrum used for the unit conversions
	 * @param generatedClusters
	 *            the generated peaks
	 * @return list of peak triples stored as SI, PPM, SW, or null if there are no peaks or a peak is out of range
	 */
	private List<double[]> buildPeakTriples(Spectrum2 spectrum2, List<Peak> generatedClusters)
	{
		// Null rather than an empty list is returned for no input, so callers must check for null.
		List<double[]> triples = null;
		if (generatedClusters != null && generatedClusters.size() != 0)
		{
			triples = Lists.newLinkedList();
			for (final Peak peak : generatedClusters)
			{
				// These conversions invert the ones in generateClusters: intensity from PTS to SI,
				// position from points to PPM, and width divided by getPpsw().
				final double si = spectrum2.convertSystem(UnitSystem.PTS, UnitSystem.SI, peak.intensity);
				final double ppm = spectrum2.convert(Unit.PTS, Unit.PPM, peak.position);
				final double sw = peak.width / spectrum2.getPpsw();

				// A single peak outside any of the three ranges discards all triples, not just
				// that peak.
				if (Ranges.SIGNED_RANGE_999.contains(ppm) && Ranges.RANGE_0_5000.contains(si)
						&& Ranges.RANGE_0_01_1000.contains(sw))
				{
					triples.add(new double[] { si, ppm, sw });
				}
				else
				{
					Log.logObject("Generated illegally sized peak: " + ppm + " ppm, " + si + " si, " + sw + " sw");
					triples = null;
					break;
				}
			}
		}

		return triples;
	}

}
