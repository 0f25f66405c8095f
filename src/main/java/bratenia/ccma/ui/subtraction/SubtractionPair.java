/*
 * Holds the two subtraction operands as plain keys and notifies state listeners, tagged by Role,
 * when either changes. Each setter runs on the FX thread through FxThread.runNowOrWait and fires
 * only if the new value differs, so listeners see one notification per real change.
 */
package bratenia.ccma.ui.subtraction;

import bratenia.ccma.overlay.OverlayCommand;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

/**
 * Control and parameters for subtraction.
 */
public abstract class SubtractionPair extends OverlayCommand {

    public enum Role {
        SUBTRACTEE, SUBTRACTOR
    }

    // Marker for legend item.
    public static final Object marker = new Object();

    private Object minuendValue = null;
    private Object subtrahendValue = null;

    protected SubtractionPair(boolean value, String description) {
        super(value, description);
    }

    @Override
    public void dispose() {
        // Clearing both operands fires a change for each one that was set, before the base cleanup
        // runs.
        setMinuend((Object) null);
        setSubtrahend((Object) null);
        super.dispose();
    }

    public final void setMinuend(Object x) {
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.areEqual(x, minuendValue)) {
                minuendValue = x;
                // Minuend changes are reported under Role.SUBTRACTEE.
                notifyStateChanged(Role.SUBTRACTEE);
            }
        });
    }

    public final Object getMinuend() {
        return minuendValue;
    }

    public final void setSubtrahend(Object x) {
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.areEqual(x, subtrahendValue)) {
                subtrahendValue = x;
                notifyStateChanged(Role.SUBTRACTOR);
            }
        });
    }

    public final Object getSubtrahend() {
        return subtrahendValue;
    }
}
