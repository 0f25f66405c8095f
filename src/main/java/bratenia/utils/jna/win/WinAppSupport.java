/*
 * Windows helpers over JNA. They tell an optional JavaExe launcher about startup and shutdown,
 * resolve known folders such as Documents and app data, and set app user model IDs on a window or
 * on the whole process. The launcher binding is loaded on first use and its availability cached.
 * Folder lookup picks between two shell APIs by the shell32 version. The class initializer adds
 * the program's libs folder to the native search path for the winnativeutils library before
 * anything loads it.
 */
package bratenia.utils.jna.win;

import bratenia.ccma.application.AppPaths;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.jni.NativeMath;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.ShlObj;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.stage.Stage;
import javafx.stage.Window;

public final class WinAppSupport
{
    /**
     * Loaded on the first setWindowAppId call and reused after that.
     */
    private static WinNativeUtils nativeUtils;

    private static JavaExe javaExe;
    /**
     * Null until loadJavaExe first runs, then true or false for the rest of the process, so a
     * failed load is never retried.
     */
    private static Boolean available;

    static
    {
        NativeLibrary.addSearchPath(WinNativeUtils.LIBRARY_NAME, AppPaths.getProgramDir() + "/libs/winnativeutils");
    }

    // tells the JavaExe launcher, if present, that startup is complete
    public static void notifyStartup()
    {
        if (loadJavaExe())
        {
            javaExe.javaStartupComplete();
        }
        // This runs whether or not the launcher was found.
        NativeMath.loadNativeLibraries("winnativeutils");
    }

    public static void notifyShutdown()
    {
        if (loadJavaExe())
        {
            javaExe.shutdownJavaExe();
        }
    }

    /**
     * On Windows, loads the JavaExe binding and probes it with checkAvailable. Any failure in
     * either step, including a missing library, leaves javaExe null and caches false. Other
     * systems cache false straight away.
     */
    private static boolean loadJavaExe()
    {
        if (available == null)
        {
            if (OperatingSystem.isWindows())
            {
                try
                {
                    javaExe = Native.load(JavaExe.class);
                    javaExe.checkAvailable();
                    available = Boolean.TRUE;
                }
                catch (Throwable t)
                {
                    javaExe = null;
                    available = Boolean.FALSE;
                }
            }
            else
            {
                available = Boolean.FALSE;
            }
        }

        return available;
    }

    /**
     * @param asLocal whether to retrieve the local app data folder instead of the common program data folder
     * @return the well-known {@link Path} for the common-data folder, or local-data if @param asLocal is
     * true, or null if the folder can't be found
     */
    public static Path getAppDataPath(boolean asLocal)
    {
        return getKnownFolderPath(asLocal ? Shell32.FOLDERID_LocalAppData : Shell32.FOLDERID_ProgramData);
    }

    /**
     * @return the well-known {@link Path} for the current user's Documents folder
     */
    public static Path getDocumentsPath()
    {
        return getKnownFolderPath(Shell32.FOLDERID_Documents);
    }

    /**
     * Unknown identifiers throw UnsupportedOperationException. Example: FOLDERID_Documents maps to
     * CSIDL_PERSONAL for the older API.
     */
    private static Path getKnownFolderPath(Guid.GUID folderID)
    {
        Preconditions.checkNotNull(folderID);
        int csidl;
        // The CSIDL value is chosen up front but is only used by the older API branch below.
        if (folderID.equals(Shell32.FOLDERID_Documents))
        {
            csidl = ShlObj.CSIDL_PERSONAL;
        }
        else if (folderID.equals(Shell32.FOLDERID_LocalAppData))
        {
            csidl = ShlObj.CSIDL_LOCAL_APPDATA;
        }
        else if (folderID.equals(Shell32.FOLDERID_ProgramData))
        {
            csidl = ShlObj.CSIDL_COMMON_APPDATA;
        }
        else
        {
            // add more as needed
            throw new UnsupportedOperationException();
        }

        String path = null;
        final Shell32.DllVersionInfo info = new Shell32.DllVersionInfo();
        final Shell32.DllVersionInfo vista = Shell32.DllVersionInfo.create(6, 0, 6000);
        // If the version query fails, neither API is tried and the method returns null.
        if (Shell32.INSTANCE.DllGetVersion(info) == 0)
        {
            // Shell versions at or above 6.0.6000 use SHGetKnownFolderPath; older ones fall back
            // to SHGetFolderPath.
            if (info.compareTo(vista) >= 0)
            {
                PointerByReference pointerReference = new PointerByReference();
                if (Shell32.INSTANCE.SHGetKnownFolderPath(folderID, new WinDef.DWORD(0), null, pointerReference) == 0)
                {
                    Pointer pointer = pointerReference.getValue();
                    path = pointer.getWideString(0);
                }
                // The shell-allocated string is freed after it has been copied into a Java String.
                Ole32 ole = Native.load("ole32", Ole32.class, W32APIOptions.UNICODE_OPTIONS);
                ole.CoTaskMemFree(pointerReference.getValue());
            }
            else
            {
                // fallback for shell versions older than Vista
                final char[] tempPath = new char[260];
                // The result fills a fixed 260-character buffer, so the String built from it
                // carries trailing null characters.
                if (Shell32.INSTANCE.SHGetFolderPath(null, csidl, null, ShlObj.SHGFP_TYPE_CURRENT, tempPath).intValue() == 0)
                {
                    path = new String(tempPath);
                }
            }
        }

        if (path != null) // cut the string off at the first null character
        {
            // Example: a buffer holding "C:\Data" followed by nulls becomes "C:\Data".
            int nullAt = path.indexOf(0);
            if (nullAt != -1)
            {
                path = path.substring(0, nullAt);
            }
        }
        // A null path, left by a failed call, is returned as null rather than turned into a Path.
        return path == null ? null : Paths.get(path).toAbsolutePath();
    }

    /**
     * Sets the app ID of a single window through the winnativeutils library. A null appId is
     * passed on as a null string. A missing window handle or a negative return value is logged as
     * a warning, not thrown.
     */
    public static void setWindowAppId(Window window, String appId)
    {
        if (nativeUtils == null)
        {
            nativeUtils = Native.load(WinNativeUtils.LIBRARY_NAME, WinNativeUtils.class);
        }

        final WinDef.HWND handle = findWindowHandle(window);
        if (handle == null)
        {
            Log.logObject("WARNING: error getting window handle");
        }
        else
        {
            final WString wAppId = appId != null ? new WString(appId) : null;
            final int rv = nativeUtils.SetWindowAppID(handle, wAppId);
            if (rv < 0)
            {
                Log.logObject("WARNING: error setting windows app ID: " + rv);
            }
        }
    }

    /**
     * Only a Stage can be matched. The handle is looked up by the stage's title, so it refers to a
     * top-level window whose title equals that title. Any other kind of window gives null, and
     * errors are logged and also give null.
     */
    private static WinDef.HWND findWindowHandle(Window window)
    {
        assert OperatingSystem.isWindows();
        WinDef.HWND handle = null;
        try
        {
            if (window instanceof Stage)
            {
                Stage stage = (Stage)window;
                handle = User32.INSTANCE.FindWindow(null, stage.getTitle());
            }
        }
        catch (Throwable t)
        {
            Log.logObjectWithThrowable("Error getting Window Pointer:", t);
        }
        return handle;
    }

    /*
     * Set the app ID for the running process. Requires Windows 7 or later.
     */
    public static void setProcessAppId(String appId)
    {
        // Blank IDs are rejected before any native call.
        if (StringUtils2.isBlank(appId))
        {
            throw new IllegalArgumentException();
        }

        if (!isWindows7OrLater())
        {
            throw new IllegalStateException("system must be at least Windows 7!");
        }

        // ok, go ahead and set the app ID
        final WString wAppId = new WString(appId);
        // A negative HRESULT means failure; it is logged, and the method returns normally.
        final int rv = Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(wAppId).intValue();
        if (rv < 0)
        {
            Log.logObject("WARNING: error encountered setting process app ID: " + rv);
        }
    }

    /**
     * True when shell32 reports version 6.1.0 or later; a failed version query counts as false.
     * Example: 6.0.6002 compares below 6.1.0 at the minor step and gives false.
     */
    public static boolean isWindows7OrLater()
    {
        final Shell32.DllVersionInfo info = new Shell32.DllVersionInfo();
        final Shell32.DllVersionInfo win7 = Shell32.DllVersionInfo.create(6, 1, 0);
        if (Shell32.INSTANCE.DllGetVersion(info) == 0)
        {
            return info.compareTo(win7) >= 0;
        }
        else
        {
            return false;
        }
    }
}
