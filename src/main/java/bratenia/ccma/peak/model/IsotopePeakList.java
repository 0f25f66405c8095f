/*
 * Builds a peak list from one or more spectra. It walks every transition of the chosen levels,
 * scales each intensity by the spectrum's multiplier, and merges transitions that share an energy
 * into one peak with the summed intensity. Both data constructors funnel into mergeIsotopePeaks,
 * where a null level set means every level of the spectrum, and hand the energy-sorted result to
 * setPeaks; the no-argument constructor starts with no peaks.
 */
package bratenia.ccma.peak.model;

import bratenia.ccma.spectrum.Spectrum;
import bratenia.ccma.graph.canvas.GraphCanvas;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class IsotopePeakList extends Baseline {
	
	public IsotopePeakList() {
		super(new Peak[0]);
	}
	
	public IsotopePeakList(final Map<Spectrum, Double> spectrumMultiplier, GraphCanvas canvas) {
		Map<Spectrum, Set<Integer>> levelsBySpectrum = Maps.newHashMap();
		// Every spectrum gets a null level set, so all of its levels are merged; the multiplier
		// map supplies each key's value for the lookup in mergeIsotopePeaks.
		for (final Spectrum spectrum : spectrumMultiplier.keySet()) {
			levelsBySpectrum.put(spectrum, null);
		}
		final Peak[] mergedPeaks = mergeIsotopePeaks(levelsBySpectrum, spectrumMultiplier, canvas);
		this.setPeaks(mergedPeaks);
	}

	public IsotopePeakList(Spectrum spectrum, int[] selected, double multiplier, GraphCanvas canvas) {
		// A zero multiplier is allowed and makes every intensity 0; negative multipliers are
		// refused.
		if ((null == spectrum) || (multiplier < 0.0)) {
			throw new IllegalArgumentException();
		}
		
		Set<Integer> subLevelIndicies;
		// A null selection means all levels; duplicate indices collapse in the set, so each level
		// is merged once.
		if (null == selected) {
			subLevelIndicies = null;
		} else {
			subLevelIndicies = Sets.newHashSet();
			for (int index : selected) {
				subLevelIndicies.add(index);
			}
		}
		
		Map<Spectrum, Set<Integer>> spec = Maps.newHashMap();
		spec.put(spectrum, subLevelIndicies);
		final Peak[] mergedPeaks = mergeIsotopePeaks(spec, ImmutableMap.of(spectrum, multiplier), canvas);
		this.setPeaks(mergedPeaks);
	}
	
	private static Peak[] mergeIsotopePeaks(Map<Spectrum, Set<Integer>> spectrumIntegerMap, Map<Spectrum, Double> multiplier, GraphCanvas canvas) {
		if (spectrumIntegerMap == null) {
			spectrumIntegerMap = Collections.emptyMap();
		}
		
		// This pre-count only decides whether to merge at all: a zero total returns an empty
		// array. For a null level set it asks getTransitionCount(-1) rather than summing the
		// levels.
		int totalPeaks = 0;
		for (final Spectrum spectrum : spectrumIntegerMap.keySet()) {
			Set<Integer> subLevelIndicies = spectrumIntegerMap.get(spectrum);
			if (subLevelIndicies == null) {
				int transitions = spectrum.getTransitionCount(-1);
				totalPeaks += transitions;
			} else {
				for (Integer subLevel : subLevelIndicies) {
					totalPeaks += spectrum.getTransitionCount(subLevel);
				}
			}
		}

		// Keying the TreeMap by energy merges equal energies and returns the peaks in ascending
		// energy order.
		SortedMap<Double, Peak> monomerIsotopes = new TreeMap<>();

		if(totalPeaks > 0) {
			for (final Spectrum spectrum : spectrumIntegerMap.keySet()) {
				final double mult = multiplier.get(spectrum);
				Set<Integer> optionalSubLevel = spectrumIntegerMap.get(spectrum);
				if (null == optionalSubLevel) {
					int levelCount = spectrum.getLevelCount();
					optionalSubLevel = Sets.newHashSet();
					for (int level = 0; level < levelCount; ++level) {
						optionalSubLevel.add(level);
					}
				}
				for (int sub : optionalSubLevel) {
					final int transitions = spectrum.getTransitionCount(sub);
					for (int t = 0; t < transitions; t++) {
						double intensity = spectrum.getIntensity(sub, t) * mult;
						final Double energy = spectrum.getEnergy(sub, t);
						final Double width = spectrum.getWidth(sub);
						// On a collision the old intensity is added and the entry replaced, so the
						// merged peak keeps the later transition's width: intensities 2 and 3 at
						// energy 5.0 with multiplier 2 give one peak of 4 + 6 = 10.
						Peak peak = monomerIsotopes.get(energy);
						// Sum the intensities in the case of collisions at the same position
						if (null != peak) {
							intensity += peak.intensity;
							monomerIsotopes.remove(energy);
						}
						// Canvas-bound peaks are created only when a canvas is given.
						if(canvas == null) {
							monomerIsotopes.put(energy, Peak.create(intensity, energy, width));
						} else {
							monomerIsotopes.put(energy, Peak.create(intensity, energy, width, canvas));
						}
					}
				}
			}
		}
		return monomerIsotopes.values().toArray(new Peak[monomerIsotopes.size()]);
	}
}
