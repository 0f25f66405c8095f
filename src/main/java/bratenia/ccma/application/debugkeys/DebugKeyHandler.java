package bratenia.ccma.application.debugkeys;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * DebugKeyHandler is a {@link EventHandler} that is installed as an event filter on a {@link Scene} to provide keyboard-based debug
 * operations.
 */
public class DebugKeyHandler implements EventHandler<KeyEvent>
{
   /**
    * Created lazily and not synchronised, so it is expected to be used only from the JavaFX
    * thread.
    */
   private static DebugKeyHandler instance = null;
   private boolean loggingEnabled = false;
   private final Map<KeyCode, DebugKey> keys = Maps.newHashMap();

   /**
    * Keys are looked up by function key code only; the required modifiers are checked in
    * onKeyEvent.
    */
   private DebugKeyHandler()
   {
      // Add the keys
      keys.put(KeyCode.F1,  new ListDebugKeysKey());

      keys.put(KeyCode.F2,  new MemoryStatusKey());
      keys.put(KeyCode.F3,  new GarbageCollectKey());
      keys.put(KeyCode.F4,  new ToggleKeyLoggingKey());

      keys.put(KeyCode.F5,  new ToggleInputKey());
      keys.put(KeyCode.F6,  new TogglePrefsLoggingKey());
      keys.put(KeyCode.F7,  new EditPreferencesKey());
      keys.put(KeyCode.F12, new UnexpectedErrorKey());
   }

   /**
    * handle is the JavaFX method used by the event filter to deliver key events that we have backed via the event filter hook.
    *
    * @param event the key event
    */
   @Override public void handle(final KeyEvent event)
   {
      onKeyEvent(event);
   }

   /**
    * onKeyEvent is called by the event filter if a key is pressed.  This method then checks to see if we have a debug key mapped
    * for the key that is pressed and, if so, allows it to happen.
    *
    * @param event the key event
    */
   public void onKeyEvent(final KeyEvent event)
   {
      if(loggingEnabled)
      {
         Log.logObject(describeEvent(event));
      }

      // Check to see if the user is asking for a debug key operation.
      // The user must press Ctrl-FX, where X is one of the registered key operations.
      final KeyCode code = event.getCode();
      // Only key presses of mapped keys count; releases and typed events never trigger anything.
      final boolean isPressEvent = event.getEventType() == KeyEvent.KEY_PRESSED && keys.containsKey(code);
      // Shift together with the shortcut modifier shows help instead of running the key, so help
      // takes precedence.
      final boolean showHelp = isPressEvent && event.isShortcutDown() && event.isShiftDown();
      final boolean isExecute = isPressEvent && !showHelp && event.isShortcutDown();

      if(showHelp)
      {
         Log.logBlankLine();
         final DebugKey key = keys.get(code);
         Log.logObject("DEBUG KEY TITLE: " + key.getTitle() + " (Shortcut-" + code + ")");
         Log.logObject(StringUtils2.wrapText("DEBUG KEY DESCRIPTION: " + key.getDescription(), 70, 0).trim());
         Log.logBlankLine();
      }
      else if(isExecute)
      {
         Log.logBlankLine();
         final DebugKey key = keys.get(code);
         Log.logObject("===== DEBUG KEY: " + key.getTitle() + " (Ctrl-" + code + ")");
         key.execute();
      }

      // If this was a debug key, then the event is consumed.
      if(showHelp || isExecute)
      {
         // Consuming in the filter stops the scene's nodes from also receiving debug key presses.
         event.consume();
      }
   }

   private String describeEvent(final KeyEvent event)
   {
      final EventType<? extends Event> eventType = event.getEventType();
      final StringBuffer buffer = new StringBuffer();

      if(eventType == KeyEvent.KEY_TYPED)
      {
         String character = event.getCharacter();

         // Characters outside this printable range, or multi-character input, are logged as "?" to
         // keep the log line readable.
         if(character.length() != 1 ||
            character.charAt(0) < 32 ||
            character.charAt(0) > 176)
         {
            character = "?";
         }

         buffer.append("typed    >  " + character);
      }
      else
      {
         buffer.append(eventType == KeyEvent.KEY_PRESSED ? "pressed  >  " : "");
         buffer.append(eventType == KeyEvent.KEY_RELEASED ? "released >  " : "");
         buffer.append(event.getCode());
      }

      final List<String> modifiers = new LinkedList<>();

      if(event.isShortcutDown())
      {
         modifiers.add("shortcut");
      }
      if(event.isAltDown())
      {
         modifiers.add("alt");
      }
      if(event.isShiftDown())
      {
         modifiers.add("shift");
      }

      final String markerSet = " [modifiers: " + (modifiers.isEmpty() ? " none]" : Joiner.on(", ").join(modifiers) + "]");
      final String sourceAndTarget = " [source: " + (event.getSource() == null ? "null" : event.getSource().getClass().getSimpleName()) + "]" +
                                     " [target: " + (event.getTarget() == null ? "null" : event.getTarget().getClass().getSimpleName()) + "]";
      return buffer.toString() + markerSet + sourceAndTarget;
   }

   //
   //
   // Static methods
   //
   //
   /**
    * register sets up the debug key handler mechanisms on the given scene by installing
    * our handler as an event filter.
    *
    * @param scene the scene to register on; ignored if null
    */
   public static final void register(final Scene scene)
   {
      if(scene != null)
      {
         // Registered as a filter for every key event type so it sees them before nodes can
         // consume them; registering the same scene twice makes each key act twice.
         scene.addEventFilter(KeyEvent.ANY, getInstance());
      }
   }

   /**
    * setLoggingEnabled allows you to change key logging mode on the fly.
    *
    * @param enable whether key events should be logged
    */
   public static final void setLoggingEnabled(final boolean enable)
   {
      getInstance().loggingEnabled = enable;
   }

   /**
    * Indicates whether or not key logging is in effect.
    *
    * @return true if key events are logged
    */
   public static final boolean isLoggingEnabled()
   {
      return getInstance().loggingEnabled;
   }

   private static final DebugKeyHandler getInstance()
   {
      if(instance == null)
      {
         instance = new DebugKeyHandler();
      }

      return instance;
   }

   /**
    * ListDebugKeysKey prints out all the registered debug keys.
    */
   private class ListDebugKeysKey implements DebugKey
   {
      private final DebugKeyHandler owner = DebugKeyHandler.this;

      @Override public String getTitle()
      {
         return "List All Debug Keys";
      }

      @Override public String getDescription()
      {
         return "Provides a list of all debug keys that are currently available.";
      }

      @Override public void execute()
      {
         Log.logObject("To see help for a debug operation, press Ctrl-Shift-KEY");
         Log.logObject("To execute a debug operation, press Ctrl-KEY");

         // Copied and sorted so the list prints in key order rather than in hash map order.
         final List<KeyCode> keys = Lists.newArrayList(owner.keys.keySet());
         Collections.sort(keys);

         for(final KeyCode key : keys)
         {
            Log.logObject(StringUtils2.format("   %3s - %s", key, owner.keys.get(key).getTitle()));
         }
      }
   }
}
