package bratenia.ccma.animation.exit.request;

import bratenia.ccma.animation.Launcher;
import bratenia.ccma.application.options.BaseOptions;

import com.google.common.base.Preconditions;

/**
 * The options handed to the launcher when its exit action fires: no file, no document, nothing to save. The
 * launcher answers by closing its window.
 */
public final class ExitRequest extends BaseOptions {

    private final Launcher launcher;

    public ExitRequest(final Launcher launcher) {
        // The superclass gets null because an exit request has no file or document.
        super(null);
        // The check can only follow the super call, which must come first in a constructor.
        Preconditions.checkNotNull(launcher);
        this.launcher = launcher;
    }

    /**
     * @return the launcher that asked to exit
     */
    public Launcher getLauncher() {
        return launcher;
    }
}
