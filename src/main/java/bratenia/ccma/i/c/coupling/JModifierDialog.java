package bratenia.ccma.i.c.coupling;

import static bratenia.ccma.ui.input.UiScale.scale;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static javafx.beans.binding.Bindings.not;
import static javafx.geometry.Pos.BASELINE_CENTER;
import static javafx.geometry.Pos.BASELINE_LEFT;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.i.simulation.undo.SimulationWarningAction;
import bratenia.ccma.simulator.undo.actions.spin.checks.ModifierAddCheck;
import bratenia.ccma.simulator.undo.actions.spin.checks.ModifierEditCheck;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Supports adding, and editing <code>JSplit</code>- or <code>JCoupling</code>-modifiers.  When 
 * a split is edited, a matching split of another spin is preselected for coupling. There are 
 * two types of modifications:
 * <ol>
 * <li>A coupling to another spin or 
 * <li>A split to an external spin.
 * </ol>
 */
public final class JModifierDialog
    extends ButtonDialog<JModifierDialog.JModifier>
{
    // fields (state)
    /**
     * Parent user interface component that defines the context in which the abstract simulator is 
     * running; may not be <code>null</code>.
     */
    private final Simulator spinContext;

    /**
     * Contains all data in the simulation.
     */
    private final SimulationOverlay couplingData;

    /**
     * The abstract spin system which contains the spin systems to be simulated.
     */
    private final BoundedSpinSystemCollection spinSystem;

    /**
     * The index identifying the spin system to be simulated.
     */
    private final int spinCount;

    /**
     * An index identifying the spin that is selected for modification.
     */
    private final int spinIndex;

    /**
     * The modifier being edited; a default split if no modifier was given.
     */
    private final JModifier modifier;

    /**
     * <code>true</code> if this dialog is being used to edit an existing modifier; 
     * <code>false</code> otherwise.
     */
    private boolean editing = false;

    /**
     * <code>true</code> if this dialog is updating values in the interface; <code>false</code> 
     * otherwise.  Guards against infinite recursion on listener notification.
     */
    private boolean updating = false;
    
    /**
     * The field in which the j-value is entered; may not be <code>null</code> after 
     * construction.
     */
    private NumberField jValueField;

    /**
     * A user control presenting options for splitting the spin (absent a coupler spin).
     */
    private ComboBox<Integer> splitFactorBox;
    
    /**
     * A user control allowing this spin to be coupled to another spin.
     */
    private ComboBox<Integer> spinBox;

    /**
     * A user control allowing the spin to be coupled to another spin, or allows the user to choose 
     * the appropriate split from another spin for the new coupling.
     */
    private ComboBox<Integer> splitIndexBox;
    
    /**
     * A radio button that specifies that an uncoupled split (JSplit-modifier) is being 
     * configured.
     */
    private RadioButton uncoupledRadio;

    /**
     * A radio button that specifies that a coupling to another spin (JCoupling-modifier) is being 
     * configured.
     */
    private RadioButton coupledRadio;

    /**
     * Listens for changes in the j-value text.
     */
    private ChangeListener<String> textListener;

    /**
     * Listens for changes in combo box selection.
     */
    private ChangeListener<Integer> choiceListener;
    
    /**
     * Indicates that some combination of choices has been selected such that the allowable range
     * of split indexes must be recomputed.
     */
    private boolean resetSplitIndex = true;

    /**
     * Each key is a spin identifier (definition index); each value is a sequence of split options
     * (indexes) for the spin.
     */
    private final Map<Integer, List<Integer>> splitOptionsBySpin;

    /**
     * Constructs fresh instance for adding a JCoupling-modifier.
     * @param spinContext the user interface component that provides the context for this dialog;
     * may not be <code>null</code>
     * @param spinIndex the index of the spin definition for which the new modifier should be added; 
     * may not be negative
     * @throws NullPointerException if the spinContext argument is <code>null</code>
     * @throws IllegalArgumentException if the spinIndex argument was negative
     */
    public static JModifierDialog createForAdd(Simulator spinContext, int spinIndex)
    {
        final String title =
            SimulatorMessages.printf(SimulatorMessages.jModifierDialogAddTitle$, spinIndex);
        
        return new JModifierDialog(spinContext, title, spinIndex, null, false);
    }

    /**
     * Constructs fresh instance for editing a JCoupling-modifier.
     * @param spinContext the user interface component that provides the context for this dialog;
     * may not be <code>null</code>
     * @param spinIndex the index of the spin definition for which the new modifier should be 
     * edited; may not be negative
     * @param modifier an existing JSplit/JCoupling modifier to be edited; if <code>null</code>, 
     * a default split is used
     * @throws NullPointerException if the spinContext argument is <code>null</code>
     * @throws IllegalArgumentException if the spinIndex argument was negative
     */
    public static JModifierDialog createForEdit(Simulator spinContext,
                                                 int spinIndex,
                                                 JModifier modifier)
    {
        final String title = 
            SimulatorMessages.printf(SimulatorMessages.jModifierDialogEditTitle$, spinIndex);
        
        return new JModifierDialog(spinContext, title, spinIndex, modifier, true);
    }

    /**
     * Constructs fresh instance.
     * @param spinContext the user interface component that provides the context for this dialog;
     * may not be <code>null</code>
     * @param title the dialog title; may not be <code>null</code>
     * @param spinIndex the index of the spin definition for which the new modifier should be added;
     * may not be negative
     * @param modifier the modifier to be edited, a <code>JSplit</code> or 
     * <code>JCoupling</code>; may be <code>null</code>
     * @param editing <code>true</code> if an existing modifier is being edited
     * @throws NullPointerException if the spinContext argument is <code>null</code>
     * @throws IllegalArgumentException if the title is <code>null</code> or the spinIndex argument 
     * was negative
     * @throws IllegalStateException if the modifier is neither a <code>JSplit</code> nor a 
     * <code>JCoupling</code>
     */
    private JModifierDialog(Simulator spinContext, 
                            String title,
                            int spinIndex,
                            JModifier modifier,
                            boolean editing)
    {
        // The frame is read before the argument check, so a null spinContext fails here with a
        // NullPointerException instead of the IllegalArgumentException.
        super(spinContext.getFrame(), title, null, true, true);

        checkArgument((spinContext != null) && (title != null) && (spinIndex >= 0),
                      "received null/invalid argument");
        
        final boolean conforms0 =
            ((modifier == null) || (modifier instanceof JSplit) || 
             (modifier instanceof JCoupling));
        
        checkState(conforms0, "invalid JModifier");

        //----------------------------------------------------------
        // Store
        //----------------------------------------------------------    
        this.spinContext = spinContext;
        this.couplingData = spinContext.getModel();
        this.spinSystem = couplingData.getSpinSystem();
        this.spinCount = couplingData.getSelectedSpinSystemIndex();
        this.spinIndex = spinIndex;
        // With no modifier given, a 10 Hz, factor-1 split is used, so later code can cast without
        // a null check.
        this.modifier = modifier == null ? new JSplit(10f, 1) : modifier;
        this.editing = editing;
        this.splitOptionsBySpin = new TreeMap<Integer, List<Integer>>();
    }

    /**
     * Removes the listeners before the dialog is cleaned up.
     */
    @Override
    protected void cleanup()
    {
        // Detaches the listeners that attachListeners installed.
        detachListeners();

        super.cleanup();
    }

    /**
     * Constructs the user interface for this component.  
     */
    @Override
    protected Region buildContent()
    {
        //----------------------------------------------------------
        // Build
        //----------------------------------------------------------    
        jValueField = new NumberField(SimulatorConstants.ppmRange);
        splitFactorBox = new ComboBox<Integer>();
        spinBox = new ComboBox<Integer>();
        splitIndexBox = new ComboBox<Integer>();
        uncoupledRadio = new RadioButton(SimulatorMessages.jModifierDialogUncoupledRadioButtonText$);

        // This local holds the proton count of the edited spin and hides the field of the same
        // name.
        final int spinCount = spinSystem.getProtons(this.spinCount, spinIndex);
        final boolean plural = spinCount > 1;
        final String coupledMessage = 
            SimulatorMessages.printf(
                SimulatorMessages.pluralize(
                    SimulatorMessages.jModifierDialogCoupledRadioButtonText$, plural),
                spinCount);
        
        coupledRadio = new RadioButton(coupledMessage);

        final ToggleGroup radioGroup = new ToggleGroup();
        
        radioGroup.getToggles().addAll(uncoupledRadio, coupledRadio);

        final Integer[] numbers = new Integer[10];

        for (int j = 0; j < 10; j++)
            numbers[j] = j + 1;

        splitFactorBox.getItems().setAll(numbers);
       
        spinBox.setCellFactory(property -> new ToCell());
        spinBox.setButtonCell(new ToCell());
        splitIndexBox.setCellFactory(property -> new UsingCell());
        splitIndexBox.setButtonCell(new UsingCell());
        
        // Any modifier that is not a JSplit is taken to be a JCoupling, which the constructor's
        // type check allows.
        if (modifier instanceof JSplit)
            fillFromSplit((JSplit) modifier);
        
        else
            fillFromCoupling((JCoupling) modifier);

        //----------------------------------------------------------
        // Style
        //----------------------------------------------------------    
        final Insets inset = new Insets(0d, 0d, 0d, scale(3));
        
        splitFactorBox.disableProperty().bind(not(uncoupledRadio.selectedProperty()));
        
        spinBox.disableProperty().bind(not(coupledRadio.selectedProperty()));
        
        splitIndexBox.disableProperty().bind(not(coupledRadio.selectedProperty()));

        jValueField.setPrefColumnCount(7);
        
        final Node[] items0 = new Node[] 
        { 
            new Label(SimulatorMessages.jModifierDialogJValueLabelText$), jValueField
        };
        
        final HBox jValuePane = new HBox(scale(1), items0);
        
        jValuePane.setAlignment(BASELINE_CENTER);
        
        final Node[] items1 = new Node[] 
        { 
            new Label(SimulatorMessages.jModifierDialogSplitCountLabelText$), splitFactorBox
        };
        
        final HBox splitFactorPane = new HBox(scale(1), items1);
        
        splitFactorPane.setAlignment(BASELINE_LEFT);
        splitFactorPane.setPadding(inset);

        
        final Node[] items3 = new Node[] { uncoupledRadio, splitFactorPane };
        
        final VBox uncoupledPane = new VBox(scale(1), items3);
        
        final GridPane coupledGrid = new GridPane();
        coupledGrid.setHgap(scale(1));
        coupledGrid.setVgap(scale(0.5));
 
        coupledGrid.add(new Label(SimulatorMessages.jModifierDialogToLabelText$), 0, 0);
        coupledGrid.add(spinBox, 1, 0);

        coupledGrid.add(new Label(SimulatorMessages.jModifierDialogUsingLabelText$), 0, 1);
        coupledGrid.add(splitIndexBox, 1, 1);

        coupledGrid.setPadding(inset);

        final Node[] items2 = new Node[] 
        { 
            coupledRadio, coupledGrid
        };
        
        final VBox couplerSpinPane = new VBox(scale(1), items2);

        // With no other spin to couple to, the whole coupled section is disabled.
        couplerSpinPane.setDisable(spinBox.getItems().isEmpty());
        
        spinBox.setMinWidth(scale(12));

        splitIndexBox.setMinWidth(scale(18));
        
        final Node[] items6 = new Node[] { jValuePane, uncoupledPane, couplerSpinPane };
        
        final VBox contentPane = new VBox(scale(2), items6);
        
        final Insets contentInsets = new Insets(0d, scale(3), 0d, scale(3));
        
        contentPane.setPadding(contentInsets);
    
        //----------------------------------------------------------
        // Logic
        //----------------------------------------------------------    
        refresh();
        attachListeners();

        return contentPane;
    }

    /**
     * Installs the listeners on the j-value field, the radio buttons and the combo boxes.
     */
    private void attachListeners()
    {
        //----------------------------------------------------------
        // on input
        //----------------------------------------------------------        
        textListener =
            (property, oldValue, newValue) ->
            {
                validate();
            };
            
        jValueField.textProperty().addListener(textListener);

        final ActionHandler invoker = event -> refresh();
        
        uncoupledRadio.setOnAction(invoker);
        
        coupledRadio.setOnAction(invoker);

        choiceListener =
            (property, oldValue, newValue) ->
            {
                if (!updating)
                {
                    // Only a change of spin makes the split list go stale; split-factor or split
                    // changes keep it.
                    if (property == spinBox.valueProperty())
                        resetSplitIndex = true;
                    
                    refresh();
                }
            };
        
        splitFactorBox.valueProperty().addListener(choiceListener);

        spinBox.valueProperty().addListener(choiceListener);

        splitIndexBox.valueProperty().addListener(choiceListener);
    }

    /**
     * Removes the listeners installed by <code>attachListeners</code>.
     */
    private void detachListeners()
    {
        jValueField.textProperty().removeListener(textListener);
        
        uncoupledRadio.setOnAction(null);
        
        coupledRadio.setOnAction(null);

        splitFactorBox.valueProperty().removeListener(choiceListener);
        
        spinBox.valueProperty().removeListener(choiceListener);
        
        splitIndexBox.valueProperty().removeListener(choiceListener);
    }

    /**
     * Initializes the GUI contained in the dialog with starting data for a split. This method 
     * assumes that the start modifier's <code>JModifier</code> type is <code>JSplit</
     * code>.
     * @param splitModifier data representing a backbone spin split; may not be <code>null
     * </code>
     */
    private void fillFromSplit(JSplit splitModifier)
    {
        jValueField.setValue(splitModifier.getJValue());
        uncoupledRadio.setSelected(true);
        splitFactorBox.setValue(splitModifier.getSplitFactor());

        // fillSpinBox must run before fillSplitOptionsBySpin, which reads the spin box items.
        fillSpinBox();
        fillSplitOptionsBySpin();
        selectInitialSplit();
    }

    /**
     * Initializes the GUI contained in the dialog with starting data for a j-Coupling. This method 
     * assumes that the start modifier's <code>JModifier</code> type is <code>JCoupling</
     * code>.
     * @param couplingModifier data representing a backbone j-Coupling; may not be <code>null
     * </code>
     */
    private void fillFromCoupling(JCoupling couplingModifier)
    {
        //----------------------------------------------------------
        // Populate
        //----------------------------------------------------------    
        jValueField.setValue(couplingModifier.getJValue());

        final int from = couplingModifier.getSpinDefinitionIndex();
        // A coupling has no factor of its own, so the split box shows the proton count of the
        // coupled spin.
        final int splitFactor = spinSystem.getProtons(spinCount, from);
        splitFactorBox.setValue(splitFactor);
        coupledRadio.setSelected(true);
        fillSpinBox();
        fillSplitOptionsBySpin();
        selectInitialSplit();
    }

    /**
     * Fills the spin combo box with the definition indexes of all spins which may be coupled to 
     * the spin specified by the <code>spinIndex</code> variable.
     * <p>
     * No spin can be coupled to itself.  Spins already coupled to this spin are excluded, except
     * the spin coupled by the modifier being edited.
     */
    private void fillSpinBox()
    {
        final int spinCount = spinSystem.getSpinDefinitionCount(this.spinCount);
 
        final int[] existing = spinSystem.getCoupledIndices(this.spinCount, spinIndex);

        List<Integer> coupledList = Lists.newArrayList();

        for (int existingItem : existing)
            coupledList.add(existingItem);

        //----------------------------------------------------------
        // include all not-coupled spins
        //----------------------------------------------------------    
        final SortedSet<Integer> spinOptions = Sets.newTreeSet();
        
        for (int j = 0; j < spinCount; j++)
        {
            if (j == spinIndex)
                continue; //same spin; do nothing
            
            boolean selectSpin = true;

            // For a spin already coupled, the check below overrides this value.
            selectSpin = !coupledList.contains(j);
            
            //----------------------------------------------------------
            // include the already-coupled spin of the edited coupling
            //----------------------------------------------------------        
            if (coupledList.contains(j))
            {
                if (modifier instanceof JCoupling)
                {
                    final JCoupling coupling = (JCoupling) modifier;

                    // Only the spin of the coupling being edited stays offered, so editing can
                    // keep its own partner.
                    selectSpin = j == coupling.getSpinDefinitionIndex();
                }
                
                else
                    selectSpin = false;
            }
            
            if (selectSpin)
                spinOptions.add(j);
        }

        spinBox.getItems().setAll(spinOptions);
    }

    /**
     * Computes and stores the split options of each spin offered in the spin combo box.
     */
    private void fillSplitOptionsBySpin()
    {
        for (int j = 0; j < spinBox.getItems().size(); j++)
        {
            final int coupledSpin = spinBox.getItems().get(j);
            
            final SortedSet<Integer> splitOptions = computeSplitOptions(coupledSpin);

            splitOptionsBySpin.put(coupledSpin, new ArrayList<>(splitOptions));
        }
    }
    
    /**
     * Returns a sequence of identifiers for the splits in the spin indicated by the 
     * <code>index</code> parameter whose split factor equals this spin's proton count.  When 
     * editing a coupling to that spin, the option -2 (the current split) is included; otherwise 
     * the option -1 (a new split).
     * @param index the definition index of the spin whose splits are listed
     * @return a sequence of valid split values for the selected spin
     */
    private SortedSet<Integer> computeSplitOptions(int index)
    {
        // Here spinCount is the field, the selected spin system, not a proton count.
        final int splitCount = spinSystem.getSplitCount(spinCount, index);
        
        final SortedSet<Integer> splitOptions = Sets.newTreeSet();
        
        if (editing && (modifier instanceof JCoupling))
        {
            final JCoupling coupling = (JCoupling) modifier;
            
            if (coupling.getSpinDefinitionIndex() == index)
             
                //----------------------------------------------------------
                // Coupling-modifiers may be edited; add the option
                //----------------------------------------------------------            
                splitOptions.add(-2);
            
            else
                //----------------------------------------------------------
                // Add the default value for "Select split to couple to:"
                //----------------------------------------------------------            
                splitOptions.add(-1);
        }
    
        else
            //----------------------------------------------------------
            // Add the default value for "Select split to couple to:"
            //----------------------------------------------------------        
            splitOptions.add(-1);

        // A split can only be coupled to when its factor equals this spin's proton count.
        final int spinCount = spinSystem.getProtons(this.spinCount, spinIndex);
        
        for (int j = 0; j < splitCount; j++)
        {
            final int splitFactor = spinSystem.getSplitFactor(this.spinCount, index, j);
            
            if (splitFactor == spinCount)
                splitOptions.add(j);
        }

        return splitOptions;
    }

    /**
     * Selects the initial spin and split: the coupling of the edited modifier, a split matching 
     * the edited split, or else the first spin with its first split option.
     */
    private void selectInitialSplit()
    {
        if (spinBox.getItems().isEmpty())
            return;

        if (editing)
        {
            if (modifier instanceof JCoupling)
            {
                final JCoupling coupling = (JCoupling) modifier;
                
                spinBox.setValue(coupling.getSpinDefinitionIndex());
                
                // -2 selects "current split", which is in the options only because this coupling
                // points at this spin.
                updateIndexChoices(-2);

                return;
            }

            final JSplit split = (JSplit) modifier;
            
            final int spinCount = spinSystem.getProtons(this.spinCount, spinIndex);
            int coupledSpin = 0;
            int ksplit = 0;
            
            boolean select = false;
            
            for (int j = 0; j < spinBox.getItems().size(); j++)
            {
                final int selectedIndex = spinBox.getItems().get(j);
                final List<Integer> indexes = splitOptionsBySpin.get(selectedIndex);

                for (int k = 0; k < indexes.size(); k++)
                {
                    final int index = indexes.get(k);
                    
                    // Skips the -1 and -2 options, which are not real split indexes.
                    if (index > -1)
                    {
                        final double splitHz = 
                            spinSystem.getSplitHz(this.spinCount, selectedIndex, index);

                        final int splitFactor = 
                            spinSystem.getSplitFactor(this.spinCount, selectedIndex, index);
                        
                        // The match uses exact double equality, so a split found here must hold
                        // the same stored Hz value.
                        if ((splitHz == split.getJValue()) && (spinCount == splitFactor))
                        {
                            select = true;

                            coupledSpin = selectedIndex;
                            
                            ksplit = index;
                            
                            break;
                        }
                            
                    }
                }
                
                if (select)
                    break;
            }

            if (select)
            {
                spinBox.setValue(coupledSpin);
                
                updateIndexChoices(ksplit);

                return;
            }
        }

        //----------------------------------------------------------
        // Select initial
        //----------------------------------------------------------    
        spinBox.getSelectionModel().select(0);
        
        // null selects the first option, which is -1 or -2 because the sorted set puts negatives
        // first.
        updateIndexChoices(null);
    }

    /**
     * Update the interface components to display content corresponding to changed model information.
     */
    private void refresh()
    {
        // Set so that combo-box changes made below do not re-enter refresh through choiceListener.
        updating = true;

        if (!spinBox.getItems().isEmpty())
            if (resetSplitIndex)
                updateIndexChoices(null);

        final Integer index = splitIndexBox.getValue();

        if (coupledRadio.isSelected())
        {
            final Integer j = spinBox.getValue();

            // index is unboxed here; if the split box holds no value this throws a
            // NullPointerException.
            if (index == -2)
            {
                //----------------------------------------------------------
                // display the current coupling
                //----------------------------------------------------------            
                final JCoupling coupling = (JCoupling) modifier;
                
                jValueField.setValue(coupling.getJValue());
            }

            else if (index != -1)
            {
                //----------------------------------------------------------
                // Display the selected coupling
                //----------------------------------------------------------
                final double splitHz = spinSystem.getSplitHz(spinCount, j, index);
                
                jValueField.setValue(splitHz);
            }
        }

        //----------------------------------------------------------
        // the j-value is editable only for an uncoupled split or a
        // new or current split
        //----------------------------------------------------------    
        final boolean disable = !uncoupledRadio.isSelected()
                                && (!coupledRadio.isSelected() || 
                                   ((index != -1) && (index != -2)));
        jValueField.setDisable(disable);
        // Cleared before validate, which changes no combo box.
        updating = false;

        validate();
    }
    
    /**
     * Shows error and warning messages for the current input and enables the OK button only for a
     * valid (and, when editing, changed) modifier.
     */
    private void validate()
    {
        final boolean valid0 = jValueField.isTextValid();

        if (valid0)
            getButtonBar().clear();
        
        else
        {
            final String warning = jValueField.getErrorMessage(false);
            
            getButtonBar().showMessage(warning, MessageLevel.ERR);
        }
        
        boolean valid1 = true;

        if (valid0)
        {
            // Not null here: valid0 implies the field holds a value, and one radio is always
            // selected once filled.
            final JModifier buffer = buildModifier();
    
            assert buffer != null;

            valid1 = editing
                     ? ModifierEditCheck.check(spinContext, buffer)
                     : ModifierAddCheck.check(spinContext, buffer);

            if (!valid1)
            {
                final String shortWarning = SimulationWarningAction.shortWarningText();

                getButtonBar().showMessage(shortWarning, MessageLevel.ERR);
            }
        }

        //---------------------------------------------------------- 
        // If edit split to a coupled split, display warning
        //---------------------------------------------------------- 
        if (valid0 && valid1 && editing)
            if (modifier instanceof JSplit)
            {
                final JSplit split = (JSplit) modifier;

                if (coupledRadio.isSelected())
                {
                    // Unboxed; an empty spin box would throw here, but the coupled radio can then
                    // only stay selected while its section is disabled.
                    final int index = spinBox.getValue();
                    
                    if (index >= 0)
                    {
                        final int protons = spinSystem.getProtons(spinCount, index);
                        
                        // Warns when the split's factor differs from the chosen spin's proton
                        // count.
                        if (split.getSplitFactor() != protons)
                        {
                            final String warning =
                                SimulatorMessages.jModifierDialogWarningText$;

                            getButtonBar().showMessage(warning, MessageLevel.WARN);
                        }
                    }
                }
            }

        //----------------------------------------------------------
        // Test if modifier meaningfully changed (edit only)
        //----------------------------------------------------------    
        boolean valid4 = true;
        
        if (valid0 && editing)
        {
            final JModifier buffer = buildModifier();

            // OK stays off while the edit would give back a modifier equal to the original.
            valid4 = !modifier.equals(buffer);
        }
        
        getOkButton().setDisable(!valid0 || !valid1 || !valid4);
    }

    /**
     * Fills the split combo box with the split options of the selected spin and selects the 
     * given split, or the first option if none is given.
     */
    private void updateIndexChoices(Integer ksplit)
    {
        // Options come from the map built by fillSplitOptionsBySpin, so only spins put in the spin
        // box have entries.
        splitIndexBox.getItems().setAll(splitOptionsBySpin.get(spinBox.getValue()));

        if (splitIndexBox.getItems().size() > 0)
        {
            if (ksplit != null)
                splitIndexBox.setValue(ksplit);

            else
                splitIndexBox.getSelectionModel().select(0);
        }

        else
            splitIndexBox.setValue(null);

        // Cleared so that refresh does not rebuild the list again until the spin changes.
        resetSplitIndex = false;
    }

    /**
     * Returns either an instance of <code>JSplit</code> based on the <code>JSplit</code>
     * modifier interface fields in the dialog, or an instance of <code>JCoupling</code> based on 
     * the <code>JCoupling</code> modifier interface fields in the dialog.
     * @return either a <code>JSplit</code> or <code>JCoupling</code> modifier, or 
     * <code>null</code> if no j-value has been entered
     * @exception IllegalStateException if neither radio button is selected
     */
    private JModifier buildModifier()
    {
        JModifier modifier = null;

        final Number value = jValueField.getValue();

        if (value != null)
        {
            if (uncoupledRadio.isSelected())
            {
                //----------------------------------------------------------
                // build a new JSplit from the selected numbers
                //----------------------------------------------------------            
                final int splitFactor = splitFactorBox.getValue();
                
                modifier = new JSplit(value.doubleValue(), splitFactor);
            }
    
            else if (coupledRadio.isSelected())
            {
                //----------------------------------------------------------
                // build a new JCoupling from the selected numbers
                //----------------------------------------------------------            
                final int spinIndex = spinBox.getValue();
                // Unboxing fails if no split is selected, since buildModifier is also called from
                // validate.
                final int ksplit = splitIndexBox.getValue();

                // The JCoupling constructor rejects a negative spin index and split indexes below
                // -2.
                modifier = new JCoupling(value.doubleValue(), spinIndex, ksplit);
            }
    
            else
                throw new IllegalStateException();
        }
    
        return modifier;
    }

    /**
     * OK returns the modifier built from the current fields; any other button returns null.
     */
    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        if (button == getOkButton())
        {
            //----------------------------------------------------------
            // Parse
            //----------------------------------------------------------        
            final JModifier x = buildModifier();

            //----------------------------------------------------------
            // Set
            //----------------------------------------------------------        
            setResult(x);
            
            //----------------------------------------------------------
            // Close
            //----------------------------------------------------------        
            close(false);
        }

        else
        {
            setResult((JModifier) null);

            close(true);
        }
    }
    
    /**
     * A marker type shared by JSplit and JCoupling; the dialog returns one of the two.
     */
    public interface JModifier
    {
        //marker
    }
    
    /**
     * Shows a split option: -2 as the current coupling, -1 as a new split, any other index with
     * its factor and Hz.
     */
    private class UsingCell
        extends ListCell<Integer>
    {
        @Override
        protected void updateItem(Integer item, boolean empty)
        {
            renderItem(item, empty);
        }
        
        protected void renderItem(Integer split, boolean empty)
        {
            super.updateItem(split, empty);
    
            // The label depends on the selected spin, since split indexes only have meaning within
            // that spin.
            final Integer spinIndex = spinBox.getValue();
            
            if ((split == null) || empty || (spinIndex == null))
                setText("");
            
            else
            {
                final String label;
                
                if (split == -2)
                {
                    final int protons = spinSystem.getProtons(spinCount, spinIndex);

                    // The current coupling's value is read from the spin system, not from the
                    // modifier being edited.
                    final double jValue = 
                        spinSystem.getCoupling(spinCount, JModifierDialog.this.spinIndex, 
                                               spinIndex);
                    
                    label = 
                        SimulatorMessages.printf(
                            SimulatorMessages.jModifierDialogUsingComboBoxCurrentSplitText$, 
                            protons, jValue);
                }
                
                else if (split == -1)
                    label = SimulatorMessages.jModifierDialogUsingComboBoxNewSplitText$;
                
                else
                {
                    final int splitFactor = 
                        spinSystem.getSplitFactor(spinCount, spinIndex, split);
        
                    final double hz =
                        spinSystem.getSplitHz(spinCount, spinIndex, split);
                    
                    label = SimulatorMessages.printf(
                                SimulatorMessages.jModifierDialogUsingComboBoxSplitText$,
                                splitFactor, hz);
                }
                
                setText(label);
            }
        }
    }
    
    /**
     * Shows a spin-box entry as its definition index.
     */
    private class ToCell
        extends ListCell<Integer>
    {
        @Override
        protected void updateItem(Integer spinIndex, boolean empty)
        {
            renderItem(spinIndex, empty);
        }
        
        protected void renderItem(Integer spinIndex, boolean empty)
        {
            super.updateItem(spinIndex, empty);
    
            if ((spinIndex == null) || empty)
                setText("");
            
            else
            {
                final String label = 
                    SimulatorMessages.printf(
                        SimulatorMessages.jModifierDialogToComboBoxRendererText$, spinIndex);
                
                setText(label);
            }
        }
    }
}
