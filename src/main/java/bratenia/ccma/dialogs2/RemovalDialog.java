package bratenia.ccma.dialogs2;

import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.libman.LibManMessages;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;

import com.google.common.base.Preconditions;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Dialog for eliciting confirmation of removal of custody items.
 */
public class RemovalDialog {
    /** Check box, if present. */
    private final CheckBox checkBox;

    /** Indicates user has confirmed the action. */
    private boolean confirmed = false;

    private RemovalDialog(String checkBoxText) {
        // The check-box text is null for no check box, or otherwise non-empty.
        Preconditions.checkArgument(checkBoxText == null || !checkBoxText.isEmpty());

        // The check box is built through FxSupplier so that it is created on the FX thread.
        checkBox = (CheckBox) new FxSupplier( ){
            protected CheckBox createCheckBox() {
                return checkBoxText != null ? new CheckBox( checkBoxText ) : null;
            }

            @Override
            protected Object compute() {
                return createCheckBox( ); // Create the check box, if any
            }
        }.evaluate( );
    }

    /**
     * Get user confirmation of a pending removal operation shown in a modal dialog over the given parent.
     *
     * @param parent the owner of the dialog
     * @param message the main message for the dialog
     * @param title  title of the dialog window
     */
    public static RemovalDialog show(ManagedStage parent, String message, String title) {
        return show(parent, message, null, title, false, false);
    }

    /**
     * Get user confirmation of a pending removal operation, with an additional checkbox for control settings, shown
     * in a modal dialog over the given parent.
     *
     * @param parent the owner of the dialog
     * @param message the main message for the dialog
     * @param checkBoxText  text label for the supplementary check box, or NULL if none
     * @param title  title of the dialog window
     * @param selected true in order to have the check box initially selected
     * @param disabled true in order to have the user prevented from selecting/deselecting the check box
     */
    public static RemovalDialog show(
            ManagedStage parent, String message, String checkBoxText, String title, boolean selected, boolean disabled
    ) {
        Preconditions.checkArgument(!StringUtils2.isBlank(message));
        Preconditions.checkArgument(!StringUtils2.isBlank(title));
        final RemovalDialog dialog = new RemovalDialog(checkBoxText);
        final boolean hasCheckBox = checkBoxText != null;
        String[] buttonTexts = {LibManMessages.removalDialogOKButtonText$, LibManMessages.removalDialogCancelButtonText$};
        dialog.confirmed =
            MessageDialog.showDialog(
                    parent,
                    (Node) new FxSupplier( ) {
                        protected Node createNode() {
                            TextFlow flow = MarkupText.toTextFlow( message );
                            final VBox vBox = new VBox( UiScale.scale( 1.6666 ) ) {
                                @Override
                                public String toString() {
                                    // The text form lists the message and the check-box state, for
                                    // example "text\nLabel (SELECTED)".
                                    String tail = hasCheckBox ? '\n' + checkBoxText +
                                            ( dialog.checkBox.isSelected() ? " (SELECTED)" : " (UNSELECTED)" ) : "";
                                    return flow.toString() + tail;
                                }
                            };
                            vBox.getChildren().add( flow );
                            if (hasCheckBox) {
                                // The box is first set to true and then to the requested state, so
                                // a listener sees a change when the requested state is false.
                                dialog.checkBox.setSelected( true );
                                vBox.getChildren().add( dialog.checkBox );
                                dialog.checkBox.setSelected( selected );
                                dialog.checkBox.setDisable( disabled );
                            }
                            return vBox;
                        }

                        @Override
                        protected Object compute() {
                            return createNode();
                        }
                    }.evaluate( ), title, null, true, buttonTexts ) == buttonTexts[0];
        return dialog;
    }

    /**
     * Whether the user has confirmed the action.
     *
     * @return true iff the user has confirmed the action
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Whether or not the check box is checked.
     *
     * @return true iff the check box is checked
     */
    public boolean isChecked( ) {
        // With no check box this is always false.
        return checkBox == null ? false : checkBox.isSelected();
    }
} // end class RemovalDialog
