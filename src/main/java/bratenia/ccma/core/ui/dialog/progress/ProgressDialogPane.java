/*
 * Builds the pane shown in a progress dialog for a ProgressHandle: an image, a message, a progress
 * bar, elapsed and remaining time labels, and an optional cancel or stop button. The constructor
 * lays out the grid, subscribes to the handle's ProgressTracker, and registers a SceneListener,
 * which starts the ElapsedTimer thread once the pane's window is shown. Tracker updates and timer
 * ticks reach the controls through FxThread.runLater. Calling dispose detaches the tracker
 * listener and the cancel action and stops the timer.
 */
package bratenia.ccma.core.ui.dialog.progress;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.progress.CancelCheck;

import com.google.common.base.Preconditions;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

class ProgressDialogPane extends StackPane {
    /**
     * Used as both the preferred and the minimum width of the progress bar, in scaled units.
     */
    private static final double BUTTON_WIDTH = UiScale.scale(19);

    //////////////////////////////////////////////////////////
    // controls
    //////////////////////////////////////////////////////////
    private final Label messageLabel = new Label();
    private final Label elapsedLabel = new Label();
    private final Label remainingLabel = new Label();
    /**
     * This field and elapsedTimer are package-visible so SceneListener and WindowListener can
     * focus the button and start the timer when the window is shown.
     */
    final Button cancelButton = new MnemonicButton();
    final ElapsedTimer elapsedTimer = new ElapsedTimer();
    private final ProgressBar progressBar;

    //////////////////////////////////////////////////////////
    // data
    //////////////////////////////////////////////////////////
    private final ProgressHandle model;
    /**
     * The listener is kept in a field so unbindListeners can remove this same instance from the
     * tracker.
     */
    private ProgressTracker.CompletenessListener progressListener;

    public ProgressDialogPane(ProgressHandle model) {
        Preconditions.checkNotNull(model);
        this.model = model;
        // An indeterminate handle starts at -1 and a determinate one at 0. The progress bar treats
        // a negative value as indeterminate.
        progressBar = new ProgressBar(this.model.isIndeterminate() ? -1 : 0);
        buildLayout();
        bindListeners();
    }

    ProgressHandle getModel() {                                             return model;                                               }
    /**
     * The tracker listener is removed first, so no further bar updates are queued. Then the
     * timer's stop flag is set and the timer is interrupted.
     */
    void dispose() {
        unbindListeners();
        elapsedTimer.shutdown();
    }

    void setMessage(String text) {                                          messageLabel.setText(text);                                 }
    void setIndeterminate(boolean in) {
        // The bar is only updated when its current state differs from the requested one, using the
        // same -1/0 values as the constructor.
        if (in != progressBar.isIndeterminate()) {
            progressBar.setProgress(in ? -1 : 0);
        }
    }

    private void buildLayout() {
        // The cancel button is visible, and the grid gets a normal cursor, only when the handle's
        // mode is not NONE.
        boolean pause = model.getMode() != ProgressHandle.CancelMode.NONE;

        GridPane grid = new GridPane();
        // Pinning the grid to its preferred size keeps the StackPane from stretching it, so the
        // StackPane centres it instead.
        grid.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        grid.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        grid.getStyleClass().add("dialog-root");

        ImageView imageView = new ImageView(model.getImage());

        progressBar.setPrefWidth(BUTTON_WIDTH);
        progressBar.setMinWidth(BUTTON_WIDTH);

        // Column 1 holds the image across rows 1 to 3. The message and the bar span columns 2 and
        // 3. Elapsed and remaining time sit in column 2, rows 3 and 4, with the button beside the
        // elapsed time in column 3.
        GridPane.setConstraints(imageView, 1, 1, 1, 3, HPos.LEFT, VPos.CENTER);
        GridPane.setMargin(imageView, new Insets(0, 0, 0, UiScale.scale(1)));

        GridPane.setConstraints(messageLabel, 2, 1, 2, 1);
        GridPane.setMargin(messageLabel, new Insets(UiScale.scale(1), UiScale.scale(1.25), 0, UiScale.scale(1)));

        GridPane.setConstraints(progressBar, 2, 2, 2, 1);
        GridPane.setMargin(progressBar, new Insets(UiScale.scale(0.5), UiScale.scale(1.25), UiScale.scale(0.5), UiScale.scale(1)));

        GridPane.setConstraints(elapsedLabel, 2, 3);
        GridPane.setMargin(elapsedLabel, new Insets(0, 0, 0, UiScale.scale(1)));

        GridPane.setConstraints(remainingLabel, 2, 4);
        GridPane.setMargin(remainingLabel, new Insets(0, 0, UiScale.scale(0.75), UiScale.scale(1)));

        GridPane.setConstraints(cancelButton, 3, 3);
        GridPane.setMargin(cancelButton, new Insets(0, UiScale.scale(1.25), 0, UiScale.scale(0.42)));
        GridPane.setHalignment(cancelButton, HPos.RIGHT);

        elapsedLabel.setTextFill(Color.rgb(0, 0, 0, 0.6));
        elapsedLabel.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        elapsedLabel.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        elapsedLabel.setStyle("-fx-font-style: italic");

        remainingLabel.setTextFill(Color.rgb(0, 0, 0, 0.6));
        remainingLabel.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        remainingLabel.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        remainingLabel.setStyle("-fx-font-style: italic");

        cancelButton.setText(model.getMode().getText());
        cancelButton.setVisible(pause);

        grid.getChildren().addAll(imageView, messageLabel, progressBar, elapsedLabel, cancelButton, remainingLabel);
        getChildren().add(grid);

        // The whole pane shows a wait cursor. A cancellable dialog resets the grid to the default
        // cursor, so only the area outside the grid keeps the wait cursor.
        setCursor(Cursor.WAIT);
        if (pause) {
            grid.setCursor(Cursor.DEFAULT);
        }
    }

    private void bindListeners() {
        // The cast requires the handle's progress source to be a ProgressTracker, which is what
        // the handle's three-argument constructor supplies. Any other source throws
        // ClassCastException here and again in unbindListeners.
        ProgressTracker listener = (ProgressTracker) model.getProgressSource();
        progressListener = () -> {
            // The tracker may fire from a worker thread, so this listener sets the bar on the FX
            // application thread.
            double progress = listener.getProgress();
            FxThread.runLater(() -> progressBar.setProgress(progress));
        };
        listener.addListener(progressListener);
        // The button is disabled before cancel is called, so a second click during cancellation
        // has no effect.
        cancelButton.setOnAction((event) -> {
            CancelCheck check = model.getCancelHandler();
            assert check != null;
            assert model.getMode() != ProgressHandle.CancelMode.NONE;
            cancelButton.setDisable(true);
            check.cancel();
        });

        // Start the elapsed time thread.
        sceneProperty().addListener(new SceneListener(this));
    }

    private void unbindListeners() {
        ((ProgressTracker) model.getProgressSource()).removeListener(progressListener);
        cancelButton.setOnAction(null);
    }

    /**
     * Daemon thread that first waits 30 seconds without showing anything. After that, every 5
     * seconds it writes the elapsed time and, once progress passes 5 percent, an estimate of the
     * remaining time.
     */
    class ElapsedTimer extends NamedThread {
        private boolean stopped = false;
        private ElapsedTimer() {
            super("dd-elapsed-time");
            this.setDaemon(true);
        }

        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                synchronized (this) {
                    // This is a timed wait; the interrupt from shutdown ends it early through the
                    // empty InterruptedException handler.
                    this.wait(30000);
                }
                for (;;) {
                    long elapsed = System.currentTimeMillis() - start;
                    long elapsedMinutes = elapsed / 60000;
                    // Example: 95,000 ms elapsed gives 1 minute and 35 seconds.
                    long elapsedSeconds = elapsed % 60000 / 1000;
                    FxThread.runLater(() -> elapsedLabel.setText(CommonMessages.printf(CommonMessages.delayDialogElapsedTimeText$, elapsedMinutes, elapsedSeconds)));

                    double progress = progressBar.getProgress();
                    // The 0.05 threshold also excludes the indeterminate value of -1. Remaining
                    // time scales elapsed time by the unfinished fraction: 60,000 ms at progress
                    // 0.25 gives 240,000 - 60,000 = 180,000 ms, shown as 3 minutes 0 seconds.
                    if (progress > 0.05) {
                        double remaining = (elapsed / progress) - elapsed;
                        long remainingMinutes = (long) remaining / 60000;
                        long remainingSeconds = ((long) remaining % 60000) / 1000;
                        FxThread.runLater(() -> remainingLabel.setText(CommonMessages.printf(CommonMessages.delayDialogRemainingTimeText$, remainingMinutes, remainingSeconds)));
                    }

                    // The stop flag is read under the same lock that shutdown holds, so a stop set
                    // between waits ends the loop before the next wait.
                    synchronized (this) {
                        if (stopped) {
                            break;
                        }
                        this.wait(5000);
                    }
                }
            } catch (InterruptedException ex) {}
        }

        /**
         * Setting the flag and interrupting together cover both states: a waiting thread is woken
         * by the interrupt, and a thread between waits sees the flag.
         */
        private synchronized void shutdown() {
            stopped = true;
            interrupt();
        }
    }
}
