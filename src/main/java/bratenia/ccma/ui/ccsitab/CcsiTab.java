/*
 * Edits one reference CSI through five fields: name, concentration, center, height and width. The
 * constructor creates the fields, lays them out, copies the controller's current model into them
 * with updateFromModel, and only then attaches listeners. After that, every text change re-runs
 * refreshState. refreshState reports the first invalid field, or else an off-screen or
 * imaginary-phase warning, on the status bar, and enables OK only when every field is valid and
 * the built CSI passes isValidModel. An action event on any field builds a RefCsi from all five
 * fields and hands it to the controller with setModelUndoable.
 */
package bratenia.ccma.ui.ccsitab;

import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.rangefield.ExpressionField;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.rangefield.ValidatedTextField;
import bratenia.ccma.rangefield.ValueConverter;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.app.ui.controls.rangefield.conversion.ConversionStatus;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.expression.Expression;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class CcsiTab extends ModuletButtons<RefCsi>
{
    /**
     * A validation result that always fails. The name parser pairs it with a null value to reject
     * names that are too long.
     */
    private static final ValidationResult neverValid = () -> false;
    private final StringField nameInput; // edits ccsi name
    private final NumberField concInput = new NumberField(ProcessorDefaults.concRange);    // edits ccsi concentration
    private final ExpressionField centerInput; // edits ccsi chemical shift
    private final ExpressionField heightInput; // edits ccsi height
    private final ExpressionField widthInput; // edits ccsi width

    /**
     * True only while updateFromModel copies the model into the fields. The action handler checks
     * it so that it ignores that fill.
     */
    private boolean updating = false;
    /**
     * Kept in a field so that unbindListeners can remove the same instance that bindListeners
     * added.
     */
    private ChangeListener<String> changeListener;

    @SuppressWarnings("synthetic-access")
    public CcsiTab(CcsiTool controller)
    {
        super(controller);
        Spectrum2 spectrum = controller.getApp().getOverlayLinesTab().getSpectrum();

        // The pH and spectrometer frequency are offered to the expression fields as the named
        // parameters "ph" and "freq". They are copied into an immutable map, so all three fields
        // share one snapshot taken when the tab is built.
        Map params = Maps.newTreeMap();
        params.put("ph", spectrum.getPh().getValue());
        params.put("freq", spectrum.getFrequency());
        ImmutableMap frozenParams = ImmutableMap.copyOf(params);

        // Each expression field gets its own allowed range: phaseRange for the center, the default
        // spec for the height and widthRange for the width.
        this.centerInput = new ExpressionField(ProcessorDefaults.phaseRange, frozenParams);
        this.heightInput = new ExpressionField(ProcessorDefaults.defaultRangeSpec, frozenParams);
        this.widthInput = new ExpressionField(ProcessorDefaults.widthRange, frozenParams);
        this.nameInput = new StringField(new StringField.StringValidator(false)
        {
            @Override
            public ValueConverter.ConversionResult<String> parse(String input)
            {
                ValueConverter.ConversionResult<String> result = super.parse(input);
                // A parsed name longer than 30 characters becomes a result with no value and the
                // always-failing validation. A name of exactly 30 characters still passes.
                if (result.status.isValid() && result.value.length() > 30)
                    result = new ValueConverter.ConversionResult<>(null, neverValid);
                return result;
            }
        }, controller.getCurrentModel().getName());

        // Order matters here. The layout is built first, then updateFromModel fills the fields with
        // updating set, and the change listeners are attached last. Filling the fields therefore
        // fires no refreshState from the listeners; updateFromModel calls it once itself.
        buildContent();
        updateFromModel();
        bindListeners();
    }

    @Override
    public void dispose()
    {
        unbindListeners();
        super.dispose();
    }

    @SuppressWarnings("null")
    private void buildContent()
    {
        // let the expression fields highlight the ccsi graph nodes
        String[] highlightIds = {"ccsi-line", "ccsi-width-triangles", "ccsi-axis-triangles"};
        // Hovering over any of the three expression fields highlights the graph nodes with these
        // ids. CcsiWidthTriangles registers itself as "ccsi-width-triangles".
        this.centerInput.getHoverNodeIds().addAll(highlightIds);
        this.heightInput.getHoverNodeIds().addAll(highlightIds);
        this.widthInput.getHoverNodeIds().addAll(highlightIds);

        HBox.setHgrow(nameInput, Priority.ALWAYS);
        // get zoomed widths
        double _100fwidth = UiScale.scale(100.0/12.5);

        //<editor-fold defaultstate="collapsed" desc="bulid name/content box">
        HBox nameBox   = new HBox(UiScale.scale(1), new Label(Messages.ccsiTabCcsiNameLabelText$), this.nameInput);
        nameBox.setAlignment(Pos.BASELINE_LEFT);
        // The concentration field and the three expression fields share one preferred width,
        // UiScale.scale(100.0/12.5), which is UiScale.scale(8.0).
        this.concInput.setPrefWidth(_100fwidth);
        HBox contentBox   = new HBox(UiScale.scale(1), new Label(Messages.ccsiTabCcsiConcLabelText$), this.concInput);
        contentBox.setAlignment(Pos.BASELINE_LEFT);
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="bulid inputs grid pane">
        GridPane inputGrid  = new GridPane();
        inputGrid.setHgap(UiScale.scale(1.0));
        inputGrid.setVgap(UiScale.scale(0.5));
        // Labels go in column 0 and fields in column 1. Rows 0, 1 and 2 hold the center, height
        // and width.
        inputGrid.add(new Label(Messages.ccsiTabCcsiCenterLabelText$), 0, 0);
        this.centerInput.setPrefWidth(_100fwidth);
        inputGrid.add(this.centerInput, 1, 0);
        inputGrid.add(new Label(Messages.ccsiTabCcsiHeightLabelText$), 0, 1);
        this.heightInput.setPrefWidth(_100fwidth);
        inputGrid.add(this.heightInput, 1, 1);
        inputGrid.add(new Label(Messages.ccsiTabCcsiWidthLabelText$), 0, 2);
        this.widthInput.setPrefWidth(_100fwidth);
        inputGrid.add(this.widthInput, 1, 2);
        //</editor-fold>

        Pane spacer = this.createSpacer();
        // The middle spacer, between the name/concentration column and the grid, is at least
        // scale(2.0) wide. The outer spacers from createSpacer are at least scale(1.0) wide. All
        // three grow, so extra width is shared among them.
        spacer.setMinWidth(UiScale.scale(2.0));
        HBox contentPane = new HBox(
                createSpacer(),
                new VBox(UiScale.scale(0.5), nameBox, contentBox),
                spacer,
                inputGrid,
                createSpacer()
        );
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the content row never grows
        // taller than its preferred height.
        contentPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        TitledBorderPane dialogGroup   = new TitledBorderPane(Messages.ccsiTabBorderLabelText$, contentPane);
        dialogGroup.setGroupPadding(new Insets(UiScale.scale(1.0), 0, UiScale.scale(1.0), 0));
        dialogGroup.setMaxWidth(Double.MAX_VALUE);
        // All three children grow, and the group has no upper width limit. Spare width is
        // therefore split between the group and the two empty panes beside it, which keeps the
        // group centred.
        HBox hbox = new HBox(new Pane(), dialogGroup, new Pane());
        for (Node n : hbox.getChildren())
        {
            HBox.setHgrow(n, Priority.ALWAYS);
        }
        hbox.setAlignment(Pos.CENTER);
        setContent(hbox);
    }

    /**
     * Each call returns a new Pane, because a JavaFX node can sit in only one parent. The pane is
     * at least scale(1.0) wide and grows horizontally.
     */
    private Pane createSpacer()
    {
        Pane box = new Pane();
        box.setMinWidth(UiScale.scale(1.0));
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }
    private void bindListeners()
    {
        // One shared listener means any keystroke in any field revalidates the whole form.
        this.changeListener = (ob, oldVal, newVal) -> refreshState();
        this.nameInput.textProperty().addListener(this.changeListener);
        this.concInput.textProperty().addListener(this.changeListener);
        this.heightInput.textProperty().addListener(this.changeListener);
        this.widthInput.textProperty().addListener(this.changeListener);
        this.centerInput.textProperty().addListener(this.changeListener);

        ActionHandler actionHandler = event -> {
            // updating is only true inside updateFromModel, while the fields are being filled from
            // the current CCSI. Actions fired during that fill must not push a half-filled CCSI
            // back to the controller.
            if (!this.updating) // ignore actions while the fields are being filled in
            {
                // The CSI is always built from all five fields, not just from the field whose
                // action fired.
                RefCsi builtModel = buildParams();
                getModulet().setModelUndoable(builtModel, true);
            }
        };
        this.nameInput.setOnAction(actionHandler);
        this.concInput.setOnAction(actionHandler);
        this.heightInput.setOnAction(actionHandler);
        this.widthInput.setOnAction(actionHandler);
        this.centerInput.setOnAction(actionHandler);
    }
   /**
    * Undoes bindListeners. It relies on changeListener being the same instance that was added.
    */
   private void unbindListeners()
   {
        this.nameInput.textProperty().removeListener(this.changeListener);
        this.concInput.textProperty().removeListener(this.changeListener);
        this.heightInput.textProperty().removeListener(this.changeListener);
        this.widthInput.textProperty().removeListener(this.changeListener);
        this.centerInput.textProperty().removeListener(this.changeListener);
        // The action handlers are cleared as well as the text listeners, so a disposed tab no
        // longer pushes models to the controller.
        this.nameInput.setOnAction(null);
        this.concInput.setOnAction(null);
        this.heightInput.setOnAction(null);
        this.widthInput.setOnAction(null);
        this.centerInput.setOnAction(null);
    }

    private RefCsi buildParams()
    {
        // The name is trimmed, and the concentration is read as millimoles. The three expressions
        // are parsed from the current field text.
        String name = nameInput.getValue().trim();
        Concentration conc = Concentration.ofMmol(concInput.getValue().doubleValue());
        Expression height = heightInput.parseText();
        Expression width = widthInput.parseText();
        Expression center = centerInput.parseText();
        return RefCsiFactory.create(name, conc, center, height, width);
    }

    @SuppressWarnings("null")
    void updateFromModel()
    {
        // If there is no spectrum, the fields keep their previous text. refreshState still runs
        // afterwards.
        this.updating = true;
        Spectrum2 spectrum = this.getModulet().getApp().getOverlayLinesTab().getSpectrum();
        if (spectrum != null)
        {
            RefCsi curCsi = this.getModulet().getCurrentModel(); // get last editing csi
            this.nameInput.setValue(curCsi.getName()); 
            this.concInput.setValue(curCsi.getConcentration().getValue());
            this.centerInput.setCurrentValue(curCsi.getFrequency());
            this.widthInput.setCurrentValue(curCsi.getWidth());
            this.heightInput.setCurrentValue(curCsi.getIntensity());
        }
        // Cleared before refreshState, so the state is refreshed exactly once for the whole fill.
        this.updating = false;
        refreshState();
    }

    private void refreshState()
    {
        boolean valid = true;

        // The fields are checked in this order, and only the first invalid one is reported. For
        // the name field, the generic message is replaced: status INVALID shows the missing-name
        // text, and any other failing status shows the too-long text.
        ValidatedTextField[] allFields = {nameInput, concInput, heightInput, widthInput, centerInput};
        for (ValidatedTextField tf : allFields)
        {
            if (!tf.isTextValid())
            {
                String err = tf.getErrorMessage(false);
                if (tf == nameInput)
                {
                    if (tf.getStatus() == ConversionStatus.INVALID)
                        err = Messages.ccsiTabMissingNameErrorText$;
                    else
                        err = Messages.ccsiTabNameTooLongErrorText$;                    
                }

                getStatusBar().showMessage(err, MessageLevel.ERR);
                valid = false;
                break;
            }
        }
        if (valid)
        {
            Spectrum2 spectrum = getModulet().getApp().getOverlayLinesTab().getSpectrum();
            boolean off_screen = false;
            boolean imaginary = false;
            if (spectrum != null)
            {
                RefCsi curCsi = getModulet().getCurrentModel(); // get last editing csi
                // The center at the spectrum's pH, in ppm, is converted to a point index. The int
                // cast truncates it, so 123.7 becomes point 123. The CSI counts as off screen when
                // that point lies outside the spectrum's point range.
                int point = (int) spectrum.convert(Unit.PPM, Unit.PTS, curCsi.centerAt(spectrum.getPh()));
                off_screen = !(spectrum.getPointRange().contains(point));
                imaginary = spectrum.getCalibration().getPhase().isImaginary();
            }
            // The off-screen warning wins over the imaginary warning. Helper text appears only
            // when neither applies.
            if (off_screen)
            {
                getStatusBar().showMessage(Messages.ccsiTabOffscreenWarningText$, MessageLevel.WARN);
            }
            else if (imaginary)
            {
                getStatusBar().showMessage(Messages.ccsiImaginaryCSIWarningText$, MessageLevel.WARN);
            }
            else
            {
                this.showHelperText(); // no warnings or info - show helper text for this tab, if any
            }
        }
        // Only enable OK if all fields are valid and they can be accepted.
        valid = valid && this.isValidModel(this.buildParams());
        // Because of the && above, buildParams runs here only after every field has passed
        // validation.
        this.getOkButton().setDisable(!valid);
    }
}
