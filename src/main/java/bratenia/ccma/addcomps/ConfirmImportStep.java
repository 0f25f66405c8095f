/*
 * Confirmation page that summarizes what will be imported and lets the user group the import into
 * a named compound set. The model's compound set name is the shared state: null means no set, the
 * checkbox and name field write it, and model listeners call refreshSummary, which re-derives the
 * summary text, the checkbox and the field from it. A change of source files is flagged and
 * handled on the next onEnter, which proposes a default set name from a single pack or xcpd file
 * name.
 */
package bratenia.ccma.addcomps;

import static bratenia.ccma.dualist.MessageLevel.*;
import static bratenia.ccma.libman.LibManMessages.*;
import static bratenia.ccma.addcomps.AddCompsModel.ChangeProperty.*;

import bratenia.ccma.device.DeviceSpec;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.libman.LibManMessages;
import bratenia.utils.ObjectUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/** Wizard page confirming the import and optionally naming a compound set for it.
 *
 */
class ConfirmImportStep extends WizardPage<AddCompsModel> {

    private final Label summaryLabel = new Label();
    private final CheckBox addSetCheckbox = new CheckBox(addCompsWiz2bAddCompSetCheckbox$);
    private final StringField setNameField = new StringField();
    /**
     * Set by the SOURCE_FILES listener and cleared in onEnter, so the default set name is
     * recomputed once per change of sources rather than on every visit.
     */
    private boolean sourcesChanged = false;
    /**
     * Formats the current time into the placeholder set name shown when the model holds no name.
     */
    private final DateFormat timestampFormat = new SimpleDateFormat(addCompsWiz2bCompSetNameTimestamp$);

    private ChangeListener<String> nameListener;
    private StateListener stateListener;

    /** Construct and register listeners.
     */
    ConfirmImportStep(Wizard<AddCompsModel> wizard) {
        super("confirmImportStep", wizard, LibManMessages.addCompsWiz2bSummary$);
        buildLayout();
        registerListeners();
        refreshSummary();
    }

    @Override
    protected void onDispose() {
        unregisterListeners();
    }

    /** Construct sub-controls.
     */
    private void buildLayout() {
        // Starts with no set; listeners are not registered yet, so this does not trigger a
        // refresh.
        getWizard().getModel().setCompSetName(null);
        setNameField.setPrefColumnCount(23);
        // The name field is editable only while the checkbox is selected.
        setNameField.disableProperty().bind(Bindings.not(addSetCheckbox.selectedProperty()));
        setNameField.setMaxWidth(Double.NEGATIVE_INFINITY);

        VBox.setMargin(summaryLabel, new Insets(0, 0, UiScale.scale(1), UiScale.scale(3)));
        VBox.setMargin(setNameField, new Insets(0, 0, 0, UiScale.scale(3)));

        VBox c = new VBox(UiScale.scale(1),
                new Label(addCompsWiz2bDescripText$),
                summaryLabel,
                new VBox(UiScale.scale(0.5), addSetCheckbox, setNameField));
        c.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(c);
    }

    /** Set a default compound set name if the sources changed, then refresh the summary.
     */
    @Override public void onEnter() {
        // if appropriate, use source file prefix for a default compound set name
        if (sourcesChanged) {
            AddCompsModel model = getWizard().getModel();
            Set<UUID> packsAdded = model.getPackPrints();
            Set<String> packfiles = model.getPackfileNames();
            // Either one pack print whose UUID DeviceSpec.fromUuid does not map, or no packs and
            // exactly one file name; e.g. a single loose xcpd file proposes its file name as the
            // set name.
            boolean singleNonrefPack = packsAdded.size() == 1
                    && DeviceSpec.fromUuid(packsAdded.iterator().next()) == null;
            boolean singleXcpd = packsAdded.isEmpty() && packfiles.size() == 1;
            if (singleNonrefPack || singleXcpd) {
                // Setting the name fires COMP_SET_NAME, which also refreshes the page through
                // stateListener.
                model.setCompSetName(packfiles.iterator().next());
            } else {
                model.setCompSetName(null);
            }
            sourcesChanged = false;
        }
        refreshSummary();
    }

    /** Refresh import summary.
     */
    private void refreshSummary() {
        AddCompsModel model = getWizard().getModel();
        int numPacksAdded = model.getNumCompPacks();
        int numXcpdFiles = model.getNumLooseXcpd();
        int numLegacyFiles = model.getNumLegacySources();
        String compSetName = model.getCompSetName();
        String sources[] = model.getPackfileNames().toArray(new String[0]);

        // add more details in the summary if the user chose just a few files
        if (numLegacyFiles == 0 && numXcpdFiles == 0 && sources.length > 0 && sources.length < 4) {
            String pack1Line = printf(addCompsWiz2bCompPackNameTxt$, sources[0]);
            String description = pack1Line;
            for (int i = 1; i < sources.length; ++i) {
                description = description + "\n\n" + printf(addCompsWiz2bCompPackNameTxt$, sources[i]);
            }
            summaryLabel.setText(description);
        } else {
            String description = "";
            if (numPacksAdded > 0) {
                // Each count picks singular or plural text; e.g. 2 packs and 1 legacy source give
                // the plural pack line with 2, a blank line, then the singular legacy line with 1.
                // All counts zero leave the label empty.
                description += printf(pluralize(addCompsWiz2bCompPackTxt$, numPacksAdded > 1), numPacksAdded);
            }
            if (numXcpdFiles > 0) {
                if (!description.isEmpty()) description += "\n\n";
                description += printf(pluralize(addCompsWiz2bLooseXCPDFilesTxt$, numXcpdFiles > 1), numXcpdFiles);
            }
            if (numLegacyFiles > 0) {
                if (!description.isEmpty()) description += "\n\n";
                description += printf(pluralize(addCompsWiz2bLegacySourcesTxt$, numLegacyFiles > 1), numLegacyFiles);
            }
            summaryLabel.setText(description);
        }

        // update name of compound set
        addSetCheckbox.setSelected(compSetName != null);
        if (compSetName == null) {
            // With no name, the field shows a timestamped default that reaches the model only when
            // the checkbox is later selected.
            setNameField.setValue(printf(addCompsWiz2bCompSetName$, timestampFormat.format(new Date())));
        } else {
            // Skips rewriting the field when it already holds the name, as after the user's typing
            // was copied to the model, so the field being edited is not reset.
            if (! ObjectUtils.areEqual(setNameField.getText(), compSetName)) {
                setNameField.setValue(compSetName);
            }
        }
        validateSetName();
    }

    /** Update status with a blocking message if the compound set checkbox is selected but no name is provided.
     */
    private void validateSetName() {
        // Next is blocked only while the checkbox is selected and the field text is not valid.
        if (addSetCheckbox.isSelected() && ! setNameField.isTextValid()) {
            setStatus(addCompsWiz2bMissingSetNameTxt$, ERR);
            setNextEnabled(false);
        } else {
            setStatus((StatusMessage)null);
            setNextEnabled(true);
        }
    }

    private void registerListeners() {
        AddCompsModel model = getWizard().getModel();
        // Checking the box adopts the field's current value as the set name; unchecking clears it
        // to null.
        addSetCheckbox.setOnAction(e -> {
            if (addSetCheckbox.isSelected()) {
                model.setCompSetName(setNameField.getValue());
            } else {
                model.setCompSetName(null);
            }
        });
        nameListener = (o, oldValue, newValue) -> {
            // Typed text reaches the model only when the box is checked and the text is valid;
            // validation runs on every change either way.
            if (addSetCheckbox.isSelected() && setNameField.isTextValid()) {
                model.setCompSetName(setNameField.getValue());
            }
            validateSetName();
        };
        setNameField.textProperty().addListener(nameListener);
        stateListener = s -> {
            // Only SOURCE_FILES marks the sources as changed; every listed property refreshes the
            // summary.
            if (s.equals(SOURCE_FILES)) {
                sourcesChanged = true;
            }
            refreshSummary();
        };
        model.addListener(stateListener, SOURCE_FILES, PACKFILE_NAMES, PACK_PRINTS, NUM_COMP_PACKS, NUM_LEGACY_SOURCES,
                NUM_LOOSE_XCPD, COMP_SET_NAME, REPLACE_REF_COMPS);
    }

    private void unregisterListeners() {
        // Removes the same listener instances added in registerListeners.
        addSetCheckbox.setOnAction(null);
        setNameField.textProperty().removeListener(nameListener);
        getWizard().getModel().removeListener(stateListener);
    }
}
