package bratenia.ccma.controls;

import bratenia.utils.fxthread.FxThread;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.SplitPane;

/**
 * FX split pane that can proper record and restore its divider positions based on pane dimension.
 *
 */
public final class RestoringSplitPane extends SplitPane {

    private double[] dividerPositions = null;

    private long lastLayoutTime = -1;

    public RestoringSplitPane(double... dividerPositions) {
        setSavedDividerPositions(dividerPositions);
    }

    /**
     * Provides the divider positions that are applied whenever the pane's width or height changes,
     * until 1.5 seconds have passed since the first layout.
     * @param dividerPositions The divider positions.
     */
    public void setSavedDividerPositions(double... dividerPositions) {
        // Null or empty input disables restoring; the array is cloned so later caller edits have
        // no effect.
        this.dividerPositions = (dividerPositions == null || dividerPositions.length == 0)
                ? null
                        : dividerPositions.clone();

                ChangeListener changeListener = new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                        double[] dividerPositions = RestoringSplitPane.this.dividerPositions;

                        // Check if it's time to stop listening to further changes since it's beyond the permissible
                        // time interval (1.5 seconds) since first layout i.e. via method call "layoutChildren()" below.

                        long threshold = 1500;
                        // lastLayoutTime stays -1 until the first layout, so the window never
                        // expires before then; after it, changes within 1500 ms still apply.
                        boolean isExpired = (lastLayoutTime > 0
                                && (System.currentTimeMillis() - lastLayoutTime)
                                > threshold);

                        if (dividerPositions != null && !isExpired) {
                            applyDividerPositions();

                            // Apply them once more at a later point in time.
                            FxThread.enqueue(() -> {
                                applyDividerPositions();
                            });
                        }

                        // Once expired, the listener removes itself from both properties; a new
                        // call to setSavedDividerPositions adds another listener.
                        if (isExpired) {
                            widthProperty().removeListener(this);
                            heightProperty().removeListener(this);
                        }
                    }

                    private void applyDividerPositions() {
                        double[] dividerPositions = RestoringSplitPane.this.dividerPositions;
                        if (dividerPositions != null) {
                            for (int i = 0; i < dividerPositions.length; i++) {
                                setDividerPosition(i, dividerPositions[i]);
                            }
                        }
                    }
                };

                widthProperty().addListener(changeListener);
                heightProperty().addListener(changeListener);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // Records only the first layout time; later layouts leave the window start unchanged.
        if (lastLayoutTime <= 0) {
            lastLayoutTime = System.currentTimeMillis();
        }
    }

}
