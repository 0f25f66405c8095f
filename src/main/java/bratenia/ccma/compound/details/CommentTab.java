/*
 * Edits the compound's free-text comment in one text area. Every text change writes straight into
 * the working model and refreshes the dialog status, so applyToModel on OK only repeats that
 * write. validate never reports a problem.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.utils.ObjectUtils;

import javafx.beans.value.ChangeListener;

final class CommentTab extends DetailsTab {
  
  private ActionTextArea commentField = new ActionTextArea();
  
  CommentTab(CompoundDetailsDialog dialog) {
    super(dialog);
    
    initLayout();
    bindListeners();
  }
  
  @Override
  public void dispose() {
    unbindListeners();
    super.dispose();
  }

  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#getTitle()
   */
  @Override
  protected String getTitle() {
    return CustomizerMessages.compDetailsCommentTabTitleText$;
  }
  
  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#applyToModel()
   */
  @Override
  protected void applyToModel() {
    getModel().setComment(commentField.getText());
  }
  
  private void initLayout() {
    this.getChildren().add(commentField);
  }

  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#validate()
   */
  @Override
  protected StatusMessage validate() {
    return null;
  }
  
  /* (non-Javadoc)
   * @see bratenia.ccma.compound.details.DetailsTab#isModified(bratenia.ccma.compound.Compound)
   */
  @Override
  protected boolean isModified(Compound compound) {
    // Compares the text as it is now against the given compound's comment.
    return ! ObjectUtils.areEqual(compound.getComment(), commentField.getText());
  }

  private ChangeListener<String> commentListener;

  private final void bindListeners() {
    // Listen for changes
    commentListener = (observable, oldValue, newValue) -> {
        // Writing on every change keeps the working model current even without pressing OK.
        getModel().setComment(commentField.getText());
        getDialog().refreshStatus();
    };
    commentField.textProperty().addListener(commentListener);
  }
  
  private final void unbindListeners() {
    commentField.textProperty().removeListener(commentListener);
  }
  
  @Override
  protected void loadFromModel() {
    // Loading is skipped when there is no model, but the status is still refreshed.
    if (getModel() != null) {
      commentField.setText(getModel().getComment());
    }
    getDialog().refreshStatus();
  }
}
