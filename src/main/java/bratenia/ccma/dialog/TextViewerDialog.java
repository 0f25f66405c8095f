package bratenia.ccma.dialog;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.rangefield.ActionTextArea;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * This dialog shows text in a read-only text area with a close button and optionally a save button.
 */
public final class TextViewerDialog extends ButtonDialog<Boolean>
{
    /**
     * Widget
     */
    private TextArea textArea;

    /**
     * Data
     */
    private final String text;
    private final boolean resizable;

    public static void showText(ManagedStage owner, String text, String title, boolean modal, boolean resizable)
    {
        // The save path opens further dialogs and writes the file from the calling thread, so both
        // entry points must be called off the JavaFX thread.
        FxThread.assertThread(false);
        if (text == null || title == null)
        {
            throw new NullPointerException("Can't take null arguments");
        }
        new TextViewerDialog(owner, title, text, modal, resizable, false).show();
    }

    public static void saveText(ManagedStage owner, String text, String startingFileName, String title, FileLocation startDir,
                                boolean modal, boolean resizable)
    {
        FxThread.assertThread(false);
        // This only rejects the case where both the text and the title are blank.
        Preconditions.checkArgument(!StringUtils2.isBlank(text) || !StringUtils2.isBlank(title));

        // Show the text viewer and find out whether Save was pressed
        TextViewerDialog viewer = new TextViewerDialog(owner, title, text, modal, resizable, true);
        // The result is true only when the Save button was pressed; Close or dismissal yield false
        // or null, and the method returns without saving.
        Boolean response = viewer.show().getResult();
        if (response != null && response)
        {
            // Get what file to save to
            FileDialog fileDialog = new FileDialog(startDir, startingFileName);
            Path path = fileDialog.chooseSaveFile(owner);
            if (path == null)
            {
                return;
            }

            // Save text
            ProgressHandle progress = ProgressHandle.EMPTY;
            // The progress handle starts as the empty handle so the finally block can always close
            // it, even when create throws; close may therefore run twice on success.
            try
            {
                progress = ProgressHandle.create(CommonMessages.textViewerDialogSaveDelayMsg$, owner);
                // Any failure, including an error from creating the progress handle, is logged and
                // reported to the user as a warning instead of propagating.
                FileUtils.write(path, null, text);
                progress.close();
            }
            catch (Throwable t)
            {
                Log.logObjectWithThrowable("Warning: unable to write text contents: ", t);
                MessageDialog.showMessage(owner, CommonMessages.textViewerDialogCantSaveDialogTxt$,
                                          CommonMessages.textViewerDialogCantSaveDialogSummary$, MessageDialog.warningIcon,
                                          modal);
            }
            finally
            {
                progress.close();
            }
        }
    }

    /**
     * Creates a new {@link TextViewerDialog} with the provided args.
     *
     * @param owner the {@link ManagedStage} that owns this dialog
     * @param title the title of the dialog
     * @param text the text that this dialog will show
     * @param modal whether this dialog is modal
     * @param resizable boolean indicating if dialog shall be resized
     * @param canSave whether to offer a save button
     */
    private TextViewerDialog(ManagedStage owner, String title, String text, boolean modal, boolean resizable, boolean canSave)
    {
        super(owner, title, null, modal, false);

        // set as usual
        this.text = text;
        this.resizable = resizable;
        addButton(CommonMessages.textViewerDialogCloseButtonText$, null, ButtonType.OK);
        if (canSave)
        {
            // Both buttons use the OK type; the two are told apart by their text in
            // onButtonPressed.
            addButton(CommonMessages.textViewerDialogSaveButtonText$, null, ButtonType.OK);
        }
    }

    /**
     * Tracks which button was clicked
     */
    @Override
    protected void onButtonPressed(ButtonBase button)
    {
        super.onButtonPressed(button);
        // The comparison is by reference to the message constant, so it relies on the button
        // holding that same string instance it was created with.
        setResult(Boolean.valueOf(CommonMessages.textViewerDialogSaveButtonText$ == button.getText()));
    }

    @Override
    protected Region buildContent()
    {
        // create the widget
        textArea = new ActionTextArea();
        textArea.setEditable(false);
        StackPane stackPane = new StackPane();

        // size the text area and add to the layout
        textArea.setStyle("-fx-font-family: monospaced;");
        textArea.setPrefRowCount(30);
        textArea.setPrefColumnCount(82);
        stackPane.getChildren().add(textArea);

        // hide the status panel since there is no status to show
        getButtonBar().setVisible(false);

        // allow dialog to be resized if specified
        getStage().setResizable(resizable);

        // set the text and return
        textArea.setText(text);
        // Scrolling to the top after setting the text means long text opens at its start.
        textArea.setScrollTop(0.0);

        return stackPane;
    }
}
