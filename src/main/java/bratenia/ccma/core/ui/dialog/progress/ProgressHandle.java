/*
 * Base for a progress display: the static create methods build either a standalone handle or one
 * owned by a ManagedStage. Each instance carries its cancel mode, a CancelCheck the dialog's
 * button triggers, a progress source and the image to show. Subclasses supply setMessage,
 * onIndeterminateChanged and onDispose. As an AutoCloseable it suits try-with-resources: close
 * keeps the display up until DELAY_MS after construction and then calls onDispose only once.
 */
package bratenia.ccma.core.ui.dialog.progress;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;

public abstract class ProgressHandle implements AutoCloseable {

    /**
     * Shared handle whose hooks do nothing and whose cancel check and progress source are the
     * NO_OP instances.
     */
    public static final ProgressHandle EMPTY = new NoOpProgress();

    // Minimum time the progress display stays open.
    private static final long DELAY_MS = (Activation.getInstance().isBeta() && System.getProperty("user.name").compareTo("developer") == 0) ? 0 : 1000;

    /**
     * Each mode carries the button text taken from CommonMessages; NONE has an empty text, and
     * ProgressDialogPane hides the button for it.
     */
    public enum CancelMode {
        NONE(""), CANCEL(CommonMessages.delayDialogCancelButtonText$), STOP(CommonMessages.delayDialogStopButtonText$);

        private final String text;
        CancelMode(String text) {                   this.text = text;                                           }
        String getText() {                          return text;                                                }
    }

    /**
     * The shorter overloads default to CancelMode.NONE, a determinate bar and no image, and end in
     * StandaloneProgressHandle or OwnedProgressHandle.
     */
    public static ProgressHandle create(String title) {
        return create(title, CancelMode.NONE, false);
    }

    public static ProgressHandle create(String title, CancelMode mode, boolean indeterminate) {
        return create(title, mode, indeterminate, null);
    }
    public static ProgressHandle create(String title, CancelMode mode, boolean indeterminate, Object image) {
        FxThread.assertThread(false);
        return new StandaloneProgressHandle(title, mode, indeterminate, image);

    }

    public static ProgressHandle create(String title, ManagedStage owner) {
        return create(title, owner, CancelMode.NONE, false);
    }

    public static ProgressHandle create(String title, ManagedStage owner, CancelMode mode, boolean indeterminate) {
        FxThread.assertThread(false);
        return create(title, owner, mode, indeterminate, null);
    }

    public static ProgressHandle create(String title, ManagedStage owner, CancelMode mode, boolean indeterminate, Object image) {
        FxThread.assertThread(false);
        return new OwnedProgressHandle(title, owner, mode, indeterminate, image);
    }

    // ------------------------------------------------------
    //                                          INSTANCE BODY
    // ------------------------------------------------------
    private final ProgressListener progressSource;
    private final CancelCheck cancelHandler;
    private final CancelMode mode;
    private final long startTime;
    private final Image image;
    private       boolean indeterminate;
    private       boolean closed = false;

    /**
     * This constructor supplies a new CancelCheck and a new ProgressTracker, which is the source
     * type that ProgressDialogPane casts to.
     */
    protected ProgressHandle(CancelMode mode, boolean indeterminate, Object image) {
        this(mode, indeterminate, image, new CancelCheck(), new ProgressTracker());
    }

    protected ProgressHandle(CancelMode mode, boolean indeterminate, Object image, CancelCheck cancelHandler, ProgressListener progressSource) {
        Preconditions.checkNotNull(cancelHandler);
        Preconditions.checkNotNull(progressSource);
        this.progressSource = progressSource;
        this.cancelHandler = cancelHandler;
        this.mode = mode;
        this.indeterminate = indeterminate;
        // The start time anchors the minimum display time that close enforces.
        this.startTime = System.currentTimeMillis();

        // A String is loaded as an image and, if that yields null or the missing-image
        // placeholder, is passed to loadImageFor instead. An Image with zero width or height is
        // replaced the same way. Anything else, null included, goes straight to loadImageFor. The
        // assertion below expects a non-null result in every branch.
        if (image instanceof String) {
            Image testImage = ImageUtils.loadImage((String) image);
            if ((testImage == null) || (testImage == ImageUtils.missingImage)) {
                this.image = ImageUtils.loadImageFor(image);
            } else {
                this.image = testImage;
            }

        } else if (image instanceof Image) {
            Image testImage = (Image) image;
            if ((testImage.getHeight() <= 0) || (testImage.getWidth() <= 0)) {
                this.image = ImageUtils.loadImageFor(image);
            } else {
                this.image = testImage;
            }

        } else {
            this.image = ImageUtils.loadImageFor(image);
        }

        assert this.image != null;
    }

    public abstract void setMessage(String message);

    protected abstract void onIndeterminateChanged(boolean bln);

    protected abstract void onDispose();

    public final CancelMode getMode() {                                         return mode;                                                }
    public final synchronized boolean isIndeterminate() {                       return indeterminate;                                       }
    /**
     * The field changes under the lock only when the value differs, but the subclass hook runs on
     * every call, even when nothing changed.
     */
    public final void setIndeterminate(boolean in) {
        if (indeterminate != in) {
            synchronized (this) {
                indeterminate = in;
            }
        }
        onIndeterminateChanged(in);
    }

    @Override
    public final void close() {
        // The thread check comes first; close then sleeps, blocking its caller.
        FxThread.assertThread(false);
        // The closed flag makes repeated calls do nothing. Example with DELAY_MS of 1000: a handle
        // closed 300 ms after creation sleeps until the 1000 ms mark, while one closed after 2000
        // ms with progress exactly 1.0 pauses only 100 ms.
        if (! closed) {
            long until = startTime + DELAY_MS;
            if ((System.currentTimeMillis() >= until) && (getProgressSource().getProgress() == 1.0)) {
                ThreadUtils.sleep(100);
            } else {
                ThreadUtils.sleepUntil(until);
            }
            onDispose();
            closed = true;
        }
    }

    public final CancelCheck     getCancelHandler() {                           return cancelHandler;                                       }
    public final ProgressListener getProgressSource() {                         return progressSource;                                      }
    protected final Image        getImage() {                                   return image;                                               }

    private static class NoOpProgress extends ProgressHandle {
        public NoOpProgress() {
            super(CancelMode.NONE, false, null, CancelCheck.NO_OP, ProgressListener.NO_OP);
        }

        @Override public void setMessage(String message) {}
        @Override protected void onIndeterminateChanged(boolean bln) {}
        @Override protected void onDispose() {}
    }
}
