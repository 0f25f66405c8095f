/*
 * Text field whose value is its own text, checked by a pluggable converter that by default rejects
 * blank text. When nulls are allowed, blank text becomes a null value. requiredProperty is built
 * on first use and mirrors nullAllowed in both directions. When the initial value is null and
 * nulls are not allowed, the field starts from the placeholder text "???".
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.app.ui.controls.rangefield.conversion.ConversionStatus;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class StringField extends ValidatedTextField<String> {
	private final ValueConverter<String> validator;
	private BooleanProperty required;
	
	public StringField(){
		this(null);
	}
	public StringField(String value){
		this(value, false);
	}
	public StringField(String value, boolean allowEmpty){
		// The constructors that take no validator reject blank text unless allowEmpty is true.
		this(new StringValidator(allowEmpty), value);
	}
	public StringField(ValueConverter<String> validator, String value){
		this.validator = validator;
		initialize(value);
	}

	/**
	 * Whether the field needs a value: the opposite of {@link #nullAllowedProperty()}, kept in
	 * step with it when set.
	 */
	public final BooleanProperty requiredProperty() {
		if (required == null) {
			// Setting required changes nullAllowed, and the listener copies any nullAllowed change
			// back. Setting required to true while the raw value is null fails nullAllowed's state
			// check.
			required = new SimpleBooleanProperty(!nullAllowedProperty().get()) {
				@Override
				protected void invalidated() {
					nullAllowedProperty().set(!get());
				}
			};
			nullAllowedProperty().addListener((o, wasAllowed, isAllowed) -> required.set(!isAllowed));
		}
		return required;
	}

	@Override
	protected final ValueConverter<String> createConverter() {
		return validator;
	}

	protected String getDefaultText() {
		// initialize asks for this default only when nulls are not allowed, so "???" is what it
		// gets there.
		return nullAllowedProperty().get() ? "" : "???";
	}

	@Override
	public String getErrorMessage(boolean forCommit) {
		// Every invalid status shows the same message.
		return isTextValid() ? "" : CommonMessages.stringFieldIsNullStatusText$;
	}

	public static class StringValidator extends ValueConverter<String> {
		private final boolean allowEmpty;

		public StringValidator(boolean allowEmpty) {
			this.allowEmpty = allowEmpty;
		}

		public String nullToEmpty(String value) {
			return value == null ? "" : value;
		}

		@Override
		public ConversionResult<String> parse(String text) {
			Preconditions.checkNotNull(text);
			// Blank text is checked before allowEmpty. When nulls are allowed, "  " becomes null
			// even if allowEmpty is true. getOwner depends on the converter having been bound by
			// initialize.
			if (StringUtils2.isBlank(text) && getOwner().nullAllowedProperty().get()) {
				return new ConversionResult<String>(null, ConversionStatus.NULL);
			} else if (allowEmpty || !StringUtils2.isBlank(text)) {
				return new ConversionResult<String>(text, ConversionStatus.VALID);
			} else {
				return new ConversionResult<String>(null, ConversionStatus.INVALID);
			}
		}

		@Override
		public String format(String value) {
			// A null value is shown as empty text.
			return nullToEmpty(value);
		}
	}

	@Override
	protected String defaultValue() {
		return getDefaultText();
	}
}
