/*
 * Turns a compound's clustered peak values into Peak objects against a spectrum, either for every
 * peak or only for the cells listed in cellIds. Each peak's position comes from heightValue
 * converted from SI to PTS, its rotation from positionValue converted from PPM to PTS, and its
 * intensity from a fixed peakWidth or the spectrum scale times widthValue. When the spectrum or
 * the compound is null, setPeaks is skipped.
 */
package bratenia.ccma.peak.model;

import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.model.config.Spectrum2;

import java.util.Set;

public final class PeakListBuilder extends Baseline {
	
	public PeakListBuilder(Compound compound, Spectrum2 spectrum, Set<CellIndex> cellIds, boolean isEditable) {
		// -1 means no override: any value not above zero makes buildPeaks use the compound's own
		// widths.
		this(compound, spectrum, cellIds, -1, isEditable);
	}
	
	public PeakListBuilder(Compound compound, Spectrum2 spectrum, Set<CellIndex> cellIds, double peakWidth, boolean isEditable) {
		if(spectrum != null && compound != null) {
			setPeaks(buildPeaks(compound, spectrum, cellIds, peakWidth, isEditable, null));
		}
	}
	
	public PeakListBuilder(Compound compound, Set<CellIndex> cellIds, ChartContext context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}

		// The spectrum comes from the context's task tracker; peaks built here are always editable
		// and bound to the context's canvas.
		final Spectrum2 spectrum = context.getTaskTracker().getSpectrum();
		if(spectrum != null && compound != null) {
			setPeaks(buildPeaks(compound, spectrum, cellIds, -1, true, context.getCanvas()));
		}
	}
	
	private Peak[] buildPeaks(Compound compound, Spectrum2 spectrum, Set<CellIndex> cellIds, double peakWidth, boolean isEditable, GraphCanvas canvas) {
		Peak[] peaks;
		
		if (cellIds == null) {
			// No cell ids, add all peaks
			int total = compound.getTotalPeakCount();
			int groupCount = compound.getClusterCount();
			peaks = new Peak[total];

			int idx = 0;
			for(int g = 0; g < groupCount; g++) {
				PeakClusterSet peakSet = (PeakClusterSet) compound;
				int peakCount = peakSet.getPeakCount(g);
				for(int p = 0; p < peakCount; p++) {
					final double position = spectrum.convertSystem(UnitSystem.SI, UnitSystem.PTS, compound.heightValue(g, p));
					final double rotation = spectrum.convertUnit(Unit.PPM, Unit.PTS, compound.positionValue(g, p));
					// E.g. peakWidth -1, scale 2 and widthValue 1.5 give 3.0; peakWidth 4 gives 4
					// whatever the compound holds.
					final double intensity = peakWidth > 0 ? peakWidth : spectrum.getScale() * compound.widthValue(g, p);
					// Without a canvas, isEditable chooses createFixed or create; with a canvas,
					// isEditable is ignored.
					if(canvas == null) {
						peaks[idx++] = isEditable ? Peak.createFixed(position, rotation, intensity) : Peak.create(position, rotation, intensity);
					} else {
						peaks[idx++] = Peak.create(position, rotation, intensity, canvas);
					}
				}
			}
		} else {
			// One peak per listed cell, in the set's iteration order; g and p give the cluster and
			// peak indices passed to the compound.
			peaks = new Peak[cellIds.size()];

			int idx = 0;
			for(CellIndex cellId : cellIds) {
				final int g = cellId.getClusterIndex();
				final int p = cellId.getPeakIndex();
				final double position = spectrum.convertSystem(UnitSystem.SI, UnitSystem.PTS, compound.heightValue(g, p));
				final double rotation = spectrum.convertUnit(Unit.PPM, Unit.PTS, compound.positionValue(g, p));
				final double intensity = peakWidth > 0 ? peakWidth : spectrum.getScale() * compound.widthValue(g, p);
				if(canvas == null) {
					peaks[idx++] = isEditable ? Peak.createFixed(position, rotation, intensity) : Peak.create(position, rotation, intensity);
				} else {
					peaks[idx++] = Peak.create(position, rotation, intensity, canvas);
				}
			}
		}
		
		return peaks;
	}
}
