/*
 * Edits the window of one peak cluster of a compound, either as no window or as lower and upper
 * limit expressions, and returns them as a two-element expression array. buildContent shows the
 * cluster center and builds two exclusive radios and two expression fields that are disabled while
 * no window is chosen. fillFields loads the current window before listeners are added, and then
 * validate sets the initial state. Every text or radio change reruns validate, which shows an
 * error and disables OK for bad limits or constant limits that miss the center. It also keeps OK
 * disabled until something differs from the starting state. On OK the limits are ordered by their
 * evaluated values.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.ModelParams;
import bratenia.ccma.rangefield.ExpressionField;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.adjust.TransformAction;
import bratenia.utils.ObjectUtils;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Transform window dialog.
 */
public final class TransformWindowDialog extends ButtonDialog<Expression[]>
    {
    public TransformWindowDialog(final CustomizerController host,
                                 final Compound            compound,
                                 final int                 index)
        {
        super(host.getFrame(), CustomizerMessages.transformWindowDialogTitleText$, null, true, true);

        // A negative index is rejected here; an index past the last cluster is not checked until
        // the compound is queried.
        if (compound == null || index < 0)
            {
            throw new IllegalArgumentException();
            }

        this.compound = compound;
        this.index       = index;
        }

    @Override
    protected void cleanup()
        {
        // Listeners come off before the superclass cleanup runs.
        removeListeners();
        super.cleanup();
        }

    @SuppressWarnings("UseOfObsoleteCollectionType")
    @Override
    protected Region buildContent()
        {
        // This field is never shown; it is used only to turn limit text into numbers in
        // validate.
        this.formatter = new NumberField(TransformWindowDialog.defaultUnits);

        // These two radios choose between an unbounded window and explicit limits.
        this.noWindowRadio = new RadioButton(CustomizerMessages.transformWindowDialogNoWindowLabelText$);
        this.limitRadio    = new RadioButton(CustomizerMessages.transformWindowDialogLimitLabelText$);

        // Create the radio button group.
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        ToggleGroup group = new ToggleGroup();
        ObservableList<Toggle> toggles = group.getToggles();
        // One group makes the two choices exclusive.
        toggles.addAll(this.noWindowRadio, this.limitRadio);

        // The model parameters let limit expressions refer to variables; validate and
        // onButtonPressed evaluate them later.
        ModelParams params = this.compound.getModelParams();

        this.lowerField = new ExpressionField(TransformWindowDialog.defaultUnits, params);
        this.upperField = new ExpressionField(TransformWindowDialog.defaultUnits, params);

        // This preselection is provisional; fillFields selects the radio that matches the
        // cluster's current window.
        this.noWindowRadio.setSelected(true);
        this.lowerField.setPrefWidth(UiScale.scale(9.0D));
        this.upperField.setPrefWidth(UiScale.scale(9.0D));

        // Binding both fields to the no-window radio disables them whenever that radio is
        // selected, with no extra handler.
        this.lowerField.disableProperty().bind(this.noWindowRadio.selectedProperty());
        this.upperField.disableProperty().bind(this.noWindowRadio.selectedProperty());

        this.lowerField.setMinWidth(Double.NEGATIVE_INFINITY);       // minimum width follows the preferred width.
        this.upperField.setMinWidth(Double.NEGATIVE_INFINITY);

        // The cluster center is formatted with ppm precision for the heading, for example "2.5"
        // followed by the ppm symbol.
        double       shift = this.compound.getClusterCenter(this.index);
        NumberFormat nf    = new PrecisionFormat(Unit.PPM);
        String       label = CustomizerMessages.printf(CustomizerMessages.transformWindowDialogCenterText$, nf.format(shift));
        Label        ppmL  = new Label(label + " " + Unit.PPM.getSymbol());

        ppmL.setPadding(new Insets(0.0D, 0.0D, UiScale.scale(1.0D), 0.0D));
        ppmL.setAlignment(Pos.CENTER);
        ppmL.setMaxWidth(Double.MAX_VALUE);
        Label andL   = new Label(CustomizerMessages.transformWindowDialogAndText$);
        Label unitsL = new Label(Unit.PPM.getSymbol());
        // Lower field, the "and" text, upper field and the unit label form one row, aligned on
        // their text baselines.
        HBox  box    = new HBox(UiScale.scale(0.5D), this.lowerField, andL, this.upperField, unitsL);
        box.setMinWidth(Double.NEGATIVE_INFINITY);
        box.setAlignment(Pos.BASELINE_LEFT);
        box.setMaxWidth(Double.NEGATIVE_INFINITY);

        // Indents the limit row under the radio buttons.
        VBox.setMargin(box, new Insets(0.0D, 0.0D, 0.0D, UiScale.scale(1.75D)));

        VBox vbox = new VBox(UiScale.scale(1.0D), ppmL, this.noWindowRadio, this.limitRadio, box);

        vbox.setPadding(new Insets(0.0D, UiScale.scale(2.0D), 0.0D, UiScale.scale(2.0D)));
        vbox.setMinWidth(Double.NEGATIVE_INFINITY);

        // fillFields sets the field values before the listeners are attached, so filling the
        // fields fires no validation.
        fillFields();

        addListeners();

        // Sets the OK state and message for the filled-in values before the dialog is shown.
        validate();

        return vbox;
        }

    private void fillFields()
        {
        Expression lower;
        Expression upper;

        // With no current window, the fields get suggested limits of center minus and plus
        // TransformAction.tolerance, each clamped to the wide signed range. A center of c gives c
        // − tolerance and c + tolerance.
        if (this.compound.getClusterWindow(this.index).isInfinite())
            {
            this.noWindowRadio.setSelected(true);

            double shift = this.compound.getClusterCenter(this.index);
            double l     = TransformWindowDialog.precision.clamp(shift - TransformAction.tolerance);
            double u     = TransformWindowDialog.precision.clamp(shift + TransformAction.tolerance);

            // The clamped numbers are turned back into expressions by parsing their decimal text.
            lower = Expression.parse("" + l);
            upper = Expression.parse("" + u);
            }
        else
            {
            this.limitRadio.setSelected(true);

            // With a finite window, the cluster's own limit expressions are shown unchanged.
            lower = this.compound.getWindowLower(this.index);
            upper = this.compound.getWindowUpper(this.index);
            }

        this.lowerField.setCurrentValue(lower);
        // The initial values are kept so validate can enable OK only after something
        // differs from the starting state.
        this.lowerInitial = lower;
        this.upperField.setCurrentValue(upper);
        this.upperInitial = upper;
        }

    @Override
    protected void onButtonPressed(final ButtonBase button)
        {
        if (button == this.getOkButton())
            {
            // Element 0 holds the lower limit and element 1 the upper.
            Expression[] result = new Expression[2];

            if (this.noWindowRadio.isSelected())
                {
                // No window is written as negative to positive infinity.
                result[0] = Expression.NEGATIVE_INFINITY;
                result[1] = Expression.INFINITY;
                }
            else
                {
                ModelParams params = this.compound.getModelParams();

                try
                    {
                    // Both limits are evaluated against the model parameters only so that they can
                    // be compared.
                    double lower = this.lowerField.parseText().evaluate(params);
                    double upper = this.upperField.parseText().evaluate(params);

                    // The result is ordered by value, whatever field each limit was typed into.
                    // Lower text "3" and upper text "1" give the result {1, 3}.
                    if (lower <= upper)
                        {
                        result[0] = this.lowerField.parseText();
                        result[1] = this.upperField.parseText();
                        }
                    else
                        {
                        result[0] = this.upperField.parseText();
                        result[1] = this.lowerField.parseText();
                        }
                    }
                catch (ModelException ex)
                    {
                    // validate disables OK unless both fields are valid, so evaluation
                    // is not expected to fail here; if it does, the result falls back to no
                    // window.
                    Log.logObjectWithThrowable("This shouldn't happen!", ex);

                    result[0] = Expression.NEGATIVE_INFINITY;
                    result[1] = Expression.INFINITY;
                    }

                assert result[0] != null;
                assert result[1] != null;
                }

            this.setResult(result);
            }

        // The superclass handling runs for every button, after the result has been set for OK.
        super.onButtonPressed(button);
        }

    /**
     *  Adds listeners.
     */
    private void addListeners()
        {
        // Kept in a field so removeListeners can pass the same instance to removeListener.
        this.textListener = (ObservableValue<? extends String> o, String oldValue, String newValue) -> validate();

        this.lowerField.textProperty().addListener(this.textListener);
        this.upperField.textProperty().addListener(this.textListener);

        // The radio handler needs no field, because setOnAction(null) clears it.
        ActionHandler radioListener = (ActionEvent event) -> validate();

        this.noWindowRadio.setOnAction(radioListener);
        this.limitRadio.setOnAction(radioListener);
        }

    /**
     *  Removes the listeners.
     */
    private void removeListeners()
        {
        // Detaches the listeners that addListeners attached.
        this.lowerField.textProperty().removeListener(this.textListener);
        this.upperField.textProperty().removeListener(this.textListener);

        this.noWindowRadio.setOnAction(null);
        this.limitRadio.setOnAction(null);
        }

    /**
     *  Validates the limits and updates the message and the OK button state.
     */
    private void validate()
        {
        // Valid is the default, so in no-window mode only the change check below decides OK.
        boolean             result     = true;
        String              message    = null;
        MessageLevel        level      = null;

        // Limits are checked only in limit mode; in no-window mode the fields are disabled and
        // ignored.
        if (this.limitRadio.isSelected())
            {
            // The lower field is checked first, so when both fields are invalid only the lower
            // field's message is shown.
            if (!this.lowerField.isTextValid())
                {
                result  = false;
                message = this.lowerField.getErrorMessage(false);
                level   = MessageLevel.ERR;
                }
            else if (!this.upperField.isTextValid())
                {
                result  = false;
                message = this.upperField.getErrorMessage(false);
                level   = MessageLevel.ERR;
                }
            else
                {
                Expression lower = this.lowerField.parseText();
                Expression upper = this.upperField.parseText();

                assert lower != null && upper != null;

                // The center check runs only when both limits are plain constants; a limit with
                // variables skips it.
                if (!(lower.hasVariables() || upper.hasVariables()))
                    {
                    DoubleRange range;

                    try
                        {
                        // The hidden number field turns the limit text into a number by setting
                        // the text and committing it.
                        this.formatter.setText(this.lowerField.getText());
                        this.formatter.commit();

                        Double lowerD = this.formatter.getValue().doubleValue();

                        this.formatter.setText(this.upperField.getText());
                        this.formatter.commit();

                        Double upperD = this.formatter.getValue().doubleValue();

                        range = new DoubleRange(lowerD, upperD);
                        }
                    catch (Exception ex)
                        {
                        // Both fields already passed isTextValid, so a failure here is raised as
                        // an unchecked error and not shown as a message.
                        throw new IllegalStateException(ex);
                        }

                    double shift = this.compound.getClusterCenter(this.index);

                    // The center goes through the same number field, so it is rounded like the
                    // limits before the comparison.
                    this.formatter.setText("" + shift);
                    this.formatter.commit();
                    double lowerD = this.formatter.getValue().doubleValue();

                    // Limits 1.0 and 2.0 with a center of 1.5 pass; a center of 2.5 shows the
                    // center-not-included error.
                    if (!range.contains(lowerD))
                        {
                        result  = false;
                        message = CustomizerMessages.transformWindowDialogCenterNotIncludedText$;
                        level   = MessageLevel.ERR;
                        }
                    }
                }
            }

        if (!result)
            {
            // Any failed check disables OK and shows the first error found.
            this.getOkButton().setDisable(true);

            this.getButtonBar().showMessage(message, level);
            }
        else
            {
            DoubleRange range  = this.compound.getClusterWindow(this.index);
            Expression  lower  = this.lowerField.parseText();
            Expression  upper  = this.upperField.parseText();
            // OK is enabled only for a change. Either the chosen mode differs from the cluster's
            // current window, or a limit differs from its initial value. Picking limits for a
            // cluster with no window makes the first part true.
            boolean     differ = (range.isInfinite() != this.noWindowRadio.isSelected() ||
                                  !ObjectUtils.areEqual(lower, this.lowerInitial) ||
                                  !ObjectUtils.areEqual(upper, this.upperInitial));

            this.getButtonBar().clearMessage();
            this.getOkButton().setDisable(!differ);
            }
        }

    /**
     *  Default precision.
     */
    private final static DoubleRange precision = Ranges.WIDE_SIGNED_RANGE;

    /**
     *  Default range units.
     */
    private final static NumberRange defaultUnits = Ranges.SIGNED_RANGE_1_5;

    /**
     *  Compound being customized.
     */
    private final Compound compound;

    /**
     *  Index of peak cluster being transformed.
     */
    private final int index;

    /**
     *  Window option label.
     */
    private RadioButton noWindowRadio;

    /**
     *  Limit option label.
     */
    private RadioButton limitRadio;

    /**
     *  Lower limit field.
     */
    private ExpressionField lowerField;

    /**
     *  Upper limit field.
     */
    private ExpressionField upperField;

    /**
     * Set by fillFields to the limits first shown; validate compares against them.
     */
    private Expression lowerInitial = null;
    private Expression upperInitial = null;

    /**
     *  Formatter for number fields.
     */
    private NumberField formatter;

    /**
     *  Text listener.
     */
    private ChangeListener<String> textListener;
    }
