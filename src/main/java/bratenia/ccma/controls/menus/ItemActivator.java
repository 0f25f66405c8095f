package bratenia.ccma.controls.menus;

import java.lang.ref.WeakReference;

/**
 * Records the menu item or button that was activated last, so that code running after an
 * action (e.g. focus restoring or popups) can tell which control started it.
 */
public final class ItemActivator {

    /**
     * Starts empty, so getLastActivated returns null before any activation.
     */
    private static WeakReference<Object> lastActivated = new WeakReference<>(null);

    private ItemActivator() {
    }

    /**
     * Notes the given control as the one activated last. Only a weak reference is kept.
     */
    public static void activate(Object item) {
        // Weak, so a closed menu or window is not kept alive just because it was activated last.
        lastActivated = new WeakReference<>(item);
    }

    /**
     * Returns the control activated last, or null if none was or it has been collected.
     */
    public static Object getLastActivated() {
        return lastActivated.get();
    }
}
