/*
 * Points the Processor's files pane at a temporary folder with two empty cnx files and waits until
 * it lists them. Exceptions thrown on the FX thread during the listing are collected by a handler
 * on that thread, and the test requires there to be none. The listing, without the folder's own
 * entry, must be the two files in name order.
 */
package bratenia.ccma.files;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.processor.ProcessorModule;
import static bratenia.ccma.processor.TestProcessor.onFx;
import bratenia.ccma.processor.TestProcessor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Processor's files pane lists the spectra of the folder it shows. */
class FilesPaneTest
{
    @TempDir
    Path dir;

    @Test
    void paneListsTwoSpectraInNameOrder() throws Exception
    {
        ProcessorModule processor = TestProcessor.start();
        // The files are written b before a, so a result in name order cannot come from creation
        // order alone.
        Path b = Files.writeString(dir.resolve("b.cnx"), ""), a = Files.writeString(dir.resolve("a.cnx"), "");

        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The handler is set on the FX thread object itself, so any exception thrown there while
        // the folder loads is recorded in the copy-on-write list that the test thread reads.
        onFx(Thread::currentThread).setUncaughtExceptionHandler((t, e) -> errors.add(e));   // shown as "unexpected error"
        AbstractFilesPane pane = processor.getFilesPane();
        onFx(() -> { pane.getCurrentPath().set(dir); return null; });

        List<Path> listed = List.of();
        // Polls up to ten seconds, reading the items on the FX thread each time, until b.cnx is
        // listed.
        for (int i = 0; i < 100 && !listed.contains(b); i++)
        {
            Thread.sleep(100);
            // The pane's items can include the folder itself, which is dropped so that only the
            // files are compared.
            listed = onFx(() -> pane.getFileItems().stream().map(FileItem::getPath).filter(p -> !p.equals(dir)).toList());
        }
        assertEquals(List.of(), errors);
        assertEquals(List.of(a, b), listed);
    }
}
