/*
 * Checks Add and Subtract on a spectrum that has just been converted and not yet saved.
 * `converted` writes a synthetic experiment of one decaying tone and converts it. The base
 * spectrum is opened in the Processor under a suggested, unwritten document name, and a second one
 * is saved as `other.cnx`. For each operation, `answer` runs on a pool thread and drives the
 * dialog, while `AddSubtractTask` runs on the test thread. It checks that a cleared source blocks
 * OK, picks the other spectrum and the operation, and redirects the suggested file into the temp
 * folder. The written file must carry the suggested name and hold the point-wise sum or
 * difference.
 */
package bratenia.ccma.export.jcamp.arithmetic;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.converter.base.FormatImportSettings;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.f.a.spectrum.OpenSpectrumTask;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import static bratenia.ccma.processor.TestProcessor.onFx;
import bratenia.ccma.processor.TestProcessor;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Process > Add or Subtract on a spectrum just converted (its .cnx not written yet). */
class AddSubtractTaskTest
{
    /**
     * JUnit supplies a fresh temporary folder for each test.
     */
    @TempDir
    Path dir;

    /** A converted Bruker experiment with one decaying tone. */
    private CnxFile converted(String name, double tone) throws Exception
    {
        Path exp = Files.createDirectories(dir.resolve(name));
        // 512 complex points, each two 4-byte ints, give 4096 bytes. They are written big-endian,
        // the `ByteBuffer` default.
        ByteBuffer buf = ByteBuffer.allocate(512 * 8);
        for (int i = 0; i < 512; i++)
        {
            // The phase advances by 2π·tone per point, and the amplitude 1e6 falls by a factor of
            // e every 100 points. For example, i = 100 gives about 367,879.
            double a = 2 * Math.PI * tone * i, e = 1.0e6 * Math.exp(-i / 100.0);
            // Real part then imaginary part, each truncated to int.
            buf.putInt((int) (e * Math.cos(a))).putInt((int) (e * Math.sin(a)));
        }
        Files.write(exp.resolve("fid"), buf.array());
        // The TD of 1024 matches the 1024 integers written. The empty last element leaves a
        // trailing newline after the END marker.
        Files.writeString(exp.resolve("acqus"), String.join("\n", "##$AQ_mod= 3", "##$TD= 1024", "##$SW_h= 1200.5",
                "##$SFO1= 60.03", "##$O1= 280.0", "##$BYTORDA= 1", "##$DTYPA= 0", "##$NS= 16", "##$TE= 298.0",
                "##$D= (0..3)", "0 1.5 0 0", "##END=", ""), StandardCharsets.ISO_8859_1);
        ConversionResult result = NmrConverter.convert(exp.resolve("fid"),
                new FormatImportSettings("bruker1r", false).readDefaults());
        // On failure the assertion message lists the converter's errors.
        assertNotNull(result.getSpectrum(), "errors: " + result.getErrors());
        return result.getSpectrum();
    }

    private static double[] data(Spectrum spectrum)
    {
        // The copy is loaded and its data cloned, so the comparison holds its own array and not
        // the spectrum's buffer.
        Spectrum2 copy = new Spectrum2(spectrum);
        copy.load(false, true);
        return copy.getData().clone();
    }

    /** Answers the dialog as a user: picks the other spectrum, Add or Subtract, the destination, then OK. */
    private static Path answer(Path other, String operation, Path folder) throws Exception
    {
        // Retries every 100 ms until the dialog is showing; the caller's 30-second `get` bounds
        // the wait.
        while (true)
        {
            Thread.sleep(100);
            // The dialog is recognised as a showing window with exactly two `FileField`s, the
            // source and the destination.
            Window dialog = onFx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                    && w.getScene().getRoot().lookupAll("FileField").size() == 2).findFirst().orElse(null));
            if (dialog == null)
                continue;
            // Assumes the source field comes first in lookup order and the destination second.
            FileField source = onFx(() -> (FileField) dialog.getScene().getRoot().lookupAll("FileField").toArray()[0]);
            FileField destination = onFx(() -> (FileField) dialog.getScene().getRoot().lookupAll("FileField").toArray()[1]);
            // a source picked, then cleared with the field's button (clearable), leaves OK disabled and asks for one
            onFx(() -> {
                source.getSelectedPaths().add(other);
                source.fireEvent(new ActionEvent(source, source));
                // The field's clear button is the one with no text.
                source.lookupAll(".button").stream().map(ButtonBase.class::cast).filter(b -> b.getText() == null).findFirst().get().fire();
                // If the check fails, the dialog is cancelled before throwing, so the task waiting
                // on it can return.
                if (!button(dialog, "OK").isDisabled() || dialog.getScene().getRoot().lookupAll(".label").stream()
                        .noneMatch(l -> "Choose a spectrum to add/subtract".equals(((Labeled) l).getText())))
                {
                    button(dialog, "Cancel").fire();
                    throw new AssertionError("a cleared source leaves OK enabled or no message");
                }
                // Returns null only because `onFx` takes a value-returning block.
                return null;
            });
            onFx(() -> { source.getSelectedPaths().add(other); source.fireEvent(new ActionEvent(source, source)); return null; });
            Thread.sleep(1000);   // the chosen spectrum is read in the background
            Path suggested = onFx(() -> {
                // Pressing the operation button fills in the suggested destination, which is read
                // straight back.
                button(dialog, operation).fire();
                return destination.getSelectedPath();
            });
            // Keeps the suggested file name but moves it into the temp folder.
            Path target = folder.resolve(suggested.getFileName());
            return onFx(() -> {
                destination.getSelectedPaths().clear();
                destination.getSelectedPaths().add(target);
                destination.fireEvent(new ActionEvent(destination, destination));
                ButtonBase ok = button(dialog, "OK");
                // Cancels first so the dialog closes before the assertion fails.
                if (ok.isDisabled())
                {
                    button(dialog, "Cancel").fire();
                    throw new AssertionError("OK stays disabled");
                }
                ok.fire();
                return target;
            });
        }
    }

    /**
     * Returns the first `ButtonBase` in the scene tree whose text matches exactly, or fails the
     * test.
     */
    private static ButtonBase button(Window stage, String text)
    {
        for (Node n : stage.getScene().getRoot().lookupAll("*"))
            if (n instanceof ButtonBase b && text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    @Test
    void addAndSubtractWorkOnASpectrumJustConverted() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        CnxFile base = converted("exp/1", 0.13);
        Path other = dir.resolve("other.cnx");
        // `writeCnx` reports success as a boolean.
        assertTrue(CnxFiles.writeCnx(other, converted("exp/2", 0.21)));
        // A spectrum converted in the Processor: its document is a suggested .cnx name, not written yet.
        new OpenSpectrumTask(processor, new CnxModelOptions(Map.of("cnxmodel", base, "save.needed", true,
                "document.file", new DocumentLocation(Paths.get("exp_exp1.cnx"), false)))).run();

        for (String operation : new String[] { "Add", "Subtract" })
        {
            CompletableFuture<Path> written = CompletableFuture.supplyAsync(() -> {
                // Checked exceptions are rewrapped because a supplier cannot throw them.
                try { return answer(other, operation, dir); } catch (Exception e) { throw new RuntimeException(e); }
            });
            new AddSubtractTask(processor).run();
            Path result = written.get(30, TimeUnit.SECONDS);
            // Both names derive from the document name `exp_exp1.cnx`, with an `-added` or
            // `-subtracted` suffix.
            assertEquals(operation.equals("Add") ? "exp_exp1-added.cnx" : "exp_exp1-subtracted.cnx",
                    result.getFileName().toString());

            // The written result, the base spectrum and the other spectrum are each loaded the
            // same way.
            double[] sum = data(CnxFiles.readCnx(result).getSpectrum()), a = data(base.getSpectrum()),
                    b = data(CnxFiles.readCnx(other).getSpectrum());
            double sign = operation.equals("Add") ? 1 : -1;
            // The tolerance is 1e-6 of `|a[i]|` plus 1e-3. For example, a[i] = 1000 allows 0.004.
            for (int i = 0; i < a.length; i++)
                assertEquals(a[i] + sign * b[i], sum[i], 1e-6 * Math.abs(a[i]) + 1e-3, "point " + i);
        }
    }
}
