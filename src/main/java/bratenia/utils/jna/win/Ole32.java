package bratenia.utils.jna.win;

import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The part of the Windows COM library that frees memory handed out by shell functions.
 */
public interface Ole32 extends StdCallLibrary
{
    /**
     * Frees memory allocated by the COM task allocator, such as the path returned by SHGetKnownFolderPath.
     */
    void CoTaskMemFree(Pointer pv);
}
