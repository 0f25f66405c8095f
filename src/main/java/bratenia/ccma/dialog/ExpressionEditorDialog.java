package bratenia.ccma.dialog;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.expression.ParseError;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * {@link ButtonDialog} used to edit an {@link Expression}.
 */
public class ExpressionEditorDialog extends ButtonDialog<Expression>
{
    /**
     * Widgets.
     */
    private Button okButton;
    private TextArea editor;

    /**
     * Data
     */
    private final Map<String, Number> variables;
    private final Expression initialExpression;
    private Expression expression;

    /**
     * Listener
     */
    private ChangeListener<String> textListener;

    /**
     * Creates a new {@link ExpressionEditorDialog} with the provided args.
     *
     * @param window the {@link Window} that owns this dialog
     * @param expression the initial {@link Expression} to edit, or {@code null}
     * @param variables the variables available for use in the expression, or {@code null}
     */
    @SuppressWarnings("null")
    public ExpressionEditorDialog(Window window, Expression expression, Map<String, Number> variables)
    {
        super(window, CommonMessages.expEditorTitleText$, null, true, false);

        // set the initial expression
        this.initialExpression = expression;

        // copy the variable map
        this.variables = Maps.newTreeMap();
        if (variables != null)
        {
            for (Map.Entry<String, Number> var : variables.entrySet())
            {
                this.variables.put(var.getKey().toLowerCase(), var.getValue());
            }
        }
    }

    @Override
    protected void cleanup()
    {
        // remove data and UI listeners
        removeListeners();

        // cleanup as normal
        super.cleanup();
    }

    @Override
    protected Region buildContent()
    {
        // create the main widgets
        editor = new ActionTextArea();

        // create the buttons
        okButton = addButton(null, null, ButtonType.OK);
        addButton(null, null, ButtonType.CANCEL);

        // layout the dialog content
        VBox box = new VBox(UiScale.scale(0.5));
        editor.setStyle("-fx-font-family: monospaced;");
        editor.setPrefRowCount(15);
        editor.setPrefColumnCount(72);
        box.getChildren().addAll(MarkupText.toTextFlow(CommonMessages.expEditorHeaderText$), editor);

        // add the listeners
        addListeners();

        // set the initial expression
        if (initialExpression != null)
        {
            editor.setText(initialExpression.getExpressionString());
        }

        // prime the dialog and return
        updateStatus();
        return box;
    }

    /**
     * Tracks which button was clicked
     */
    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        if (button == okButton)
        {
            // hand back the parsed expression
            setResult(expression);
            // OK and every other button close the dialog with different flags; any button other
            // than OK returns a null result.
            close(false);
        }
        else
        {
            setResult(null);
            close(true);
        }
    }

    /**
     * Adds the text area listener.
     */
    private void addListeners()
    {
        // refresh the status whenever the text changes
        textListener = (arg0, arg1, arg2) -> updateStatus();
        editor.textProperty().addListener(textListener);
    }

    /**
     * Removes the text area listener.
     */
    private void removeListeners()
    {
        editor.textProperty().removeListener(textListener);
    }

    /**
     * Parses the current text and updates the status message and the OK button.
     */
    private void updateStatus()
    {
        // create variables
        String txt = editor.getText().trim();
        // A one-element array used as an out parameter; the parser fills it when it returns null.
        ParseError[] errors = new ParseError[1];
        String msg = null;
        MessageLevel lvl = null;
        boolean ok = true;

        // parse the expression
        expression = Expression.parse(txt, errors);
        if (expression == null)
        {
            msg = errorMessage(errors[0]);
            lvl = MessageLevel.ERR;
            ok = false;
        }
        else
        {
            // make sure all variables are defined
            TreeSet<String> missingVars = new TreeSet<>(Arrays.asList(expression.getVariables()));
            // The names left over are those used by the expression that are not among the supplied
            // variables; a sorted set keeps first() stable for the single-name message.
            missingVars.removeAll(variables.keySet());
            if (missingVars.isEmpty())
            {
                // test the evaluation
                try
                {
                    // try the evaluation
                    double val = expression.evaluateValidated(variables, true, true, true, true, true);

                    // make sure it's valid
                    if (Double.isNaN(val) || Double.isInfinite(val))
                    {
                        msg = CommonMessages.expEditorUndefined$;
                        lvl = MessageLevel.ERR;
                        ok = false;
                    }
                    else
                    {
                        // get the status
                        msg = CommonMessages.printf(CommonMessages.expEditorWellFormed$, "" + val);
                        lvl = MessageLevel.OK;
                    }
                }
                catch (ModelException e)
                {
                    msg = CommonMessages.expEditorSyntaxError$;
                    lvl = MessageLevel.ERR;
                    ok = false;
                }

            }
            else
            {
                // or else there were missing variables
                if (missingVars.size() == 1)
                {
                    msg = CommonMessages.printf(CommonMessages.singular(CommonMessages.expEditorUnknownVars$), missingVars.first());
                }
                else
                {
                    // With several unknown names none are listed, only the plural message.
                    msg = CommonMessages.plural(CommonMessages.expEditorUnknownVars$);
                }
                lvl = MessageLevel.ERR;
                ok = false;
            }
        }

        // update
        if (msg == null)
        {
            getButtonBar().clear();
        }
        else
        {
            getButtonBar().showStatus(msg, lvl);
        }
        // OK also stays disabled while the parsed expression equals the initial one, so accepting
        // requires an actual change; with a null initial expression this only matters if parsing
        // returned null, which is already an error.
        ok &= !ObjectUtils.equal(initialExpression, expression);
        okButton.setDisable(!ok);
    }

    /**
     * Gets a string message from a {@link ParseError}.
     * <p>
     * @param error the error for which to get a message
     * @return the error message
     * @throws IllegalArgumentException if the error is {@code null}
     * @throws IllegalStateException in an impossible case
     */
    private String errorMessage(ParseError error)
    {
        // The parser is expected to supply an error whenever it returns null, so a missing error
        // is treated as a caller fault.
        if (error == null)
        {
            throw new IllegalArgumentException();
        }

        switch (error)
        {
            case EMPTY_EXPRESSION:
                return CommonMessages.expEditorEmptyExpression$;

            case MISSING_TERM:
                return CommonMessages.expEditorMissingTerm$;

            case UNMATCHED_BRACKETS:
                return CommonMessages.expEditorUnmatchedBrackets$;

            case WRONG_NUM_ARGS:
                return CommonMessages.expEditorWrongNumArgs$;

            case UNTERMINATED_COMMENT:
                return CommonMessages.expEditorUnterminatedComment$;

            case SYNTAX_ERROR:
                return CommonMessages.expEditorSyntaxError$;

            // Reached only if ParseError gains a value not handled above.
            default:
                throw new IllegalStateException();
        }
    }
}
