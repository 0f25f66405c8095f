/*
 * A ListView whose key presses first pass through a KeyRemapper handler, added as a KEY_PRESSED
 * event filter; the handler is kept in a field so dispose can remove it.
 */
package bratenia.ccma.controls;

import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.ui.input.KeyRemapper;

import javafx.scene.control.ListView;
import javafx.scene.input.KeyEvent;

public class ShortcutListView<S> extends ListView<S> {
	
	private final KeyHandler keyFilter = KeyRemapper.create(this, true, true);
	
	public ShortcutListView() {
		installKeyFilter();
	}
	
	private void installKeyFilter() {
		addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
	}
	
	/**
	 * Removes the key filter that the constructor installed.
	 */
	public void dispose() {
		removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
	}
	
}
