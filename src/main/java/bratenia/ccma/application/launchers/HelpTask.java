/*
 * Background task that opens help documentation for a module, either in the browser from a
 * per-module URL or as a PDF on disk. run first shows a progress dialog, parented to the focused
 * module's window when there is one, and then picks a source. The remote path is used only when
 * its URI passes a reachability check; otherwise it falls back to the local file. The chosen
 * source lives in a static field that each new task overwrites. The local path comes from a
 * preference override, or else from a per-OS default fixed when the class loads.
 */
package bratenia.ccma.application.launchers;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.AppUrls;
import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.utils.ObjectUtils;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class HelpTask extends BackgroundTask
{
    public enum HelpSource
    {
        ONLINE,
        LOCAL
    }

    /**
     * Relative location of the bundled PDF, resolved against an OS-specific base directory in
     * resolveDocumentationPath.
     */
    private static final Path documentationPdf = Paths.get("Documentation/cNx Suite.pdf");
    /**
     * Computed once at class initialisation, so an unsupported OS makes initialising HelpTask fail
     * with the UnsupportedOperationException thrown in resolveDocumentationPath.
     */
    private static final Path localHelpFile = resolveDocumentationPath();
    /**
     * Static and shared: every constructor call replaces it, so the most recent task's choice
     * applies to all instances.
     */
    private static HelpSource helpSource = HelpSource.ONLINE;
    private final ModuleId application;
    /**
     * Starts as ProgressHandle.EMPTY so the finally block in run has an object to close even when
     * creating the real dialog throws.
     */
    private ProgressHandle helpDialog = ProgressHandle.EMPTY;

    public HelpTask(ModuleId app, HelpSource helpSource)
    {
        super(false, false);

        application = app;
        HelpTask.helpSource = helpSource;
    }

    @Override
    public void run()
    {
        super.run();

        try
        {
            // Popup a dialog while we wait...
            final String HELP_ICON = "/graphics/icons/common/48x48/help.png";

            LaunchableModule module = LauncherService.getInstance().findFocusedModule();
            if( module == null )
            {
                // No focused module found, display unparented
                helpDialog = ProgressHandle.create(ApplicationMessages.helpCommandDelayDialogText$,
                                                   ProgressHandle.CancelMode.NONE,
                                                   false,
                                                   HELP_ICON);
            }
            else
            {
                // Parent dialog to focused module
                helpDialog = ProgressHandle.create(ApplicationMessages.helpCommandDelayDialogText$,
                                                   module.getWindow(),
                                                   ProgressHandle.CancelMode.NONE,
                                                   false,
                                                   HELP_ICON);
            }

            // LOCAL skips the network check entirely, while ONLINE tries the remote URI first.
            if( helpSource == HelpSource.LOCAL )
            {
                // Launch local help if selected
                launchLocalHelp();
            }
            else
            {
                // Check remote server (or network) for reachability
                if( ObjectUtils.isReachable(remoteHelpUri()) )
                {
                    // Remote help
                    launchRemoteHelp();
                }
                else
                {
                    Log.logObject("REMOTE help was unavailable: " + remoteHelpUri());

                    // Default back to local help copy as a last resort
                    launchLocalHelp();
                }
            }
        }
        finally
        {
            // Closing in finally removes the dialog even when a launch or verifyLocalHelp throws;
            // the blank log line below is then skipped because the exception keeps propagating.
            helpDialog.close();
        }

        Log.logBlankLine();
    }

    private URI remoteHelpUri()
    {
        // A module with no URL from AppUrls falls back to the general support address below.
        String urlStr = AppUrls.urlFor(application);
        URI   uri     = null;

        if( urlStr == null )
        {
            // Default to general help
            urlStr = "https://www.vendor.example/support/nmrsuite/26.0";
        }

        try
        {
            // A malformed string is logged, and the method then returns null instead of throwing.
            uri = new URI(urlStr);
        }
        catch( Throwable caughtEx )
        {
            Log.logObjectWithThrowable("Error forming URI", caughtEx);
        }
        return uri;
    }

    private void launchRemoteHelp()
    {
        FxThread.assertThread(false);
        URI uri = remoteHelpUri();

        Log.logObject("Launching REMOTE help documentation...");
        DesktopUtils.browse(uri);

        // The bundled PDF is still checked after the browser opens, so a missing file throws even
        // though remote help was shown.
        verifyLocalHelp();
    }

    // Allows the local documentation path to be overridden by a preference
    private Path localHelpPath()
    {
        // Starts from the per-OS default computed at class load.
        Path    retval   = localHelpFile;

        Log.logObject("retval inital=" + retval);
        String filePath = Prefs.getString("help.override.local.file");
        Log.logObject("filePath =" + filePath);
        // Only a value that is neither the sentinel string nor blank is turned into a path;
        // anything else keeps the bundled default.
        if( !"** use hardcoded default **".equals(filePath) && !StringUtils2.isBlank(filePath) )
        {
            // toAbsolutePath resolves a relative preference value against the current working
            // directory.
            retval = Paths.get(filePath).toAbsolutePath();
        }
        return retval;
    }

    private void launchLocalHelp()
    {
        FxThread.assertThread(false);
        Path path = localHelpPath();

        Log.logObject("Launching LOCAL help documentation...");
        DesktopUtils.openPath(path);
    }

    private void verifyLocalHelp()
    {
        // Here only the exact sentinel string counts as no override, so a blank value also skips
        // the check, whereas localHelpPath ignores blank values.
        boolean usingOverride = !Prefs.getString("help.override.local.file").equals("** use hardcoded default **");
        // The file is checked only when no override is set and BuildInfo reports the launcher
        // service as absent.
        if( !usingOverride && BuildInfo.isLauncherServiceAbsent() )
        {
            if( !Files.exists(localHelpFile) )
            {
                // This unchecked exception propagates out of launchRemoteHelp and run; run's
                // finally block still closes the dialog.
                throw new RuntimeException("missing local help file: " + localHelpFile);
            }
            else
            {
                Log.logObject("Verified LOCAL help at: " + localHelpFile);
            }
        }
    }

    private static Path resolveDocumentationPath()
    {
        Path docPath = null;

        switch( OperatingSystem.current() )
        {
            case WINDOWS:
            case LINUX:
            {
                // On Windows and Linux the PDF is resolved under the parent of the program
                // directory; with no parent, the program directory itself is returned.
                Path parentDir = AppPaths.getProgramDir().getParent();

                docPath        = (parentDir == null) ? AppPaths.getProgramDir()
                                                     : parentDir.resolve(documentationPdf);
            }
            break;

            case MAC:
            {
                // On macOS the base is the resources directory instead; a null resources directory
                // also falls back to the program directory.
                Path parentDir = AppPaths.getResourcesDir();

                docPath        = (parentDir == null) ? AppPaths.getProgramDir()
                                                     : parentDir.resolve(documentationPdf);
            }
            break;

            case OTHER:
                throw new UnsupportedOperationException();
        }

        assert(docPath != null);
        return docPath;
    }
}
