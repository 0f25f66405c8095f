/*
 * Wizard page offering one checkbox per available reference pack of the requested kind, plain or
 * simulated. Packs whose series is already installed at the same frequency are shown checked and
 * disabled; the frequencies of checked, uninstalled packs are written to the model's reference
 * frequencies, but only while the model's mode matches this page. refreshWarnings recomputes that
 * set, the status message and the Next state on every checkbox action and on model changes.
 */
package bratenia.ccma.addcomps;

import static bratenia.ccma.dualist.MessageLevel.*;
import static bratenia.ccma.libman.LibManMessages.*;
import static bratenia.ccma.addcomps.AddCompsModel.ChangeProperty.*;

import bratenia.ccma.device.DeviceSpec;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.device.ReferencePacks.PackFile;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.ObjectUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.TilePane;

/** A wizard page for selecting which reference compounds to import, listing and highlighting
 *  if any are not installed, and blocking progress if none are selected.
 *
 */
class RefCompsStep extends WizardPage<AddCompsModel> {

    /**
     * Insertion-ordered, so checkboxes appear in the order packs were visited; each value is the
     * pack frequency to import, or null when that pack is already installed.
     */
    private final Map<CheckBox, Integer> boxFrequencies = Maps.newLinkedHashMap();
    private final boolean simulated;

    private StateListener refreshListener;

    /** Construct and register listeners.
     */
    RefCompsStep(Set<PackFile> availableRefs, boolean refAreSimulated, Wizard<AddCompsModel> wizard) {
        // The page id depends on the simulated flag and matches the next-step names chosen on the
        // file selection page.
        super(refAreSimulated ? "chooseSimRefCompsStep" : "chooseRefCompsStep",
              wizard,
              printf(addCompsWiz2aSummary$, refAreSimulated ? addCompsWiz2aSimulatedTxt$ : ""));
        simulated = refAreSimulated;

        // determine available installed ref
        Map<Integer, Integer> currentInstalled = new HashMap<>();
        for (UUID uuid : getWizard().getModel().getRefPackIds()) {
            DeviceSpec spec = DeviceSpec.fromUuid(uuid);
            if (spec != null) {
                currentInstalled.put(spec.getResolution(), spec.getSeries());
            }
        }
        // Only packs of this page's kind are listed, and packs DeviceSpec does not recognize get
        // no checkbox.
        availableRefs.stream().filter(sr -> sr.simulated == refAreSimulated).forEach(r -> {
            DeviceSpec spec = DeviceSpec.fromUuid(r.uuid);
            if (spec != null) {
                CheckBox cb = new CheckBox(ReferencePacks.describeReference(r.frequency, spec.getSeries()));
                Integer installedFreq = currentInstalled.get(r.frequency);
                boolean serieEqual = ObjectUtils.areEqual(installedFreq, spec.getSeries());
                // E.g. a pack at frequency F with series S, where S is installed at F, maps to
                // null and becomes a checked, disabled box; a different or missing installed
                // series maps to F and gives an enabled, unchecked box.
                Integer freq = serieEqual ? null : r.frequency;
                boxFrequencies.put(cb, freq);
                cb.setDisable(freq == null);
                cb.setSelected(freq == null);
            }
        });
        // Sets no next step name for this page.
        setNextStep((String)null);
        registerListeners();
        buildLayout();
        refreshWarnings();
    }

    /** Layout checkboxes within border pane.
     */
    private void buildLayout() {
        TilePane refPane = new TilePane(UiScale.scale(2.5), UiScale.scale(1.5));
        refPane.setTileAlignment(Pos.BASELINE_LEFT);
        refPane.setPrefColumns(2);
        refPane.getChildren().addAll(boxFrequencies.keySet());
        refPane.setPadding(new Insets(UiScale.scale(0.75), UiScale.scale(1), UiScale.scale(0.75), UiScale.scale(1)));
        // Capitalizes the first letter of the simulated text for the border title.
        String ucSim = addCompsWiz2aSimulatedTxt$.substring(0, 1).toUpperCase()
                + addCompsWiz2aSimulatedTxt$.substring(1, addCompsWiz2aSimulatedTxt$.length());
        getChildren().add(new TitledBorderPane(printf(addCompsWiz2aRefCompsLabel$,
                simulated ? ucSim : ""), refPane));
    }

    @Override protected void onDispose() {
        unregisterListeners();
    }

    private void registerListeners() {
        AddCompsModel model = getWizard().getModel();
        ActionHandler selectionListener = e -> { refreshWarnings(); };
        for (CheckBox refCb : boxFrequencies.keySet()) {
            refCb.setOnAction(selectionListener);
        }
        refreshListener = s -> refreshWarnings();
        model.addListener(refreshListener, ADD_REF_COMPS, REF_FREQS_MHZ);
    }

    private void unregisterListeners() {
        for (CheckBox refCb : boxFrequencies.keySet()) {
            refCb.setOnAction(null);
        }
        getWizard().getModel().removeListener(refreshListener);
    }

    private void refreshWarnings() {
        AddCompsModel model = getWizard().getModel();
        Set<Integer> selectedFreqs = Sets.newHashSet();
        int numSelected = 0; // number of reference packs checked, total, whether installed or not
        // Stays true only if every box is an installed one, which also holds when there are no
        // boxes.
        boolean allInstalled = true;
        for (CheckBox rcb : boxFrequencies.keySet()) {
            allInstalled &= boxFrequencies.get(rcb) == null;
            if (rcb.isSelected()) {
                ++numSelected;
                if (boxFrequencies.get(rcb) != null) {
                    selectedFreqs.add(boxFrequencies.get(rcb));
                } else { // already installed, so the box is disabled
                    assert rcb.isDisable();
                }
            }
        }
        // Only the page matching the model's current mode writes the frequencies, so the page for
        // the other kind cannot overwrite them.
        if (model.isAddRefComps() && simulated == model.isRefAreSimulated()) {
            model.setRefFreqsMhz(selectedFreqs);
        }
        // True when any frequency to import is among ReferencePacks.availableFrequencies(true).
        boolean removedImplicitly = Sets.intersection(selectedFreqs, ReferencePacks.availableFrequencies(true)).isEmpty() == false;
        // Reads the model after the write above, so it reflects this page's selection only while
        // the page's mode is active.
        boolean anySelected = model.isAddRefComps() && simulated == model.isRefAreSimulated()
                && ! model.getRefFreqsMhz().isEmpty();
        // Priority: removal warning, then too-many warning, then all-installed info, else no
        // status. E.g. one installed box plus two checked new packs give numSelected 3 and, with
        // no removal overlap, the too-many warning while Next stays enabled.
        if (removedImplicitly) {
            setStatus(printf(addCompsWiz2ARefCompsRemovalWarning$, simulated ? addCompsWiz2aSimulatedTxt$ : ""), WARN);
        } else if (numSelected > 2 && anySelected) {
            setStatus(addCompsWiz2aRefCompsTooManyWarning$, WARN);
        } else if (allInstalled) {
            setStatus(printf(addCompsWiz2aRefCompsAllInstalledInfo$,
                    simulated ? addCompsWiz2aSimulatedTxt$ : ""), INFO);
        } else {
            setStatus((StatusMessage)null);
        }

        // Next needs at least one uninstalled pack checked while this page's mode is active.
        setNextEnabled(anySelected);
    }

}
