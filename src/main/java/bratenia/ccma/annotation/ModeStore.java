package bratenia.ccma.annotation;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.utils.fxthread.FxThread;

import java.util.HashMap;
import java.util.Map;

/** Stores the fit style chosen for each compound; compounds without one use the peak-based style. */
public abstract class ModeStore extends UuidProfile {

    /**
     * A plain HashMap with no locking, unlike the other annotation maps.
     */
    private final Map<Compound, FitStyle> modes = new HashMap<>();
    private final boolean isTest;

    {
        // When junit.running is set, loadMode does nothing.
        this.isTest = System.getProperty("junit.running") != null;
    }

    public final FitStyle getMode(Compound c) {
        FitStyle style = null;
        if (c != null) {
            style = this.modes.get(c);
        }
        // A null compound, or one with no stored mode, gives PEAK_BASED.
        return style == null ? FitStyle.PEAK_BASED : style;
    }

    public final void setMode(Compound c, FitStyle fs) {
        if (fs == null) {
            this.modes.remove(c);
        } else {
            this.modes.put(c, fs);
        }
    }

    /** Copies the compound's method from the library database when requested; skipped under tests. */
    protected final void loadMode(Compound c, boolean forceSet) {
        if (!this.isTest) {
            FxThread.runNowOrWait(() -> {
                // The mode is changed only when forceSet is true and the library contains the
                // compound.
                BaseCompound bc = LibraryDatabase.getCompounds().containsCompound(c);
                if (forceSet && bc != null) {
                    setMode(c, bc.getMethod());
                }
            });
        }
    }

}
