package bratenia.ccma.ui.input;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static javafx.scene.input.KeyEvent.CHAR_UNDEFINED;
import static javafx.scene.input.KeyEvent.KEY_PRESSED;

import bratenia.ccma.controls.handlers.KeyHandler;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination.ModifierValue;
import javafx.scene.input.KeyEvent;

/**
 * Provides key remapping capabilities.
 */
public class KeyRemapper implements KeyHandler
{
    /**
     * Unmodifiable copy of the source-to-target key codes, with no null keys or values.
     */
    private final Map<KeyCode, KeyCode> mapping;

    private final EventTarget target;

    /**
     * Creates remapper with lists.
     * @param target - target to which to apply shortcuts, only objects directly targeted
     *            by the keys will trigger.
     * @param wasd - when true, configures WASD shortcuts.
     * @param arrows - when true, configures arrow shortcuts.
     * @return newly created {@link KeyRemapper}.
     */
    public static KeyRemapper create(EventTarget target, boolean wasd, boolean arrows)
    {
        // At least one key set has to be enabled.
        checkArgument(wasd || arrows);

        Map<KeyCode, KeyCode> map = new HashMap<>();
        // Defines arrows
        if (arrows)
        {
            // Right and left arrows act as down and up, stepping forward and back.
            map.put(KeyCode.RIGHT, KeyCode.DOWN);
            map.put(KeyCode.LEFT, KeyCode.UP);
        }

        // Defines WASD keys.
        if (wasd)
        {
            // Added after the arrows, so A and D become LEFT and RIGHT, which then leave this
            // remapper unchanged.
            map.put(KeyCode.A, KeyCode.LEFT);
            map.put(KeyCode.W, KeyCode.UP);
            map.put(KeyCode.S, KeyCode.DOWN);
            map.put(KeyCode.D, KeyCode.RIGHT);
        }

        return new KeyRemapper(target, map);
    }

    /**
     * Creates a remapper.
     * @param target - target to which to apply shortcuts, only objects directly targeted
     *            by the keys will trigger.
     * @param map - key mapping; entries with a null key or value are dropped.
     */
    private KeyRemapper(EventTarget target, Map<KeyCode, KeyCode> map)
    {
        checkNotNull(map);
        checkNotNull(target);
        // Null entries are filtered out before copying, because the immutable map rejects nulls.
        this.mapping = ImmutableMap.copyOf(Maps.filterEntries(map, e -> e.getKey() != null && e.getValue() != null));
        this.target = target;
    }

    /**
     * Consumes a mapped key event and fires the remapped key event at the target.
     * @param event - pressed key event.
     */
    public void remap(KeyEvent event)
    {
        assert event.getEventType() == KEY_PRESSED;

        // Keys aimed at child nodes and combinations with Alt or the shortcut key keep their
        // normal meaning.
        if (event.getTarget() != target || event.isAltDown() || event.isShortcutDown())
            return;

        KeyCode remappedCode = null;
        for (KeyCode code : mapping.keySet())
        {
            if (code == event.getCode())
            {
                remappedCode = mapping.get(code);
                break;
            }
        }

        if (remappedCode != null)
        {
            // Consumed before the new event is fired so the original key has no further effect.
            event.consume();
            // Used only to build the display text of the new event from the remapped key and the
            // held modifiers.
            KeyCodeCombination source = new KeyCodeCombination(
                remappedCode,
                event.isShiftDown() ? ModifierValue.DOWN : ModifierValue.UP,
                event.isControlDown() ? ModifierValue.DOWN : ModifierValue.UP,
                event.isAltDown() ? ModifierValue.DOWN : ModifierValue.UP,
                event.isMetaDown() ? ModifierValue.DOWN : ModifierValue.UP,
                event.isShortcutDown() ? ModifierValue.DOWN : ModifierValue.UP);
            // The new event has no character and carries the original Shift, Ctrl, Alt and Meta
            // state.
            KeyEvent remappedEvent = new KeyEvent(
                KEY_PRESSED,
                CHAR_UNDEFINED,
                source.getName(),
                remappedCode,
                event.isShiftDown(),
                event.isControlDown(),
                event.isAltDown(),
                event.isMetaDown());

            // Fires the remapped key event.
            Event.fireEvent(target, remappedEvent);
        }
    }

    @Override
    public void handle(KeyEvent event)
    {
        remap(event);
    }
}
