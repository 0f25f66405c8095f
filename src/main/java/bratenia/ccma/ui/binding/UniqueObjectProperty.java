package bratenia.ccma.ui.binding;

import bratenia.utils.ObjectUtils;

import javafx.beans.property.SimpleObjectProperty;

/**
 * JavaFX property for an object value that is only changed, and so only fires
 * a notification, when the new value is not equal to the previous value.
 * 
 * <p>This class does not support specifying a bean reference.</p>
 */
public class UniqueObjectProperty<T> extends SimpleObjectProperty<T> {

    /**
     * Constructor. The value will be set to <tt>null</tt>.
     */
    public UniqueObjectProperty() {
        // Nothing else to do
    }

    /**
     * Constructor.
     *
     * @param initialValue The initial value.
     */
    public UniqueObjectProperty(T initialValue) {
        super(initialValue);
    }

    @Override
    public void set(T newValue) {
        // Equal values, including null against null, are dropped, so listeners only see real
        // changes.
        if (!ObjectUtils.areEqual(newValue, get())) {
            super.set(newValue);
        }
    }

}
