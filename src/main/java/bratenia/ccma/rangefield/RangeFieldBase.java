package bratenia.ccma.rangefield;

import bratenia.ccma.base.ui.controls.number.RangeFormat;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

/**
 * This class ties two validatef fields together in such a way that it becomes one unified field.
 *
 * <p>
 * This class is essentially the top level interface to a range of things.
 */
public abstract class RangeFieldBase<F extends ValidatedTextField<?>, R extends Range<R, ?>> extends StackPane {
    public final static String rangeToConnectorText = CommonMessages.rangeFieldToConnectorText$;
    public final static String rangeAndConnectorText = CommonMessages.rangeFieldAndConnectorText$;

    private final ValueProperty valueHolder = new ValueProperty();
    private final FocusTracker focusTracker = new FocusTracker();
    private final BooleanProperty nullAllowed = new SimpleBooleanProperty(false);
    private F firstField;
    private final Label connectorLabel = new Label(rangeToConnectorText);
    private F secondField;
    private final ReadOnlyStringWrapper summary = new ReadOnlyStringWrapper();
    private RangeFormat format = null;
    private final ObjectProperty<EventHandler<ActionEvent>> actionHandler = new SimpleObjectProperty<EventHandler<ActionEvent>>() {
        @Override
        protected void invalidated() {
            setEventHandler(ActionEvent.ACTION, get());
        };

    };

    /**
     * Set while applyValue writes to the fields, so actions fired by that write only reapply the
     * held value instead of re-entering setValue.
     */
    private boolean updating = false;

    protected RangeFieldBase() {

        sceneProperty().addListener(observable -> {
            // Fails when the control is added to a scene before a subclass has called setFields.
            Preconditions.checkState(getScene() == null || getFirstField() != null, "forgot to call initialize()!");
        });
    }

    /**
     * Sets the text that goes between the two fields
     *
     * @param text the text to put between the two fields
     */
    public final void setConnectorText(String text) {
        Preconditions.checkArgument(!StringUtils2.isBlank(text));

        connectorLabel.setText(text);
    }

    public final void setColumnCount(int colCount) {
        firstField.setPrefColumnCount(colCount);
        secondField.setPrefColumnCount(colCount);
    }

    public final BooleanProperty nullAllowedProperty() {
        return nullAllowed;
    }

    /**
     * Indicates whether the focus is on this range
     *
     * @return the focus tracker for the range field
     */
    public final ReadOnlyBooleanProperty rangeFocusedProperty() {
        return focusTracker.getReadOnlyProperty();
    }

    /** Gives focus to the first field of the range field. */
    @Override
    public final void requestFocus() {
        firstField.requestFocus();
    }

    public final boolean isValid() {
        return getStatus().isValid();
    }

    /**
     * Returns the validation status of the range
     *
     * @return the validation status of the range
     */
    public abstract ValidationResult getStatus();

    /**
     * Sets the range
     *
     * @see #getValue
     *
     * @param range the value to set
     */
    public final void setValue(R range) {
        valueHolder.setValue(range);
    }

    /**
     * Returns the current value of the range
     *
     * <p>
     * Returns null when the fields are not valid or when they hold the value of {@link #getNullValue()}.
     *
     * @return the current value of the range
     */
    public final R getValue() {
        // Computed from the fields, not a stored value: null when they are invalid or equal
        // getNullValue().
        return valueHolder.getValue();
    }

    /** A read-only string summary of the control. */
    public final ReadOnlyStringProperty summaryProperty() {
        return summary.getReadOnlyProperty();
    }

    /**
     * Sets the handler for the action events fired by this range field.
     *
     * @param h the event handler
     */
    public final void setOnAction(EventHandler<ActionEvent> h) {
        actionHandler.set(h);
    }

    /** @see #setOnAction(EventHandler) */
    public final void setActionHandler(EventHandler<ActionEvent> h) {
        setOnAction(h);
    }

    /** @see #setOnAction(EventHandler) */
    public final void setOnValueAction(EventHandler<ActionEvent> h) {
        setOnAction(h);
    }

    /**
     * Sets how the summary writes the range; null gives the two texts joined by a dash.
     */
    public final void setFormat(RangeFormat format) {
        this.format = format;
        updateSummary();
    }

    private void updateSummary() {
        summary.set(format == null
                ? getFirstField().getText() + " - " + getSecondField().getText()
                : format.format(getFirstField().getText(), getSecondField().getText()));
    }

    /** @see #summaryProperty() */
    public final ReadOnlyStringProperty displayTextProperty() {
        return summaryProperty();
    }

    /** @see #nullAllowedProperty() */
    public final BooleanProperty emptyAllowedProperty() {
        return nullAllowedProperty();
    }

    /** @see #rangeFocusedProperty() */
    public final ReadOnlyBooleanProperty fieldFocusedProperty() {
        return rangeFocusedProperty();
    }

    /** @see #isValid() */
    public final boolean isRangeValid() {
        return isValid();
    }

    /** @see #isValid() */
    public final boolean isValueValid() {
        return isValid();
    }

    /** @see #isValid() */
    public final boolean isInputValid() {
        return isValid();
    }

    /** @see #getValue() */
    public final R getRangeValue() {
        return getValue();
    }

    /** @return the style classes of the range field */
    public final ObservableList<String> getFieldStyleClass() {
        return getStyleClass();
    }

    @Deprecated
    @Override
    public ObservableList<Node> getChildren() {
        // Direct use is discouraged; setFields adds the only child, the HBox.
        return super.getChildren();
    }

    /**
     * Return the value representing the entire range.
     *
     * @return Range the range
     */
    protected abstract R getCurrentRange();

    /**
     * Returns the value used when this range is null
     *
     * @return Object the null value
     */
    protected abstract R getNullValue();

    /**
     * True if the range is currently inverted
     * 
     * @return True if the range if inverted
     */
    protected abstract boolean isInverted();

    /**
     * Return the interval the user currently regards as the "value" of the field
     *
     * @return Range the range of the value the user sees
     */
    protected abstract R getFieldValue();

    /**
     * Applies the value into the field
     * 
     * @param range The range we are applying
     * @param negated True if the range is applied inverted
     */
    protected abstract void applyValue(R range, boolean negated);

    /**
     * Delegates must make this call for the building to work
     *
     * @param startField the first field
     * @param endField the second field
     */
    protected final void setFields(F startField, F endField) {
        Preconditions.checkNotNull(startField);
        Preconditions.checkNotNull(endField);
        firstField = startField;
        secondField = endField;

        firstField.nullAllowedProperty().bind(nullAllowed);
        secondField.nullAllowedProperty().bind(nullAllowed);
        // Both fields share the first field's hover ids; edits go through the first field's list.
        Bindings.bindContent(secondField.getHoverNodeIds(), firstField.getHoverNodeIds());

        focusTracker.set(startField.isFocused() || endField.isFocused());

        // Runs before the listeners are wired, so the initial push into the fields does not
        // trigger them.
        setValue(getCurrentRange());

        wireListeners();
        // Negative infinity is a sentinel that stops the label from shrinking below its text.
        connectorLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        HBox hbox = new HBox(UiScale.scale(0.5), firstField, connectorLabel, secondField);
        HBox.setHgrow(firstField, Priority.ALWAYS);
        HBox.setHgrow(secondField, Priority.ALWAYS);
        hbox.setAlignment(Pos.BASELINE_CENTER);

        getChildren().add(hbox);
    }

    public final ObservableList<String> getHoverNodeIds() {
        return firstField.getHoverNodeIds();
    }

    protected final F getFirstField() {
        return firstField;
    }

    protected final F getSecondField() {
        return secondField;
    }

    protected final boolean isHalfFilled() {
        Object value1 = getFirstField().getValue();
        Object value2 = getSecondField().getValue();

        // True when exactly one side is empty; only counted as half-filled when null is allowed.
        boolean notBalanced = (value1 != null && value2 != null) || (value1 == null && value2 == null) ? false : true;

        return nullAllowed.get() && notBalanced;
    }

    /**
     * Now time to wire in the listeners to get the darn stuff going
     */
    private void wireListeners() {
        // Creates the observable value listener.
        ChangeListener<String> changeListener = (ObservableValue<? extends String> observable, String oldValue,
                String newValue) -> {
            updateSummary();
        };

        getFirstField().textProperty().addListener(changeListener);
        getSecondField().textProperty().addListener(changeListener);

        ActionHandler actionHandler = e -> {
            // Invalid input, or an action raised while updating, puts the held value back into the
            // fields rather than storing it.
            if (updating || (!isValid() && !isHalfFilled())) {
                // Invalid, cannot set value
                valueHolder.reapply();
            } else {
                setValue(getFieldValue());
            }
        };

        getFirstField().setOnAction(actionHandler);
        getSecondField().setOnAction(actionHandler);

        InvalidationListener invalidationListener = o -> {
            focusTracker.update();
        };

        firstField.focusedProperty().addListener(invalidationListener);
        secondField.focusedProperty().addListener(invalidationListener);

    }

    private class FocusTracker extends ReadOnlyBooleanWrapper {

        final RangeFieldBase owner = RangeFieldBase.this;

        private void update() {
            boolean oldValue = get();
            boolean newValue = owner.firstField.isFocused() || owner.secondField.isFocused();

            if (oldValue != newValue) {
                set(newValue);

                // On losing focus, run later so the focus change finishes first. A half-filled
                // pair is cleared; otherwise the value is rewritten without inversion, so a
                // reversed entry is shown in order.
                if (!newValue) {
                    FxThread.runLater(() -> {
                        if (owner.focusTracker.get()) {
                            return;
                        }
                        if (owner.isHalfFilled()) {
                            owner.getFirstField().setValue(null);
                            owner.getSecondField().setValue(null);
                        } else {
                            owner.applyValue(owner.getFieldValue(), false);
                        }
                    });
                }
            }
        }
    }

    private class ValueProperty extends SimpleObjectProperty<R> {
        final RangeFieldBase owner = RangeFieldBase.this;

        public void assignValue(R newValue) {
            // A null value is stored as the null range, so the fields show their empty or default
            // ends.
            Range range = newValue == null ? owner.getNullValue() : newValue;

            if (!ObjectUtils.equal(range, super.get())) {
                super.set((R) range);

                owner.updating = true;
                // An inverted entry stays inverted only while the range has focus.
                owner.applyValue((R) range, owner.focusTracker.get() && owner.isInverted());
                owner.updating = false;

                // Fails if the value written cannot be read back as valid, for example when it
                // lies outside the bounds.
                Preconditions.checkState((owner.isValid() || owner.isHalfFilled()), "cannot set an invalid value!");

                // No action event is fired while only one side is filled.
                if (!owner.isHalfFilled()) {
                    owner.fireEvent(new ActionEvent(owner, owner));
                }

            } else {
                // An equal value still rewrites the fields to undo any edits the user has not
                // committed.
                reapply();
            }
        }

        private void reapply() {
            owner.applyValue(super.get(), owner.focusTracker.get() && owner.isInverted());
        }

        public R computeValue() {
            if (owner.isValid()) {
                Range retVal = owner.getFieldValue();
                return retVal.equals(owner.getNullValue()) ? null : (R) retVal;
            } else {
                return null;
            }
        }

        @Override
        protected void invalidated() {
            // super.get() reads the stored value, which holds the null range when null was set.
            Preconditions.checkState(owner.nullAllowed.get() || !ObjectUtils.equal(super.get(), owner.getNullValue()), "in RangeField cannot set null value when null is not allowed");
            super.invalidated();
        }

        @Override
        public void set(R newValue) {
            assignValue(newValue);

        }

        @Override
        public R get() {
            return computeValue();
        }

    }

}
