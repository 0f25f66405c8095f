/*
 * Exports the spectrum open in the overlay-lines tab as a JCAMP-DX text file. run takes the tab's
 * lock under the class name as token, asks for a save path and an overwrite confirmation, then
 * calls exportToFile, which opens a UTF-8 writer and hands it to writeJcamp. writeJcamp writes
 * labelled header lines, then the intensities scaled to integers and packed into short lines that
 * each start with an x ordinate, and ends with an END line. A failed write is logged, marks the
 * task cancelled and shows a warning, and the lock and progress dialog are released in finally.
 */
package bratenia.ccma.batch;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

public final class JcampExporter extends BackgroundTask
{
    private static final String LINE_SEPARATOR = "\r\n";

    private final ProcessorModule context;

    public JcampExporter(ProcessorModule context)
    {
        super(false, false);

        // preconditions
        Preconditions.checkNotNull(context.getOverlayLinesTab().getDocumentLocation());
        Preconditions.checkNotNull(context.getOverlayLinesTab().getSpectrum());

        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        FxThread.assertThread(false);

        final OverlayLinesTab lock = context.getOverlayLinesTab();
        // Starting from EMPTY lets the finally block close the handle even when no dialog was ever
        // created.
        ProgressHandle progressDialog = ProgressHandle.EMPTY;
        final String token = getClass().getName();

        try
        {
            // Requested inside the try, so the finally block releases the token even when a later
            // step throws.
            lock.requestLock(token);

            // create the output location
            Path outputFile = createOutputPath();
            // Cancelling here also skips the overwrite prompt, because that test checks
            // isCancelled first and so never receives a null path.
            if (outputFile == null)
                setCancelled(true);

            // confirm overwrite if needed
            if (!isCancelled() && !FileUtils.confirmOverwrite(outputFile, context.getWindow()))
                setCancelled(true);

            if (!isCancelled())
            {
                // delay dialog to prevent flicker
                progressDialog = ProgressHandle.create(Messages.exportJCampDelayDialogText$, context.getWindow());

                // exportToFile returns false instead of throwing, so a failed write reaches the
                // warning branch.
                if (exportToFile(outputFile))
                {
                    progressDialog.close();
                    context.getStatusBar().setMessage(Messages.exportJCampStatusBarMsg$);
                }
                else
                {
                    setCancelled(true);
                    progressDialog.close();

                    MessageDialog.showMessage(context.getWindow(),
                                              Messages.exportJCampFailureDialogText$,
                                              Messages.exportJCampFailureDialogTitle$,
                                              MessageDialog.warningIcon,
                                              true);
                }
            }
        } finally
        {
            // release the locks
            lock.releaseLock(token);
            // Closes the handle again after the explicit closes above, covering paths where an
            // exception skipped them.
            progressDialog.close();
        }
    }

    /**
     * Suggests a name built from the document's file name, with characters replaced by underscores
     * and the extension swapped through FileUtils.replaceExtension. It returns whatever path the
     * save dialog yields, and run treats a null result as cancelled.
     */
    private Path createOutputPath()
    {
        final String suggestedName =
            FileUtils.replaceExtension(FileUtils.replaceChars(FileUtils.getFileName(context.getOverlayLinesTab()
                                                                                    .getDocumentLocation()
                                                                                    .getPath()).toString(), '_'),
                                        ".jdx", FileType.CNX.getExtension());

        FileDialog chooser = new FileDialog(context.getDefaultDirectory(), suggestedName);
        chooser.setTitle(Messages.exportJCampFileChooserTitle$);

        return chooser.chooseSaveFile(context.getWindow());
    }

    private boolean exportToFile(Path jcampFile)
    {
        Preconditions.checkNotNull(jcampFile);

        final Spectrum2 mainSpectrum = context.getOverlayLinesTab().getSpectrum();
        Preconditions.checkNotNull(mainSpectrum);

        final DocumentState.DocumentLocation docLoc = context.getOverlayLinesTab().getDocumentLocation();
        Preconditions.checkNotNull(docLoc);

        boolean isSuccess = true;

        // The catch takes any Throwable, including checked IO errors that writeJcamp rethrows
        // through SneakyThrows; try-with-resources closes the writer before the result is
        // returned.
        try (final Writer writer = Files.newBufferedWriter(jcampFile, StandardCharsets.UTF_8))
        { writeJcamp(writer, mainSpectrum, docLoc.getPath()); }
        catch (Throwable ex)
        {
            Log.printThrowable(ex);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Writes the specified {@code Spectrum2} to the specified {@code Writer} in JCAMP format, with the <code>spectrumFile</code> use
     * as the title.
     *
     * @param writer        the {@code Writer} to write the {@code Spectrum2} to
     * @param spectrum      the {@code Spectrum2} to write to the {@code Writer}
     * @param spectrumFile  the file of the spectrum; used to derive the JCAMP title
     */
    @SneakyThrows
    public static void writeJcamp(final Writer writer,
                                  final Spectrum2 spectrum,
                                  final Path spectrumFile)
    {
        Preconditions.checkNotNull(writer);
        Preconditions.checkNotNull(spectrum);

        // Loads the data on demand, so a spectrum not yet read in can still be exported.
        if (spectrum.getData() == null)
            spectrum.load(false, true);

        final double[] yValues = spectrum.getData();
        final int pointCount = yValues.length;

        // x range
        final double startX = spectrum.convert(Unit.PTS, Unit.HZ, 0.0);
        final double endX   = spectrum.convert(Unit.PTS, Unit.HZ, pointCount - 1);
        final double deltaX = (endX - startX) / (pointCount - 1);

        // y range
        final DoubleRange range = PeakMath.computeMinMax(yValues, -1, -1);

        // calibration
        final CalibrationPeak calib = spectrum.getCalibration();

        // yfactor
        final double yFactor = Math.max(Math.abs(range.lowerValue().doubleValue()),
                                        Math.abs(range.upperValue().doubleValue())) / 262144.0;
        // xfactor
        final double xFactor = spectrum.getSweepWidth() / pointCount;

        // get the title--this is just the file name with the extension
        // removed
        final String title = FileUtils.removeExtension(FileUtils.getFileName(spectrumFile)).toString();

        // write the header
        writeHeaderLine(writer, "TITLE", title);
        // Each header is written as ##NAME= value followed by CRLF, so this line reads ##JCAMP-DX=
        // 5.01 $$ and then the build description.
        writeHeaderLine(writer, "JCAMP-DX", "5.01 $$ " + BuildInfo.getFullDescription());
        writeHeaderLine(writer, "DATA TYPE", "NMR SPECTRUM");
        writeHeaderLine(writer, "DATA CLASS", "XYDATA");
        writeHeaderLine(writer, "ORIGIN", "Bratenia NMR Spectrum File: " + title);
        writeHeaderLine(writer, "OWNER", "n/a");
        writeHeaderLine(writer, ".OBSERVE FREQUENCY", "" + spectrum.getObserveFrequency());
        writeHeaderLine(writer, ".OBSERVE NUCLEUS", "^1H");
        writeHeaderLine(writer, "XUNITS", "HZ");
        writeHeaderLine(writer, "YUNITS", "ARBITRARY UNITS");
        writeHeaderLine(writer, "FIRSTX", "" + startX);
        writeHeaderLine(writer, "LASTX", "" + endX);
        writeHeaderLine(writer, "XFACTOR", "" + xFactor);
        writeHeaderLine(writer, "YFACTOR", "" + yFactor);
        // MAXY and MINY are the raw extremes rounded outward, not divided by yFactor, and FIRSTY
        // is likewise the raw first value.
        writeHeaderLine(writer, "MAXY", "" + (long) Math.ceil(range.upperValue().doubleValue()));
        writeHeaderLine(writer, "MINY", "" + (long) Math.floor(range.lowerValue().doubleValue()));
        writeHeaderLine(writer, "FIRSTY", "" + yValues[0]);
        writeHeaderLine(writer, "DELTAX", "" + deltaX);
        writeHeaderLine(writer, "NPOINTS", "" + pointCount);
        RefCsi ref = calib.getPhase();
        // An external reference is named Unknown; otherwise the reference's own name is used. The
        // tuple holds the type, the name, the solvent position and the converted shift reference.
        String refType = ref.isExternal() ? "EXTERNAL" : "INTERNAL";
        String refName = ref.isExternal() ? "Unknown" : ref.getName();
        double solventRef = calib.getPosition();
        double shiftRef = ref.convert(spectrum.getSpectrometerFrequency());
        writeHeaderLine(writer, ".SOLVENT REFERENCE", "" + solventRef);
        writeHeaderLine(writer, ".SHIFT REFERENCE",
                        "(" + refType + ", " +
                        refName + ", " + solventRef + ", " + shiftRef + ")");
        writeHeaderLine(writer, "XYDATA", "(X++(Y..Y))");

        int index;
        java.lang.StringBuffer sb = new java.lang.StringBuffer(80);
        final int MAX_LINE_LEN = 80;
        // The x ordinate is the start frequency in xFactor units, truncated toward zero, and a
        // line starting at point index i is labelled FIRST_X_PAIR - i. With startX 5000 and
        // xFactor 2, a line beginning at point 10 is labelled 2490.
        final int FIRST_X_PAIR = (int) (startX / xFactor);

        // write the xy values
        for (index = 0; index < yValues.length; ++index)
        {
            // An empty buffer means a new line, and every line starts with its x ordinate.
            if (sb.length() == 0)
                sb.append(Integer.toString(FIRST_X_PAIR - index));

            String yString = " " + (int) (yValues[index] / yFactor);
            // Flushes when adding this value plus CRLF would reach 80 characters, so every written
            // line, CRLF included, stays below 80.
            if (sb.length() + yString.length() + LINE_SEPARATOR.length() >= MAX_LINE_LEN)
            {
                // flush what is in the buffer
                sb.append(LINE_SEPARATOR);
                writer.write(sb.toString());
                sb.setLength(0);
                // Stepping back makes the loop retry the same point, which then opens the next
                // line right after its x ordinate.
                --index; // we didnt write our point
            } else
                sb.append(yString); // add the string to the buffer
        }

        // any left overs
        if (sb.length() != 0)
        {
            // Writes the partly filled last line, if there is one, with its CRLF.
            sb.append(LINE_SEPARATOR);
            writer.write(sb.toString());
        }

        // write the ending stuff
        writeHeaderLine(writer, "END", "");
    }

    /**
     * Writes ##, the upper-cased name, = and a space, then the value and CRLF; the END call with
     * an empty value therefore writes ##END= followed by a trailing space.
     */
    @SneakyThrows
    private static void writeHeaderLine(final Writer writer, final String name, final String value)
    {
        Preconditions.checkArgument(!StringUtils2.isBlank(name));
        Preconditions.checkNotNull(value);
        Preconditions.checkNotNull(writer);

        writer.write("##");
        writer.write(name.toUpperCase());
        writer.write('=');
        writer.write(' ');
        writer.write(value);
        writer.write(LINE_SEPARATOR);
    }
}
