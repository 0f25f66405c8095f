package bratenia.ccma.core.ui.dialog.progress;

import bratenia.utils.fxthread.FxThread;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A progress handle shown in a window of its own: a {@link ProgressDialogPane} in a utility stage that the user
 * cannot close; it closes when the handle is closed.
 */
class StandaloneProgressHandle extends ProgressHandle {

    private final String title;
    private final Window owner;
    private Stage stage = null;
    private ProgressDialogPane pane = null;

    StandaloneProgressHandle(String title, CancelMode mode, boolean indeterminate, Object image) {
        this(title, null, mode, indeterminate, image);
    }

    /**
     * @param owner the window the progress window belongs to and blocks while it shows, or null
     */
    protected StandaloneProgressHandle(String title, Window owner, CancelMode mode, boolean indeterminate, Object image) {
        super(mode, indeterminate, image);
        this.title = title;
        this.owner = owner;
        // The window is built and shown before the constructor returns, so pane and stage are set
        // before any setter or dispose runs.
        FxThread.runNowOrWait(this::show);
    }

    private void show() {
        pane = new ProgressDialogPane(this);
        stage = new Stage(StageStyle.UTILITY);
        // Without an owner the stage stays non-modal and blocks no window.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        stage.setTitle(title);
        stage.setResizable(false);
        // Only closing the handle closes the window.
        stage.setOnCloseRequest(event -> event.consume());
        stage.setScene(new Scene(pane));
        stage.show();
    }

    @Override
    public void setMessage(String message) {
        // Queued for the FX thread, so it can be called from any thread; it relies on the pane
        // that show has set.
        FxThread.runLater(() -> pane.setMessage(message));
    }

    @Override
    protected void onIndeterminateChanged(boolean indeterminate) {
        FxThread.runLater(() -> pane.setIndeterminate(indeterminate));
    }

    @Override
    protected void onDispose() {
        // Waits for the FX thread, so the window is hidden by the time dispose returns.
        FxThread.runNowOrWait(() -> {
            pane.dispose();
            stage.hide();
        });
    }
}
