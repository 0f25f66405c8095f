package bratenia.ccma.core;

import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.extension.FileUtils;

import java.nio.file.Path;

/**
 * Asks the user, before a group of files is written, whether each of them that already exists may be overwritten.
 */
public final class OverwriteConfirm {

    private OverwriteConfirm() {
    }

    /**
     * @param owner the window the questions belong to, or null
     * @return true if every existing file may be overwritten; false at the first the user declines
     */
    public static boolean confirm(final ManagedStage owner, final Path... files) {
        // Asks in the given order and stops at the first refusal, so later files are never asked
        // about; no files gives true.
        for (final Path file : files) {
            if (!FileUtils.confirmOverwrite(file, owner)) {
                return false;
            }
        }
        return true;
    }
}
