package bratenia.ccma.files;

import static org.junit.jupiter.api.Assertions.*;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.processor.ProcessorModule;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Processor's files pane lists the spectra of the folder it shows. */
class FilesPaneTest
{
    @TempDir
    Path dir;

    private static <T> T onFx(Callable<T> c) throws Exception
    {
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { done.complete(c.call()); } catch (Throwable t) { done.completeExceptionally(t); }
        });
        return done.get(60, TimeUnit.SECONDS);
    }

    @Test
    void paneListsTwoSpectraInNameOrder() throws Exception
    {
        EvaluationActivation.ensure();
        try
        {
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
        while (LauncherService.getInstance().getActions() == null)   // the module menu lists the launch actions
            Thread.sleep(50);
        ProcessorModule processor = onFx(ProcessorModule::new);
        Path b = Files.writeString(dir.resolve("b.cnx"), ""), a = Files.writeString(dir.resolve("a.cnx"), "");

        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        onFx(Thread::currentThread).setUncaughtExceptionHandler((t, e) -> errors.add(e));   // shown as "unexpected error"
        FilesPane2 pane = processor.getFilesPane();
        onFx(() -> { pane.getCurrentPath().set(dir); return null; });

        List<Path> listed = List.of();
        for (int i = 0; i < 100 && !listed.contains(b); i++)
        {
            Thread.sleep(100);
            listed = onFx(() -> pane.getFileItems().stream().map(FileItem::getPath).filter(p -> !p.equals(dir)).toList());
        }
        assertEquals(List.of(), errors);
        assertEquals(List.of(a, b), listed);
    }
}
