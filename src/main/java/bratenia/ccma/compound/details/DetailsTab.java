package bratenia.ccma.compound.details;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.rangefield.RangeFieldBase;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextFlow;

/**
 * Base page of the details dialog. It shows a help description for whichever bound control
 * currently has focus.
 */
abstract class DetailsTab extends StackPane {
  
  private final CompoundDetailsDialog dialog;
  private final Map<Node, String> descriptions = Maps.newHashMap();
  private final TextFlow descriptionText = new StyledTextFlow();
  private final Pane descriptionPane = new StackPane();

  /**
   * Constructor.
   */
  protected DetailsTab(CompoundDetailsDialog parent) {
    Preconditions.checkArgument(parent != null);
    
    dialog = parent;
    
    initLayout();
  }
  
  /**
   * Removes the focus listener from every bound control, then drops the control-to-description
   * map.
   */
  public void dispose() {
    removeFocusListeners();
    descriptions.clear();
  }
  
  private void removeFocusListeners() {
    for (Node control : descriptions.keySet()) {
      control.focusedProperty().removeListener(focusListener);
    }
  }

  private void initLayout() {
    // Set up a titled border around the description
    TitledBorderPane descriptionBox = new TitledBorderPane(descriptionText);
    descriptionBox.setMaxWidth(Double.POSITIVE_INFINITY);
    // This description pane is hidden until a described control
    // gains focus.
    StackPane panel = (StackPane)descriptionPane;
    panel.getChildren().setAll(descriptionBox);
    panel.setAlignment(Pos.CENTER);
    
    // Default size and padding
    this.setPrefSize(UiScale.scale(40), UiScale.scale(35));
    this.setPadding(new Insets(UiScale.scale(2), UiScale.scale(2), UiScale.scale(2), UiScale.scale(2)));
  }
  
  protected abstract String getTitle();

  /*
   * Gets the working model of the dialog.
   */
  protected Compound getModel() {
    return dialog.getWorkingModel();
  }
  
  /**
   * @return the dialog where the models reside
   */
  protected CompoundDetailsDialog getDialog() {
    return dialog;
  }
  
  protected Pane getDescriptionPane() {
    return descriptionPane;
  }
  
  private ChangeListener<Boolean> focusListener;

  /**
   * Assigns a descriptions to be shown when the control has focus.
   *
   * @param control must not be null
   * @param description must not be blank
   */
  protected void bindDescription(Node control, String description) {
    if (control == null || StringUtils2.isBlank(description)) {
      throw new IllegalArgumentException();
    } else {
      descriptions.put(control, description);
      
      // One shared listener serves every control. It looks up the scene's focus owner rather than
      // the control that fired, and hides the pane when that owner has no description.
      if (focusListener == null) {
        focusListener = (observable, oldValue, isFocused) -> {
          // The range field sub-controls do not have a description,
          // but they are grouped in a range field that does.
          Node control2 = getScene().getFocusOwner();
          // A focused sub-control inside a range field is mapped to that range field, the key used
          // in the map.
          for (Node parent = control2.getParent(); parent != null;
              parent = parent.getParent()) {
            if (parent instanceof RangeFieldBase<?, ?>) {
              control2 = parent;
              break;
            }
          }
          String description2 = descriptions.get(control2);
          descriptionPane.setVisible(description2 != null);
          if (description2 != null) {
            descriptionText.getChildren().setAll(MarkupText.toTexts(description2));
          }
        };
        descriptionPane.setVisible(false);
      }
      // A range field reports focus through fieldFocusedProperty, which covers its sub-controls.
      if (control instanceof RangeFieldBase<?, ?>) {
        ((RangeFieldBase<?, ?>)control).fieldFocusedProperty().addListener(focusListener);
      } else {
        control.focusedProperty().addListener(focusListener);
      }
    }
  }
  
  protected abstract StatusMessage validate();

  protected abstract boolean isModified(Compound compound);
  
  protected abstract void applyToModel();
  
  protected abstract void loadFromModel();
}
