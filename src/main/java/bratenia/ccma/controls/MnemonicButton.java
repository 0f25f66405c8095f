/*
 * A Button that removes underscores from its text, arms itself on a mouse press made while exactly
 * one of shortcut, Alt or Shift is held with neither middle nor secondary button down, and tells
 * ItemActivator before each firing. When it is built from an Action, that Action binds the button
 * and is kept only through a weak reference, so getHandler can return null once the Action is
 * collected.
 */
package bratenia.ccma.controls;

import bratenia.ccma.controls.menus.ItemActivator;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.action.Action;

import java.lang.ref.WeakReference;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

/**
 * A button that removes underscores from its text and arms itself when pressed while a single modifier key is held.
 */
public class MnemonicButton extends Button {

	/**
	 * Applied by init; ToolbarButton overrides init and resets the minimum width after this value
	 * is set.
	 */
	protected final static double MIN_WIDTH = UiScale.scale(6);

	private WeakReference<Action> handlerRef = null;

	public MnemonicButton() {
		super();
		init();
	}

	public MnemonicButton(String text) {
		super(text);
		init();
	}

	public MnemonicButton(String text, Node graphic) {
		super(text,graphic);
		init();
	}

	public MnemonicButton(Action handler) {
		super();
		handler.bindButton(this);
		// Assigned before init runs, so an overriding init such as ToolbarButton's can already
		// read the handler through getHandler; the other constructors leave it null.
		handlerRef = new WeakReference<>(handler);
		init();
	}

	protected void init() {
		setMinWidth(MIN_WIDTH);

		// Remove underscores whenever the text changes.

		textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> stripUnderscores());

		// Needed for text passed to the constructor, because the listener only sees later changes;
		// "_Save" becomes "Save", and the re-entry caused by setText stops at once since no
		// underscore remains.
		stripUnderscores();

		// Arm the button when exactly one modifier (shortcut, alt or shift) is held.

		addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			final boolean onlyShortcut = event.isShortcutDown()
					&& !event.isMiddleButtonDown()
					&& !event.isSecondaryButtonDown()
					&& !event.isShiftDown()
					&& !event.isAltDown();

			final boolean onlyAlt = event.isAltDown()
					&& !event.isMiddleButtonDown()
					&& !event.isSecondaryButtonDown()
					&& !event.isShiftDown()
					&& !event.isShortcutDown();

			final boolean onlyShift = event.isShiftDown()
					&& !event.isMiddleButtonDown()
					&& !event.isSecondaryButtonDown()
					&& !event.isShortcutDown()
					&& !event.isAltDown();

			// Shift together with Alt sets none of the three flags, so that press does not arm the
			// button.
			if (onlyShortcut || onlyShift || onlyAlt) {
				arm();
			}
		});
	}

	protected final Action getHandler() {
	    return handlerRef == null ? null : handlerRef.get();
	}

	private void stripUnderscores() {
		if ((null != getText()) && getText().contains("_")) {
			setText(getText().replaceAll("_", ""));
		}
	}

	@Override
	public void fire() {
		// ItemActivator is called before the ActionEvent is fired.
		ItemActivator.activate(this);
		super.fire();
	}

}
