/*
 * Base class for text fields that hold a typed value, using a converter from the subclass to parse
 * text into a value and status and to format a value back into text. The value property works out
 * its result from the current text: null when the text is invalid, the stored object when the text
 * round-trips to it, and otherwise the parsed text. Losing focus commits or reverts, Enter commits
 * valid text, and Escape reverts. Subclass constructors must call initialize exactly once, after
 * any fields their converter reads have been set.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public abstract class ValidatedTextField<T> extends IconTextField {
	private final ValueProperty value = new ValueProperty();
	private final BooleanProperty nullAllowed = new SimpleBooleanProperty(false) {
		@Override
		protected void invalidated() {
			// Nulls can be disallowed only while the stored value is non-null.
			Preconditions.checkState(get() || value.getRawValue() != null, "cannot set null not allowed when value is null!");
			super.invalidated();
		}
	};
	private ValueConverter<T> converter;
	private final ObservableList<String> hoverNodeIds = FXCollections.observableArrayList();

	protected ValidatedTextField() {
		super();
	}

	protected abstract ValueConverter<T> createConverter();

	protected abstract Object defaultValue();

	protected final ValueConverter<T> getConverter() {
		return converter;
	}

	/**
	 * A second call fails the state check. The converter is bound before setValue because its
	 * parse may need its owner field.
	 */
	protected final void initialize(T initialValue) {
		Preconditions.checkState(this.converter == null);
		this.converter = createConverter();
		if (converter == null)
			throw new IllegalStateException();
		converter.bind(this);

		// A null initial value is replaced with the subclass default unless nulls are allowed; the
		// cast is unchecked.
		this.setValue(initialValue == null && !nullAllowedProperty().get() ? (T) defaultValue() : initialValue);

		// On focus loss the text is committed. It is reverted instead when the new focus owner, or
		// a descendant of it, has a listed id and is hovered.
		focusedProperty().addListener((observable, oldValue, gained) -> {
			if (gained == false) {
				Node focusOwner = null;
				if (getScene() != null) {
					focusOwner = getScene().getFocusOwner();
					if (focusOwner != null) {
						// focus moved away while one of the listed nodes is hovered: drop the edit
						for (String nodeId : hoverNodeIds) {
							Node n = focusOwner.lookup("#" + nodeId);
							if (n != null && n.isHover()) {
								revert();
								return;
							}
						}
					}
				}

				commit();
			}
		});

		// An event filter handles Enter and Escape before the control does. Focus then moves to
		// the scene root, and when focus leaves the field this triggers the focus-loss handler.
		addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
			boolean consume = false;
			if (evt.getCode() == KeyCode.ENTER) {
				commitIfValid();
				consume = true;
			} else if (evt.getCode() == KeyCode.ESCAPE) {
				revert();
				consume = true;
			}
			if (consume) {
				evt.consume();
				Scene scene = getScene();
				if (scene != null) {
					Parent root = scene.getRoot();
					if (root != null) {
						root.requestFocus();
					}
				}
			}
		});
	}

	/**
	 * Commits or reverts whichever ValidatedTextField currently has focus in the scene, through
	 * FxThread.runNowOrWait; any other focus owner is left alone.
	 */
	public static void updateFocusedField(Scene scene, boolean revert) {
		Preconditions.checkNotNull(scene);
		FxThread.runNowOrWait(() -> {
			if (scene.getFocusOwner() instanceof ValidatedTextField) {
				ValidatedTextField<?> field = (ValidatedTextField<?>) scene.getFocusOwner();
				if (revert) {
					field.revert();
				} else {
					field.commit();
				}
			}
		});
	}

	public T getValue() {
		return value.get();
	}

	public void setValue(T value) {
		this.value.setValue(value);
	}

	public final BooleanProperty nullAllowedProperty() {
		return nullAllowed;
	}

	/**
	 * The text is parsed again on every call; no status is cached.
	 */
	public final ValidationResult getStatus() {
		return converter.parse(getText()).status;
	}

	public final boolean isTextValid() {
		return getStatus().isValid();
	}

	/**
	 * Whether the text parses to a valid value; the same as {@link #isTextValid()}.
	 */
	public final boolean isValid() {
		return isTextValid();
	}

	public final boolean isInputValid() {
		return isTextValid();
	}

	/** @see #isTextValid() */
	public final boolean hasValidInput() {
		return isTextValid();
	}

	/** @see #isTextValid(); subclasses may add their own conditions */
	public boolean hasValidValue() {
		return isTextValid();
	}

	/** @see #getStatus() */
	public final ValidationResult getValidationStatus() {
		return getStatus();
	}

	/** @see #getErrorMessage(boolean) */
	public final String getErrorText(boolean forCommit) {
		return getErrorMessage(forCommit);
	}

	/** @see #getHoverNodeIds() */
	public final ObservableList<String> getLinkedIds() {
		return getHoverNodeIds();
	}

	/** @see #getHoverNodeIds() */
	public final ObservableList<String> getLinkedNodeIds() {
		return getHoverNodeIds();
	}

	/** @return the style classes of the text field */
	public final ObservableList<String> getFieldStyleClass() {
		return getStyleClass();
	}

	public abstract String getErrorMessage(boolean forCommit);

	public final ObservableList<String> getHoverNodeIds() {
		return hoverNodeIds;
	}

	/**
	 * Unlike commitIfValid, invalid text is not left in place: it is replaced by the formatted
	 * stored value.
	 */
	public final void commit() {
		if (getStatus().isValid()) {
			commitIfValid();
		} else {
			revert();
		}
	}

	protected final void commitIfValid() {
		if (getStatus().isValid()) {
			// Equivalent text is only reformatted: with a value of 1.0, typing "1.00" keeps the
			// value and shows "1.0" again.
			if (isUnchanged()) {
				revert();
			} else {
				setValue(parseText());
			}
		}
	}

	protected void revert() {
		// end() moves the caret to the end of the restored text.
		setText(converter.format(getRawValue()));
		end();
	}

	// compares both values after a format/parse round trip
	private boolean isUnchanged() {
		// Both sides go through format and then parse, so "1.00" and a stored 1.0 compare equal
		// when both format to "1.0".
		return ObjectUtils.equal(parseText(), getRawValue() == null ? null : converter.parse(converter.format(getRawValue())).value);
	}

	private T parseText() {
		T parsedText = converter.parse(getText()).value;
		// Reparses the formatted text so the value matches what format would display.
		return parsedText == null ? null : converter.parse(converter.format(parsedText)).value;
	}

	private T getRawValue() {
		return value.getRawValue();
	}

	/**
	 * Stores the committed value, but get() works out its result from the field's current text.
	 */
	@SuppressWarnings("unchecked")
	private class ValueProperty extends SimpleObjectProperty<T>{
		final ValidatedTextField owner = ValidatedTextField.this;
	
		private ValueProperty() {
			super(ValidatedTextField.this, "value");
		}
	
		@Override
		public void set(T v) {
			// The text is always reformatted from the stored value. An ActionEvent fires only when
			// the value seen through get() differs from the previous stored value.
			final T old = getRawValue();
			if (!ObjectUtils.equal(v, getRawValue())) {
				super.set(v);
			}
			owner.revert();
			if (!ObjectUtils.equal(old, get())) {
				owner.fireEvent(new ActionEvent(owner, owner));
			}
		}
	
		/**
		 * Returns the stored value without the text-based logic in get().
		 */
		private T getRawValue() {
			return super.get();
		}
	
		@Override
		public T get() {
			// Returns the stored object while the text still round-trips to it, so callers see the
			// same instance until the text really changes.
			if (!owner.isTextValid()) {
				return null;
			} else if (owner.isUnchanged()) {
				return super.get();
			} else {
				return (T) owner.parseText();
			}
		}
		
		@Override
		protected void invalidated() {
			Preconditions.checkState(owner.converter != null, "field is not initialized. must call initializeField()!");
			Preconditions.checkState(owner.nullAllowed.get() || getRawValue() != null, "in Validating TextField cannot set null value when null is not allowed");
			// A value must survive a format and parse with a valid status: a RegionsField value
			// outside its range fails here.
			Preconditions.checkState(owner.converter.parse(owner.converter.format(getRawValue())).status.isValid(), "cannot set an invalid value!");
			super.invalidated();
		}
	}
}
