package bratenia.ccma.help;

import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.module.ModuleStage;

import java.nio.file.Path;

import javafx.util.Pair;

/**
 * Asks the user for the folder to extract the tutorial into, starting from the last folder used.
 */
final class TutorialLocator {

    private final ModuleStage owner;

    /**
     * @param owner the window the folder chooser belongs to, or null
     */
    TutorialLocator(final ModuleStage owner) {
        this.owner = owner;
    }

    /**
     * Shows the folder chooser and waits for the user's choice.
     *
     * @return whether a folder was chosen, and the folder (null if none)
     */
    Pair<Boolean, Path> locate() {
        // Always starts from the default file location; the call returns once the user has picked
        // a folder or cancelled.
        final Path folder = new FileDialog(FileLocation.createDefault()).chooseDirectory(owner);
        // The flag repeats folder != null, so a cancelled chooser gives (false, null).
        return new Pair<>(folder != null, folder);
    }
}
