/*
 * Number entry field whose value is an Expression that may refer to named variables.
 * ExpressionConverter parses typed text into plain-number expressions and checks them against the
 * current NumberRange. Expressions with variables come in through setCurrentValue, mostly from the
 * editor dialog opened by the right icon or the context-menu entry. When an expression's evaluated
 * text does not parse back to a valid value, the expression itself is held in currentValue, and
 * parseText returns it instead of the base value. Every text change clears the user-edited flag
 * and refreshes the right icon, which is shown only while the current expression has variables.
 */
package bratenia.ccma.rangefield;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.core.ui.controls.rangefield.status.NumberStatus;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationCode;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.dialog.ExpressionEditorDialog;
import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.stage.Window;

public class ExpressionField extends NumberFieldBase<Expression>
{
    private final static Image expressionIcon = ImageUtils.loadImage("/graphics/icons/common/16x16/expression.png");
    /**
     * Faded copy of the expression icon, shown while expressionIconSelected is false. In that
     * state the icon gets no tooltip and no click action.
     */
    private final static Image plainIcon = ImageUtils.fadeImage(expressionIcon);

    private final Action expressionMenu = ActionBuilder.builder()
            .text(CommonMessages.expFieldExpressionMenuText$)
            .graphic(expressionIcon)
            .onAction(new ExpressionEditHandler())
            .create();

    /**
     * Variable values used both to format expressions and by the editor dialog. The constructor
     * substitutes an empty map for null.
     */
    private final Map<String, Number> variables;

    /**
     * Each invalidation rebuilds the right icon, because the icon variant depends on this flag.
     */
    private final BooleanProperty expressionIconSelected = new SimpleBooleanProperty(true)
    {
        @Override
        protected void invalidated()
        {
            ExpressionField.this.updateIcon();
        }
    };

    /**
     * Expression whose formatted text does not parse back to a valid value. It is null whenever
     * the base value is the source. setValue and revert clear it.
     */
    private Expression currentValue = null;
    /**
     * Set after the editor dialog applies a result. Any later text change clears it through the
     * text listener.
     */
    private boolean userEdited = false;

    public ExpressionField(NumberRange range, Map<String, Number> variables)
    {
        this(range, variables, null);
    }

    public ExpressionField(NumberRange range, Map<String, Number> variables, Expression initialValue)
    {
        super(range);

        if (variables == null)
        {
            variables = Maps.newHashMap();
        }

        this.variables = variables;
        // The converter formats with the variables, so it is made only once they are set.
        initialize(null);

        // Every text change lands here, including the setText inside setCurrentValue. Code that
        // wants userEdited to stay true must therefore set it after changing the text.
        textProperty().addListener((ChangeListener<String>)(observable, oldValue, newValue) -> {
            userEdited = false;
            updateIcon();
        });

        setContextMenu(new ExpressionContextMenu(this));
        // The field first shows the formatted form of null, then any initial value replaces it.
        setCurrentValue((Expression)null);

        if (initialValue != null)
        {
            setCurrentValue(initialValue);
        }

        updateIcon();
    }

    @Deprecated
    @Override
    public void setValue(Expression value)
    {
        // Clearing the held expression makes parseText fall back to the value stored by the base
        // field.
        currentValue = null;

        super.setValue(value);
    }

    @Deprecated
    @Override
    public Expression getValue()
    {
        return super.getValue();
    }

    @Override
    protected void revert()
    {
        currentValue = null;

        super.revert();
    }

    public final Expression parseText()
    {
        // A held expression takes precedence over the base value, because its text alone would not
        // parse back to it.
        return (currentValue != null) ? currentValue : getValue();
    }

    public final void setCurrentValue(Expression value)
    {
        // Example: an expression that evaluates to 6 with the current variables formats to "6". In
        // range 0..10 that text parses as valid, so the expression goes to setValue. In range 0..5
        // it parses as TOO_HIGH, so the expression is kept in currentValue and "6" is shown.
        String newString = getConverter().format(value);
        ValueConverter.ConversionResult<Expression> testResult = getConverter().parse(newString);

        if (testResult.status.isValid())
        {
            // The formatted text parses back to a valid value
            setValue(value);
        }
        else
        {
            // Keep the value itself, as its text does not parse back to a valid value
            currentValue = value;

            setText(newString);
        }
    }

    @Override
    public String getErrorMessage(boolean detailed)
    {
        NumberRange range = modelProperty().get();
        NumberStatus status = null;

        ValidationResult vr = getStatus();
        // Only ValidationCode results can be mapped. Any other ValidationResult leaves status null
        // and ends in IllegalStateException.
        if (vr instanceof ValidationCode)
        {
            switch ((ValidationCode)vr)
            {
                case INVALID:       status = NumberStatus.INVALID; break;
                case TOO_HIGH:      status = NumberStatus.TOO_HIGH; break;
                case TOO_LOW:       status = NumberStatus.TOO_LOW; break;
                case NULL:          status = NumberStatus.NULL; break;
                case VALID:         status = NumberStatus.VALID; break;
            }
        }

        if (status == null)
        {
            throw new IllegalStateException();
        }

        return NumberField.formatStatus(status, range, detailed);
    }

    public final BooleanProperty expressionIconSelectedProperty()
    {
        return expressionIconSelected;
    }

    public final boolean isUserEdited()
    {
        return userEdited;
    }

    @Override
    protected ValueConverter<Expression> createConverter()
    {
        return new ExpressionConverter();
    }

    protected Expression defaultValue()
    {
        // The default is the range minimum as a plain number. NumberFieldBase uses it when a range
        // change leaves the text invalid.
        return createValue(modelProperty().get().getMin());
    }

    protected Expression createValue(Number number)
    {
        // A null number fails here with NullPointerException.
        Preconditions.checkNotNull(number);
        return Expression.fromNumber(number);
    }

    protected boolean hasExpression()
    {
        // True only for a non-null expression with variables, so plain numbers never get the icon.
        Expression e = parseText();
        return (e != null && e.hasVariables());
    }

    private void updateIcon()
    {
        Image beforeEditIcon;

        // No variables gives no icon. With variables, a set flag gives the full icon with its
        // tooltip and the edit handler, and a cleared flag gives the faded icon with no action.
        if (hasExpression())
        {
            if (expressionIconSelected.get())
            {
                beforeEditIcon = expressionIcon;
            }
            else
            {
                beforeEditIcon = plainIcon;
            }
        }
        else
        {
            beforeEditIcon = null;
        }

        WrappingTooltip tooltip = (beforeEditIcon == expressionIcon)
                ? new WrappingTooltip(CommonMessages.expFieldExpIconTooltip$)
                : null;

        // setRightIcon does nothing when given the image already shown, so the tooltip is
        // installed only when the image changes.
        setRightIcon(beforeEditIcon, tooltip);

        // When the icon is removed, the stored right action is left unchanged; the next icon shown
        // replaces it.
        if (beforeEditIcon != null)
        {
            setRightAction(beforeEditIcon != expressionIcon ? null : new ExpressionEditHandler());
        }
    }

    private class ExpressionContextMenu extends TextInputContextMenu
    {
        final ExpressionField field;

        public ExpressionContextMenu(ExpressionField textField)
        {
            super(textField);
            this.field = ExpressionField.this;
        }

        @Override
        protected boolean populateItems(Node owner)
        {
            // Syncs the action's disabled state with the property each time the menu is built.
            field.expressionMenu.setDisabled(field.expressionIconSelected.get());
            boolean result = super.populateItems(owner);

            // The expression entry is added only for editable fields. Just above, it is disabled
            // while expressionIconSelected is true, so it is usable only in the faded-icon mode.
            if (field.isEditable())
            {
                getItems().add(new SeparatorMenuItem());
                addAction(field.expressionMenu);
            }

            return result;
        }
    }

    private class ExpressionEditHandler implements ActionHandler
    {
        final ExpressionField field;

        private ExpressionEditHandler()
        {
            this.field = ExpressionField.this;
        }

        @Override
        public void handle(ActionEvent event)
        {
            Scene scene = field.getScene();
            // A field outside any scene passes a null owner window to the dialog.
            final Window window = (scene == null) ? null : scene.getWindow();

            // Captured before the commit below, so a held expression can be put back if the dialog
            // returns null.
            final Expression previous = field.currentValue;
            final NumberRange range = field.modelProperty().get();

            if (previous == null)
            {
                // With no held expression, the text is committed first, so that parseText reads
                // the committed value.
                field.commit();
            }

            final Expression current = field.parseText();

            new BackgroundTask<Expression>()
            {
                protected Expression getResult()
                {
                    // The dialog starts from the current expression and sees the same variable map
                    // the field formats with.
                    final ExpressionEditorDialog dialog = new ExpressionEditorDialog(window, current, field.variables);

                    return dialog.show().getResult();
                }

                protected void onResult(final Expression result)
                {
                    Log.logObject(result);

                    if (result != null)
                    {
                        boolean validated = false;

                        try
                        {
                            // Validation needs a finite result inside the inclusive range. With
                            // range 0..10, a result of 12 or NaN is not validated. An exception
                            // here is logged and counts the same way.
                            double value = result.evaluateValidated(field.variables, true, true, true, true, true);
                            if (!Double.isInfinite(value) && !Double.isNaN(value))
                            {
                                double upper = range.getMax().doubleValue();
                                validated = value >= range.getMin().doubleValue()
                                            && value <= upper;
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.printThrowable(ex);
                        }

                        // setCurrentValue changes the text, and the text listener then clears this
                        // flag, so it is set again after each setCurrentValue call.
                        field.userEdited = true;

                        if (validated)
                        {
                            field.setCurrentValue(result);
                            field.userEdited = true;
                            field.requestFocus();
                        }
                        else
                        {
                            // A result that is out of range or cannot be evaluated is set and
                            // fully selected in a later runnable, after the focus request.
                            field.requestFocus();
                            FxThread.runLater(() -> {

                                field.setCurrentValue(result);
                                field.selectAll();
                                field.userEdited = true;
                            });
                        }
                    }
                    else if (previous != null)
                    {
                        // A null result with a held expression restores that expression, also
                        // deferred until after the focus request and with the text selected.
                        field.requestFocus();
                        FxThread.runLater(() -> {

                            field.setCurrentValue(previous);
                            field.selectAll();
                        });
                    }

                    // Refreshes the icon right away. The deferred branches refresh it again
                    // through the text listener if they change the text.
                    field.updateIcon();
                }
            }.start();
        }
    }

    /**
     * Converts text to plain-number expressions checked against the owner's range, and formats any
     * expression as its evaluated number.
     */
    private static class ExpressionConverter extends ModelAwareConverter<Expression>
    {
        @Override
        public ConversionResult<Expression> parse(String string)
        {
            Expression convertedValue = null;
            ValidationCode status = ValidationCode.INVALID;
            ExpressionField field = (ExpressionField) getOwner();

            // Blank text yields no value. Its status is NULL when the field allows null, and
            // INVALID otherwise.
            if (StringUtils2.isBlank(string))
            {
                if (field.nullAllowedProperty().get())
                {
                    status = ValidationCode.NULL;
                }

                // A blank text holds no value
                convertedValue = null;
            }
            else
            {
                // Format.parseObject needs only a parsable leading part. Text with no number at
                // its start throws ParseException and stays INVALID.
                Double value = null;
                try
                {
                    NumberFormat fmt = getFormat();

                    // First parse the string as usual
                    double isValue = ((Number)fmt.parseObject(string)).doubleValue();

                    // We then must format this value to ensure that the fact
                    // that we are dealing with a double does not encode
                    // some small digits because of "0.1+0.1+0.1 != 0.3" behavior
                    String dumbString = fmt.format(isValue);

                    // Then we reparse this value,
                    value = ((Number)fmt.parseObject(dumbString)).doubleValue();
                }
                catch (ParseException p)
                {
                    status = ValidationCode.INVALID;
                }

                if (value != null)
                {
                    // Bounds are inclusive: with range 0..100, "100" is VALID, "150" is TOO_HIGH
                    // and "-1" is TOO_LOW. Each rejected case leaves the value null.
                    if(Double.isInfinite(value) || Double.isNaN(value))
                    {
                        status = ValidationCode.INVALID;
                        value = null;
                    }
                    else if (value < getModel().getMin().doubleValue())
                    {
                        status = ValidationCode.TOO_LOW;
                        value = null;
                    }
                    else if (value > getModel().getMax().doubleValue())
                    {
                        status = ValidationCode.TOO_HIGH;
                        value = null;
                    }

                    if (value != null)
                    {
                        // Typed text always becomes a plain-number expression; variables never
                        // come from typing.
                        convertedValue = field.createValue(value);
                        status = ValidationCode.VALID;
                    }
                }
            }

            return new ConversionResult<Expression>(convertedValue, status);
        }

        @Override
        public String format(Expression value)
        {
            String string = "";
            if (value != null)
            {
                try
                {
                    // Evaluates with the owner's variables and formats with a new format from the
                    // current range. parse, by contrast, uses the cached format from getFormat.
                    double number = value.evaluateValidated(((ExpressionField) getOwner()).variables, false, false, true, true, true);
                    string = getModel().createFormat().format(number);
                }
                catch (ModelException ex)
                {
                    // A value that cannot be evaluated is shown as ""
                }
            }

            return string;
        }
    }
}
