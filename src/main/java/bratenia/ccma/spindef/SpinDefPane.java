/*
 * Sidebar pane that shows and edits the spin definitions selected in the simulator's overlay
 * model. Two panels are stacked over the same area, and their visibility is switched by selection
 * size: exactly one selected definition shows editable proton, center and width fields plus its J
 * modifier list, while zero or several show a read-only summary. Model state listeners and spin
 * system listeners call refreshContent, which reloads the fields and then calls refreshValidity.
 * Every keystroke also revalidates, showing the first field error and blocking saving while any
 * field is invalid. Pressing Enter in a field sends an undoable command through the simulator. The
 * constructor builds the layout, fills it and only then registers listeners, and dispose removes
 * those same listeners.
 */
package bratenia.ccma.spindef;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.sidebar.SideBarItem;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.ccma.model.spin.system.SpinSystemAdapter;
import bratenia.ccma.spin.system.SpinSystemListener;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.ValueConverter;
import bratenia.ccma.core.ui.controls.rangefield.status.NumberStatus;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorActions;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.i.simulation.undo.SimulationWarningAction;
import bratenia.ccma.simulator.action.model.spindef.SpinDefinitionTask;
import bratenia.ccma.i.simulation.undo.spin.AdjustCentersCommand;
import bratenia.ccma.simulator.actions.undo.spin.AdjustWidthsCommand;
import bratenia.ccma.simulator.actions.undo.spin.SetProtonCountCommand;
import bratenia.ccma.simulator.overlay.SimulationOverlay;
import bratenia.ccma.simulator.overlay.SpinPair;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * This user interface displays information explicitly regarding a selected spin definition or multiple selected
 * spin definitions.  For a single selected spin definition, this view enables the user to
 * edit the center, width, and number of protons of that peak, and to have the {@link ModifierListView}
 * available for the selected peak.  In the case of no selection or
 * multiple selection, this view presents a read-only summary of the selected spin definitions.
 */
public final class SpinDefPane extends Region
{

    /**
     * Sidebar entry for this pane, made from its localized name, the identifier "spindefpane" and
     * an icon loaded from the classpath.
     */
    public static final SideBarItem spinDefIcon = new SideBarItem(
        SimulatorMessages.spinDefPaneSideBarName$,
        "spindefpane",
        ImageUtils.loadImage("/graphics/icons/simulator/24x24/spindef.pane.png"),
        20);
    
    /** Range of the protons field. */
    private static final NumberRange intRange = NumberRange.ofInt(1, 10);

    /**
     * Its single method returns false, so a field whose status is this marker reports invalid
     * text. ProtonsNumberField.getErrorMessage recognizes it by identity to pick the warning text.
     */
    private static final ValidationResult nothingSelected = () -> false;  // marks a proton count that the simulation does not allow

    private static final Image rightArrowImage =                          // graphic of the jump button
        ImageUtils.loadImage("/graphics/icons/common/16x16/right.arrow.png");

    /** Label that gives the single selected spin definition's title */
    private final Label titleLabel = new Label();

    /** Content panel showing a readonly description of zero or multiple selected spin definitions */
    private final TextFlow contentFlow = new StyledTextFlow();

    /**
     * Limited to intRange (1 to 10), and while focused it also rejects counts that
     * SetProtonCountCommand.canApply refuses for the selected definition.
     */
    private final NumberField protonsField = new ProtonsNumberField();

    /**
     * Shows getCenterPpm of the selected definition, and Enter commits it through
     * AdjustCentersCommand.
     */
    private final NumberField centerField = new NumberField(Ranges.SIGNED_RANGE_1_5);

    /**
     * Shows getWidthSw of the selected definition, and Enter commits it through
     * AdjustWidthsCommand.
     */
    private final NumberField widthField = new NumberField(Ranges.RANGE_0_01_1000_4);

    /** Container holding all the widgets that are only visible when a single spin definition is selected */
    private final VBox singleSpinPanel = new VBox(UiScale.scale(1));

    /** Container holding {@link #contentFlow}, which is only visible when either zero or a multiple selection is made */
    private final VBox multiSpinPanel = new VBox(UiScale.scale(1));

    /** List shows all the JModifiers for the selected spin definition, which is visible only when a single spin definition is selected */
    private final ModifierListView modifierListView;

    /** Feedback about all errors in the fields */
    private final StatusPanel statusMessage = new StatusPanel();

    /**
     * Source of the overlay model, the J modifier actions and the execute method that runs every
     * edit command.
     */
    private final Simulator simulator;

    // listeners
    private SpinSystemListener spinDefListener;
    /**
     * Kept in fields so unregisterListeners can remove the exact instances that registerListeners
     * added.
     */
    private StateListener selectionListener;
    private ChangeListener<String> textListener;


    /**
     * Builds the Spin Definition User Interface and initializes it to the simulator state
     *
     * @param simulator whose state this user interface will display and permit some limited editing of.
     */
    public SpinDefPane(Simulator simulator)
    {
        Preconditions.checkNotNull(simulator);

        this.simulator = simulator;
        modifierListView = new ModifierListView(simulator);

        // Node ids attached to each field's hover set; the center field also lists the cluster
        // navigator.
        protonsField.getHoverNodeIds().addAll(
            "spindef-selection-line", "spindef-axis-triangles", "spindef-width-triangles", "jvalues-dragger");
        centerField.getHoverNodeIds().addAll(
            "spindef-selection-line", "spindef-axis-triangles", "spindef-width-triangles", "jvalues-dragger",
            "simulator-cluster-navigator");
        widthField.getHoverNodeIds().addAll(
            "spindef-selection-line", "spindef-axis-triangles", "spindef-width-triangles", "jvalues-dragger");
       
        // Order matters: refreshContent needs the built panels, and listeners are added last, so
        // the first fill does not go through them; refreshContent still calls refreshValidity
        // itself.
        buildLayout();
        refreshContent();
        registerListeners();
    }

    /**
     * Unhooks the listeners associated with this instance.
     */
    public void dispose()
    {
        // Also tears down the modifier list, which holds its own reference to the simulator.
        unregisterListeners();
        modifierListView.tearDown();
    }

    @Override
    protected void layoutChildren()
    {
        // Every managed child gets the full inner area, so the two panels overlap and only the
        // visible one is seen. For example, a 300 x 400 pane with insets of 10 gives each child a
        // 280 x 380 area at (10, 10).
        List<Node> managed = getManagedChildren();
        double width = getWidth();
        double height = getHeight();
        double top = getInsets().getTop();
        double right = getInsets().getRight();
        double left = getInsets().getLeft();
        double bottom = getInsets().getBottom();

        for (int i=0, size=managed.size(); i<size; i++)
        {
            Node child = managed.get(i);
            // The baseline offset is half the pane height; both alignments are centered.
            layoutInArea(child, left, top, width - left - right, height - top - bottom, 0.5d * height, HPos.CENTER, VPos.CENTER);
        }
    }

    private void buildLayout()
    {
        buildContentPanel();
        buildSidebar();

        // The multi panel is added second, so it is drawn above the single panel when both are
        // visible.
        getChildren().addAll(singleSpinPanel, multiSpinPanel);
    }

    private void buildSidebar()
    {
        titleLabel.setStyle("-fx-font-size: 1.1em;");

        // jump button of the center field
        centerField.setRightIcon(rightArrowImage, new WrappingTooltip(SimulatorMessages.spindDefPaneJumpToolTip$));

        // same column count for all number fields
        protonsField.setPrefColumnCount(7);
        centerField.setPrefColumnCount(7);
        widthField.setPrefColumnCount(7);

        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_CENTER);
        grid.setHgap(UiScale.scale(0.5));
        grid.setVgap(UiScale.scale(0.5));
        grid.add(new Label(SimulatorMessages.spindDefPaneProtonsLabelText$),    0, 0);
        grid.add(protonsField,                                                  1, 0);
        grid.add(new Label(SimulatorMessages.spindDefPaneCenterLabelText$),     0, 1);
        grid.add(centerField,                                                   1, 1);
        grid.add(new Label(SimulatorMessages.spindDefPaneWidthLabelText$),      0, 2);
        grid.add(widthField,                                                    1, 2);
        // Only the first column gets constraints, which right-aligns the three labels against
        // their fields.
        ColumnConstraints right = new ColumnConstraints();
        right.setHalignment(HPos.RIGHT);
        grid.getColumnConstraints().add(right);

        Label label = new Label(SimulatorMessages.spindDefPaneJModifiersLabelText$);
        label.setStyle("-fx-font-size: 1.1em;");
        // A negative bottom margin pulls the modifier list closer to its heading.
        VBox.setMargin(label, new Insets(0.0, 0.0, -UiScale.scale(0.25d), 0.0));
        
        // the actions for the JModifier buttons
        SimulatorActions simulatorActions = simulator.getSimulatorActions();

        HBox cmdContainer = new HBox(UiScale.scale(1.0));
        cmdContainer.setAlignment(Pos.BASELINE_CENTER);

        MnemonicButton addButton = new MnemonicButton(simulatorActions.addJModifierAction);
        addButton.setText(SimulatorMessages.spindDefPaneAddJModifierButtonText$);
        // Removes the graphic the action supplies, so only the text is shown; mnemonic parsing
        // lets the text mark a keyboard mnemonic.
        addButton.setGraphic(null);
        addButton.setMinWidth(Region.USE_PREF_SIZE);
        addButton.setMnemonicParsing(true);
        cmdContainer.getChildren().add(addButton);
        
        MnemonicButton editButton = new MnemonicButton(simulatorActions.editJModifierAction);
        editButton.setText(SimulatorMessages.spindDefPaneEditJModifierButtonText$);
        editButton.setGraphic(null);
        editButton.setMinWidth(Region.USE_PREF_SIZE);
        editButton.setMnemonicParsing(true);
        cmdContainer.getChildren().add(editButton);
        
        MnemonicButton removeButton = new MnemonicButton(simulatorActions.removeJModifierAction);
        removeButton.setText(SimulatorMessages.spindDefPaneRemoveJModifierButtonText$);
        removeButton.setGraphic(null);
        removeButton.setMinWidth(Region.USE_PREF_SIZE);
        removeButton.setMnemonicParsing(true);
        cmdContainer.getChildren().add(removeButton);

        singleSpinPanel.setAlignment(Pos.TOP_CENTER);
        // The status panel is right-aligned so error text lines up with the field column.
        StackPane errorBox = new StackPane(statusMessage);
        errorBox.setAlignment(Pos.CENTER_RIGHT);
        // The modifier list takes all spare height, leaving the buttons at the bottom.
        VBox.setVgrow(modifierListView, Priority.ALWAYS);
        singleSpinPanel.getChildren().addAll(titleLabel, grid, errorBox, label, modifierListView, cmdContainer);
        singleSpinPanel.setPadding(new Insets(UiScale.scale(1)));
        singleSpinPanel.setStyle("-fx-background-color: -fx-sidebar-color;");
    }

    private void buildContentPanel()
    {
        TitledBorderPane panel = new TitledBorderPane(contentFlow);
        panel.setMaxWidth(Double.MAX_VALUE);
        panel.setStyle("-fx-background: -fx-light-background;");

        multiSpinPanel.getChildren().add(panel);
        multiSpinPanel.setPadding(new Insets(UiScale.scale(1)));
        multiSpinPanel.setStyle("-fx-background-color: -fx-sidebar-color;");
    }

    private void registerListeners()
    {
        final SimulationOverlay model = simulator.getModel();

        // This listener listens for selection, spectrum and simulation changes
        selectionListener = (kind) -> 
        {
            // Only a change of selected spin definitions also updates the split and coupling
            // selection; every other kind just refreshes.
            if (kind.equals(SimulationOverlay.ChangeKind.SELECTED_SPINDEFS)) 
            {
                BoundedSpinSystemCollection spinSystem = model.getSpinSystem();                  
                SortedSet<Integer> defs = model.getSelectedSpinDefs();                
                int ssIndex = model.getSelectedSpinSystemIndex();
                
                // select all splits and all couplings connected to the selected spindef
                if (ssIndex >= 0 && defs.size() == 1)
                {
                    // The set has exactly one element here, so last() is that definition.
                    int defIndex = defs.last();
                    
                    // Selects every split of the definition; a count of 3 gives {0, 1, 2}, and a
                    // count of 0 selects none.
                    int splitCount = spinSystem.getSplitCount(ssIndex, defIndex);
                    Set<Integer> splitsIndices = new HashSet<>();
                    for (int splitIndex = 0; splitIndex < splitCount; ++splitIndex)
                    {
                        splitsIndices.add(splitIndex);
                    }
                    model.setSelectedSplits(splitsIndices);

                    // Each coupled definition is paired with the selected one, so a definition
                    // coupled to 1 and 4 selects the pairs (def, 1) and (def, 4).
                    int[] coupledIndices = spinSystem.getCoupledIndices(ssIndex, defIndex);
                    Set<SpinPair> couplings = new HashSet<>();
                    for (int coupledIndex : coupledIndices)
                    {
                        SpinPair pair = new SpinPair(defIndex, coupledIndex);
                        couplings.add(pair);
                    }
                    model.setSelectedCouplings(couplings);
                }
            }
            // Runs for every registered kind, so the pane also follows spin system, spectrum and
            // simulation changes.
            refreshContent();
        };
        // Registered for four kinds, one of which comes from GraphSettings rather than
        // SimulationOverlay.
        model.addStateListener(
            selectionListener,
            SimulationOverlay.ChangeKind.SELECTED_SPINDEFS,
            SimulationOverlay.ChangeKind.SELECTED_SPINSYS,
            GraphSettings.ChangeKind.SPECTRUM,
            SimulationOverlay.ChangeKind.SIMULATION);

        // Listen for changes to the spin system of interest
        spinDefListener = new SpinSystemAdapter()
        {
            @Override
            public void spinDefAdded(int systemIndex, int defIndex)
            {
                refreshContent();
            }

            @Override
            public void spinDefRemoved(int systemIndex, int defIndex)
            {
                refreshContent();
            }

            @Override
            public void spinDefChanged(int systemIndex, int defIndex)
            {
                refreshContent();
            }
        };
        // The adapter ignores its system and definition indexes, so an add, remove or change of
        // any definition in any system refreshes the whole pane.
        model.getLineTracker().addPair(spinDefListener);

        // revalidate at every keystroke on each number field
        textListener = (ChangeListener<String>) (observable, oldValue, newValue) -> { refreshValidity(); };
        // One shared listener on all three fields, so editing any of them rechecks all three.
        protonsField.textProperty().addListener(textListener);
        centerField.textProperty().addListener(textListener);
        widthField.textProperty().addListener(textListener);

        // commit text changes on enter
        protonsField.setOnAction((event) ->
        {
            // The handlers read the selection when Enter is pressed. first() needs a non-empty
            // set, and the fields are only shown when exactly one definition is selected.
            int ssIndex = model.getSelectedSpinSystemIndex();
            int defIndex = model.getSelectedSpinDefs().first();
            int protons = protonsField.getValue().intValue();

            // A refused count runs no command; the field text then stays invalid, since the
            // converter marks the same count with nothingSelected.
            if (SetProtonCountCommand.canApply(simulator, ssIndex, defIndex, protons))
            {
                simulator.execute(new SetProtonCountCommand(simulator, ssIndex, defIndex, protons));
            }
        });
        centerField.setOnAction((event) ->
        {
            int ssIndex = model.getSelectedSpinSystemIndex();
            int defIndex = model.getSelectedSpinDefs().first();
            double center = centerField.getValue().doubleValue();

            // Center and width edits are sent as single-definition commands without a separate
            // check here.
            simulator.execute(AdjustCentersCommand.createSingle(simulator, ssIndex, defIndex, center));
        });
        centerField.setRightAction(event ->
        {
            // The jump button passes only the selected definition index to a SpinDefinitionTask
            // run through the simulator.
            int defIndex = model.getSelectedSpinDefs().first();
            simulator.execute(new SpinDefinitionTask(simulator, defIndex));
        });

        widthField.setOnAction((event) ->
        {
            int ssIndex = model.getSelectedSpinSystemIndex();
            int defIndex = model.getSelectedSpinDefs().first();
            double width = widthField.getValue().doubleValue();

            simulator.execute(AdjustWidthsCommand.createSingle(simulator, ssIndex, defIndex, width));
        });
    }

    private void unregisterListeners()
    {
        // Removes the same listener instances stored during registration, using the same model and
        // line tracker.
        simulator.getModel().removeStateListener(selectionListener);
        simulator.getModel().getLineTracker().removePair(spinDefListener);

        protonsField.textProperty().removeListener(textListener);
        centerField.textProperty().removeListener(textListener);
        widthField.textProperty().removeListener(textListener);

        // Clearing the handlers drops the lambdas that capture the model.
        protonsField.setOnAction(null);
        centerField.setOnAction(null);
        centerField.setRightAction(null);
    }

    /**
     *  Refresh the view contents based on current selection, singleSpinPanel vs multiSpinPanel.
     */
    private void refreshContent()
    {
        final SimulationOverlay model = simulator.getModel();
        BoundedSpinSystemCollection spinSystem = model.getSpinSystem();
        int ssIndex = model.getSelectedSpinSystemIndex();
        SortedSet<Integer> defs = model.getSelectedSpinDefs();
        
        // determine what's visible
        singleSpinPanel.setVisible(defs.size() == 1);
        // The single panel depends only on the selection count, while the summary panel also
        // requires a loaded spin system; with no spin system and an empty selection, neither panel
        // is visible.
        multiSpinPanel.setVisible((defs.isEmpty() || defs.size() > 1) && spinSystem != null);

        // The fields are filled only when a spin system exists; otherwise they keep their previous
        // values.
        if (spinSystem != null && defs.size() == 1)
        {            
            int defIndex = defs.first();
            titleLabel.setText(SimulatorMessages.printf(SimulatorMessages.spindDefPaneTitleLabelText$, defIndex));

            // Each setValue changes the field text, which fires textListener and so
            // refreshValidity.
            protonsField.setValue(spinSystem.getProtons(ssIndex, defIndex));
            centerField.setValue(spinSystem.getCenterPpm(ssIndex, defIndex));
            widthField.setValue(spinSystem.getWidthSw(ssIndex, defIndex));
        }
        else
        {
            contentFlow.setVisible(spinSystem != null); // empty selection or multiple selection, show the readonly review panel

            // A negative system index means no system is selected, and the summary text is left as
            // it was.
            if (spinSystem != null && ssIndex >= 0)
            {
                // An empty system gets a fixed message instead of counts.
                int defCount = spinSystem.getSpinDefinitionCount(ssIndex);
                if (defCount == 0)
                {
                    contentFlow.getChildren().setAll(MarkupText.toTexts(SimulatorMessages.spindDefPaneAllContentEmptyText$));
                }
                else
                {
                    String content;
                    int protonCount = 0;
                    // Indexes at or beyond defCount are skipped. With definitions {0, 2, 5},
                    // defCount 4 and 2 and 3 protons on definitions 0 and 2, protonCount is 5.
                    for (Integer defIndex : defs)
                    {
                        if (defIndex.intValue() < defCount)
                        {
                            protonCount += spinSystem.getProtons(ssIndex, defIndex);
                        }
                    }
                    // Only a total of exactly 1 uses the singular form, with two format arguments;
                    // 0 or more than 1 use the plural form, which also receives protonCount.
                    if (protonCount == 1)
                    {
                        String singular = SimulatorMessages.singular(SimulatorMessages.spindDefPaneAllContentText$);
                        content = SimulatorMessages.printf(singular, defs.size(), defCount);
                    }
                    else
                    {
                        String plural = SimulatorMessages.plural(SimulatorMessages.spindDefPaneAllContentText$);
                        content = SimulatorMessages.printf(plural, defs.size(), defCount, protonCount);
                    }
                    contentFlow.getChildren().setAll(MarkupText.toTexts(content));
                }
            }
        }
        // Runs on every refresh, so the save block and error message match the newly loaded
        // values.
        refreshValidity();
    }

    /**
     * Determine the state of validity in the number fields, show the first error and broadcast the validity state
     */
    private void refreshValidity()
    {
        // All three fields are checked even if an earlier one already failed, since each flag is
        // needed below.
        boolean protonsFieldIsValid = protonsField.isTextValid();
        boolean centerFieldIsValid = centerField.isTextValid();
        boolean widthFieldIsValid = widthField.isTextValid();

        boolean isValid = protonsFieldIsValid && centerFieldIsValid && widthFieldIsValid;

        final SimulationOverlay model = simulator.getModel();
        if (isValid)
        {
            statusMessage.clear();
            // The same key string is used for setting and clearing, so this pane lifts only the
            // save block it placed.
            model.setSaveProhibited(false, "SSDefinitionTab");
        }
        else
        {
            // Only one message is shown, taken in the order protons, center, width. For example,
            // if center and width are both invalid, the center message appears.
            String message = null;
            if (!protonsFieldIsValid)
            {
                message = protonsField.getErrorMessage(false);
            }
            else if (!centerFieldIsValid)
            {
                message = centerField.getErrorMessage(false);
            }
            else if (!widthFieldIsValid)
            {
                message = widthField.getErrorMessage(false);
            }
            statusMessage.showMessage(message, MessageLevel.ERR);
            model.setSaveProhibited(true, "SSDefinitionTab");
        }
    }

    /**
     * {@link NumberField} subclass for the protons widget in the sidebar of this user interface.
     */
    private class ProtonsNumberField extends NumberField
    {
        private ProtonsNumberField()
        {
            // Both the base range check and the proton override read the shared 1 to 10 range.
            super(SpinDefPane.intRange);
        }

        @Override
        public String getErrorMessage(boolean abbreviated)
        {
            String message;
            // This is the status left by the last parse, so it matches the field's current text.
            ValidationResult r = getStatus();
            // Out-of-range or unparsable text gives a NumberStatus and uses the inherited
            // message. Any other result can only be the marker set in parse.
            if (r instanceof NumberStatus)
            {
                // Covers text that does not parse or falls outside 1 to 10.
                message = super.getErrorMessage(abbreviated);
            }
            else
            {
                // the proton count was rejected for the selected spin definition
                assert r == SpinDefPane.nothingSelected;
                // A count in range but refused by SetProtonCountCommand.canApply shows the
                // simulation warning text.
                message = SimulationWarningAction.shortWarningText();
            }
            return message;
        }

        @Override
        protected ValueConverter<Number> createConverter()
        {
            // Wraps the inherited number converter so the simulation rule is added after the
            // normal parse.
            return new NumberConverter()
            {
                @Override
                public ValueConverter.ConversionResult<Number> parse(String text)
                {
                    // The base parse handles number format and range first; only a valid result
                    // goes on to the simulation check.
                    ValueConverter.ConversionResult<Number> convert = super.parse(text);
                    // Text set while the field has no focus, as in refreshContent, is checked
                    // against the range only.
                    if (convert.status.isValid() && isFocused())
                    {
                        // show the text red if an invalid proton count is selected
                        int proposedCount = convert.value.intValue();

                        SimulationOverlay model = simulator.getModel();
                        // With no spin system or no selected definition, a count in range is
                        // accepted.
                        if (model.getSpinSystem() != null && !model.getSelectedSpinDefs().isEmpty())
                        {
                            if (!SetProtonCountCommand.canApply(
                                simulator,
                                model.getSelectedSpinSystemIndex(),
                                model.getSelectedSpinDefs().first(),
                                proposedCount))
                            {
                                // Keeps the parsed value but swaps the status for the marker, so
                                // isTextValid turns false and getErrorMessage takes the warning
                                // branch.
                                convert = new ValueConverter.ConversionResult<>(convert.value, SpinDefPane.nothingSelected);
                            }
                        }
                    }
                    // Returns either the base result or the marked result, never null.
                    return convert;
                }
            };
        }
    }
}
