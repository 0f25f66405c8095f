/*
 * A Menu that can optionally copy its own disable state onto its items each time that state
 * changes.
 */
package bratenia.ccma.controls.menus;

import bratenia.ccma.ui.action.Action;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Menu;

public class DisableableMenu extends Menu {
	
	private ChangeListener<Boolean> disableListener;

	public DisableableMenu() {
		super();
		init();
	}
	
	public DisableableMenu(String text) {
		super(text);
		init();
	}
	
	public DisableableMenu(String text, Node icon) {
		super(text,icon);
		init();
	}
	
	public DisableableMenu(Action action) {
		super();
		init();
		action.bindMenuItem(this);
	}
	
	private void init() { }	
	
	/**
	 * Enabling twice adds only one listener, and disabling removes it. Only changes made after
	 * enabling are copied, to the items present at that moment; existing and later-added items
	 * keep their own state until disable flips again.
	 */
	public void setPropagatesDisable(boolean state) {
		
		if (state && disableListener == null) {
			
			disableListener = (ov,t,t1) -> {
				getItems().forEach((item) -> {
					item.setDisable(t1);
				});
			};
			
			disableProperty().addListener(disableListener);
		}
		else if (!state && disableListener != null) {
			disableProperty().removeListener(disableListener);
			disableListener = null;
		}
	}

}
