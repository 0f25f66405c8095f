package bratenia.ccma.fit.ops;

import bratenia.ccma.application.activation.Activation;
import bratenia.utils.CpuCount;

/**
 * Loop counts for automatic fitting. The snapping and Monte Carlo counts start from the
 * preferences, and refinement starts at 2.
 */
public class AutoFitSettings {
    private int defaultSnappingLoops;
    private int defaultMonteCarloLoops;
    private int defaultRefineLoops;
    private int snappingLoops;
    private int monteCarloLoops;
    private int refineLoops;
    /** The number of processors a batch auto-fit runs on in parallel. */
    private int cpuCount;
    
    
    public AutoFitSettings() {
        this.defaultSnappingLoops = bratenia.ccma.application.prefs.Prefs.getInt("profiler.autofit.snappingloops");
        this.defaultMonteCarloLoops = bratenia.ccma.application.prefs.Prefs.getInt("profiler.autofit.montecarloloops");
        // This refinement default is fixed in code; there is no preference for it.
        this.defaultRefineLoops  = 2;
        this.monteCarloLoops = defaultMonteCarloLoops;
        this.snappingLoops = defaultSnappingLoops;
        this.refineLoops = defaultRefineLoops;
        // As many processors as the hardware has and the licence allows.
        this.cpuCount = Math.min(Activation.getInstance().getSeatCount(), CpuCount.getProcessorCount());
    }

    public int getSnappingLoops() {
        return snappingLoops;
    }

    public void setSnappingLoops(int snappingLoops) {
        this.snappingLoops = snappingLoops;
    }

    public int getMonteCarloLoops() {
        return monteCarloLoops;
    }

    public void setMonteCarloLoops(int monteCarloLoops) {
        this.monteCarloLoops = monteCarloLoops;
    }

    public int getRefineLoops() {
        return refineLoops;
    }

    public void setRefineLoops(int refineLoops) {
        this.refineLoops = refineLoops;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

}
