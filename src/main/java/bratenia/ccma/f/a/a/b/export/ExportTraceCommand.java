package bratenia.ccma.f.a.a.b.export;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.batch.ExportOptions;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.math.Complex;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * <p>
 * Exports a trace to a file. If no output path is given, an
 * {@link ExportTraceDialog} is shown to let the user choose the output file's
 * path. If the path corresponds to an existing file, the file will be
 * overwritten.
 * </p>
 *
 *
 */
public final class ExportTraceCommand extends BackgroundTask
{
    /**
     * Static, so the last used path is shared by every export and seeds the next dialog.
     */
    private static Path lastExportPath;

    private final ProcessorModule workspace;
    private Path outputPath;
    private boolean exportFid;
    private ExportOptions format;
    private Spectrum2 spectrum;

    /**
     * <p>
     * Initializes a new instance of {@link ExportTraceCommand}.
     * </p>
     *
     * @param workspace the involved {@link ProcessorModule}.
     * @throws IllegalArgumentException if {@code workspace} is {@code null}
     */
    public ExportTraceCommand(ProcessorModule workspace, Spectrum2 spectrum, Path outputPath, boolean exportFid, ExportOptions format)
    {
        super(false, false);
        if (workspace == null) {
            throw new IllegalArgumentException();
        }
        this.workspace  = workspace;
        this.exportFid  = exportFid;
        this.outputPath = outputPath;
        this.format     = format;
        this.spectrum   = spectrum;
    }

    /**
     * <p>
     * Exports the trace to a file.
     * </p>
     *
     * @see bratenia.utils.fxthread.BackgroundTask#run()
     */
    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(false);

        final String taskName = this.getClass().getName();
        // Marks the document busy; the finally block ends the task on every path, including
        // errors.
        workspace.getOverlayLinesTab().beginTask(taskName);
        try {
            // If outputPath not specified prompt the user for the output path
            if (outputPath == null) {
                // Use the currently displayed spectrum
                spectrum = workspace.getOverlayLinesTab().getSpectrum();

                // Show the dialog
                final ButtonDialog<Path> dlg = new ExportTraceDialog(workspace.getWindow(), lastExportPath).show();
                // A cancelled dialog leaves the path null, so nothing is written.
                if (!dlg.isCancelled()) {
                    outputPath = dlg.getResult();
                }
            }

            if (outputPath != null) {
                // Store the path for future reference
                lastExportPath = outputPath;

                BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8);

                if (exportFid) {

                    /*
                     * WRITE FID TO DISK
                     */
                    Log.logObject("writting FID");
                    double[] signal = spectrum.getData();
                    assert signal != null && signal.length > 0;
                    // The FID is derived from the spectrum data; the text form writes one "real
                    // imaginary" pair per line.
                    Complex[] fid = FidUtils.fidFromSignal(signal);
                    if(format.getFormat() == ExportOptions.ExportFormat.BINARY){
                        /*Write as binary*/
                        ArrayMath.writeIntervals(fid, outputPath);
                    } else{
                        
                        //write as text
                        int numElements = fid.length;
                        
                        for (int i = 0; i < numElements; i++) {
                            writer.write(fid[i].getReal() + " " + fid[i].getImaginary() + "\n");
                        }
                    }
                } else {
                    /*
                     * WRITE THE TRACE TO DISK
                     */
                    double[] signal = spectrum.getData().clone();

                    // Scale the y axis to the user's selection
                    if (format.getIntensityMode() == ExportOptions.IntensityMode.STD) {
                        double scaleFactor = spectrum.getPtsPerSi();
                        Log.logObject("scaling the y axis by " + scaleFactor);
                        // STD mode divides by the spectrum's points per standardized intensity, for
                        // example a value of 10 with a factor of 2 is written as 5.
                        ArrayMath.scale(signal, 1d / scaleFactor);
                    }

                    // Generate the x axis values
                    double[] xAxis = new double[signal.length];
                    switch (format.getAxisUnit())
                    {
                    case PPM:
                        for (int i = 0; i < xAxis.length; i++) {
                            xAxis[i] = spectrum.convertAxis(Unit.PTS, Unit.PPM, i);
                        }
                        break;
                    case PTS:
                        for (int i = 0; i < xAxis.length; i++) {
                            xAxis[i] = i;
                        }
                        break;
                    case HZ:
                        for (int i = 0; i < xAxis.length; i++) {
                            xAxis[i] = spectrum.convertAxis(Unit.PTS, Unit.HZ, i);
                        }
                        break;
                    // An unlisted unit leaves every x value at zero.
                    default:
                        break;
                    }

                    switch (format.getFormat())
                    {
                    case BINARY:
                        Log.logObject("Export type is binary ");
                        // The x axis is written first and the signal second; the two calls differ
                        // only in the last flag.
                        ArrayMath.writeBinary(xAxis, outputPath, true, false);
                        ArrayMath.writeBinary(signal, outputPath, true, true);
                        break;

                    case CSV:
                        String delimiter = ",";
                        for (int i = 0; i < signal.length; i++) {
                            writer.write(xAxis[i] + delimiter + signal[i] + "\n");
                        }
                        break;
                    case TSV:
                        delimiter = "\t";
                        for (int i = 0; i < signal.length; i++) {
                            writer.write(xAxis[i] + delimiter + signal[i] + "\n");
                        }
                        break;

                    default:
                        delimiter = " ";
                        for (int i = 0; i < signal.length; i++) {
                            writer.write(xAxis[i] + delimiter + signal[i] + "\n");
                        }
                        break;
                    }
                }
                writer.close();
            }
        } catch (Throwable e) {
            Log.logObjectWithThrowable("Encountered an error", e);
        } finally {
            workspace.getOverlayLinesTab().endTask(taskName);
        }
    }

    /**
     * <p>
     * A {@link ButtonDialog} to export trace to a file. Asks the user for the
     * path of the file to save the trace to.
     * </p>
     *
     *
     */
    private class ExportTraceDialog extends ButtonDialog<Path>
    {
        /**
         * Initial path shown by the file chooser; may be null before the first export.
         */
        private final Path path;

        private FileField fileField;

        /**
         * <p>
         * Initializes a new instance of {@link ExportTraceDialog}.
         * </p>
         *
         * @param window the parent {@link Window}.
         * @param path the initial path of the file chooser.
         */
        public ExportTraceDialog(Window window, Path path)
        {
            super(window, Messages.exportTraceDialogTitle$, null, false, true);
            this.path = path;
        }

        @Override
        protected Region buildContent()
        {
            FileDialog fileChooser = new FileDialog(workspace.getDefaultDirectory());
            fileChooser.setTitle(Messages.exportTraceFileChooserTitle$);
            fileChooser.setInitialPath(path);

            fileField = new FileField(
                    Messages.exportTraceFileLabelText$,
                    fileChooser,
                    FileField.ChooserMode.FILE_SAVE);

            StackPane root = new StackPane(fileField);
            root.setPadding(new Insets(UiScale.scale(1.0)));

            // Initialize the dialog's logic
            attachListeners();
            // Sets the OK button's starting state: disabled until a path is selected.
            updateOkState();

            return root;
        }

        @Override
        protected void cleanup()
        {
            super.cleanup();
            // Clears the file field's handler when the dialog is cleaned up.
            detachListeners();
        }

        /**
         * <p>
         * Intializes this dialog's logic.
         * </p>
         */
        private void attachListeners()
        {
            // Each file field action re-checks whether OK may be enabled.
            fileField.setActionHandler(event -> updateOkState());
        }

        private void detachListeners()
        {
            fileField.setActionHandler(null);
        }

        @Override
        protected void onButtonPressed(ButtonBase button)
        {
            if (button == getOkButton()) {
                setResult(fileField.getSelectedPath());
                // close(false) marks the dialog as not cancelled so the run method reads the
                // result; any other button closes it as cancelled.
                close(false);
            } else {
                close(true);
            }
        }

        /**
         * <p>
         * Enables the OK button only when a path is selected.
         * </p>
         */
        private void updateOkState()
        {
            getOkButton().setDisable(fileField.getSelectedPath() == null);
        }
    }
}
