package bratenia.utils.jna.win;

import com.sun.jna.Library;

/**
 * The functions that the JavaExe launcher (the Windows executable that starts the virtual machine) exports from its
 * own process: the program tells it when start-up is complete, so it can close its splash, and when it shuts down.
 */
public interface JavaExe extends Library
{
    /**
     * Fails (with an UnsatisfiedLinkError) when the program was not started by the JavaExe launcher.
     */
    void checkAvailable();

    /**
     * Called once start-up is complete, so the launcher can close its splash.
     */
    void javaStartupComplete();

    /**
     * Tells the launcher that the program shuts down.
     */
    void shutdownJavaExe();
}
