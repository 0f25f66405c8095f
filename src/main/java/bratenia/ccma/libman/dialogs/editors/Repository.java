/*
 * Collects a smart compound set's name, match mode, optional frequency threshold and filter rules.
 * The constructor builds the controls on the FX thread, and buildContent lays them out. Every edit
 * runs validate, which enables OK only for a complete and valid entry. onButtonPressed turns the
 * controls into the result, and cleanup detaches the listeners, the binding and the rule panes. A
 * null original means a new set, and it decides both the defaults and the UUID.
 */
package bratenia.ccma.libman.dialogs.editors;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.argpane.RulePane;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.libman.LibManMessages;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.search.rule.FilterRule;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Dialog that creates a smart compound set or edits one: its name, whether all or any of its
 * rules must match, an optional spectrometer frequency threshold and the filter rules themselves.
 * It is shown from a background thread; its result is the new set, built under the edited set's
 * UUID when one is edited.
 */
public final class Repository extends ButtonDialog<SmartCompoundSet>
{
    private final SmartCompoundSet original;
    /**
     * Handed to each RulePane that the dialog creates.
     */
    private final SetLibrary library = LibraryDatabase.getCompoundSets();
    private final List<RulePane> rulePanes = Lists.newArrayList();
    /**
     * A single instance is kept so that cleanup can remove it from every control it was added to.
     */
    private final ChangeListener<Object> changeListener = (ov, t, t1) -> validate();

    private TextField nameField;
    private ChoiceBox<String> matchChoice;
    private CheckBox thresholdCheckBox;
    private NumberField thresholdField;
    private VBox rulesBox;
    private Button addRuleButton;

    /**
     * @param profiler the library manager that owns the dialog
     * @param compound the smart set to edit, or null for a new one
     */
    public Repository(LibmanModule profiler, SmartCompoundSet compound)
    {
        super(profiler.getWindow(), LibManMessages.smartCSDialogTitle$, SmartCompoundSet.largeIcon, true, true);
        this.original = compound;
        // The controls are built on the FX thread before the constructor returns.
        FxThread.runNowOrWait(this::createControls);
    }

    /**
     * Shows the dialog and blocks the calling background thread until it is closed.
     */
    public void showAndWait()
    {
        show();
    }

    /**
     * @return whether the user dismissed the dialog without accepting it
     */
    public boolean wasCancelled()
    {
        return isCancelled();
    }

    private void createControls()
    {
        nameField = new TextField(original == null ? LibManMessages.smartCSDialogDefaultCSName$ : original.getName());
        HBox.setHgrow(nameField, Priority.ALWAYS);

        matchChoice = new ChoiceBox<>();
        matchChoice.getItems().addAll(LibManMessages.smartCSDialogMatchAllChoice$, LibManMessages.smartCSDialogMatchAnyChoice$);
        // Index 0 is "match all" and index 1 is "match any". A new set starts at "all", and
        // onButtonPressed maps index 0 back to requireAll. No listener is needed because validate
        // does not read this choice.
        matchChoice.getSelectionModel().select(original == null || original.isRequireAll() ? 0 : 1);

        thresholdCheckBox = new CheckBox(LibManMessages.smartCSDialogRestrictFreqCheckbox$);
        // Allowing null lets the field be empty. Validate then treats an empty value as incomplete
        // rather than as an error.
        thresholdField = new NumberField(Ranges.CONDITIONAL_RANGE);
        thresholdField.nullAllowedProperty().set(true);
        // NEGATIVE_INFINITY marks "no threshold", both here and when the result is built.
        final boolean hasThreshold = original != null && original.getThreshold() != Double.NEGATIVE_INFINITY;
        thresholdCheckBox.setSelected(hasThreshold);
        thresholdField.setValue(hasThreshold ? original.getThreshold() : null);
        // The field is editable only while the box is checked; cleanup undoes this binding.
        thresholdField.disableProperty().bind(thresholdCheckBox.selectedProperty().not());

        rulesBox = new VBox(UiScale.scale(0.5));
        if (original != null)
        {
            for (FilterRule rule : original.getCriteria())
            {
                addRulePane(rule);
            }
        }
        // The dialog always starts with at least one pane, an empty one when the edited set has no
        // rules.
        if (rulePanes.isEmpty())
        {
            addRulePane(null);
        }

        addRuleButton = new Button(LibManMessages.smartCSDialogAddRuleButtonText$);
        addRuleButton.setOnAction(event -> {
            // Validate runs again so the added pane counts toward completeness.
            addRulePane(null);
            validate();
        });

        nameField.textProperty().addListener(changeListener);
        thresholdCheckBox.selectedProperty().addListener(changeListener);
        thresholdField.textProperty().addListener(changeListener);
    }

    @Override
    protected Region buildContent()
    {
        final HBox nameRow = new HBox(getSpacing() / 2, new Label(LibManMessages.smartCSDialogNameLabel$), nameField);
        nameRow.setAlignment(Pos.BASELINE_LEFT);

        final HBox thresholdRow = new HBox(getSpacing() / 2, thresholdCheckBox, thresholdField,
                new Label(LibManMessages.smartCSDialogMHzText$));
        thresholdRow.setAlignment(Pos.BASELINE_LEFT);

        final ScrollPane rulesScroll = new ScrollPane(rulesBox);
        rulesScroll.setFitToWidth(true);
        rulesScroll.setPrefViewportHeight(UiScale.scale(12));
        VBox.setVgrow(rulesScroll, Priority.ALWAYS);

        final HBox addRow = new HBox(addRuleButton);
        addRow.setAlignment(Pos.CENTER_RIGHT);

        final VBox content = new VBox(getSpacing() / 2, nameRow, matchChoice, thresholdRow, rulesScroll, addRow);
        content.setPrefWidth(UiScale.scale(50));
        // Called here because listeners can fire earlier, before the OK button exists; validate
        // returns early in that case.
        validate();
        return content;
    }

    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        if (button == getOkButton())
        {
            // OK is enabled only while every entry is valid, so each pane yields its rule here.
            final List<FilterRule> rules = Lists.newArrayList();
            for (RulePane pane : rulePanes)
            {
                // Validate keeps OK disabled while any pane's getRule is null, so these rules are
                // filled.
                rules.add(pane.getRule());
            }
            // The edited set's UUID is kept so the result has the same identity; a new set gets a
            // random one.
            final UUID uuid = original == null ? UUID.randomUUID() : original.getUuid();
            final double threshold = thresholdCheckBox.isSelected()
                    ? thresholdField.getValue().doubleValue()
                    : Double.NEGATIVE_INFINITY;
            // Validate rejects only blank names, so surrounding spaces are trimmed here.
            setResult(new SmartCompoundSet(uuid, nameField.getText().trim(), threshold,
                    matchChoice.getSelectionModel().getSelectedIndex() == 0,
                    rules.toArray(new FilterRule[rules.size()])));
            close(false);
        }
        else
        {
            setResult(null);
            // Any button other than OK leaves a null result.
            close(true);
        }
    }

    @Override
    protected void cleanup()
    {
        nameField.textProperty().removeListener(changeListener);
        thresholdCheckBox.selectedProperty().removeListener(changeListener);
        thresholdField.textProperty().removeListener(changeListener);
        thresholdField.disableProperty().unbind();
        addRuleButton.setOnAction(null);
        for (RulePane pane : rulePanes)
        {
            // Each pane is cleared before the lists that hold the panes are emptied.
            pane.clear();
        }
        rulePanes.clear();
        rulesBox.getChildren().clear();
        super.cleanup();
    }

    private void addRulePane(FilterRule rule)
    {
        final RulePane pane = new RulePane(library, rule);
        pane.setOnChange(this::validate);
        // Removing a pane clears it, drops it from both the list and the box, and validates again.
        pane.setOnRemove(() -> {
            pane.clear();
            rulePanes.remove(pane);
            rulesBox.getChildren().remove(pane);
            validate();
        });
        rulePanes.add(pane);
        rulesBox.getChildren().add(pane);
    }

    /**
     * Enables OK only while the name, the threshold and every rule are complete and valid, and
     * shows why not in the status bar.
     */
    private void validate()
    {
        // Listeners can run before the button bar is built.
        if (getOkButton() == null)
        {
            return;
        }
        String error = null;
        boolean complete = true;
        // Checks run in order: a blank name, then invalid threshold text, then a missing threshold
        // value. Only the first error is kept; a blank name together with a bad rule shows only
        // the name message.
        if (StringUtils2.isBlank(nameField.getText()))
        {
            error = LibManMessages.addCompsWiz2bMissingSetNameTxt$;
        }
        else if (thresholdCheckBox.isSelected() && !thresholdField.isTextValid())
        {
            error = thresholdField.getErrorMessage(false);
        }
        else if (thresholdCheckBox.isSelected() && thresholdField.getValue() == null)
        {
            complete = false;
        }
        for (RulePane pane : rulePanes)
        {
            // Once an error is found, the remaining panes are not asked for theirs.
            if (error != null)
            {
                break;
            }
            error = pane.getErrorText();
            if (pane.getRule() == null)
            {
                // A pane without a rule makes the entry incomplete even if it reports no error.
                complete = false;
            }
        }

        // OK is disabled on any error or any incomplete entry.
        getOkButton().setDisable(error != null || !complete);
        // The bar has three states: an error message, the OK text when complete, or cleared when
        // incomplete without an error.
        if (error != null)
        {
            getButtonBar().showMessage(error, MessageLevel.ERR);
        }
        else if (complete)
        {
            getButtonBar().showMessage(LibManMessages.smartCSDialogOKStatusText$, MessageLevel.OK);
        }
        else
        {
            getButtonBar().clear();
        }
    }
}
