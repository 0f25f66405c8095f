/*
 * Shows the compounds whose calibration the batch will overwrite in a dual list, with the items on
 * the right counting as selected. When the model's overwritten compounds change, the listener
 * rebuilds both sides from that map and places every compound on the right. Any change to the
 * right side writes the set of those items' base models back to the model as selected profiles.
 * refreshSummary enables the page only when there are overwritten compounds and marks it complete
 * only when at least one is selected.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.dualist.DualList;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.profiler.ProfilerMessages;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

/**
 * Wizard page: Explicitly specifying overwritten compounds.
 */
public final class OverwrittenCompoundsStep extends WizardPage<BatchSettings> {

  private final DualList<CompoundItem> overwrittenList;

  private InvalidationListener selectionListener;

  private StateListener stepListener;


  /**
   * Constructor.
   *
   * @param wizard Wizard containing this page
   */
  OverwrittenCompoundsStep(Wizard<BatchSettings> wizard) {

    super( "chooseOverWrittenCompounds", wizard, ProfilerMessages.batchEditOverwrittenCentersTitle$ );

    final String leftListLabel = ProfilerMessages.batchEditAutomaticCalibrationLabel$;
    final String rightListLabel = ProfilerMessages.batchEditOverwrittenCalibrationLabel$;

    // Starts empty; items arrive only when the OVERWRITTENCOMPOUNDS property fires.
    overwrittenList = new DualList<>( Collections.<CompoundItem> emptyList(), leftListLabel, rightListLabel, true, true, false );

    buildUi();
    bindListeners();
    refreshSummary();
  }

  @Override
  protected void onDispose() {

    unbindListeners();
  }

  private void buildUi() {

    overwrittenList.setPadding( new Insets( UiScale.scale( 0.5 ), UiScale.scale( 1 ), UiScale.scale( 0.75 ), UiScale.scale( 1 ) ) );

    VBox vb = new VBox( UiScale.scale( 1 ), overwrittenList );
    getChildren().add( vb );
  }

  /**
   * Add listeners to Ui componentRoot.
   */
  private void bindListeners() {

    final BatchSettings model = getWizard().getModel();

    selectionListener = observable -> {

      // Rebuilt from scratch on every change, so removing an item from the right side also drops
      // its base model from the selection.
      final Set selectedProfiles = new HashSet<>();

      for ( CompoundItem entry : overwrittenList.getRightItems() ) {
        selectedProfiles.add( entry.getEntry().getBaseModel() );
      }
      model.setSelectedProfiles( selectedProfiles );
      refreshSummary();
    };
    overwrittenList.getRightItems().addListener( selectionListener );

    // set listener for model compoundSet selection property changes
    stepListener = state -> {

      if ( state.equals( BatchSettings.Property.OVERWRITTENCOMPOUNDS ) ) {
        final ItemLibrary compounds = LibraryDatabase.getCompounds();
        // Ordered by CompoundItem.compareTo, which sorts by collated name and then by base model
        // key; items that compare equal are kept only once.
        final SortedSet<CompoundItem> compoundSet = new TreeSet<>();

        final Set<ClusterKey> keys = model.getOverwrittenCompounds().keySet();

        for ( ClusterKey clusterKey : keys ) {
          Compound compound = clusterKey.getCluster();

          BaseCompound baseCompound = compounds.getItem( compound );

          // A compound missing from the library gets a placeholder entry built from its own name
          // and key, so it still appears in the list.
          if ( baseCompound == null ) {
            // this is a custom compound
            baseCompound = new BaseCompound( compound.getName(), compound.getKey(), FitStyle.PEAK_BASED, 999.00, "", PhValue.RANGE,
                  "", -1, "", 0 );
          }
          CompoundItem mapEntry = new CompoundItem( baseCompound );
          compoundSet.add( mapEntry );
        }

        overwrittenList.setSourceItems( compoundSet );
        // Putting every item on the right preselects them all; this fires selectionListener, which
        // stores the selection in the model.
        overwrittenList.getRightItems().setAll( compoundSet );
      }
      refreshSummary();
    };
    model.addListener( stepListener, BatchSettings.Property.OVERWRITTENCOMPOUNDS );
  }

  private void unbindListeners() {

    overwrittenList.getRightItems().removeListener( selectionListener );
    getWizard().getModel().removeListener( stepListener );
  }

  private void refreshSummary() {

    BatchSettings model = getWizard().getModel();
    final Set selectedProfiles = model.getSelectedProfiles();

    // With no overwritten compounds the page is disabled, since there is nothing to choose.
    final boolean overwrittenEnabled = !model.getOverwrittenCompounds().isEmpty();
    setPageEnabled( overwrittenEnabled );

    StatusMessage msg = null;

    if ( selectedProfiles.isEmpty() ) {
      msg = new StatusMessage( ProfilerMessages.batchEditWiz4NoCompoundsMsg$, MessageLevel.INFO );
    }
    else {
      // Picks the plural message when more than one item is selected, e.g. 3 selections give the
      // plural form filled in with 3.
      String num = ProfilerMessages.printf(
            ProfilerMessages.pluralize( ProfilerMessages.batchEditWiz4NumCompoundsMsg$, selectedProfiles.size() > 1 ),
            selectedProfiles.size() );
      msg = new StatusMessage( num, MessageLevel.OK );
    }
    setStatus( msg );

    // At least one selected compound is needed to complete the page.
    setComplete( !selectedProfiles.isEmpty() );
  }

}
