/*
 * Wizard page asking whether imported reference compounds replace or merge with the old ones. It
 * takes part in the wizard only when reference compounds are not being added and the model reports
 * an unused reference pack; either radio writes replaceRefComps into the model, and a model
 * listener re-syncs inclusion and radio state through refreshSelection.
 */
package bratenia.ccma.addcomps;

import static bratenia.ccma.libman.LibManMessages.*;
import static bratenia.ccma.addcomps.AddCompsModel.ChangeProperty.*;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/** Wizard page for choosing how to treat old reference compounds in relation to imported new reference
 *  compounds.
 *
 */
class MergeReplaceStep extends WizardPage<AddCompsModel> {

    private final RadioButton replaceRadio = new RadioButton(addCompsWiz1bReplaceChoice$);
    private final RadioButton mergeRadio = new RadioButton(addCompsWiz1bMergeChoice$);

    private StateListener stateListener;

    /** Create, layout and register listeners.
     */
    public MergeReplaceStep(AddCompsWizard wizard) {
        super("mergeReplaceRefCompsStep", wizard, addCompsWiz1bSummary$);

        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(replaceRadio, mergeRadio);

        buildLayout();
        registerListeners();
        refreshSelection();
    }

    /** Layout explanatory text above two radio buttons.
     */
    private void buildLayout() {
        // The explanatory markup text has the company name from BuildInfo formatted into it.
        TextFlow text = MarkupText.toTextFlow(printf(addCompsWiz1bMergeReplaceLabelTxt$, BuildInfo.getCompanyName()));
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, keeping each box at its preferred size so
        // the centered group does not stretch.
        text.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        VBox radios = new VBox(UiScale.scale(1), replaceRadio, mergeRadio);
        radios.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        VBox.setMargin(text, new Insets(0, 0, UiScale.scale(1), 0));
        VBox mixed = new VBox(UiScale.scale(1), text, radios);
        mixed.setAlignment(Pos.CENTER);
        mixed.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().add(mixed);
    }

    @Override protected void onDispose() {
        unregisterListeners();
    }

    /** Update model when a radio button is selected.
     */
    private void registerListeners() {
        AddCompsModel model = getWizard().getModel();
        // Both radios share one handler: a selected replace radio stores true, a selected merge
        // radio stores false.
        ActionHandler selectedListener = e -> { model.setReplaceRefComps(replaceRadio.isSelected()); };
        replaceRadio.setOnAction(selectedListener);
        mergeRadio.setOnAction(selectedListener);
        stateListener = s -> { refreshSelection(); };
        // Changes to these properties can alter whether the page is included or which radio is
        // selected.
        model.addListener(stateListener, ADD_REF_COMPS, PACK_PRINTS, REPLACE_REF_COMPS);
    }

    /** Forget how the radio buttons are listened to.
     */
    private void unregisterListeners() {
        replaceRadio.setOnAction(null);
        mergeRadio.setOnAction(null);
        getWizard().getModel().removeListener(stateListener);
    }

    /** Refresh the state of radio buttons and enabled next button.
     */
    private void refreshSelection() {
        AddCompsModel model = getWizard().getModel();
        // E.g. other imports that include an unused reference pack include the page; adding
        // reference compounds excludes it.
        setIncluded( ! model.isAddRefComps() && model.hasUnusedRefPack());
        replaceRadio.setSelected(model.isReplaceRefComps());
        mergeRadio.setSelected(! model.isReplaceRefComps());
        // Exactly one radio is selected from the model flag, so Next is always allowed.
        setNextEnabled(true);
    }

}
