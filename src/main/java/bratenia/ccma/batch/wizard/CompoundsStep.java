/*
 * Wizard page where the user picks which compounds a batch edit applies to and sets the options
 * for that edit. The compound list is filled from the library when the model's compound source
 * changes, and each change to the list's chosen side writes the chosen compounds back to the
 * model. refreshState then shows or hides options by operation and updates the list title, the
 * status message and page validity. The profile extract combo swaps the model's profile and
 * compound source for the chosen batch profile. On entering the page, a placeholder compound
 * source starts a background task that installs the reference pack and then makes the installed
 * set the source.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.batch.wizard.BatchSettings.MissingCompoundSet;
import bratenia.ccma.batch.wizard.BatchSettings.Property;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.dualist.DualList;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.wizard.WizardTask;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.TitledBorderPane;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.IntStream;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Compound subset selection step for batch editing.
 */
final class CompoundsStep extends WizardPage<BatchSettings> {

  /** Dual list used for selecting compounds. */
  private final DualList<CompoundItem> compoundList;

  /** Checkbox for ignoring fits on "fit" operations. */
  private final CheckBox ignoreFitBox = new CheckBox(Messages.batchEditWiz4IgnoreFitCheckbox$);

  /** Checkbox for overwriting the profile. */
  private final CheckBox overwriteProfileBox = new CheckBox(Messages.batchEditWiz4OverwriteProfile$);

  /** Checkbox for removing concentration locks during certain operations. */
  private final CheckBox removeConcLocksBox = new CheckBox(Messages.batchEditWiz4RemoveConcLocks$);

  /** Checkbox for removing transformation locks during certain operations. */
  private final CheckBox removeTransfLocksBox = new CheckBox(Messages.batchEditWiz4RemoveTransfLocks$);

  /**
   * Checkbox for removing peak annotations; like the other remove options, it is shown only for
   * IMPORT_PROFILE.
   */
  private final CheckBox removePeakAnnotationsBox = new CheckBox(Messages.batchEditWiz4RemovePeakAnnotations$);
  
  /**
   * Drives the disabled state of the extract row; refreshState sets it to true unless the model's
   * mp set is empty.
   */
  private SimpleBooleanProperty profileDisabled = new SimpleBooleanProperty(true);
  
  /** Combo box for profile extract */
  private ComboBox<Integer> extractCombo = new ComboBox<>();
  
  // --- Model listeners and handles ---------------------------------------------------------------------------------

  private InvalidationListener itemsListener;

  /**
   * Model listener kept in a field so unbindHandlers can remove the same instance.
   */
  private StateListener stateListener;

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Builds the panel.
   */
  CompoundsStep(Wizard<BatchSettings> wiz) {
    super("chooseCompounds", wiz, Messages.batchEditWiz4Summary$);

    String listTitle = null;

    // Sets a provisional title from the operation at construction time; refreshState replaces it
    // with a per-operation title straight afterwards.
    switch (wiz.getModel().getOperation()) {
    case LINEAR_FIT:
      listTitle = Messages.batchEditWiz4ExcludeFitListTitle$;
      break;
    case SNAP_COMPOUNDS:
      listTitle = Messages.batchEditWiz4ExcludeSnapListTitle$;
      break;
    case IMPORT_PROFILE:
      listTitle = Messages.batchEditWiz4ExcludeImportListTitle$;
      break;
    default:
      listTitle = Messages.batchEditWiz4ExcludeListTitle$;
      break;
    }

    // Starts empty; entries arrive only when the state listener sees a COMPOUND_SRC change.
    this.compoundList = new DualList<CompoundItem>(Collections.emptyList(), listTitle, "", true, true, false);

    // Nodes must exist before handlers attach to them, and handlers must exist before the first
    // refresh syncs the controls to the model.
    buildLayout();
    bindHandlers();
    refreshState();
  }

  /** @see bratenia.ccma.ui.wizard.WizardPage#onDispose() */
  @Override
  protected void onDispose() {
    unbindHandlers();
  }

  @Override
  protected void onEnter() {
	  
	super.onEnter();
    CompoundSet cmpSet = getWizard().getModel().getCompoundSrc();

    // A MissingCompoundSet source means the reference set for that index is not installed yet, so
    // it is fetched before the list can be filled.
    if (cmpSet instanceof MissingCompoundSet) {
      Integer freq = ((MissingCompoundSet) cmpSet).index;

      assert (!ReferencePacks.availableFrequencies(true).contains(freq));

      // Queued on the wizard's task runner; its completion sets the installed set as the compound
      // source, which fires the state listener and fills the list.
      getWizard().getTaskRunner().invokeLater(new ReferenceInstallTask(freq));
    }
  }

  /**
   * Builds the UI layout for the panel.
   */
  private void buildLayout() {
    BatchSettings mdl = getWizard().getModel();

    this.compoundList.setPadding(new Insets(UiScale.scale(0.5), UiScale.scale(1), UiScale.scale(0.75), UiScale.scale(1)));

    final HBox extractBox = new HBox(UiScale.scale(0.5), new Label(Messages.batchEditWiz4ExtractProfile$),  this.extractCombo);
    extractBox.setAlignment(Pos.BASELINE_LEFT);
    
    VBox optionsBox = new VBox(UiScale.scale(1), extractBox,  this.overwriteProfileBox, this.ignoreFitBox,
      this.removeConcLocksBox, this.removeTransfLocksBox, this.removePeakAnnotationsBox);

    // Combo values are 1-based profile numbers; this fills 1 up to size minus one, and
    // refreshState tops it up so it runs from 1 to the profile count (with 3 profiles it adds 1
    // and 2 here, and refreshState adds 3).
    this.extractCombo.getItems().clear();
    
    IntStream.range(1, mdl.getBatchProfiles().size()).forEach(k -> this.extractCombo.getItems().add(k));

	this.extractCombo.setValue(1);
	
	this.extractCombo.setOnAction(evt -> {
		if(this.extractCombo.getValue() != null) {
			int index = this.extractCombo.getValue();
			// Subtracts one to turn the 1-based combo value into a list index, so choosing 2
			// selects the second batch profile.
			MetaProfile profile = mdl.getBatchProfiles().get(index - 1);
			CompoundSet smallSubset = BatchSettings.createMpSet(mdl.getBatchProfiles().get(index - 1).getConcs());
			mdl.setProfile(profile);
			// Changing the compound source fires COMPOUND_SRC, so the listener rebuilds the dual
			// list from this smaller set.
			mdl.setCompoundSrc(smallSubset);
		}
	});
	
    TitledBorderPane optionsPane = new TitledBorderPane(Messages.batchEditWiz4OptionsTitle$,
      optionsBox);
    
    extractBox.disableProperty().bind(this.profileDisabled);
    
    optionsPane.setMaxWidth(Double.MAX_VALUE);
    VBox mainBox = new VBox(UiScale.scale(1), new Node[] { this.compoundList, optionsPane });

    getChildren().add(mainBox);
  }

  /**
   * Binds handlers to UI components in the panel.
   */
  private void bindHandlers() {
    BatchSettings mdl = getWizard().getModel();

    // Rebuilds the whole chosen set from the right-hand items on every change, so the model always
    // gets a fresh set matching the list.
    this.itemsListener = (obs) -> {
      Set<Compound> compounds = new HashSet<Compound>();

      for (CompoundItem item : this.compoundList.getRightItems()) {
        compounds.add(item.getEntry().getKey());
      }

      mdl.setCompounds(compounds);
    };

    this.compoundList.getRightItems().addListener(this.itemsListener);

    this.ignoreFitBox.setOnAction(e -> mdl.setIgnoreFit(this.ignoreFitBox.isSelected()));

    // Overwriting the profile excludes ignoring fits: the ignore box is disabled, and when
    // overwrite is on it is also cleared in both the UI and the model.
    this.overwriteProfileBox.setOnAction(e -> {
    	mdl.setWipeProfile(this.overwriteProfileBox.isSelected());
    	this.ignoreFitBox.setDisable(this.overwriteProfileBox.isSelected());
    	if(this.overwriteProfileBox.isSelected()) {
    		this.ignoreFitBox.setSelected(false);
    		mdl.setIgnoreFit(false);
    	}
    });
    
    this.removeConcLocksBox.setOnAction(e -> mdl.setRemoveConcLocks(this.removeConcLocksBox.isSelected()));

    this.removeTransfLocksBox.setOnAction(e -> mdl.setRemoveTransfLocks(this.removeTransfLocksBox.isSelected()));

    this.removePeakAnnotationsBox.setOnAction(e -> mdl.setRemovePeakAnnotations(this.removePeakAnnotationsBox.isSelected()));
    
    // Mirror model changes in panel.
    this.stateListener = (p) -> {
      // Only a COMPOUND_SRC change rebuilds the list items; the other watched properties just
      // trigger the refresh below.
      if (p.equals(Property.COMPOUND_SRC)) {
        CompoundSet src = mdl.getCompoundSrc();

        // The list is rebuilt only when the model reports that not all items are profiled.
        if (!mdl.isAllProfiled()) {
          ItemLibrary cmps = LibraryDatabase.getCompounds();
          SortedSet<CompoundItem> items = new TreeSet<CompoundItem>();

          for (Compound key : cmps.findKeys(src, true)) {
            BaseCompound base = cmps.getItem(key);

            // Keys with no library entry still get a list entry, built as a placeholder
            // BaseCompound from the key's name and key.
            if (base == null) {
              base = new BaseCompound(key.getName(), key.getKey(), FitStyle.PEAK_BASED, 999, "", PhValue.RANGE, "", -1, "", 0);
            }

            items.add(new CompoundItem(base));
          }

          this.compoundList.setSourceItems(items);

          SetLibrary cmpSets = LibraryDatabase.getCompoundSets();

          // All listed compounds are preselected when the mp set is empty or the source is not a
          // set stored in the library; otherwise the existing choice is kept.
          if ((mdl.isEmptyMpSet()) || (!cmpSets.contains(src.getUuid()))) {
            this.compoundList.getRightItems().setAll(items);
          }
        }
      }

      refreshState();
    };

    mdl.addListener(this.stateListener, Property.COMPOUND_SRC, Property.COMPOUNDS, Property.EDIT_OPERATION,
      Property.SOURCE_PROFILE);
  }

  /**
   * Unbinds handlers to UI components in the panel.
   */
  private void unbindHandlers() {
    this.compoundList.getRightItems().removeListener(this.itemsListener);
    this.ignoreFitBox.setOnAction(null);
    this.overwriteProfileBox.setOnAction(null);
    getWizard().getModel().removeListener(this.stateListener);
  }

  /**
   * Refreshes the panel to reflect the current state of the model.
   */
  private void refreshState() {
    BatchSettings mdl = getWizard().getModel();
    Set<Compound> choice = mdl.getCompounds();

    // The page stays locked as long as the model reports that not all items are profiled.
    setLocked(!mdl.isAllProfiled());

    // Update check box for ignoring fits.
    boolean ignoreFitVisible = (mdl.getOperation() == BatchSettings.Operation.AUTO_FIT) ||
			  (mdl.getOperation() == BatchSettings.Operation.LEGACYAUTO_FIT) || (mdl.getOperation() == BatchSettings.Operation.IMPORT_PROFILE);
    
    // Setting managed as well as visible means a hidden box takes no layout space.
    this.ignoreFitBox.setManaged(ignoreFitVisible);
    this.ignoreFitBox.setVisible(ignoreFitVisible);
    this.ignoreFitBox.setSelected(mdl.isIgnoreFit());
    
    boolean importing = (mdl.getOperation() == BatchSettings.Operation.IMPORT_PROFILE); 
    this.overwriteProfileBox.setManaged(importing);
    this.overwriteProfileBox.setVisible(importing);
    this.overwriteProfileBox.setSelected(mdl.isWipeProfile());
    
    this.removeConcLocksBox.setManaged(importing);
    this.removeConcLocksBox.setVisible(importing);
    // The three remove options show the model's choice.
    this.removeConcLocksBox.setSelected(mdl.isRemoveConcLocks());
    
    this.removeTransfLocksBox.setManaged(importing);
    this.removeTransfLocksBox.setVisible(importing);
    this.removeTransfLocksBox.setSelected(mdl.isRemoveTransfLocks());
    
    this.removePeakAnnotationsBox.setManaged(importing);
    this.removePeakAnnotationsBox.setVisible(importing);
    this.removePeakAnnotationsBox.setSelected(mdl.isRemovePeakAnnotations());
    
    int numItems = mdl.getBatchProfiles().size();
    int numIt = this.extractCombo.getItems().size();
  
  
    // Resizes the combo to one entry per batch profile; when shrinking it first resets the value
    // to 1, then trims from the end (5 entries and 3 profiles removes 5, then 4).
    if( numIt != numItems) {
    	if(numIt < numItems) {
			IntStream.range(numIt + 1, mdl.getBatchProfiles().size() + 1).forEach(k -> this.extractCombo.getItems().add(k));
    	} else {
    		this.extractCombo.setValue(1);
    		while( this.extractCombo.getItems().size() > numItems){
    			this.extractCombo.getItems().remove(this.extractCombo.getItems().size() - 1);
    		}
    	}
    	
    }
    profileDisabled.setValue(!mdl.isEmptyMpSet());
    // Update title of subset list.
    String title = null;
    switch (mdl.getOperation()) {
    case LINEAR_FIT:
      title = Messages.batchEditWiz4FitListTitle$;
      break;
    case SNAP_COMPOUNDS:
      title = Messages.batchEditWiz4SnapListTitle$;
      break;
    case IMPORT_PROFILE:
      title = Messages.batchEditWiz4ImportListTitle$;
      break;
    case LEGACYAUTO_FIT:
      title = Messages.batchEditWiz4FitListTitle$;
      break;
    case AUTO_FIT:
      title = Messages.batchEditWiz4FitListTitle$;
        break;
    case STAR:
      title = Messages.batchEditWiz4StarListTitle$;
      break;
    case CONC_LOCKS:
      title = Messages.batchEditWiz4ConcLockListTitle$;
      break;
    case PIN:
      title = Messages.batchEditWiz4PinListTitle$;
      break;
    case COLOR:
        title = Messages.batchEditWiz4ColorListTitle$;
        break;
    case SCALE_CONC:
      title = Messages.batchEditWiz4ScaleListTitle$;
      break;
    case CLEAR:
      title = Messages.batchEditWiz4ClearListTitle$;
      break;
    // Other operations leave the title null.
    default:
      break;
    }
    this.compoundList.titleProperty().set(title);

    // Update dual list status message.
    StatusMessage msg = null;

    // With no compounds chosen, an info message is shown and the page is invalid, so the wizard
    // cannot proceed.
    if (choice.isEmpty()) {
      msg = new StatusMessage(Messages.batchEditWiz4NoCompoundsMsg$, MessageLevel.INFO);
    } else {
      // The plural template is used only for two or more compounds.
      String msgTpl = Messages.pluralize(Messages.batchEditWiz4NumCompoundsMsg$, choice.size() > 1);
      msg = new StatusMessage(Messages.printf(msgTpl, choice.size()), MessageLevel.OK);
    }

    showStatus(msg);

    setValid(!choice.isEmpty());
  }

  /**
   * Task responsible for installing reference packs.
   */
  private class ReferenceInstallTask extends WizardTask<BatchSettings> {

    /** Compound set index. */
    private final int index;

    /**
     * Constructs the task.
     * 
     * @param index Compound set index.
     */
    public ReferenceInstallTask(int index) {
      super(CompoundsStep.this, ProgressHandle.CancelMode.CANCEL, false, true);

      this.index = index;
    }

    /** @see bratenia.ccma.ui.wizard.WizardTask#doInBackground() */
    @Override
    protected void doInBackground() {
      // Runs off the UI thread and passes the task's cancel handler and progress source, so the
      // user can cancel the install and see its progress.
      ReferencePacks.installReference(this.index, getProgress().getCancelHandler(), getProgress()
        .getProgressSource());
    }

    /** @see bratenia.ccma.ui.wizard.WizardTask#onComplete() */
    @Override
    protected void onComplete() {
      // After a completed install the set at this index is used as the source; after a cancel the
      // page is unlocked and the wizard goes back a step.
      if (!isCancelled()) {
        CompoundsStep.this.getWizard().getModel().setCompoundSrc(LibraryDatabase.getCompoundSets().getSetAt(this.index));
      } else {
        CompoundsStep.this.setLocked(false);
        CompoundsStep.this.getWizard().previousStep();
      }
    }
   
    /**
     * Returns the message shown while the reference compounds are installed.
     * 
     * @see bratenia.ccma.ui.wizard.WizardTask#getMessage()
     */
    @Override
    protected String getMessage() {
      return Messages.batchEditWiz4InstallRefCompsDelayMsg$;
    }
  }
}
