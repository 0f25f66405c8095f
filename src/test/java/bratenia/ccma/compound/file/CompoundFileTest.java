package bratenia.ccma.compound.file;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.utils.expression.Expression;
import bratenia.ccma.application.activation.EvaluationActivation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Customizer: a compound built with two peaks in one cluster is written as .xcpd the way the save writes it
 * (PathFilter -> CompoundFormat) and read back the way the open reads it (OpenCompoundFileTask -> CompoundFormat).
 */
class CompoundFileTest
{
    @BeforeAll
    static void evaluationUser() throws Exception
    {
        EvaluationActivation.ensure();   // the program's classes read the licence
    }

    @TempDir
    Path dir;

    @Test
    void builtCompoundSavedAsXcpdReopensTheSame()
    {
        UUID uuid = UUID.randomUUID();
        Compound built = new Compound(uuid, 1234L, "Alanine");   // no CCID (-1), as any compound a user builds
        built.setNotes("made by a test");
        // The cluster must exist before peaks are inserted into cluster 0.
        built.addCluster();
        built.insertPeak(0, 0, Expression.parse("1.47"), Expression.parse("3"), Expression.parse("0.8"));
        // Inserted at index 1, after the first peak, which is the one checked below.
        built.insertPeak(0, 1, Expression.parse("1.49"), Expression.parse("3"), Expression.parse("0.8"));
        Path file = dir.resolve("alanine.xcpd");

        assertTrue(new CompoundFormat().writeFile(built, file));
        // read returns Object; assertInstanceOf both checks the type and gives it back as a
        // Compound.
        Object read = new CompoundFormat().read(file);

        Compound back = assertInstanceOf(Compound.class, read);
        assertEquals(uuid, back.getUuid());
        assertEquals("Alanine", back.getName());
        assertEquals(1, back.getClusterCount());
        assertEquals(2, back.getPeakCount(0));
        // The 1e-12 tolerance needs the position written as given, not rounded by the writer.
        assertEquals(1.49, back.getPosition(0, 1).evaluate(), 1e-12);
        assertEquals(3.0, back.getHeight(0, 1).evaluate(), 1e-12);
    }

    @Test
    void unreadableFileGivesNoCompound() throws Exception
    {
        // Truncated XML: read must give null rather than throw.
        Path file = Files.writeString(dir.resolve("broken.xcpd"), "<compound><name>half");
        assertNull(new CompoundFormat().read(file));
    }
}
