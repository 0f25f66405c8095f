package bratenia.ccma.adjust.command;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.research.JniFastMath;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.peak.model.Baseline;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.utils.jni.NativeMath;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.ProfileUtils;
import bratenia.utils.math.ProfileUtils.CostFunction;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.MathArrays;

public class ClusterSnapper {
	final boolean enabled = true; // passed to every log call
	final Compound dataset;
	final Spectrum2 spectrum;
	final CompoundKey compoundKey;
	final ClusterKey[] clusters;

	/** peaks with weight less than this fraction of max weight can be safely ignored */
	final double tolerance = 0.0001;

	/**
	 * Cutoff passed to the range factory when building the tracing range of a peak.
	 */
	final double scoreCutoff = 0.65;

	/** = {@link #tolerance} * weightScale */
	final double minWeight;
	final double scale; // scale factor: points/ppm
	final double weightScale;
	final double intensityScale;
	final int dimension;

	MetaProfile transforms;

	double bestCosine; // for cosine approach
	double bestBelongie; // for the Belongie variant of the X^2 statistic

	double[][] clusterProfiles;
	double[] workingProfile;
	double[] normalizedProfile;
	boolean[] clusterDone;

	DoubleRange[] traceRanges;
	IntegerRange[] convolutionRanges;
	double[] referenceProfile;
	double[] weightedProfile;

	IntegerRange[] maxTransformRanges;
	IntegerRange[] allowedTransformRanges;

	boolean pairwiseEnabled = false;
	boolean[] pairAllowed;
	IntegerRange[][] pairRanges;

	/** fraction of the points/ppm scale used as the half window of allowed transforms */
	double binFraction = 0.003;
	int halfWindow;

	/**
	 * the maximum number of iterations that can be tested for a single set of clusters. The step size is increased until the estimated
	 * number of iterations no longer exceeds this limit.
	 */
	int maxIterations = 200000;

	boolean useNativeMath = Prefs.getBoolean("profiler.snap.usejnifast") && NativeMath.isLoaded();
	CostFunction costFunction =
			Prefs.getString("profiler.snapper.costfunction").strip().compareToIgnoreCase("BELONGIE") == 0 ? CostFunction.BELONGIE
					: CostFunction.COSINE;
	boolean debugClumps = false;

	/**
	 * Create a snapper for the given clusters.
	 */
	public ClusterSnapper(Spectrum2 spectrum, MetaProfile transforms, Compound data, List<ClusterKey> clusterList) {
		assert transforms != null;
		assert spectrum != null;
		assert data != null;
		assert !clusterList.isEmpty();

		this.compoundKey = data.getKey();

		dataset = data;
		// Don't do any snapping on Calculated concentrations.
		clusterList.removeIf(cluster -> dataset.isFixed(cluster.getIndex()));
		this.clusters = clusterList.toArray(new ClusterKey[clusterList.size()]);

		this.spectrum = spectrum;
		this.transforms = transforms;
		this.weightScale = this.spectrum.getIntensityScale();
		this.minWeight = this.tolerance * this.weightScale;
		int cNumber = dataset.getClusterCount();
		this.dimension = spectrum.getProfile().length;

		this.clusterProfiles = new double[cNumber][this.dimension];
		this.workingProfile = new double[this.dimension];
		this.normalizedProfile = new double[this.dimension];
		this.scale = this.spectrum.getPointsPerPpm(); // scale factor: points/ppm

		// halfWindow is truncated to an int: with 1000 points/ppm and binFraction 0.003 it is 3
		// points.
		halfWindow = (int) (binFraction * this.scale); // Halfwindow of the cluster's "transformToleranceWindow"
		this.intensityScale = this.spectrum.getWidthScale(); // the peaks' widths (Hz) into points

		this.clusterDone = new boolean[cNumber];
		this.traceRanges = new DoubleRange[cNumber];
		this.convolutionRanges = new IntegerRange[cNumber];
		this.allowedTransformRanges = new IntegerRange[cNumber];
		this.maxTransformRanges = new IntegerRange[cNumber];

		this.pairAllowed = new boolean[cNumber];
		// Both copies have the profile's length so they can be indexed by shifted point positions
		// directly.
		this.referenceProfile = spectrum.getProfile().clone();
		this.weightedProfile = spectrum.getProfile().clone();

		// Clip the negative values of the reference profile.
		for (int i = 0; i < this.referenceProfile.length; i++) {
			this.referenceProfile[i] = Math.max(0.0d, this.referenceProfile[i]);
		}

		Log.logIfFalse(enabled, "snapping " + dataset.getName());
	}

	/**
	 * Snaps the clusters. For each cluster not yet done, the clusters whose trace ranges overlap its trace range are collected into a
	 * set, and the shifts of this set are enumerated to optimize the cost function. The best shifts are stored as Factors in the
	 * transforms. While the step size of the enumeration is larger than one, the allowed transform ranges are narrowed and the cluster is
	 * processed again.
	 */
	public void convolveClusters() {
		// The lock is released only at the end of convolveClusters; an exception partway through
		// leaves it set.
		transforms.setLock(ClusterSnapper.class.getName(), true);

		double rawCentre = ArrayMath.roundDown(spectrum.getCalibPeak().getPosition(), 2);
		double rawTolerance = ArrayMath.roundDown(spectrum.getCalibPeak().getWidth() / spectrum.getMagnetFreq(), 2);
		// the shift of the anchor peak has to be somewhere within this range
		// testing points every spacing ppm
		double spacing = 0.1;

		// shiftRangePPM is the acceptable shift range
		DoubleRange shiftRangePPM = new DoubleRange(rawCentre, rawCentre).shift(-rawTolerance, rawTolerance);
		int spacings = (int) ArrayMath.roundUp(2 * rawTolerance / spacing, 0) + 1;
		Compound work = new Compound(dataset);
		work.setSpectrum(spectrum);
		work.setTransforms(new MetaProfile());
		int n = work.getClusterCount();

		if (pairwiseEnabled) {
			Spectrum2 tt = new Spectrum2(spectrum);
			for (int i = 0; i < n; i++) {
				pairAllowed[i] = SpectrumUtils.hasPhaseOnly(work, i);
			}

			// Record the deltas for all phase-only clusters at all PH's (but only phase-only ones will be valid)
			double[][] delta = new double[n][spacings];
			// index of the center of the shift range
			int cIndex = (spacings - 1) / 2;
			int si = 0;
			// Stepping t by 0.1 through a floating-point range can give one step more or fewer
			// than spacings; si must stay below spacings for the delta index.
			for (double t = shiftRangePPM.lowerValue(); t <= shiftRangePPM.upperValue(); t += spacing, si++) {
				tt.setPh(new PhValue(t));
				work.setSpectrum(tt);
				for (int i = 0; i < n; i++) {
					delta[i][si] = work.getShift(i);
				}
			}

			pairRanges = new IntegerRange[n][n];
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					double[] diff = MathArrays.ebeSubtract(delta[j], delta[i]);
					DoubleRange r = new DoubleRange(NumberUtils.min(diff), NumberUtils.max(diff))
							.scale(this.scale);
					// The pair range is re-centred on the difference at the middle of the shift
					// range and widened by halfWindow on both sides.
					double center = (delta[j][cIndex] - delta[i][cIndex]) * this.scale;
					pairRanges[i][j] = r.shift(-center - halfWindow, -center + halfWindow)
							.toIntRange();
					pairRanges[j][i] = pairRanges[i][j];
					Log.logIfFalse(enabled, "[" + i + "," + j + "]= " + pairRanges[i][j]);
				}
			}
			work.setSpectrum(spectrum);
		}

		// Give a standard non-zero concentration to all clusters.
		work.setConcentration(Concentration.ofMmol(10.0d, false));

		// Only the clusters passed in are searched; all others start as done, and locked clusters
		// are added to them next.
		for (int i = 0; i < dataset.getClusterCount(); i++) {
			this.clusterDone[i] = true;
		}
		for (ClusterKey c : this.clusters) {
			this.clusterDone[c.getIndex()] = false;
		}

		for (ClusterKey k : this.clusters) {
			if (this.dataset.getTransform(k.getIndex()).isLocked()) {
				this.clusterDone[k.getIndex()] = true;
			}
		}

		for (ClusterKey k : this.clusters) {
			int index = k.getIndex();

			// The factor is saved before the ranges are built, so a cluster with no usable peaks
			// gets its original value and lock flags back.
			double save = transforms.getFactor(k).getValue(); // record transform, restored when the cluster has no range
			boolean saveBLockedValue = transforms.getFactor(k).isValueLocked();
			boolean saveBLockedState = transforms.getFactor(k).isLocked();

			if (dataset.isFixed(index)) {
				// Fixed clusters are kept at their fixed transform.
				allowedTransformRanges[index] =
						new DoubleRange(dataset.getTransform(index).getValue(), dataset.getTransform(index).getValue()).scale(-scale).toIntRange();
			} else {
				DoubleRange range = SpectrumUtils.boundedRange(work, index);
				allowedTransformRanges[index] = range.shift(-work.getShift(index), -work.getShift(index))
						.scale(-scale).toIntRange();// convert to points
			}
			maxTransformRanges[index] = new IntegerRange(allowedTransformRanges[index].getLower(), allowedTransformRanges[index].getUpper());
			Log.logIfFalse(enabled, "cluster " + index + " maximumTransformRange(PTS)= " + maxTransformRanges[index].describe());

			DoubleRange range = null;
			List<Peak> peaks = new ArrayList<>();
			ArrayMath.fill(this.workingProfile, 0.0d);
			for (int j = 0; j < ((PeakClusterSet) work).getPeakCount(index); j++) {
				// exclude any peak with less weight than minWeight
				double w = work.getPeakWeight(index, j) * this.weightScale;
				// Peaks with weight below tolerance times the maximum weight add nothing to the
				// range or the profile; if every peak is skipped, the range stays null.
				if (w < minWeight) {
					continue;
				}
				double h = work.getPeakIntensity(index, j) * this.intensityScale;
				double x = spectrum.convert(Unit.PPM, Unit.PTS, work.getPeakPosition(index, j));
				DoubleRange r = RangeFactory.fromPeak(x, h, scoreCutoff);
				if (range == null) {
					range = r;
				} else {
					range = range.union(r);
				}
				peaks.add(Peak.create(w, x, h));
			}

			if (range == null) {
				Log.logIfFalse(enabled, "null Range, skipping cluster " + index);
				this.clusterDone[index] = true;
				transforms.setFactor(k, Factor.restore(save, saveBLockedValue, saveBLockedState));
				continue;
			} else {
				this.convolutionRanges[index] = range.toIntRange();
				Log.logIfFalse(enabled, "tracing range cluster " + index + " " + this.convolutionRanges[index].describe());
				this.traceRanges[index] = null;
			}

			Peak[] ps = peaks.toArray(new Peak[peaks.size()]);
			new Baseline(ps).draw(false, new double[][] { this.workingProfile });
			// Only the convolution range of the drawn profile is kept for the cluster, and
			// enumeration adds only that range, so any tail outside it is dropped.
			System.arraycopy(this.workingProfile, this.convolutionRanges[index].getLower(), this.clusterProfiles[index],
					this.convolutionRanges[index].getLower(), this.convolutionRanges[index].sizeInt());

			double shift = work.getShift(index);
			// The trace range is the peak range widened by the cluster's transform window, in points.
			this.traceRanges[index] = range.shift(-(work.getWindow(index).upperValue().doubleValue() - shift) * scale,
					(shift - work.getWindow(index).lowerValue().doubleValue()) * scale);
		}
		ArrayMath.fill(this.workingProfile, 0.0d);

		if (debugClumps) {
			processClumps();
		}

		for (int x = 0; x < this.clusters.length; x++) {
			ClusterKey k = this.clusters[x];
			int i = k.getIndex();
			// Check whether this cluster has been done yet
			if (this.clusterDone[i]) {
				continue;
			}
			// Collect the other clusters whose trace ranges overlap the trace range of the current cluster.
			/// program the actual cluster as first on the list
			ArrayList<Integer> listCluster = new ArrayList<Integer>();
			listCluster.add(i);
			/*
			 * Number of clusters in the set that are not done yet, including the current one.
			 */
			int effectiveNumber = 1;

			/*
			 * Minimum overlap of two trace ranges for a cluster to join the set.
			 */
			double overlapCutoff = 75.0;
			DoubleRange combinedRange = traceRanges[i];
			ClusterKey[] keys = this.clusters;
			// A cluster joins the set only when its trace range overlaps the current cluster's own
			// range by at least overlapCutoff points; overlapping only the combined range is not
			// enough.
			for (int j0 = 0, len = keys.length; j0 < len; j0++) {
				ClusterKey k0 = keys[j0];
				if (k0 == k) {
					continue;
				}
				int i0 = k0.getIndex();
				if (traceRanges[i0] == null) {
					continue;
				}
				if (!combinedRange.overlaps(traceRanges[i0])) {
					continue;
				}
				Log.logIfFalse(enabled, "cluster " + i + " @" + dataset.getShift(i) + " overlaps with "
						+ i0 + " @" + dataset.getShift(i0));
				DoubleRange overlapRange = (traceRanges[i].intersection(traceRanges[i0]));
				if (overlapRange == null || overlapRange.length() < overlapCutoff) {
					continue;
				}
				listCluster.add(i0);
				if (!clusterDone[i0]) {
					effectiveNumber++;
				}
				combinedRange = combinedRange.union(traceRanges[i0]);
				// Set growth stops at three unfinished clusters, since the enumeration cost is the
				// product of their range sizes; done clusters may still join after that.
				if (effectiveNumber == 3) {
					// limit the size of sets
					break;
				}
			}
			Collections.sort(listCluster);
			Log.logIfFalse(enabled, "effectiveNumber= " + effectiveNumber + " list cluster= " + listCluster.toString()
					+ " full combined convolutionRange= " + combinedRange.format());
			Log.logIfFalse(enabled, "Convoluting cluster set: " + listCluster);
			for (ClusterKey kk : clusters) {
				Log.logIfFalse(enabled, "\t" + kk.toString() + " current mp transform (PTS)= " + transforms.getFactor(kk).inPoints(spectrum)
						+ " done= " + this.clusterDone[kk.getIndex()]);
			}
			// Optimize for the set of chosen clusters of total number effectiveNumber (which includes the cluster of interest)
			ArrayMath.fill(this.workingProfile, 0.0d);
			int stepSize = findStepSize(listCluster);
			Log.logIfFalse(enabled, "was done with stepSize " + stepSize);

			// Only a full enumeration with step 1 settles the transforms. A coarser step narrows
			// each unfinished cluster's allowed range to plus or minus stepSize around its best
			// shift, then the same cluster is processed again.
			if (stepSize == 1) {
				List<Integer> mergeList = new ArrayList<>();
				// With three unfinished clusters in a set, only the current one is marked done, so
				// the others are optimized again in their own sets.
				if (effectiveNumber <= 2) {
					// the whole list was processed together
					for (int ii : listCluster) {
						this.clusterDone[ii] = true;
						Log.logIfFalse(enabled, "marked cluster " + ii + " as done with transform "
								+ this.transforms.getFactor(new ClusterKey(compoundKey, ii)).inPoints(this.spectrum));
					}
					mergeList.addAll(listCluster);
				} else {
					this.clusterDone[i] = true;
					mergeList.add(i);
					Log.logIfFalse(enabled, "only marked cluster " + i + " as done with transform "
							+ this.transforms.getFactor(new ClusterKey(compoundKey, i)).inPoints(this.spectrum));
				}
			} else {
				for (int l : listCluster) {
					if (this.clusterDone[l]) {
						continue; // go ahead and use the previous allowed range,
					}
					ClusterKey k0 = new ClusterKey(compoundKey, l);
					this.allowedTransformRanges[l] = new DoubleRange(
							this.transforms.getFactor(k0).inPoints(this.spectrum) - stepSize,
							this.transforms.getFactor(k0).inPoints(this.spectrum) + stepSize).toIntRange();
					// An empty intersection is logged here, and the maximum range is kept in its
					// place.
					if (this.allowedTransformRanges[l].intersect(this.maxTransformRanges[l]) == null) {
						Log.logObject("very big problem: ");
						Log.logObject(
								"cluster key " + k0.toString() + " allowed= " + this.allowedTransformRanges[l].describe()
										+ " does not intersect with " + this.maxTransformRanges[l].describe());
					}
					IntegerRange narrowed = this.allowedTransformRanges[l].intersect(this.maxTransformRanges[l]);
					this.allowedTransformRanges[l] = narrowed != null ? narrowed : this.maxTransformRanges[l];
					Log.logIfFalse(enabled, "*** changed allowedTransformRange [" + l + " to " + this.allowedTransformRanges[l].toString());
				}
				// process this cluster again with the narrowed allowed ranges
				x--;
			}
		}
		transforms.setLock(ClusterSnapper.class.getName(), false);

		Log.logIfFalse(enabled, "done convoluting " + dataset.getName());
	}

	/**
	 * Finds the smallest step size for which the estimated number of enumerated shift combinations of the given clusters does not exceed
	 * {@link #maxIterations}, enumerates the shifts with this step size and returns the step size.
	 */
	private int findStepSize(List<Integer> listCluster) {
		// This part determines the step size of the enumeration
		List<IntegerRange> ranges = new ArrayList<>();
		for (Integer nz : listCluster) {
			double start, end;
			ClusterKey k0 = new ClusterKey(compoundKey, nz);
			// Done clusters are pinned at their current transform, so they are part of the summed
			// profile but are not searched.
			if (clusterDone[nz]) {
				start = transforms.getFactor(k0).inPoints(spectrum);
				end = start;
			} else {
				start = allowedTransformRanges[nz].getLower();
				end = allowedTransformRanges[nz].getUpper();
			}

			Log.logIfFalse(enabled, "adding range [" + start + "," + end
					+ "] for cluster " + nz
					+ " transform window (ppm)=" + dataset.getWindow(nz).toString());
			DoubleRange rangeK = new DoubleRange(start, end);
			/*
			 * possible range of further modification in points
			 */
			ranges.add(rangeK.toIntRange());
		}

		double estimate;
		int stepSize = 0;
		// The step size grows by one until the product of per-cluster counts is at most
		// maxIterations; three clusters with 100 shifts each give 1,000,000 at step 1 and 125,000
		// at step 2.
		do {
			stepSize++;

			estimate = 1;
			for (int i = 0; i < ranges.size(); i++) {
				int n = listCluster.get(i);
				if (!clusterDone[n]) {
					// Note, here we are calculating the number of shifts we need to try
					// for each cluster within the allowed range.
					estimate *= (ranges.get(i).size() / stepSize);
				}
			}
			Log.logIfFalse(enabled, "clusters: " + listCluster.toString()
					+ " stepSize= " + stepSize
					+ " estimate # of iterations=" + estimate);
		} while (estimate > maxIterations);

		int shiftList[] = new int[listCluster.size()];

		bestCosine = 0.0d;
		bestBelongie = Double.MAX_VALUE;
		int n = 0;
		enumerateShifts(n, shiftList, listCluster, ranges, stepSize, this.workingProfile, referenceProfile);
		return stepSize;
	}

	/**
	 * Recursively enumerates the shifts of cluster n and the clusters after it, and stores the shifts with the best cost in the
	 * transforms.
	 */
	private void enumerateShifts(int n, int[] shiftList, List<Integer> listCluster,
			List<IntegerRange> ranges, int stepSize, double[] workingProfile, double[] referenceProfile) {

		double buffer[] = new double[referenceProfile.length];
		// cluster number:
		int c = listCluster.get(n);

		int lo = ranges.get(n).getLower(); // lower limit of allowed shift range for this cluster
		int up = ranges.get(n).getUpper(); // upper limit of allowed shift range for this cluster

		// if phase-only, restrict the range relative to the shift of the previous cluster
		if (pairwiseEnabled && n > 0) {
			int previous = listCluster.get(n - 1);
			if (pairAllowed[previous] && pairAllowed[c]) {
				IntegerRange sectionRange = pairRanges[previous][c].shift(shiftList[n - 1], shiftList[n - 1]).intersect(ranges.get(n));
				if (sectionRange != null) {
					lo = sectionRange.getLower();
					up = sectionRange.getUpper();
				} else {
					return;
				}
			}
		}

		for (int j = lo; j <= up; j += stepSize) {
			shiftList[n] = j;
			// Saves the slice of the working profile this cluster is about to add into, so it can
			// be restored after each shift; the copy starts at the shifted lower bound, so
			// convolution range plus shift must stay inside the profile.
			System.arraycopy(workingProfile, this.convolutionRanges[c].getLower() + j, buffer, 0, this.convolutionRanges[c].sizeInt());

			/*
			 * Add the programmed intensities in the convolution range of the programmed cluster to the array of already added Gaussian peaks.
			 */
			for (int k : this.convolutionRanges[c]) {
				// Cluster profiles are stored at their unshifted indices, and index k lands at k +
				// j in the working profile, so a shift of j points moves the whole cluster by j.
				workingProfile[k + j] += this.clusterProfiles[c][k];
			}
			/*
			 * If this is the last level, calculate convolution for all clusters.
			 */
			if (n == listCluster.size() - 1) {
				/*
				 * Make and fill an array list of ranges that covers the convolution ranges of all the considered clusters shifted by the
				 * current shiftList
				 */
				List<IntegerRange> shiftedRangeList = new ArrayList<IntegerRange>();
				for (int ccc = 0; ccc < listCluster.size(); ccc++) {
					int cc = listCluster.get(ccc);
					IntegerRange range = this.convolutionRanges[cc].shift(shiftList[ccc], shiftList[ccc]);
					shiftedRangeList.add(ccc, range);
				}

				/*
				 * Here we keep merging the list of ranges until it does not include any overlapping ranges.
				 */
				Collections.sort(shiftedRangeList);
				// Merging adjacent overlapping ranges makes each point summed only once in the
				// cost; without it, overlapping clusters would count shared points twice.
				for (int r = 0; r < shiftedRangeList.size() - 1; r++) {
					IntegerRange range1 = shiftedRangeList.get(r);
					IntegerRange range2 = shiftedRangeList.get(r + 1);
					if (range1.overlaps(range2)) {
						shiftedRangeList.remove(r); // note that this makes the elements of shiftedRangeList move to the left,
						shiftedRangeList.remove(r); // hence the next remove will also remove the element that was to the right
						shiftedRangeList.add(r, range1.hull(range2)); // of the one removed in the first round
						r--; // so that the merged range is compared with the next one again
					}
				}

				double cosine = 0.0d;
				double bproft = 0.0d; // sum of squares of the reference profile
				double buschx = 0.0d; // sum of squares of the working profile
				double syy = 0.0d;
				double sxx = 0.0d;

				// Select cost function code paths
				switch (costFunction) {
					case COSINE:
						if (!useNativeMath) {
							/*
							 * Calculate cosine difference: find scalar product, divide by product of the absolute values.
							 */
							for (IntegerRange range : shiftedRangeList) {
								for (int l : range) {
									cosine += workingProfile[l] * referenceProfile[l];
									sxx += referenceProfile[l] * referenceProfile[l];
									syy += workingProfile[l] * workingProfile[l];
								}
							}
							// The cosine depends on the alignment of the profiles, not on their
							// magnitude; larger is better, which is why bestCosine starts at 0.
							cosine = cosine / (Math.sqrt(syy) * Math.sqrt(sxx));
						} else {
							for (IntegerRange range : shiftedRangeList) {
								cosine += JniFastMath.shapeCostCos(referenceProfile, workingProfile, range);
							}
						}
						// The comparison is strict, so on ties the first enumerated shift
						// combination is kept.
						if (cosine > bestCosine) {
							bestCosine = cosine;
							int position = 0;
							/*
							 * This is what actually gets passed on into the transforms, converted from points to ppm
							 */
							for (int cc : listCluster) {
								ClusterKey k = new ClusterKey(compoundKey, cc);
								// Shifts are in points and have the opposite sign to the ppm
								// transform: with 500 points/ppm, a shift of 25 points stores
								// -0.05 ppm.
								double p = -shiftList[position++] / scale;
								// a zero shift is replaced by a very small one
								if (p == 0) {
									p = 1.0e-5;
								}
								// Locked factors keep their value; only unlocked clusters get the
								// new shift, which is then locked.
								if (!transforms.getFactor(k).isLocked()) {
									transforms.setFactor(k, Factor.withLock(p, true));
								}
							}
						}
						break;

					default:

						if (!useNativeMath) {
							/*
							 * Find the characteristic value for this shift, adding up de contributions from all the convolution ranges
							 */
							for (IntegerRange range : shiftedRangeList) {
								for (int l : range) {
									bproft += referenceProfile[l] * referenceProfile[l];
									buschx += workingProfile[l] * workingProfile[l];
								}
							}

							// Both sums are turned into inverse norms, so each profile has unit
							// length over the summed ranges; an all-zero range gives an infinite
							// factor.
							bproft = 1.0d / Math.sqrt(bproft);
							buschx = 1.0d / Math.sqrt(buschx);

							/*
							 * Determine characteristic value for current shift (chi^2)
							 */
							for (IntegerRange range : shiftedRangeList) {
								for (int l = range.getLower(); l <= range.getUpper(); l++) {
									weightedProfile[l] = referenceProfile[l] * bproft;
								}
								for (int l = range.getLower(); l <= range.getUpper(); l++) {
									normalizedProfile[l] = workingProfile[l] * buschx;
								}
								for (int l = range.getLower(); l <= range.getUpper(); l++) {
									// Cast the frequency vectors as probability vectors and compute distance function
									double p = weightedProfile[l]; // reference
									double s = normalizedProfile[l]; // working profile
									double d = p - s;
									// Terms where both p and s are zero give 0/0 and make the sum
									// NaN, and a NaN sum never beats bestBelongie.
									cosine += d * d / (p + s);
								}
							}

						} else {
							for (IntegerRange range : shiftedRangeList) {
								cosine += JniFastMath.shapeCost(referenceProfile, workingProfile, range);
							}
						}
						// Smaller chi-square distance is better, which is why bestBelongie starts
						// at Double.MAX_VALUE.
						if (cosine < bestBelongie) {

							bestBelongie = cosine;
							int position = 0;
							/*
							 * This is what actually gets passed on into the transforms, converted from points to ppm
							 */
							for (int cc : listCluster) {
								ClusterKey k = new ClusterKey(compoundKey, cc);
								double p = -shiftList[position++] / scale;
								// a zero shift is replaced by a very small one
								if (p == 0) {
									p = 1.0e-5;
								}
								if (!transforms.getFactor(k).isLocked()) {
									transforms.setFactor(k, Factor.withLock(p, true));
								}
							}
						}
						break;
				}
			} else {
				/*
				 * Recursively call up the shift for the next cluster in the list
				 */
				enumerateShifts(n + 1, shiftList, listCluster, ranges, stepSize, workingProfile, referenceProfile);
			}
			/*
			 * Restore the profile in the convolution range of the programmed cluster, to prepare for the next shift of the programmed
			 * cluster
			 */
			System.arraycopy(buffer, 0, this.workingProfile, this.convolutionRanges[c].getLower() + j, this.convolutionRanges[c].sizeInt());
		}
	}

	public final List<List<Integer>> findClumps(Compound dataset) {
		Preconditions.checkNotNull(dataset);
		DoubleRange[] clusterRanges = new DoubleRange[dataset.getClusterCount()];
		for (ClusterKey key : this.clusters) {
			int c = key.getIndex();
			double f = dataset.getTransform(c).getValue();
			boolean fValueLocked = dataset.getTransform(c).isValueLocked();
			boolean fLocked = dataset.getTransform(c).isLocked();
			dataset.setFactor(c, Factor.UNSET);
			clusterRanges[c] = dataset.getRange(c, false);
			if (clusterRanges[c].isInfinite()) {
				// Infinite ranges are replaced by a single point far from every other cluster, so
				// they only overlap when two have the same index.
				clusterRanges[c] = new DoubleRange(c * 10000, c * 10000);
			}
			dataset.setFactor(c, Factor.restore(f, fValueLocked, fLocked));
		}

		List<Set<Integer>> clumps = Lists.newLinkedList();
		for (ClusterKey c1 : this.clusters) {
			int i1 = c1.getIndex();
			for (ClusterKey c2 : this.clusters) {
				int i2 = c2.getIndex();
				if (i1 != i2) {
					if (clusterRanges[i1].overlaps(clusterRanges[i2])) {
						clumps.add(Sets.newHashSet(i1, i2));
					}
				}
			}
		}

		// Overlapping pairs are merged into connected groups; i2 restarts after each merge so the
		// sets after i1 are checked again against the grown union.
		for (int i1 = 0; i1 < clumps.size(); i1++) {
			for (int i2 = i1 + 1; i2 < clumps.size(); i2++) {
				if (!Sets.intersection(clumps.get(i1), clumps.get(i2)).isEmpty()) {
					clumps.set(i1, Sets.union(clumps.get(i1), clumps.get(i2)));
					clumps.remove(i2);
					i2 = i1;
				}
			}
		}

		ArrayList<List<Integer>> reportableClumps = new ArrayList<>();
		clumps.forEach(set -> reportableClumps.add(new ArrayList<>(set)));
		return reportableClumps;
	}

	private void processClumps() {
		List<List<Integer>> clumps = findClumps(dataset);
		Log.logIfFalse(enabled, "Determined Clumps:");
		clumps.forEach(clump -> Log.logIfFalse(enabled, clump.toString()));
		clumps.forEach(clump -> processClump(clump));
	}

	private void processClump(List<Integer> clump) {
		double[] clumpProfile = new double[this.dimension];
		Log.logIfFalse(enabled, "\n---- Processing clump " + clump.toString());
		for (int c : clump) {
			for (int k : this.convolutionRanges[c]) {
				clumpProfile[k] += this.clusterProfiles[c][k];
			}
		}
		IntegerRange convolutionRange = this.convolutionRanges[clump.get(0)];
		for (int c : clump) {
			convolutionRange = convolutionRange.hull(this.convolutionRanges[c]);
		}
		Log.logIfFalse(enabled, "convolution tracing range= " + convolutionRange.toString());

		double[] y;
		if (this.costFunction == CostFunction.BELONGIE) {
			y = ArrayMath.normalized(clumpProfile, convolutionRange.getLower(), convolutionRange.getUpper());
		} else { // Cosine does not require normalization
			y = new double[convolutionRange.sizeInt()];
			System.arraycopy(clumpProfile, convolutionRange.getLower(), y, 0, convolutionRange.sizeInt());
		}

		// The clump uses the intersection of all members' maximum ranges, so every member gets the
		// same shift.
		IntegerRange shiftRange = this.maxTransformRanges[clump.get(0)];
		for (int c : clump) {
			shiftRange = shiftRange.intersect(this.maxTransformRanges[c]);
		}
		for (int c : clump) {
			Log.logIfFalse(enabled, "maximumTransformRange[" + c + "]= " + this.maxTransformRanges[c].describe());
		}
		Log.logIfFalse(enabled, "clump transform range (PTS)= " + shiftRange.toString());
		// Costs are always computed with BELONGIE, so the best index is the smallest distance.
		CostFunction cf = CostFunction.BELONGIE;
		double[] cost = ProfileUtils.slidingDistances(
				y, 0, -1,
				this.referenceProfile,
				convolutionRange.getLower() + shiftRange.getLower(),
				convolutionRange.getUpper() + shiftRange.getUpper(),
				cf);

		int i = ArrayMath.indexOfMin(cost);
		i = i + shiftRange.getLower();
		Log.logIfFalse(enabled, "best transform clump " + clump.toString() + " method A= " + i);
		for (int c : clump) {
			ClusterKey k = new ClusterKey(compoundKey, c);
			double p = -i / this.scale;
			// a zero shift is replaced by a very small one
			if (p == 0) {
				p = 1.0e-5;
			}
			if (!transforms.getFactor(k).isLocked()) {
				transforms.setFactor(k, Factor.withLock(p, true));
			}

			Log.logIfFalse(enabled, "restriction of cluster transforms for cluster " + c);
			Log.logIfFalse(enabled, "was:  " + this.allowedTransformRanges[c].toString());
			// Each member's allowed range is narrowed to plus or minus halfWindow around the
			// clump's best shift, within its maximum range.
			this.allowedTransformRanges[c] = new IntegerRange(i - this.halfWindow, i + this.halfWindow);
			this.allowedTransformRanges[c] = this.allowedTransformRanges[c].intersect(this.maxTransformRanges[c]);
		}
	}
}
