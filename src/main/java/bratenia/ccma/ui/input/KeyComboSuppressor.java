package bratenia.ccma.ui.input;

import static javafx.scene.input.KeyEvent.KEY_PRESSED;

import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Singleton for suppressing key combinations.
 */
public final class KeyComboSuppressor implements EventHandler<KeyEvent>
{

    /** Suppressed combos with the time at which each suppression expires. */
    private final Map<KeyCombination, Long> suppressedUntil = Maps.newHashMap();

    /**
     * Created lazily and not synchronized; suppress and unsuppress create it on the FX thread.
     */
    private static KeyComboSuppressor instance = null;

    private KeyComboSuppressor()
    {
    }

    private static final KeyComboSuppressor getInstance()
    {
        if (KeyComboSuppressor.instance == null)
            KeyComboSuppressor.instance = new KeyComboSuppressor();
        return KeyComboSuppressor.instance;
    }

    public static void install(Scene scene)
    {
        if (scene != null)
            scene.addEventFilter(KeyEvent.KEY_PRESSED, KeyComboSuppressor.getInstance());
    }

    /**
     * Removes the filter that {@link #install(Scene)} added to the scene.
     */
    public static void uninstall(Scene scene)
    {
        if (scene != null)
            scene.removeEventFilter(KeyEvent.KEY_PRESSED, KeyComboSuppressor.getInstance());
    }

    /**
     * Suppress an accelerator key combination. The code does not make any assumptions about invalid combos, so null is
     * ignored, won't cause problems.
     * @param combo - key combination to suppress.
     */
    public static void suppress(KeyCombination combo)
    {
        if (combo != null)
            FxThread.runNowOrWait(() ->
            {
                // Each suppression lasts three seconds from the call unless it is removed or
                // renewed first.
                long interval = 3000;
                long absoluteTime = System.currentTimeMillis() + interval;
                getInstance().suppressedUntil.put(combo, absoluteTime);
            });
    }

    /**
     * Unsuppresses a keyCombination.
     * @param combo - (nullable) previously suppressed combination.
     */
    public static void unsuppress(KeyCombination combo)
    {
        FxThread.runNowOrWait(() ->
        {
            if (combo != null)
                getInstance().suppressedUntil.remove(combo);
        });
    }

    /**
     * Suppresses every accelerator of the scene, installing the filter on it first.
     */
    public static void suppress(Scene scene)
    {
        if (scene != null)
        {
            install(scene);
            scene.getAccelerators().keySet().forEach(KeyComboSuppressor::suppress);
        }
    }

    /**
     * Lifts the suppression that {@link #suppress(Scene)} put on the scene's accelerators.
     */
    public static void unsuppress(Scene scene)
    {
        if (scene != null)
            scene.getAccelerators().keySet().forEach(KeyComboSuppressor::unsuppress);
    }

    public void filter(KeyEvent event)
    {
        assert event.getEventType() == KEY_PRESSED;

        Iterator<KeyCombination> combos = suppressedUntil.keySet().iterator();
        while (combos.hasNext())
        {
            KeyCombination combo = combos.next();
            if (combo.match(event))
            {
                // An expired combo is dropped the first time it matches and the event is allowed
                // through.
                if (suppressedUntil.get(combo) < System.currentTimeMillis())
                {
                    // Removed through the iterator so the loop can continue over the map safely.
                    combos.remove();
                    Log.logObject("WARNING: suppressed keycombination expired (probably bad)");
                }
                else
                    event.consume();
            }
        }
    }

    @Override
    public void handle(KeyEvent event)
    {
        filter(event);
    }
}
