package bratenia.ccma.rangefield;

import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;

import com.google.common.base.Preconditions;

/*
 * Field text controls can display any type of value, but in the end the buffer
 * needs to contain a string. A ValueConverter allows the object type to be
 * abstracted away, and provide a String buffer to the text control containing
 * the object's string representation. In addition, it can parse these string
 * representations back into objects, if need be.
 * ASSUMPTION1: Each ValueConverter class services a single runtime type. For example,
 * if this ValueConverter<T>.format accepts a T, then ValueConverter<T>.parse will
 * attempt to retrieve an object of type T.
 */
public abstract class ValueConverter<T> {
  private ValidatedTextField<T> owner;

  /**
   * Subclasses <b>must</b> implement this API to provide conversion from an object to
   * its String representation
   *
   * @param value the object to convert into a String representation
   * @return the String representation of the object
   */
  public abstract String format(T value);

  /**
   * Subclasses <b>must</b> implement this API to provide conversion from the field
   * buffer string to an object.
   *
   * @param text the field's current String buffer value, for attempted conversion to an object
   * @return a value object conversion result, which contains the object, if any,
   * as well as a validation status describing the result of the operation
   */
  public abstract ConversionResult<T> parse(String text);

  /**
   * Returns the owning ValidatedTextField object.
   *
   * @return the owning ValidatedTextField object.
   */
  protected final ValidatedTextField<T> getOwner() {
    return owner;
  }

  /**
   * Installs the owner of the ValueConverter.
   *
   * @param owner the ValidatedTextField that owns this ValueConverter instance
   */
  void bind(ValidatedTextField<T> owner) {
    Preconditions.checkNotNull(owner);
    // A converter can be bound only once; sharing an instance between two fields fails here.
    Preconditions.checkState(this.owner == null, "cannot reinstall");
    this.owner = owner;
  }

  /**
   * Wrapper for a parsed result. Contains the parsed value, as well as a
   * ValidationResult object describing the result of the parse operation.
   */
  public static final class ConversionResult<T> {
    public final T value;
    public final ValidationResult status;

    public ConversionResult(T v, ValidationResult r) {
      // value may be null, for failed parses or empty fields, but a status is always required.
      Preconditions.checkNotNull(r);

      value = v;
      status = r;
    }
  }
}
