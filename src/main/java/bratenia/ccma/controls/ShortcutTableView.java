/*
 * A TableView that adds a KeyRemapper key-press filter at construction; the handler is not kept,
 * so it cannot be removed later.
 */
package bratenia.ccma.controls;

import bratenia.ccma.ui.input.KeyRemapper;

import javafx.scene.control.TableView;
import javafx.scene.input.KeyEvent;

public class ShortcutTableView<S> extends TableView<S> {
	
	public ShortcutTableView() {
		installKeyFilter();
	}
	
	private void installKeyFilter() {
		addEventFilter(KeyEvent.KEY_PRESSED, KeyRemapper.create(this, true, true));
	}
}
