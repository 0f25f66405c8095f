/*
 * Writes a copy of the loaded CNX spectrum with the simulated spin-system lines subtracted. run
 * has three guarded stages, each skipped once the task is cancelled. First it finds the single
 * source file and checks that a spin system exists. Then it asks for an output path. Finally it
 * reads the CNX, rewrites its spectrum and saves it, while holding the model's lock and showing a
 * progress dialog. buildSubtractionLine weights each spin system's cached lines by its intensity,
 * subtracts them point by point and stores the result back as FID point data.
 */
package bratenia.ccma.simulator.action.model.export;

import bratenia.ccma.peak.model.IsotopePeakList;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.config.PointData;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinLinesCache;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.math.Complex;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;

/**
 * Exports the subtraction line of a simulation loaded from a CNX file.
 */
public final class ExportSubtractionTask extends BackgroundTask
{
    private final Simulator simulator;

    /**
     * Create a new task.
     */
    public ExportSubtractionTask(final Simulator simulator)
    {
        super(false, false);
        Preconditions.checkNotNull(simulator);
        this.simulator = simulator;
    }

    @Override
    public void run()
    {
        super.run();

        final SimulationOverlay model = this.simulator.getModel();

        Path input = null;
        Path output = null;

        if (!isCancelled())
        {
            final OverlayStore store = model.getOverlayStore();
            // Only a store with exactly one entry yields an input path. Any other size leaves
            // input null, and the next check cancels the task.
            if (store.size() == 1)
            {
                // for CNX file, should be one fileline
                input = store.getPath(store.ids().first());
            }

            // One check covers both a missing source file and a missing simulation, so neither
            // reaches the file dialog.
            if (input == null || model.getSpinSystem() == null)
            {
                setCancelled(true);
            }
        }

        if (!isCancelled())
        {
            // A null path means the dialog was dismissed, which cancels the remaining stage.
            output = chooseExportPath();
            if (output == null)
            {
                setCancelled(true);
            }
        }

        if (!isCancelled())
        {
            // The lock is taken only after the dialog closes. The finally block closes the
            // progress dialog and releases the lock under the same key, even when reading,
            // building or writing throws.
            model.requestLock(getClass().getSimpleName());
            final ProgressHandle progress = ProgressHandle.create("Exporting...", this.simulator.getFrame());
            try
            {
                CnxFile cnx = CnxFiles.readCnx(input);
                buildSubtractionLine(cnx);
                CnxFiles.writeCnx(output, cnx);
            }
            finally
            {
                progress.close();
                model.releaseLock(getClass().getSimpleName());
            }
        }
    }

    /**
     * Build the subtraction line.
     */
    private void buildSubtractionLine(CnxFile cnx)
    {
        Preconditions.checkNotNull(cnx);
        final SimulationOverlay model = this.simulator.getModel();

        final BoundedSpinSystemCollection spinSystem = model.getSpinSystem();

        final SpinLinesCache lines = model.getSpinLinesCache();
        // The loop count comes from the lines cache, while intensities are looked up in the spin
        // system by the same index s.
        final int numberOfSpinSystems = lines.getSpinSystemCount();
 
        final Spectrum2 spectrum = new Spectrum2(cnx.getSpectrum());
        spectrum.configure(false, true);

        final Map intensityMap = Maps.newHashMap();
        for (int s = 0; s < numberOfSpinSystems; s++)
        {
            // Each spin system's standardized intensity is turned into data points of the spectrum, so
            // the simulated lines match the spectrum they are subtracted from. For example, intensity
            // 2.0 with 0.5 points per standardized unit gives 1.0.
            intensityMap.put(lines.getLines(s), Double.valueOf(spinSystem.getIntensity(s) * spectrum.getPtsPerSi()));
        }

        // subtract the simulated lines from the spectrum, then convert the result back to a FID
        final LineView peakList = new IsotopePeakList(intensityMap, (GraphCanvas) null);

        // Each point i has the simulated line height at the same index subtracted. For example,
        // 5.0 minus 1.5 leaves 3.5, and the whole array is then turned into a FID.
        final double[] values = spectrum.getValues();
        for (int i = 0; i < values.length; i++)
        {
            values[i] = values[i] - peakList.getY(i);
        }

        final Complex[] fid = FidUtils.fidFromSignal(values);
        cnx.getSpectrum().setPointData(PointData.fromPoints(fid));

        // The effect history is set to null, so the written spectrum carries none of the source's
        // recorded effects.
        cnx.getSpectrum().setEffectHistory((EffectHistory)null);
    }

    /**
     * Choose the file to export to.
     *
     * @return {@link Path} file to export to, <code>null</code> if not chosen.
     */
    private Path chooseExportPath()
    {
        // The suggested name is built from the simulation file's own name, passed through
        // replaceChar with '_' and then given the CNX extension.
        final Path path = this.simulator.getModel().getFile().getPath().getFileName();
        final String file = FileUtils.replaceChar(path.toString(), '_');
        final String defaultName = FileUtils.ensureExtension(file, FileType.CNX.getExtension(), FileType.XSS.getExtension());
        final FileDialog handle = new FileDialog(this.simulator.getDefaultDirectory(), defaultName);
        handle.setTitle("Export Subtraction Line");
        // Returns null when no file is chosen, which run turns into cancellation.
        return handle.chooseSaveFile(this.simulator.getFrame());
    }
}
