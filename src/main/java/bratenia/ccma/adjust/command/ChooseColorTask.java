/*
 * Lets the user pick one colour and applies it to every selected compound as a single command
 * executed through the profiler window. `run` shows a `ColorDialog`, copies its cancelled state,
 * maps each selected compound to the chosen colour and builds the command inside an `FxSupplier`.
 * The command is executed only if the dialog was not cancelled. The dialog seeds its picker from
 * the overlay settings and records that colour, and its OK button stays disabled until the picked
 * colour differs from it.
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.colorpicker.ColorPickerModel;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.profiler.ProfileColorPicker;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxSupplier;

import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Maps.newHashMap;

public final class ChooseColorTask extends BackgroundTask
{
    // == attributes ==================================================================================================

    private final ProfilerWindow document;

    // == constructor =================================================================================================

    public ChooseColorTask(ProfilerWindow document)
    {
        super(false, false);

        checkNotNull(document);

        this.document = document;
    }

    // == public methods ==============================================================================================

    @Override
    public void run()
    {
        super.run();

        final OverlaySettings model = document.getModel();

        Command command = null;
        ButtonDialog<Color> dialog = new ColorDialog().show();
        // The dialog's cancelled state becomes this task's, and both the colour mapping and the
        // call to `executeCommand` below are skipped when it is set.
        setCancelled(dialog.isCancelled());
        if (!isCancelled())
        {
            Color color = dialog.getResult();
            Set<Compound> selectedCompounds = model.getSelectedCompounds();
            final Map<Compound, Color> colorMap = newHashMap();
            // Every selected compound gets the same colour; an empty selection gives an empty map,
            // which is still handed to `createMany`.
            selectedCompounds.forEach(compound -> colorMap.put(compound, color));
            // `compute` returns `Object`, so the result of `evaluate` is cast back to `Command`;
            // `compute` only forwards to `createCommand`.
            command = (Command) new FxSupplier()
            {
                @Override
                protected Object compute()
                {
                    return createCommand();
                }

                protected Command createCommand()
                {
                    return ColorAdjustCommand.createMany(document, colorMap);
                }
            }.evaluate();
        }

        if (!isCancelled())
        {
            // The command is assigned in the first uncancelled branch, and nothing between the two
            // checks changes the cancelled state.
            assert command != null;
            document.executeCommand(command);
        }
    }

    private class ColorDialog
    extends ButtonDialog<Color>
    {
        /**
         * Colour seeded from the overlay settings when the content is built; `updateOkState`
         * compares against it.
         */
        private Color initialColor;

        private ColorPickerButton colorPicker;

        /**
         * Kept in a field so that `cleanup` can detach exactly this listener from the picker
         * model's colour property.
         */
        private ChangeListener<Color> colorListener;

        private ColorDialog()
        {
            super(document.getWindow(),                  // dialog manager
                  ProfilerMessages.chooseColorDialogTitle$,     // title
                  null,
                  true,
                  true);
        }

        @Override
        protected void cleanup()
        {
            // `cleanup` relies on `buildContent` having run first, since `colorPicker` and
            // `colorListener` are only assigned there.
            colorPicker.getModel().colorProperty().removeListener(colorListener);
            super.cleanup();
        }

        @Override
        protected Region buildContent()
        {
            colorPicker = new ColorPickerButton();
            final ColorPickerModel model = colorPicker.getModel();
            colorPicker.getModel().allowNullProperty().setValue(true);
            colorPicker.getModel().customColorProperty().setValue(Color.WHITE);
            colorPicker.getModel()
                       .getClearMenuItem()
                       .setVisible(false);
            final OverlaySettings settings = document.getModel();
            // The picker's colour and colour set are seeded from the overlay settings before
            // `initialColor` is read, so the recorded colour is the seeded one rather than the
            // preset white custom colour.
            ProfileColorPicker.updateSelectedColor(model, settings);
            ProfileColorPicker.fillColorSet(model, settings);

            initialColor = colorPicker.getModel().getColor();
            getButtonBar().setVisible(true);

            // The label text is pluralized when more than one compound is selected.
            boolean isMultiple = document.getModel()
                             .getSelectedCompounds()
                             .size() > 1;

            Label lbl = new Label(ProfilerMessages.pluralize(ProfilerMessages.chooseColorDialogLabelText$, isMultiple), colorPicker);
            lbl.setContentDisplay(ContentDisplay.RIGHT);
            lbl.setGraphicTextGap(UiScale.scale(1.0));
            StackPane.setMargin(lbl, new Insets(0.0, UiScale.scale(1.0), 0.0, UiScale.scale(1.0)));

            colorListener = (observer, oldValue, newValue) -> updateOkState();
            model.colorProperty()
                 .addListener(colorListener);
            // Called once directly because the listener only fires on later changes; right after
            // seeding, the colour equals `initialColor`, so OK starts disabled.
            updateOkState();
            return new StackPane(lbl);
        }

        @Override
        protected void onButtonPressed(ButtonBase button) {

            // A result is set only for the OK button; any other button leaves it unset before the
            // base class handles the press.
            if (button == getOkButton()) {
                setResult(colorPicker.getModel().getColor());
            }
            super.onButtonPressed(button);
        }

        private void updateOkState()
        {
            final ColorPickerModel model = colorPicker.getModel();
            // For example, if the seeded colour was red and the user picks blue, the colours
            // differ and OK is enabled; picking red again disables it.
            final boolean disabled = ObjectUtils.equal(model.getColor(), initialColor);

            getOkButton().setDisable(disabled);
        }
    } // End of class ColorDialog
}
