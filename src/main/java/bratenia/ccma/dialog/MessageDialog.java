package bratenia.ccma.dialog;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.OperatingSystem;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Provides functionality to show and configure a modal notification or input
 * dialog.
 */
public class MessageDialog
{
    /**
     * Standard stock icons used for message dialogs.
     */
    public static final Image infoIcon = ImageUtils.loadImage("/graphics/icons/common/48x48/info.png");
    public static final Image warningIcon = ImageUtils.loadImage("/graphics/icons/common/48x48/warning.png");
    public static final Image errorIcon = ImageUtils.loadImage("/graphics/icons/common/48x48/error.png");
    public static final Image questionIcon = ImageUtils.loadImage("/graphics/icons/common/48x48/question.png");

    /**
     * Constants.
     */
    public static final String yesButtonName = CommonMessages.messageDialogYesButtonName$;
    public static final String noButtonName = CommonMessages.messageDialogNoButtonName$;
    public static final String cancelButtonName = CommonMessages.messageDialogCancelButtonName$;
    public static final String okButtonName = CommonMessages.messageDialogOKButtonName$;

    /**
     * Displays a dialog with the given message and with two buttons marked Yes and No.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param modal whether or not to apply application- or window-level modality (true for window-level)
     * @return the text ("Yes" or "No") of pressed button
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static String askQuestion(final ManagedStage owner, final Object content, final String title, final boolean modal)
    {
        return askQuestionWithIcon(owner, content, title, questionIcon, modal);
    }

    /**
     * Displays a dialog with the given message and a specific icon and with two buttons marked Yes and No.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param icon the icon to display for this dialog
     * @param modal whether or not to apply application- or window-level modality (true for window-level)
     * @return the text ("Yes" or "No") of pressed button
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static String askQuestionWithIcon(final ManagedStage owner, final Object content, final String title, final Image icon, final boolean modal)
    {
        return showDialog(owner, content, title, icon, modal, yesButtonName, noButtonName);
    }

    /**
     * Displays a dialog with the given message and with three buttons marked Yes, No, and Cancel.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param icon the icon to display for this dialog if not <tt>null</tt>
     * @param modal whether or not to apply application- or window-level modality (true for window-level)
     * @return the text ("Yes", "No", or "Cancel") of pressed button
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static String askYesNoCancel(final ManagedStage owner, final Object content, final String title, final Image icon, final boolean modal)
    {
        return showDialog(owner, content, title, icon, modal, yesButtonName, noButtonName, cancelButtonName);
    }

    /**
     * Displays a modal dialog with the given message and the standard information icon and a single button marked OK.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param modal whether or not to apply application- or window-level modality (true for window-level)
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static void showInfo(final ManagedStage owner, final Object content, final String title, final boolean modal)
    {
        showMessage(owner, content, title, infoIcon, modal);
    }

    /**
     * Displays a modal dialog with the given message and a predefined warning icon and a single button marked OK.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param modal whether or not to apply application- or window-level modality (true for window-level)
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static void showWarning(final ManagedStage owner, final Object content, final String title, final boolean modal)
    {
        showMessage(owner, content, title, warningIcon, modal);
    }

    /**
     * Displays a dialog with the given message and a predefined error icon and a single button marked OK.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param modal whether or not to apply application- or window-level modality (true for window-level)
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static void showError(final ManagedStage owner, final Object content, final String title, final boolean modal)
    {
        showMessage(owner, content, title, errorIcon, modal);
    }

    /**
     * Displays a dialog with the given message and a single OK button. The dialog may be
     * unparented or owned by the indicated stage. It must not be called on the JavaFX thread.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param icon the icon to display for this dialog if not <tt>null</tt>
     * @param modal whether or not to apply application- or window-level modality (true for window-level)
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static void showMessage(final ManagedStage owner, final Object content, final String title, final Image icon, final boolean modal)
    {
        showDialog(owner, content, title, icon, modal, okButtonName);
    }

    /**
     * Displays a dialog with the given message and some number
     * of appropriately marked buttons. The dialog may be
     * unparented or owned by the indicated stage. It must not be called on the
     * JavaFX thread.
     * <p>
     * @param owner designates the <tt>ManagedStage</tt> that owns this dialog, or <tt>null</tt>
     * if it is unparented
     * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
     * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
     * HTML markup tags will be interpreted
     * @param title this is the title of the dialog
     * @param icon the icon to display for this dialog if not <tt>null</tt>
     * @param modal whether or not to apply application- or window-level modality (true for window-level);
     * window-level modality is only used when an owner is given
     * @param buttons there must be at least one String, which designates a button and what it does
     * @return the text of the pressed button
     * @throws NullPointerException if content is <tt>null</tt>
     * @throws IllegalArgumentException if title is <tt>null</tt> or blank
     */
    public static String showDialog(final ManagedStage owner, final Object content, final String title, final Image icon, final boolean modal, final String... buttons)
    {
        Preconditions.checkNotNull(content);
        Preconditions.checkArgument(!StringUtils2.isBlank(title));
        // This must run off the JavaFX thread, because showAndWait below blocks the caller until
        // the dialog closes, and the stage is built and read through FxSupplier on the JavaFX
        // thread.
        FxThread.assertThread(false);

        // Create the dialog on the JavaFX thread, wait for it to close, then read the pressed button from the JavaFX thread
        MessageDialogStage stage = new FxSupplier<MessageDialogStage>()
        {
            @Override
            protected MessageDialogStage compute()
            {
                // Window modality is requested only when an owner exists, because the stage
                // rejects a modal flag without an owner; without an owner the dialog falls back to
                // application modality.
                return new MessageDialogStage(owner, content, title, icon, modal && owner != null, buttons);
            }
        }.evaluate();

        // Blocks until a button hides the stage; close requests are consumed, so a button is the
        // only way out.
        stage.showAndWait();

        return new FxSupplier<String>()
        {
            @Override
            protected String compute()
            {
                // The details are logged after the dialog closes so the selected button can be
                // included.
                stage.init();
                return stage.selectedButton;
            }
        }.evaluate();
    }

    /**
     * Transparent dialog stage with rounded top corners that shows the message content and the buttons.
     */
    private static class MessageDialogStage extends ManagedStage
    {
        /**
         * Stays null until a button is pressed; its text is what showDialog returns.
         */
        private String selectedButton = null;

        private String title = "Message Dialog";
        private Object content = null;

        /**
         * Constructs a new <tt>MessageDialogStage</tt>.
         * <p>
         * @param owner designates the <tt>Window</tt> that owns this dialog, or <tt>null</tt>
         * if it is unparented
         * @param content this is the content of the dialog, which can be a <tt>Node</tt> or a
         * <tt>String</tt>. A <tt>String</tt> will be converted to a <tt>TextFlow</tt> and
         * HTML markup tags will be interpreted
         * @param title this is the title of the dialog
         * @param icon the icon to display for this dialog if not <tt>null</tt>
         * @param modal whether or not to apply application- or window-level modality (true for window-level),
         * be aware that true requires <tt>owner</tt> to be present
         * @param buttons there must be at least one String, which designates a button and what it does
         * @throws NullPointerException if content or buttons is <tt>null</tt>
         * @throws IllegalArgumentException if no buttons are given, or if modal is true but
         * owner is <tt>null</tt> since we can't have an unparented modal dialog
         */
        private MessageDialogStage(final Window owner, final Object content, final String title, final Image icon, final boolean modal, final String... buttons)
        {
            super(StageStyle.TRANSPARENT);

            // Validate buttons
            Preconditions.checkNotNull(buttons);
            // At least one button is needed because the default and cancel buttons are picked from
            // this list by index.
            Preconditions.checkArgument(buttons.length > 0);

            if (owner != null)
            {
                initOwner(owner);
            }
            else
            {
                Preconditions.checkArgument(!modal, "Cannot have an unparented window modal dialog!");
                setTitle(BuildInfo.getProductName());
                // An unparented dialog has no owner to inherit a title bar identity from, so it
                // gets the product name and an application icon of its own.
                getIcons().add(ImageUtils.loadImageFor(null));
            }

            // Initialize modality
            this.initModality(modal ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL);
            setResizable(false);

            // Fall back to the info icon and ignore close requests
            Image useIcon = icon != null ? icon : MessageDialog.infoIcon;
            // Closing from the window frame is ignored so the dialog always ends with a known
            // button press.
            setOnCloseRequest(event -> event.consume());

            buildLayout(content, title, useIcon, buttons);
        }

        private void buildLayout(Object content, String title, Image icon, String... buttons)
        {
            // Make the header
            HeaderPane header = new HeaderPane(title, icon);
            setContent(header);
            // The logged title is read back from the header rather than taken from the argument.
            this.title = header.getHeaderText();

            // Make the content and buttons
            double padding = UiScale.scale(1.3);
            Node contentNode = createContentNode(content);
            Pane buttonBar = createButtonBar(buttons);

            // Composite the nodes
            VBox dialog = new VBox(padding);
            VBox.setMargin(contentNode, new Insets(UiScale.scale(0.5), padding, UiScale.scale(0.5), padding));
            dialog.getChildren().addAll(contentNode, buttonBar);

            // Composite header and dialog and add to scene
            VBox root = new VBox();
            VBox.setMargin(dialog, new Insets(padding));
            root.getStyleClass().addAll("dialog-root", "dialog-rounded-top");
            root.getChildren().addAll(header, dialog);

            getContentPane().setContent(root);
            // The scene fill is transparent so the rounded top corners of the root style show
            // through the transparent stage.
            getScene().setFill(Color.TRANSPARENT);
        }

        /**
         * Creates a button bar for this stage.
         *
         * @return a {@link Pane} for the button bar
         */
        private Pane createButtonBar(String[] buttons)
        {
            HBox box = new HBox(UiScale.scale(1.0));
            box.setAlignment(Pos.CENTER_RIGHT);

            // Create buttons and set defaults
            List<Button> buttonList = new ArrayList<>();
            for (String buttonName : buttons)
            {
                Button button = new MnemonicButton(buttonName);
                // The hide is deferred to a later pulse, so the action handler finishes before the
                // stage closes and releases showAndWait.
                button.setOnAction(event -> { selectedButton = button.getText(); FxThread.runLater(this::hide); });

                if (OperatingSystem.isMac())
                {
                    // On Mac the buttons are inserted in reverse order, so the first name given
                    // ends up rightmost.
                    buttonList.add(0, button);
                }
                else
                {
                    buttonList.add(button);
                }
            }

            // Default is right button on Mac (left on Windows/Linux)
            // Cancel is left button on Mac (right on Windows/Linux)
            int defaultIndex = OperatingSystem.isMac() ? buttonList.size() - 1 : 0;
            int cancelIndex = OperatingSystem.isMac() ? 0 : buttonList.size() - 1;
            buttonList.get(defaultIndex).setDefaultButton(true);
            buttonList.get(cancelIndex).setCancelButton(true);

            // Initial focus is on default button
            setOnShowing(event -> { buttonList.get(defaultIndex).requestFocus(); setOnShowing(null); });

            box.getChildren().addAll(buttonList);
            return box;
        }

        /**
         * Create the message dialog content, either a {@link TextFlow} to display text or the specified
         * message content node directly.
         *
         * @return the content of this dialog represented in a node
         */
        private Node createContentNode(Object content)
        {
            StackPane container = new StackPane();
            container.setMaxWidth(UiScale.scale(40.0));
            container.setMinWidth(UiScale.scale(15.0));
            container.setMaxHeight(UiScale.scale(28.0));

            if (content instanceof Node)
            {
                container.getChildren().add((Node) content);
                this.content = content;
            }
            else
            {
                TextFlow messageText = new StyledTextFlow()
                {
                    @Override
                    protected double computePrefHeight(double width)
                    {
                        double prefHeight = super.computePrefHeight(width);
                        double maxHeight = container.getMaxHeight();
                        // The preferred height is capped at the container's maximum, so long text
                        // is clipped to the 40 by 28 scaled area rather than growing the dialog.
                        return prefHeight < maxHeight ? prefHeight : maxHeight;
                    }
                };
                messageText.getChildren().addAll(MarkupText.toTexts(content.toString()));
                messageText.setClip(new Rectangle(UiScale.scale(40.0), UiScale.scale(28.0)));

                container.getChildren().add(messageText);
                this.content = messageText;
            }

            return container;
        }

        /**
         * Logs the title, the content and the selected button of this dialog.
         */
        private void init()
        {
            // Log details
            Log.logObject(StringUtils2.centerWithDashes(" " + title + " "));
            if (content != null)
            {
                // The content is wrapped to 76 columns and every following line is indented by two
                // spaces to match the first.
                Log.logObject(StringUtils2.wrapText("  " + content, 76, 1000).replaceAll("\\n", "\n  "));
            }
            if (selectedButton != null)
            {
                Log.logObject("  [User selected '" + selectedButton + "']");
            }
            Log.logObject(StringUtils2.centerWithDashes(null));
        }
    }
}
