package bratenia.ccma.simulation.reader;

import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.core.io.simulation.model.SimulationRoot;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.spectrum.Spectrum;
import bratenia.utils.expression.Expression;
import bratenia.utils.log.Log;
import bratenia.utils.persist.Persister;

import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads a simulation file into a spin system collection and renders it into a Compound with one
 * peak group per spin definition of each spin system. Lenient parsing is turned on in the
 * constructor.
 */
public final class SpectrumReader extends Persister<BoundedSpinSystemCollection> {
    public SpectrumReader() { super(SimulationRoot.class); setLenient(true); }
    
    private static final class PeakComparator implements Comparator {
        // we compare peak values for the purpose of *sorting* a list of peak values, not
        // testing equality. therefore, we need to define an ordering up front, but can use
        // any judgement we choose to break ties. (why? because we are trying to establish a 
        // consistent ordering, not test for equality). 
        public int comparePeaks(Peak pk1, Peak pk2) {
            // Orders by descending position, then ascending width, then ascending intensity. Peaks with
            // equal position and width therefore end up adjacent, which the merge pass below relies on.
            if(pk1.position > pk2.position)   return -1;
            if(pk1.position < pk2.position)   return 1;
            if(pk1.width < pk2.width)   return -1;
            if(pk1.width > pk2.width)   return 1;
            if(pk1.intensity < pk2.intensity)   return -1;
            if(pk1.intensity > pk2.intensity)   return 1;
            return 0;
        }
        public int compare(Object arg0, Object arg1) {  return comparePeaks((Peak) arg0, (Peak) arg1);   }        
    }
    
    //
    // returns a Compound built from the simulation stored in the given file.
    // will return null if the simulation fails to load or its peaks don't merge as expected.
    //
    public final Compound readSpectrum(final Path filepath, final Spectrum2 spectrum) {
        if(filepath == null)    throw new IllegalArgumentException();

        // load the simulation from the XML file
        final BoundedSpinSystemCollection simulation = this.readFile(filepath);
        if(simulation == null) return null;
        
        final int numSS = simulation.getSpinSystemCount();
        // Holds one array per spin system, with one entry per spin definition giving its proton
        // count. That count is the number of equal-position peaks expected to merge into each
        // line.
        final List<int[]> numExpectedSplitsTracker = Lists.newArrayList();
        List<List<Peak[]>> spectrumData01 = Lists.newArrayList();
        
        for(int i = 0; i < numSS; ++i){
            final Spectrum ss = simulation.computeSpectrum(i, spectrum);
            final int numSdefs = simulation.getSpinDefinitionCount(i);
            
            final int[] cxspec = new int[numSdefs]; // how many peaks we should see for each spin def, for this subsystem
            numExpectedSplitsTracker.add(cxspec);

            List<Peak[]> spectrumData00 = Lists.newArrayList(); // parsed spectrum data for each spin definition
            for(int j = 0; j < numSdefs; ++j) {
                final List<Peak> ssData = Lists.newArrayList();
                // Each proton of the spin definition contributes its own transitions. Identical
                // protons yield duplicate peaks, which are merged later.
                int[] idx = simulation.getProtonIndices(i, new int[]{j});
                cxspec[j] = idx.length;
                for (final int idx1 : idx) {
                    final int numPeaks = ss.getTransitionCount(idx1);
                    final double width = ss.getWidth(idx1);

                    for (int z = 0; z < numPeaks; ++z) {
                        ssData.add(Peak.create(ss.getIntensity(idx1, z), ss.getEnergy(idx1, z), width));
                    }
                }

                final Peak[] spArray = ssData.toArray(new Peak[] {});
                Arrays.sort(spArray, new PeakComparator());
                spectrumData00.add(spArray);
            }
            spectrumData01.add(spectrumData00);
        }

        boolean mismatchFound = false;
        // Merge pass over each sorted array. A run of peaks sharing position and width collapses into
        // its first slot with summed intensity, and the other slots become null. Every run must be
        // exactly as long as the proton count. For example, 3 protons giving 3 identical peaks of
        // intensity 0.2 become one peak of 0.6.
        for(int i = 0; i < spectrumData01.size() && !mismatchFound; ++i) {
            final List<Peak[]> ssvals = spectrumData01.get(i);
            final int numSDEFInSS = ssvals.size();
            for(int j = 0; j < numSDEFInSS && !mismatchFound; ++j){
                int numSplits = 1;
                final Peak[] cSplitVals = ssvals.get(j);

                Peak last = null;
                int splitPeakID = -1;
                final int expectedNumSplits = numExpectedSplitsTracker.get(i)[j];

                for(int k = 0; k < cSplitVals.length && !mismatchFound; k++){
                    final Peak cp = cSplitVals[k];
                    if(splitPeakID < 0) {
                        last = cp;
                        splitPeakID = k;
                    }
                    else{
                        // Exact floating-point equality is used, so peaks that differ only by
                        // rounding are not merged and the run count will not match.
                        if((last.position == cp.position) && (last.width == cp.width)){
                            // split
                            numSplits++;
                            final Peak newpk2 = Peak.create(last.intensity + cp.intensity, last.position, last.width);
                            cSplitVals[k] = null;
                            cSplitVals[splitPeakID] = newpk2;
                            last = newpk2;
                        }
                        else{

                            // The run that just ended is checked before a new run starts at cp.
                            if(expectedNumSplits != numSplits){
                                Log.logObject("Expected " + expectedNumSplits + " merged peaks but found " + numSplits + " in SD " + j + " at " + spectrum.convert(Unit.PTS, Unit.PPM, last.position) + " ppm in SS " + i) ;
                                mismatchFound = true;
                            }
                            // no split for this part.
                            numSplits = 1;
                            last = cp;
                            splitPeakID = k;
                        }
                    }
                }

                // The final run of the array has no following peak to close it, so it is checked
                // here. An empty array leaves numSplits at 1 and last null; this check fails
                // whenever the expected count is not 1.
                if(expectedNumSplits != numSplits){
                    Log.logObject("Expected " + expectedNumSplits + " merged peaks but found " + numSplits + " in SD " + j + " at " + (last == null ? "-" : spectrum.convert(Unit.PTS, Unit.PPM, last.position)) + " ppm in SS " + i);
                    mismatchFound = true;
                    break;
                }
            }
        }

        // Any mismatch in any spin definition discards the whole compound rather than returning
        // partial groups.
        if(mismatchFound) {
            return null;
        }


        final Compound main = new Compound();
        main.setSampleName(spectrum.getSampleName());
        // made at the spectrum's frequency, as the import expects
        main.setScore(spectrum.getFrequency());
        main.setSpectrum(spectrum);

        // create a compound group for each spin def in each spin system. populate
        // them with the rendered peak data that this compound requires.

        for(int i = 0; i < spectrumData01.size(); ++i) {
            final double ssIntensity = simulation.getIntensity(i);
            final List<Peak[]> ssvals = spectrumData01.get(i);
            for(int j = 0; j < ssvals.size(); ++j) {
                final Peak[] spArr = ssvals.get(j);

                // A group is only created for a non-empty array, so group indices do not line up
                // one to one with spin definitions.
                if(spArr.length <= 0)   continue;

                final int groupID = main.getGroupCount();
                main.addGroup();

                for(final Peak xpk : spArr) {

                    // skip peaks merged into another one and peaks without positive intensity
                    if(xpk == null || xpk.intensity <= 0)    continue;

                    // Intensity is scaled by the spin system's scaling factor. Position is
                    // converted from points to ppm, and width from points to standard widths.
                    final double mInt = ssIntensity * xpk.intensity;
                    final double mPpm = spectrum.convert(Unit.PTS, Unit.PPM, xpk.position);
                    final double mWdt = xpk.width / spectrum.getPpsw();

                    main.addPeak(groupID, Expression.parse(Double.toString(mPpm)), Expression.parse(Double.toString(mInt)), Expression.parse(Double.toString(mWdt)));
                }
            }
        }

        return main;
    }
}
