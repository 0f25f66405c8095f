package bratenia.ccma;

import javafx.application.Platform;

/** Test support: starts the JavaFX toolkit once per JVM, as the program's start does. */
public final class FxToolkit
{
    private FxToolkit()
    {
    }

    public static void start()
    {
        try
        {
            // Throws IllegalStateException when the toolkit is already running; that exception is
            // ignored, so any number of tests may call this.
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
    }
}
