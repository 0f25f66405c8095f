/*
 * Writes the simulator's info text in the spectrum area. With a region selected, extraInfoLine
 * sums the simulated line area of every spin system inside that region and normalizes it. Without
 * a region, showNoRegion writes either the adding-mode prompt or up to three lines on the selected
 * spin system, its selected definitions and their center. Each model change kind and spin-system
 * callback it listens to only requests a refresh, so the text is rebuilt from the current model.
 * Listeners are registered in the constructor and removed in dispose.
 */
package bratenia.ccma.jvalues.dragger;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.overlay.SpectrumAreaOverlayBase;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.spectrum.Spectrum;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinLinesCache;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.SortedSet;

/**
 * Text lines showing information about the simulation overlay.
 */
final class GraphInfoLines extends SpectrumAreaOverlayBase {
    /** Parent simulator */
    private final Simulator simulator;
    /**
     * Shared by addCenterLine, which sets its unit to the current x scale before each format.
     */
    private final PrecisionFormat formatter = new PrecisionFormat(Unit.PPM);
    private StateListener simulationListener = null;
    private SpinSystemListener clusterListener = null;

    /**
     * Create a new set of text lines displaying overlay info.
     * 
     * @param simulator The parent simulator instance
     */
    GraphInfoLines(final Simulator simulator) {
        super(simulator);
        // Fails with a NullPointerException on a null simulator.
        Preconditions.checkNotNull(simulator);
        this.simulator = simulator;

        this.registerListener();

        setSpectrumAreaMode(true);
    }

    @Override
    public void dispose() {
        // stop listening to events
        this.unregisterListener();
        super.dispose();
    }

    /**
     * Install listener for model properties.
     */
    private void registerListener() {
        SimulationOverlay model = this.simulator.getModel();

        // The change kinds cover what the text depends on: the x scale for the center line's
        // units, the magnet frequency for the area scale, and adding mode for switching to the
        // prompt.
        this.simulationListener = o -> this.requestRefresh();
        model.addListener(this.simulationListener,
                SimulationOverlay.ChangeKind.SIMULATION,
                SimulationOverlay.ChangeKind.SELECTED_SPINSYS,
                SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
                GraphSettings.ChangeKind.XSCALE,
                GraphSettings.ChangeKind.SPECTRUM,
                SimulationOverlay.ChangeKind.SIM_MAGNET_FREQ,
                SimulationOverlay.ChangeKind.ADDING_MODE_SS);

        // Any change to the spin systems in the line tracker refreshes the text; the
        // indices are ignored.
        this.clusterListener = new SpinSystemAdapter() {
            @Override
            public void spinSystemAdded(final int spinsys) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void spinSystemRemoved(final int spinsys) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void spinSystemChanged(final int spinsys) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void spinDefAdded(final int spinsys, final int spinDef) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void spinDefRemoved(final int spinsys, final int spinDef) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void protonsChanged(final int spinsys, final int spinDef) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void centerPpmChanged(final int spinsys, final int spinDef) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void widthSwChanged(final int spinsys, final int spinDef) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void couplingAdded(final int spinsys, final int spinDef1, final int spinDef2) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void couplingRemoved(final int spinsys, final int spinDef1, final int spinDef2) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void couplingChanged(final int spinsys, final int spinDef1, final int spinDef2) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void splitAdded(final int spinsys, final int spinDef, final int split) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void splitRemoved(final int spinsys, final int spinDef, final int split) {
                GraphInfoLines.this.requestRefresh();
            }

            @Override
            public void splitChanged(final int spinsys, final int spinDef, final int split) {
                GraphInfoLines.this.requestRefresh();
            }
        };
        // Registered with the line tracker, so edits to spin systems, definitions, couplings and
        // splits all refresh the text.
        model.getLineTracker().addPair(this.clusterListener);
    }

    /**
     * Removes both listeners added by registerListener; dispose calls it before the superclass
     * cleanup.
     */
    private void unregisterListener() {
        SimulationOverlay model = this.simulator.getModel();

        model.removeListener(this.simulationListener);
        model.getLineTracker().removePair(this.clusterListener);
    }

    @Override
    protected String extraInfoLine() {
        // Stays null unless a spin system, a spectrum configuration and a selected region in
        // points all exist.
        String result = null;

        SimulationOverlay model = this.simulator.getModel();
        SpinLinesCache spinLines = model.getSpinLinesCache();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        Spectrum2 config = model.getSpectrum();
        DoubleRange rng = model.selectedRegionIn(Unit.PTS);

        if ((spinSys != null) && (config != null) && (rng != null)) {

            // Sum the area for all spin definitions in all spin systems.
            double area = 0.0;
            // Loops over the systems held in the spin-lines cache, which supplies each system's
            // computed lines.
            for (int sysIndex = 0; sysIndex < spinLines.getSpinSystemCount(); sysIndex++) {
                Spectrum lines = spinLines.getLines(sysIndex);
                // Each system's lines are scaled by its intensity times the magnet frequency; for
                // example, intensity 0.5 at 400 gives a factor of 200 on every transition
                // intensity.
                double scale = spinSys.getIntensity(sysIndex) * config.getMagnetFrequency();
                // Each level is one spin definition, and all of its transitions share that level's
                // width.
                for (int defIndex = 0; defIndex < lines.getLevelCount(); defIndex++) {
                    int transitions = lines.getTransitionCount(defIndex);
                    double width = lines.getWidth(defIndex);

                    for (int var = 0; var < transitions; var++) {
                        // Each transition adds the area of a line with the scaled intensity, its
                        // energy as position and the level's width, taken between the region's
                        // lower and upper bounds.
                        area += RangeFactory.areaOf(scale * lines.getIntensity(defIndex, var),
                                lines.getEnergy(defIndex, var), width, rng.lowerValue()
                                        .doubleValue(), rng.upperValue().doubleValue());
                    }
                }
            }

            // Normalize the area.
            double ppmArea = area / config.getNormalization();
            // The normalized area is formatted by the inherited formatArea and placed into the
            // area message.
            result = SimulatorMessages.printf(SimulatorMessages.graphInfoLinesSumlineAreaText$,
                    this.formatArea(ppmArea));
        }
        return result;
    }

    @Override
    protected void showNoRegion() {
        SimulationOverlay model = this.simulator.getModel();

        if (model.isAddingMode()) {
            this.setLabel(SimulatorMessages.graphInfoLinesAddingModeText$, 0);
        }
        else {
            // Each helper writes at the index it receives and returns the next free one, so
            // skipped lines leave no gap. For example, one system with one selected definition
            // puts the definition line at 0 and the center line at 1.
            int index = 0;
            index = this.addSpinSystemLine(index);
            index = this.addSpinDefLines(index);
            this.addCenterLine(index);
        }
    }

    /**
     * Conditionally add the text for the spin system line.
     * 
     * @param index Index for the line to be added
     * 
     * @return the incremented index
     */
    private int addSpinSystemLine(final int index) {
        int lineIndex = index;
        SimulationOverlay model = this.simulator.getModel();
        Spectrum2 config = model.getSpectrum();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        int count = model.getSelectedSpinDefs().size();

        // Nothing is written when no definitions are selected, even if a spin system is selected.
        if ((config != null) && (spinSys != null) && (count > 0)) {
            // The system line appears only when there are several spin systems and one of them is
            // selected.
            if ((spinSys.getSpinSystemCount() > 1) && (model.getSelectedSpinSystemIndex() >= 0)) {
                this.setLabel(SimulatorMessages.printf(SimulatorMessages.graphInfoLinesSpinSystemText$,
                        model.getSelectedSpinSystemIndex()), lineIndex++);
            }
        }
        return lineIndex;
    }

    /**
     * Conditionally add text for the spin definitions line.
     * 
     * @param index Index for the line to be added
     * 
     * @return the incremented index
     */
    private int addSpinDefLines(final int index) {
        int lineIndex = index;

        SimulationOverlay model = this.simulator.getModel();
        Spectrum2 config = model.getSpectrum();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        SortedSet<Integer> spinDefs = model.getSelectedSpinDefs();
        int count = spinDefs.size();

        if ((config != null) && (spinSys != null) && (count > 0)) {
            if (count > 0) {
                String spinDefText = null;
                // A single selection names the definition by index, so {2} gives definition 2;
                // several selections give their count, so {1, 4, 5} gives 3.
                if (count == 1) {
                    spinDefText = SimulatorMessages.printf(SimulatorMessages.singular(SimulatorMessages.graphInfoLinesSpinDefsText$),
                            spinDefs.first());
                }
                else if (count > 1) {
                    spinDefText = SimulatorMessages.printf(SimulatorMessages.plural(SimulatorMessages.graphInfoLinesSpinDefsText$),
                            count);
                }
                this.setLabel(spinDefText, lineIndex++);
            }
        }
        return lineIndex;
    }

    /**
     * Conditionally add text for the center position line.
     * 
     * @param index Index for the line to be added
     * 
     * @return the incremented index
     */
    private int addCenterLine(final int index) {
        int lineIndex = index;
        SimulationOverlay model = this.simulator.getModel();
        Spectrum2 config = model.getSpectrum();
        BoundedSpinSystemCollection spinSys = model.getSpinSystem();
        int sysIndex = model.getSelectedSpinSystemIndex();
        SortedSet<Integer> spinDefs = model.getSelectedSpinDefs();
        int count = spinDefs.size();

        if ((config != null) && (spinSys != null) && (count > 0)) {
            double ppmCenter = 0.0;
            // One selected definition uses its own center; several use the midpoint between their
            // lowest and highest centers.
            if (count == 1) {
                ppmCenter = spinSys.getCenterPpm(sysIndex, spinDefs.first());
            }
            else {
                // Starting max at the most negative finite double and min at the largest lets the
                // first center replace both bounds.
                double max = -Double.MAX_VALUE;
                double min = Double.MAX_VALUE;
                for (Integer num : spinDefs) {
                    double value = spinSys.getCenterPpm(sysIndex, num);
                    max = Math.max(max, value);
                    min = Math.min(min, value);
                }
                // Takes the midpoint of the range; for example, centers 1.0 and 3.2 give 3.2 - 1.1
                // = 2.1 ppm.
                ppmCenter = max - (max - min) / 2;
            }

            // The formatter's precision is set for the current x scale before the center is
            // formatted.
            this.formatter.setValue(model.getXScale());
            // The center is converted from ppm to the current x-scale unit, whose symbol is
            // printed after the number.
            double displayCenter = config.convert(Unit.PPM, model.getXScale(), ppmCenter);
            // The singular or plural center text is chosen by whether more than one definition is
            // selected.
            this.setLabel(
                    SimulatorMessages.printf(
                            SimulatorMessages.pluralize(SimulatorMessages.graphInfoLinesCenterText$,
                                    count > 1), this.formatter.format(displayCenter), model
                                    .getXScale().getSymbol()), lineIndex++);
        }
        return lineIndex;
    }
}
