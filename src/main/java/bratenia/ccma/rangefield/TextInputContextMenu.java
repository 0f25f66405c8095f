/*
 * Context menu with cut, copy, paste and select-all actions for one text control. The menu is
 * rebuilt on each populateItems call, so its items and enabled states follow the control's current
 * editability, text, selection and the system clipboard.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.controls.menus.ColorPalettePopup;

import com.google.common.base.Preconditions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;

public class TextInputContextMenu  extends ColorPalettePopup {
	private TextInputControl textInput = null;
	/**
	 * The handlers read textInput when they fire, not when they are built, so they use the control
	 * that the constructor assigns.
	 */
	private final Action cutItem = ActionBuilder.builder().text(CommonMessages.textContextMenuCutItemText$)
		.graphicFromPath("/graphics/icons/common/24x24/cut.png")
		.onAction((EventHandler<ActionEvent>) e -> textInput.cut()).create(); 
	private final Action copyItem = ActionBuilder.builder().text(CommonMessages.textContextMenuCopyItemText$)
		.graphicFromPath("/graphics/icons/common/24x24/copy.png")
		.onAction((EventHandler<ActionEvent>) e -> textInput.copy()).create(); 
	private final Action pasteItem = ActionBuilder.builder().text(CommonMessages.textContextMenuPasteItemText$)
		.graphicFromPath("/graphics/icons/common/24x24/paste.png")
		.onAction((EventHandler<ActionEvent>) e -> textInput.paste()).create(); 
	private final Action selectAllItem = ActionBuilder.builder().text(CommonMessages.textContextMenuSelectAllItemText$)
		.graphicFromPath("/graphics/icons/common/24x24/select.all.png")
		.onAction((EventHandler<ActionEvent>) e -> textInput.selectAll()).create();

	public TextInputContextMenu(TextInputControl textInput) {
		Preconditions.checkNotNull(textInput);
		this.textInput = textInput;
	}
	
	@Override
	protected boolean populateItems(Node ownerNode) {
		boolean editable = textInput.isEditable();
		boolean hasText = textInput.getLength() > 0;
		// With empty text this is also true (0 == 0), but hasText keeps select-all disabled in
		// that case.
		boolean selectedAll = textInput.getSelection().getLength() == textInput.getLength();
		boolean hasSelectedText = textInput.getSelection().getLength() > 0;
		// The clipboard is checked again on every populate, so paste reflects what was copied
		// since the last showing.
		boolean hasClipboardText = Clipboard.getSystemClipboard().hasString();
		
		cutItem.setEnabled(editable && hasSelectedText);
		copyItem.setEnabled(hasSelectedText);
		pasteItem.setEnabled(editable && hasClipboardText);
		selectAllItem.setEnabled(hasText && !selectedAll);
		
		// Clearing first stops items from piling up across repeated showings.
		getItems().clear();
		// Read-only controls get copy only, so the menu never offers actions that change the text.
		if(editable) {
			addActions(cutItem, copyItem, pasteItem);
		} else {
			addActions(copyItem);
		}
		getItems().add(new SeparatorMenuItem());
		addActions(selectAllItem);
		
		return super.populateItems(ownerNode);
	}
}
