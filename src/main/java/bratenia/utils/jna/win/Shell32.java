/*
 * Extends the JNA platform shell32 binding with three known-folder identifiers, the process app
 * user model ID call, SHGetKnownFolderPath and DllGetVersion. DllVersionInfo receives the shell32
 * version and orders versions, so callers can choose between newer and older shell APIs.
 */
package bratenia.utils.jna.win;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Ole32Util;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

public interface Shell32 extends com.sun.jna.platform.win32.Shell32
{
    /**
     * Loaded with Unicode options so strings are passed as wide characters.
     */
    public static final Shell32 INSTANCE = Native.load("shell32", Shell32.class, W32APIOptions.UNICODE_OPTIONS);

    public static final Guid.GUID FOLDERID_ProgramData = Ole32Util.getGUIDFromString("{62AB5D82-FDC1-4DC3-A9DD-070D1D495D97}");
    public static final Guid.GUID FOLDERID_LocalAppData = Ole32Util.getGUIDFromString("{F1B32785-6FBA-4FCF-9D55-7B8E7F157091}");
    public static final Guid.GUID FOLDERID_Documents = Ole32Util.getGUIDFromString("{FDD39AD0-238F-46AF-ADB4-6C85480369C7}");

    public WinNT.HRESULT SetCurrentProcessExplicitAppUserModelID(WString appID);

    /**
     * Returns 0 on success, leaving in pszPath a pointer to a shell-allocated path string that the
     * caller must free with CoTaskMemFree.
     */
    public int SHGetKnownFolderPath(Guid.GUID folderID, WinDef.DWORD dwFlags, WinNT.HANDLE hToken, PointerByReference pszPath);

    public int DllGetVersion(DllVersionInfo dvi);

    /**
     * Mirrors the native version structure; JNA maps the fields by the order getFieldOrder lists.
     */
    public class DllVersionInfo extends Structure implements Comparable<DllVersionInfo>
    {
        /**
         * Filled with the structure's own size at construction, which DllGetVersion reads to know
         * the size of the structure it was given.
         */
        public int cbSize_ = size();
        public int dwMajorVersion_;
        public int dwMinorVersion_;
        public int dwBuildNumber_;
        public int dwPlatformID_;

        protected List<String> getFieldOrder()
        {
            return Arrays.asList(new String[] { "cbSize_", "dwMajorVersion_", "dwMinorVersion_", "dwBuildNumber_",
                    "dwPlatformID_" });
        }

        /**
         * Builds a version to compare against; only the three numbers are set, and the platform ID
         * stays 0.
         */
        static DllVersionInfo create(int major, int minor, int build)
        {
            DllVersionInfo dvi = new DllVersionInfo();
            dvi.dwMajorVersion_ = major;
            dvi.dwMinorVersion_ = minor;
            dvi.dwBuildNumber_ = build;
            return dvi;
        }

        /**
         * Compares major, then minor, then build, and ignores the platform ID. Example: 6.1.0
         * against 6.0.6000 returns 1 at the minor step, since 1 > 0, before the builds are
         * compared.
         */
        public int compareTo(DllVersionInfo other)
        {
            if (dwMajorVersion_ < other.dwMajorVersion_)
            {
                return -1;
            }
            else if (dwMajorVersion_ > other.dwMajorVersion_)
            {
                return 1;
            }
            else if (dwMinorVersion_ < other.dwMinorVersion_)
            {
                return -1;
            }
            else if (dwMinorVersion_ > other.dwMinorVersion_)
            {
                return 1;
            }
            else if (dwBuildNumber_ < other.dwBuildNumber_)
            {
                return -1;
            }
            else if (dwBuildNumber_ > other.dwBuildNumber_)
            {
                return 1;
            }
            return 0;
        }
    }
}
