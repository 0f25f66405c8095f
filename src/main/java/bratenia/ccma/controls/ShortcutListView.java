package bratenia.ccma.controls;

import bratenia.ccma.ui.input.KeyRemapper;

import javafx.scene.control.ListView;
import javafx.scene.input.KeyEvent;

public class ShortcutListView<S> extends ListView<S> {
	
	/**
	 * Key presses are filtered through the remapper before the list's own handlers see them.
	 */
	public ShortcutListView() {
		installKeyFilter();
	}
	
	private void installKeyFilter() {
		addEventFilter(KeyEvent.KEY_PRESSED, KeyRemapper.create(this, true, true));
	}
	
}
