package bratenia.utils.jna.win;

import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The application's own Windows helper library, shipped in the libs folder.
 */
public interface WinNativeUtils extends StdCallLibrary
{
    /** The name of the library, without prefix or suffix. */
    String LIBRARY_NAME = "winnativeutils";

    /**
     * Sets the application user model id of a window, which groups it in the task bar.
     *
     * @return an HRESULT: negative on failure
     */
    int SetWindowAppID(WinDef.HWND hwnd, WString appId);
}
