/*
 * Shows the owning module's reference card as an editable form, with four required fields, a group
 * of optional fields and a structure image chooser, plus a status line. Edits go out as
 * SetPropertyCommand tasks submitted through module.runTask, and model events come back through
 * loadFromModel, whose updating flag stops the refill from being treated as new edits.
 * updateStatus picks one status message from field validity, the compound library, the override
 * location preference and the card's file, then sets the card's save prohibition and enables or
 * disables the optional fields. The constructor builds the layout, then binds listeners, then
 * loads the model, and dispose removes every binding it made.
 */
package bratenia.ccma.metacompound3;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.application.prefs.PreferenceListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ConnectionListener;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.document.command.DocumentState.DocumentEvent;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.module.ModuleState.Cause;
import bratenia.ccma.experiment.Formula;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.FileField.ChooserMode;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.metacompound.model.MetaCompound;
import bratenia.ccma.metacompound.model.MetaCompound.OptField;
import bratenia.ccma.metacompound.model.MetaCompound.Property;
import bratenia.ccma.metacompound.action.SetPropertyCommand;
import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Manages editing of MetaCompound reference cards.
 *
 */
final class CompoundEditPane extends Region
{
    // Fields
    final RefCardModule module;
    /**
     * Shows the one message chosen by updateStatus, or is cleared when there is none or the card
     * is disabled.
     */
    private StatusPanel statusPane = new StatusPanel();
    /**
     * Accepts only values in the positive long range; buildLayout also allows null, so empty text
     * counts as valid and updateStatus has to check for a missing value itself.
     */
    private final NumberField ccidField = new NumberField(Ranges.POSITIVE_LONG_RANGE);
    private final StringField nameField = new StringField("", true);
    private final StringField formulaField = new StringField("", true);
    /**
     * An empty weight is committed as Formula.EMPTY and loaded back as null, so blank and empty
     * round-trip.
     */
    private final NumberField weightField = new NumberField(Ranges.FORMULA_INPUT_RANGE);
    private final StringField iupacField = new StringField("", true);
    private final StringField casField = new StringField("", true);
    /**
     * Committed through the shared action handler; the key filter turns Enter and Tab into focus
     * moves, so these areas never receive those keys as text.
     */
    final ActionTextArea inchiArea = new ActionTextArea();
    final ActionTextArea smilesArea = new ActionTextArea();
    private final FileField structureChooser;
    /**
     * True only while loadFromModel copies the model into the fields, so the action and text
     * listeners can tell program-driven changes from typing.
     */
    private boolean updating = false;
    /**
     * Written by the background file-existence check in the model listener and read by
     * updateStatus; reset to false when the card has no structure path.
     */
    boolean structureMissing = false;

    // State listener
    private StateListener modelListener;
    /**
     * The listener instances are kept in fields so unbindListeners can remove exactly the objects
     * that were added.
     */
    private ChangeListener<Boolean> focusListener;
    private ChangeListener<String> textListener;
    private KeyHandler keyFilter;
    private ConnectionListener platformListener;
    private PreferenceListener overrideListener;

    /******************************************************************************/
    /**
     * Create and initialize a new CompoundEditPane instance.
     *
     * @param module the owning reference card module
     */
    public CompoundEditPane(RefCardModule module)
    {
        Preconditions.checkNotNull(module);
        this.module = module;
        // The chooser opens in the module's default directory and is limited to SVG, PNG, GIF and
        // JPG files by the filter added below.
        FileDialog dialog = new FileDialog(module.getDefaultDirectory());
        dialog.setTitle(RefEditorMessages.mCompPaneStructureChooserTitle$);
        FileChooser.ExtensionFilter filter = FileDialog
                .createFilter(RefEditorMessages.mCompPaneStructureChooserFilterDesc$,
                        FileType.SVG.getExtension(), FileType.PNG.getExtension(), FileType.GIF.getExtension(),
                        FileType.JPG.getExtension());
        dialog.getFilters().add(filter);
        // Works in file-open mode; collectOptFields and updateStatus read its selected path.
        structureChooser = new FileField(
                RefEditorMessages.mCompPaneStructureChooserTitle$, dialog, ChooserMode.FILE_OPEN, true);
        // Listeners are attached before the first load, and loadFromModel runs with updating set,
        // so the initial fill sets the status and save prohibition without marking the card as
        // needing a save.
        buildLayout();
        bindListeners();
        loadFromModel();
    }

    /******************************************************************************/
    /**
     * Tear down listener bindings before this object goes out of scope.
     */
    public void dispose()
    {
        // Removes the listeners placed on the card, the shared compound library and Prefs, which
        // would otherwise keep calling into this pane after it is gone.
        unbindListeners();
    }

    /******************************************************************************/
    /**
     * Builds layout of this view's components.
     */
    private void buildLayout()
    {
        // Allowing null makes empty text valid instead of an error, so field error messages cover
        // only malformed input; updateStatus still requires the id and weight to be present.
        ccidField.nullAllowedProperty().set(true);
        weightField.nullAllowedProperty().set(true);
        iupacField.nullAllowedProperty().set(true);
        casField.nullAllowedProperty().set(true);

        // Do required fields
        GridPane requiredPane = new GridPane();
        requiredPane.setHgap(UiScale.scale(1.0)); // preferred hgap
        requiredPane.setVgap(UiScale.scale(1.0)); // preferred vgap
        Label label = new Label(RefEditorMessages.mCompPaneCcidLabelText$);
        requiredPane.add(label, 0, 0);
        ccidField.setPrefColumnCount(8);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the field stays at its 8-column
        // preferred width instead of stretching across the grid column.
        ccidField.setMaxWidth(Double.NEGATIVE_INFINITY);
        requiredPane.add(ccidField, 1, 0);
        label = new Label(RefEditorMessages.mCompPaneNameLabelText$);
        requiredPane.add(label, 0, 1);
        nameField.setPrefColumnCount(25);
        requiredPane.add(nameField, 1, 1);
        label = new Label(RefEditorMessages.mCompPaneFormulaLabelText$);
        requiredPane.add(label, 0, 2);
        formulaField.setPrefColumnCount(25);
        requiredPane.add(formulaField, 1, 2);
        label = new Label(RefEditorMessages.mCompPaneWeightLabelText$);
        requiredPane.add(label, 0, 3);
        // Like the id field, the weight field is held at its preferred width.
        weightField.setMaxWidth(Double.NEGATIVE_INFINITY);
        requiredPane.add(weightField, 1, 3);

        // Do optional fields
        GridPane optionalPane = new GridPane();
        optionalPane.setHgap(UiScale.scale(1.0));
        optionalPane.setVgap(UiScale.scale(1.0));
        label = new Label(RefEditorMessages.mCompPaneIupacLabelText$);
        optionalPane.add(label, 0, 0);
        iupacField.setPrefColumnCount(25);
        iupacField.setMaxWidth(Double.NEGATIVE_INFINITY);
        optionalPane.add(iupacField, 1, 0);
        label = new Label(RefEditorMessages.mCompPaneCasLabelText$);
        optionalPane.add(label, 0, 1);
        casField.setPrefColumnCount(25);
        casField.setMaxWidth(Double.NEGATIVE_INFINITY);
        optionalPane.add(casField, 1, 1);
        label = new Label(RefEditorMessages.mCompPaneInchiLabelText$);
        // Top alignment plus the one-unit top margin lines the label up with the first row of the
        // three-row text area beside it.
        GridPane.setValignment(label, VPos.TOP);
        Insets insets = new Insets(UiScale.scale(1.0), 0.0, 0.0, 0.0);
        GridPane.setMargin(label, insets);
        optionalPane.add(label, 0, 2);
        inchiArea.setPrefColumnCount(25);
        inchiArea.setPrefRowCount(3);
        GridPane.setMargin(inchiArea, insets);
        optionalPane.add(inchiArea, 1, 2);
        label = new Label(RefEditorMessages.mCompPaneSmilesLabelText$);
        GridPane.setValignment(label, VPos.TOP);
        optionalPane.add(label, 0, 3);
        smilesArea.setPrefColumnCount(25);
        // Letting the SMILES area grow horizontally gives the second column any extra width, which
        // widens all the fields in that column.
        GridPane.setHgrow(smilesArea, Priority.ALWAYS);
        smilesArea.setPrefRowCount(3);
        optionalPane.add(smilesArea, 1, 3);
        structureChooser.setMaxWidth(Double.MAX_VALUE);
        GridPane.setMargin(structureChooser, new Insets(UiScale.scale(0.5), 0.0, 0.0, 0.0));
        // Placed at column 0, row 4, spanning two columns and one row, so the chooser runs under
        // both labels and fields.
        optionalPane.add(structureChooser, 0, 4, 2, 1);
        TitledBorderPane optionalBorder = new TitledBorderPane(
                RefEditorMessages.mCompPaneOptInfoBorderTitle$, optionalPane);
        optionalBorder.setMaxWidth(Double.MAX_VALUE);

        // Assemble elements into layout
        VBox box = new VBox(UiScale.scale(1.0),
                new Node[] { new TitledBorderPane(RefEditorMessages.mCompPaneReqInfoBorderTitle$,
                        requiredPane), optionalBorder, statusPane });
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setPadding(new Insets(UiScale.scale(1.0), UiScale.scale(2.0), 0.0, UiScale.scale(2.0)));
        getChildren().add(new StackPane(new Node[] { box }));
    }

    /******************************************************************************/
    /**
     * Binds this view to listen to changes in the model and to fire change
     * events when those fields are edited.
     */
    private void bindListeners()
    {
        // Captured once so the anonymous listeners below all work on the same card object.
        final MetaCompound refCard = module.getRefCard();

        // Listen to model for changes
        modelListener = new StateListener()
        {
            // The previous structure path, so the file-existence check runs only when the path
            // actually changes.
            private String lastStructure = null;

            @Override
            public void stateChanged(Object reason)
            {
                // A USER_INPUT event commits whatever the user is still editing, then refreshes
                // the status without reloading the fields.
                if (reason.equals(Cause.USER_INPUT))
                {
                    Node focusOwner;
                    ValidatedTextField.updateFocusedField(getScene(), false);
                    focusOwner = getScene().getFocusOwner();
                    // Only the two text areas are committed here, by rebuilding the whole optional
                    // field map; the other fields are handled by updateFocusedField.
                    if (focusOwner == inchiArea || focusOwner == smilesArea)
                    {
                        module.runTask(collectOptFields());
                    }
                    updateStatus();
                }
                else
                {
                    // Any other event is a model change; an OPT_FIELDS change may also have
                    // changed the structure path.
                    if (Property.OPT_FIELDS.equals(reason))
                    {
                        final String structure = refCard.getOptFields().get(OptField.STRUCTURE);
                        // For example, the path changing from null to "a.svg" starts a check,
                        // while a repeat of "a.svg" keeps the earlier structureMissing result.
                        if (structure != null && !ObjectUtils.areEqual(lastStructure, structure))
                        {
                            // Check for the structure file in the background
                            new BackgroundTask<Boolean>()
                            {
                                @Override
                                protected Boolean compute()
                                {
                                    return !Files.exists(Paths.get(structure));
                                }

                                @Override
                                protected void onResult(Boolean result)
                                {
                                    structureMissing = result;
                                    updateStatus(); // needs to occur after value is set
                                }
                            }.start();
                        }
                        else if (structure == null)
                        {
                            structureMissing = false;
                        }
                        // Recorded even when null, so a path that is removed and then picked again
                        // is checked again.
                        lastStructure = structure;
                    }
                    // Every model event except USER_INPUT refills all fields; a reload that is
                    // already running ignores the nested call.
                    loadFromModel();
                }
            }
        };
        // Listens to the four required properties, the optional fields, the document file (which
        // feeds savedOutside) and user input.
        refCard.addListener(modelListener, Property.CCID, Property.COMMON_NAME, Property.MOL_FORMULA,
                Property.MOL_WEIGHT, Property.OPT_FIELDS, DocumentEvent.DOCUMENT_FILE, Cause.USER_INPUT);

        // Listen to UI fields for changes that will be applied on Enter intrinsically
        ActionHandler actionHandler = new ActionHandler()
        {
            @Override
            public void handle(ActionEvent event)
            {
                Object source = event.getSource();
                // Actions fired while loadFromModel is setting values are ignored, so loading
                // never produces commands.
                if (!updating)
                {
                    BackgroundTask<?> command = null;
                    if (source == ccidField)
                    {
                        command = new SetPropertyCommand(module, Property.CCID, ccidField.getValue());
                    }
                    else if (source == nameField)
                    {
                        // Name and formula are trimmed before they reach the model.
                        command = new SetPropertyCommand(module, Property.COMMON_NAME,
                                nameField.getValue().trim());
                    }
                    else if (source == formulaField)
                    {
                        command = new SetPropertyCommand(module, Property.MOL_FORMULA,
                                formulaField.getValue().trim());
                    }
                    else if (source == weightField)
                    {
                        Number weight = weightField.getValue();
                        // For example, 180.16 becomes new Formula(180.16), while an empty field
                        // becomes Formula.EMPTY.
                        Formula wt = weight == null ? Formula.EMPTY : new Formula(weight.doubleValue());
                        command = new SetPropertyCommand(module, Property.MOL_WEIGHT, wt);
                    }
                    else if (source == iupacField || source == casField || source == inchiArea
                            || source == smilesArea)
                    {
                        // Any of the four optional text sources rebuilds and sends the whole
                        // optional field map, not a single entry.
                        command = collectOptFields();
                    }

                    // The handler is attached only to the eight sources tested above, so one
                    // branch always sets command.
                    assert (command != null);
                    module.runTask(command);
                    // Refilling from the model puts the model's stored form back into the fields,
                    // for example a name typed with surrounding spaces shown trimmed once the
                    // command has been applied.
                    loadFromModel();
                }
            }
        };
        ccidField.setOnAction(actionHandler);
        nameField.setOnAction(actionHandler);
        formulaField.setOnAction(actionHandler);
        weightField.setOnAction(actionHandler);
        iupacField.setOnAction(actionHandler);
        casField.setOnAction(actionHandler);
        inchiArea.setOnAction(actionHandler);
        smilesArea.setOnAction(actionHandler);

        // Listen to UI fields for changes applied only on commit
        textListener = new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal)
            {
                if (!updating)
                {
                    refCard.setSaveNeeded(true);
                }
                updateStatus();
            }
        };
        ccidField.textProperty().addListener(textListener);
        nameField.textProperty().addListener(textListener);
        formulaField.textProperty().addListener(textListener);
        weightField.textProperty().addListener(textListener);
        iupacField.textProperty().addListener(textListener);
        casField.textProperty().addListener(textListener);
        inchiArea.textProperty().addListener(textListener);
        smilesArea.textProperty().addListener(textListener);
        // Choosing a structure file sends the whole optional field map, including the current text
        // of the other optional fields.
        structureChooser.setActionHandler(new ActionHandler()
        {
            @Override
            public void handle(ActionEvent event)
            {
                module.runTask(collectOptFields());
            }
        });

        // Deal with focus changes on UI fields
        focusListener = new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal)
            {
                updateStatus();
            }
        };
        ccidField.focusedProperty().addListener(focusListener);
        nameField.focusedProperty().addListener(focusListener);
        formulaField.focusedProperty().addListener(focusListener);
        weightField.focusedProperty().addListener(focusListener);
        inchiArea.focusedProperty().addListener(focusListener);
        smilesArea.focusedProperty().addListener(focusListener);

        // Key filter so that Enter, Tab and Shift+Tab move focus out of the TextAreas instead of editing them
        keyFilter = new KeyHandler()
        {
            @Override
            public void handle(KeyEvent event)
            {
                Object source = event.getSource();
                if (source instanceof TextArea)
                {
                    if (event.getCode() == KeyCode.ENTER)
                    {
                        // Moving focus to the scene root takes focus away from the area; consuming
                        // the event keeps Enter from inserting a newline.
                        Scene scene = getScene();
                        if (scene != null)
                        {
                            Parent root = scene.getRoot();
                            if (root != null)
                            {
                                root.requestFocus();
                            }
                        }
                        event.consume();
                    }
                    else if (event.getCode() == KeyCode.TAB && !event.isShiftDown())
                    {
                        Node nextNode = null;
                        // Tab order is inchi to smiles to the structure chooser; Shift+Tab goes
                        // smiles to inchi to the CAS field.
                        if (event.getTarget() == inchiArea)
                        {
                            nextNode = smilesArea;
                        }
                        else
                        {
                            nextNode = structureChooser;
                        }
                        nextNode.requestFocus();
                        event.consume();
                    }
                    else if (event.getCode() == KeyCode.TAB && event.isShiftDown())
                    {
                        Node previousNode = null;
                        if (event.getTarget() == inchiArea)
                        {
                            previousNode = casField;
                        }
                        else
                        {
                            previousNode = inchiArea;
                        }
                        previousNode.requestFocus();
                        event.consume();
                    }
                }
            }
        };
        // Event filters run in the capturing phase, before the TextArea's own key handling, so
        // consuming the event here stops the default behavior.
        inchiArea.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        smilesArea.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);

        // Listen to items from the platform
        platformListener = new ConnectionListener()
        {
            @Override
            public void onCompoundAdded(BaseCompound compound, String source, boolean initialLoad)
            {
                if (!initialLoad)
                {
                    updateStatus();
                }
            }

            @Override
            public void onEnabledChanged(boolean enabled)
            {
                if (!enabled)
                {
                    updateStatus();
                }
            }

            @Override
            public void onCompoundRemoved(BaseCompound compound, String source, boolean initialLoad)
            {
                if (!initialLoad)
                {
                    updateStatus();
                }
            }
        };
        // The compound library is reached statically and shared, so this listener has to be
        // removed in unbindListeners.
        LibraryDatabase.getCompounds().addListener(platformListener);

        // Listen to the override location for changes
        overrideListener = new PreferenceListener()
        {
            @Override
            public void preferenceChanged(String key)
            {
                updateStatus();
            }
        };
        // The override location feeds the savedOutside and imageOutside checks in updateStatus.
        Prefs.addListenerFor(overrideListener, "platform.refcards.override.location");
    }

    /******************************************************************************/
    /**
     * Tears down the listener bindings.
     */
    private void unbindListeners()
    {
        // Tear down the listener on the model
        module.getRefCard().removeListener(modelListener);

        // Tear down the listeners on all fields
        ccidField.setOnAction(null);
        nameField.setOnAction(null);
        formulaField.setOnAction(null);
        weightField.setOnAction(null);
        iupacField.setOnAction(null);
        casField.setOnAction(null);
        inchiArea.setOnAction(null);
        smilesArea.setOnAction(null);
        ccidField.textProperty().removeListener(textListener);
        nameField.textProperty().removeListener(textListener);
        formulaField.textProperty().removeListener(textListener);
        weightField.textProperty().removeListener(textListener);
        iupacField.textProperty().removeListener(textListener);
        casField.textProperty().removeListener(textListener);
        inchiArea.textProperty().removeListener(textListener);
        smilesArea.textProperty().removeListener(textListener);
        structureChooser.setActionHandler(null);
        ccidField.focusedProperty().removeListener(focusListener);
        nameField.focusedProperty().removeListener(focusListener);
        formulaField.focusedProperty().removeListener(focusListener);
        weightField.focusedProperty().removeListener(focusListener);
        iupacField.focusedProperty().removeListener(focusListener);
        casField.focusedProperty().removeListener(focusListener);
        inchiArea.focusedProperty().removeListener(focusListener);
        smilesArea.focusedProperty().removeListener(focusListener);
        inchiArea.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
        smilesArea.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);

        // Tear down platform connections
        LibraryDatabase.getCompounds().removeListener(platformListener);
        // Removing the listener takes no key, unlike addListenerFor.
        Prefs.removeListener(overrideListener);
    }

    /******************************************************************************/
    /**
     * @return a Command to be executed to capture the current state of the optional information fields in the
     *         model
     */
    final BackgroundTask<?> collectOptFields()
    {
        // Collect the field values and generate a command wrapping them
        Map<OptField, String> value = new HashMap<>();
        // All five keys are always put, even with null values, so the command replaces the whole
        // optional set; for example, a cleared structure chooser stores STRUCTURE as null.
        value.put(OptField.IUPAC, iupacField.getValue());
        value.put(OptField.CAS, casField.getValue());
        value.put(OptField.INCHI, inchiArea.getText());
        value.put(OptField.SMILES, smilesArea.getText());
        Path path = structureChooser.getSelectedPath();
        value.put(OptField.STRUCTURE, path == null ? null : path.toString());
        return new SetPropertyCommand(module, Property.OPT_FIELDS, value);
    }

    /******************************************************************************/
    /**
     * Updates the error message, if any, tailored to the current state of the required information.
     */
    final void updateStatus()
    {
        // Get conditions
        final MetaCompound refCard = module.getRefCard();
        // Each flag below is computed from the current field text, not the model, so the status
        // reflects uncommitted edits.
        Number cid = ccidField.getValue();
        // An empty ccid field passes isTextValid because nulls are allowed, so a non-null value is
        // also required here.
        boolean ccidValid = ccidField.isTextValid() && cid != null;
        boolean nameValid = nameField.isTextValid() && !StringUtils2.isBlank(nameField.getValue());
        boolean formulaValid = formulaField.isTextValid() && !StringUtils2.isBlank(formulaField.getValue());
        boolean weightValid = weightField.isTextValid() && weightField.getValue() != null;
        // True when the id is already known to MetaCompoundManager, meaning this card would
        // override that system compound.
        boolean ccidOverride = cid != null
                && MetaCompoundManager.findById(cid.longValue()) != bratenia.ccma.metacompound2.MetaCompound.UNKNOWN;
        // For example, an id of 42 is flagged and 100000 is not.
        boolean ccidIllegal = cid != null && cid.longValue() < 100_000L;
        Set<BaseCompound> matches = new HashSet<>();
        ItemLibrary compounds = LibraryDatabase.getCompounds();
        if (cid != null)
        {
            // Scans every library item and collects those whose compound number equals the id.
            for (BaseCompound next : compounds.getItems())
            {
                if (next.getCompoundNumber() == cid.longValue())
                {
                    matches.add(next);
                }
            }
        }
        // Looks only at the first element the set's iterator returns when deciding whether the
        // match is custom.
        boolean ccidCustom = !matches.isEmpty() && !matches.iterator().next().isValid();
        // Path.startsWith compares whole name elements, not strings, so for example /a/bc is not
        // under /a/b.
        Path overridePath = Paths.get(Prefs.getString("platform.refcards.override.location"));
        boolean imageOutside = structureChooser.getSelectedPath() != null
                && !structureChooser.getSelectedPath().startsWith(overridePath);
        DocumentLocation loc = refCard.getFile();
        // No file, or a relative path, counts as not saved outside.
        boolean savedOutside = loc == null || !loc.getPath().isAbsolute() ? false : !loc.getPath()
                .startsWith(overridePath);

        // Build the status message
        Node focusedField = getScene() == null ? null : getScene().getFocusOwner();

        StatusMessage message = null;
        // Errors take priority: bad id text, then bad weight text, then an INFO message that
        // required fields are missing. The INFO message is skipped only when the id field has
        // focus and its value overrides a system compound or is below the threshold. For example,
        // typing 42 into the focused id field with the name still empty falls through to the
        // warnings below.
        if (!(ccidValid && nameValid && weightValid && formulaValid))
        {
            if (!ccidField.isTextValid())
            {
                message = new StatusMessage(ccidField.getErrorMessage(false), MessageLevel.ERR);
            }
            else if (!weightField.isTextValid())
            {
                message = new StatusMessage(weightField.getErrorMessage(false), MessageLevel.ERR);
            }
            else if (ccidField != focusedField || !ccidOverride && !ccidIllegal)
            {
                message = new StatusMessage(RefEditorMessages.mCompPaneRequireMissingStatus$,
                        MessageLevel.INFO);
            }
        }
        // When no error or INFO message applies, warnings are tried in a fixed order, and the
        // first match wins.
        if (message == null)
        {
            if (structureMissing)
            {
                message = new StatusMessage(RefEditorMessages.mCompPaneStructureMissingStatus$,
                        MessageLevel.WARN);
            }
            else if (savedOutside)
            {
                message = new StatusMessage(RefEditorMessages.mCompPaneSavedOutsideStatus$,
                        MessageLevel.WARN);
            }
            else if (imageOutside)
            {
                message = new StatusMessage(RefEditorMessages.mCompPaneSavedImageOutsideStatus$,
                        MessageLevel.WARN);
            }
            else if (ccidOverride)
            {
                // Names the system compound that this card's id would override.
                String name = MetaCompoundManager.findById(cid.longValue()).getName();
                message = new StatusMessage(RefEditorMessages.printf(
                        RefEditorMessages.mCompPaneOverridesSystemStatus$, name), MessageLevel.WARN);
            }
            else if (ccidIllegal)
            {
                message = new StatusMessage(RefEditorMessages.printf(
                        RefEditorMessages.mCompPaneBrateniaIDStatus$, 100000L),
                        MessageLevel.WARN);
            }
            else if (ccidCustom)
            {
                // Collects the distinct names of matching library compounds. Two matches with the
                // same name count as one, so the message shows that name at OK level; two
                // different names show a count at WARN level.
                Set<String> names = new HashSet<>();
                for (BaseCompound next : matches)
                {
                    names.add(next.getName());
                }
                boolean multiple = names.size() > 1;
                message = new StatusMessage(RefEditorMessages.printf(RefEditorMessages.pluralize(
                        RefEditorMessages.mCompPaneMatchesCustomStatus$, multiple),
                        multiple ? names.size() : names.iterator().next()),
                        multiple ? MessageLevel.WARN : MessageLevel.OK);
            }
            else
            {
                // Reached when the id matches nothing in the library.
                message = new StatusMessage(RefEditorMessages.mCompPaneMatchesNoneStatus$,
                        MessageLevel.WARN);
            }
        }

        // Set the message as intended and update ability to save
        if (message != null && refCard.isEnabled())
        {
            statusPane.setMessage(message);
        }
        else
        {
            statusPane.clear();
        }
        // The prohibition is registered under this class's simple name and lifts once all four
        // required fields are valid.
        refCard.setSaveProhibited(
                !(ccidValid && nameValid && formulaValid && weightValid), CompoundEditPane.class.getSimpleName());

        // Enable or disable optional information as appropriate
        boolean optEnable = !refCard.isSaveProhibited();
        iupacField.setDisable(!optEnable);
        casField.setDisable(!optEnable);
        inchiArea.setDisable(!optEnable);
        smilesArea.setDisable(!optEnable);
        structureChooser.setDisable(!optEnable);
    }

    /******************************************************************************/
    /**
     * Populates all fields using the data in the model.
     */
    final void loadFromModel()
    {
        final MetaCompound refCard = module.getRefCard();
        // Skips nested calls: setting the fields fires the text listener, which refreshes the
        // status but neither marks the card dirty nor issues commands while updating is true.
        if (!updating)
        {
            updating = true;

            ccidField.setValue(refCard.getCcid());
            nameField.setValue(refCard.getCommonName());
            formulaField.setValue(refCard.getMolFormula());
            Formula wt = refCard.getMolWeight();
            // Formula.EMPTY becomes null, which leaves the null-allowed field blank.
            weightField.setValue(wt.isEmpty() ? null : wt.getValue());
            Map<OptField, String> opt = refCard.getOptFields();
            iupacField.setValue(opt.get(OptField.IUPAC));
            casField.setValue(opt.get(OptField.CAS));
            String val = opt.get(OptField.INCHI);
            // The text areas take "" in place of a missing value.
            inchiArea.setText(val == null ? "" : val);
            val = opt.get(OptField.SMILES);
            smilesArea.setText(val == null ? "" : val);
            val = opt.get(OptField.STRUCTURE);
            // Clearing first leaves the chooser holding at most the one path the model has.
            structureChooser.getSelectedPaths().clear();
            if (val != null)
            {
                structureChooser.getSelectedPaths().add(Paths.get(val));
            }
            // Runs while updating is still true, so the status reflects the freshly loaded values.
            updateStatus();
            updating = false;
        }
    }
}
