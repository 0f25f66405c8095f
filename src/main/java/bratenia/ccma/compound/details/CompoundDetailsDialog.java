/*
 * Builds three tabs (general, advanced and comment) over a copy of the document store's current
 * compound, so edits leave the document untouched. refreshStatus validates the selected tab, sets
 * the status bar, and enables OK and the other tabs only while that tab passes. On OK each tab
 * applies its fields to the copy. If the name changed but the UUID did not, a background task asks
 * whether to generate a new UUID before the result is set and the dialog closes. cleanup removes
 * the tab listener and disposes every tab.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;

public final class CompoundDetailsDialog extends ButtonDialog<Compound> {
  
  private final boolean validationRequired;
  private TabPane tabPane;
  private final CustomizerController customizer;
  private final Compound workingModel;
  
  /**
   * Constructor.
   */
  public CompoundDetailsDialog(CustomizerController parent, boolean requireChanges) {
    super(parent.getFrame(), CustomizerMessages.compDetailsTitleText$, null, true, true);
    Preconditions.checkNotNull(parent);
    
    customizer = parent;
    // When true, OK also stays disabled until some tab reports a difference from the document's
    // compound.
    this.validationRequired = requireChanges;
    Compound base = customizer.getDocumentStore().getCurrentCompound();
    Preconditions.checkNotNull(base);
    // The tabs edit this copy; the base compound is read again in hasUnsavedChanges and on OK for
    // comparison.
    workingModel = new Compound(base);
  }

  private ChangeListener<Tab> tabListener;

  
  private void addListeners() {
    // Switching tabs revalidates, so the status bar and OK button follow the newly selected tab.
    tabListener = (observable, oldValue, newValue) -> refreshStatus();
    tabPane.getSelectionModel().selectedItemProperty().addListener(tabListener);
  }
  
  private void removeListeners() {
    tabPane.getSelectionModel().selectedItemProperty().removeListener(tabListener);
  }
  
  @Override
  protected final Region buildContent() {
    tabPane = new TabPane();
    tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    
    // Use the floating style to remove the border.
    tabPane.getStyleClass().add("floating");
    
    // Add the tabs, then load their content from the model
    DetailsTab generalPage = new CompDetailsTab(this);
    Tab generalTab = new Tab(generalPage.getTitle());
    generalTab.setContent(generalPage);
    tabPane.getTabs().add(generalTab);
    
    DetailsTab advancedPage = new AdvancedTab(this);
    Tab advancedTab = new Tab(advancedPage.getTitle());
    advancedTab.setContent(advancedPage);
    tabPane.getTabs().add(advancedTab);
    
    DetailsTab otherPage = new CommentTab(this);
    Tab otherTab = new Tab(otherPage.getTitle());
    otherTab.setContent(otherPage);
    tabPane.getTabs().add(otherTab);
    
    // Loading starts only once all three tabs are in the pane, because each load calls
    // refreshStatus, which validates every tab in the pane.
    for (Tab tab : tabPane.getTabs()) {
      ((DetailsTab)tab.getContent()).loadFromModel();
    }
    
    addListeners();
    refreshStatus();
    return tabPane;
  }
  
  @Override
  protected final void onButtonPressed(ButtonBase button) {
    boolean handled = false;
    if (button == getOkButton()) {
      // Every tab applies its fields to the working model before any comparison with the base
      // compound.
      for (Tab t : tabPane.getTabs()) {
        ((DetailsTab)t.getContent()).applyToModel();
      }
      Compound baseModel = customizer.getDocumentStore().getCurrentCompound();
      
      // Store the author in the preferences when it changed
      String author = workingModel.getAuthor();
      // The author is stored in the preferences only when it differs from the base compound's
      // author.
      if (! baseModel.getAuthor().equals(author)) {
        Prefs.setValue("customizer.compound.author", author);
      }
      
      boolean isPeakCluster = PeakClusterSource.displayName.equals(baseModel.getName());
      boolean nameChanged = (! baseModel.getName().equals(workingModel.getName()));
      boolean uuidChanged = (! baseModel.getUuid().equals(workingModel.getUuid()));
      
      // If the name changed but not the uuid then ask the user what to do.
      if (nameChanged && ! isPeakCluster && ! uuidChanged) {
        new BackgroundTask<Boolean>() {

          @Override
          protected Boolean compute() {
            return MessageDialog.askQuestion(getStage(), CustomizerMessages.compDetailsNameChangedDialogText$,
                    CustomizerMessages.compDetailsNameChangedDialogTitle$, true) == MessageDialog.yesButtonName;
          }

          @Override
          protected void onResult(Boolean changeUuid) {
            // Yes replaces the UUID before the result is set; any other answer keeps it.
            if (changeUuid) {
              workingModel.setUuid(UUID.randomUUID());
            }
            CompoundDetailsDialog.this.setResult(workingModel);
            close(false);
          }

        }.start();
        handled = true;
      } else {
        // No question is needed here, so the result is set and the base class handles the button.
        setResult(workingModel);
      }
    }
    if (! handled) {
      super.onButtonPressed(button);
    }
  }
  
  /**
   * Cleans up the controls in the dialog and the DetailsTab elements.
   * {@inheritDoc}
   */
  @Override
  protected void cleanup() {
    removeListeners();
    for (Tab tab : tabPane.getTabs()) {
      ((DetailsTab)tab.getContent()).dispose();
    }
    tabPane.getTabs().clear();
    super.cleanup();
  }

  /*
   * Package scoped method for DetailsTab elements to access the working model.
   */
  Compound getWorkingModel() {
    return workingModel;
  }
  
  /*
   * Package scoped method for DetailsTab elements to update validation status.
   */
  final void refreshStatus() {
    // The status bar is cleared first, so a tab whose validate returns null shows no message.
    getButtonBar().clear();
    if (tabPane.getSelectionModel().getSelectedItem() != null) {
      DetailsTab current = (DetailsTab)tabPane.getSelectionModel().getSelectedItem().getContent();
      boolean ok = false;
      if (current != null) {
        StatusMessage status = current.validate();
        // WARN counts as acceptable, so, for example, the advanced tab's low-CCID warning still
        // allows OK.
        ok = status == null
            || status.getLevel() == MessageLevel.OK
            || status.getLevel() == MessageLevel.WARN;
        for (Tab tab : tabPane.getTabs()) {
          DetailsTab otherTab = (DetailsTab)tab.getContent();
          if (otherTab != current) {
            StatusMessage otherStatus = otherTab.validate();
            // Other tabs are disabled while the current tab fails, so any other tab reporting ERR
            // or INFO raises IllegalStateException.
            if (otherStatus != null && (otherStatus.getLevel() == MessageLevel.ERR
                || otherStatus.getLevel() == MessageLevel.INFO)) {
              throw new IllegalStateException();
            }
          }
        }
        if (status != null) {
          getButtonBar().setStatus(status);
        }
      }
      getOkButton().setDisable(! ok || (validationRequired && ! hasUnsavedChanges()));

      for (Tab tab : tabPane.getTabs()) {
        // Other tabs are disabled while the current tab fails validation
        tab.setDisable(tab.getContent() == current ? false : ! ok);
      }
    }
  }

  /*
   * Verifies that dialog context has changed, separate to field validation.
   * Used as a pre-requisite to enable the OK button.
   * @return true if some item has been changed, false if model is unchanged
   */
  private final boolean hasUnsavedChanges() {
    boolean result = false;
    Compound documentModel = customizer.getDocumentStore().getCurrentCompound();
    // Each tab compares its controls against a fresh copy of the document's compound. The loop
    // stops at the first tab that reports a change.
    Compound compareCopy = new Compound(documentModel);
    for (Tab tab : tabPane.getTabs()) {
      result = ((DetailsTab)tab.getContent()).isModified(compareCopy);
      if (result) {
        break;
      }
    }
    return result;
  }
}
