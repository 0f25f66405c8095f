package bratenia.ccma.ui.splash;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.ui.window.OverlayPane;
import bratenia.ccma.ui.window.TrackingScene;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SplashScreen;

import javafx.animation.AnimationTimer;
import javafx.collections.SetChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The splash screen.
 */
public final class Splash
{
    /**
     * Set while a splash is showing and cleared by dismiss(); a non-null value means a dismiss
     * timer is still waiting.
     */
    private static DismissThread splashThread = null;

    private static SplashStage splashStage = null;

    /** True once the splash screen has been hidden. */
    private static boolean dismissed = false;

    /**
     * Last known splash location, kept so a later splash window opens where the native splash or
     * the previous window was.
     */
    private static Point2D stagePosition = null;

    /**
     * Shows the given image, fading it into the native splash screen if one is visible, else in a splash window.
     * @param image - (nullable) image to display.
     */
    public synchronized static void fadeIn(Image image)
    {
        // Only one splash may be pending at a time, so an earlier one is dismissed before a new
        // image is shown.
        if (splashThread != null)
            dismiss();
        if (image != null)
        {
            // Must not be called on the FX thread, since runNowOrWait blocks until the FX thread
            // runs the block.
            FxThread.assertThread(false);

            FxThread.runNowOrWait(() ->
            {
                boolean enabled = Prefs.getBoolean("platform.splashscreen.enabled");
                // A visible native splash is used even when the preference is off; the preference
                // only decides whether a splash window is opened.
                if (isSplashVisible() || enabled)
                {
                    if (isSplashVisible())
                    {
                        java.awt.Image bufferedImage = SwingFXUtils.fromFXImage(image, null);
                        animateFade(bufferedImage);
                    }
                    else
                    {
                        splashStage = new SplashStage(image);
                        splashStage.show();
                    }

                    // Cleared before the new timer starts so the next dismiss() call is not
                    // skipped as already done.
                    dismissed = false;
                    splashThread = new DismissThread();
                    splashThread.start();
                }
                else
                    splashStage = null;
            });
        }
    }

    /**
     * Fades the image into the native splash screen.
     */
    private static void animateFade(java.awt.Image bufferedImage)
    {
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash != null && splash.isVisible())
        {
            final Graphics2D g = splash.createGraphics();
            // Array so the anonymous timer can change the alpha between frames.
            final float[] alpha = new float[] {0f};

            new AnimationTimer()
            {
                @Override
                public void handle(long now)
                {
                    if (alpha[0] < 1.0 && isSplashVisible())
                    {
                        // Adds 0.05 per frame, so the image is fully opaque after 20 frames; the
                        // timer stops once alpha reaches 1 or the native splash closes.
                        alpha[0] = (float) Math.min(1.0, alpha[0] + 0.05f);
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha[0]));
                        g.drawImage(bufferedImage, null, null);
                        splash.update();
                    }
                    else
                        stop();
                }
            }.start();
        }
    }

    private static boolean isSplashVisible()
    {
        SplashScreen splash = SplashScreen.getSplashScreen();
        return splash != null && splash.isVisible();
    }

    /**
     * Dismisses the splash. Does not block.
     */
    public synchronized static void dismiss()
    {
        // Repeated calls do nothing until a new splash is shown.
        if (!dismissed)
        {
            if (splashThread != null)
            {
                // Ends the twenty-minute wait early; the thread then sees the field is no longer
                // itself and does not call dismiss() again.
                splashThread.wakeUp();
                splashThread = null;
            }

            hide();
        }
    }

    /**
     * Hides the splash screen.
     */
    private synchronized static void hide()
    {
        // Closing the stage has to happen on the FX thread, so the work is queued and this method
        // returns without waiting.
        FxThread.runLater(() ->
        {
            dismissed = true;
            // Runs before the window closes so a native splash's bounds are recorded first;
            // closing the window then overwrites them with the window's own position.
            rememberPosition();

            if (splashStage != null)
            {
                splashStage.close();
                splashStage = null;
            }
        });
    }

    /**
     * Captures the position of the native splash screen and closes it.
     */
    private static void rememberPosition()
    {
        // Already on the FX thread when reached from hide(), so this runs inline.
        FxThread.runNowOrWait(() ->
        {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null && splash.isVisible())
            {
                Rectangle frame = splash.getBounds();
                stagePosition = new Point2D(frame.x, frame.y);
                splash.close();
            }
        });
    }

    /**
     * Window representing the splash screen.
     */
    private static class SplashStage extends Stage
    {
        private SplashStage(Image valveImage)
        {
            super(StageStyle.UNDECORATED);

            // Setup scene with the image.
            checkNotNull(valveImage);
            ImageView valveWheel = new ImageView(valveImage);
            OverlayPane pane = new OverlayPane(new StackPane(valveWheel));
            this.setScene(new TrackingScene(pane));
            // Loads the default application icon for the window.
            this.getIcons().add(ImageUtils.loadImageFor((Object) null));

            // Position the splash window.
            if (stagePosition == null)
                centerOnScreen();
            else
            {
                setX(stagePosition.getX());
                setY(stagePosition.getY());
            }
        }

        @Override
        public void close()
        {
            // Saves the current location so the next splash window reopens in the same place.
            Splash.stagePosition = new Point2D(getX(), getY());
            super.close();
        }
    }

    /**
     * Thread that waits a max of twenty minutes for user intervention.
     */
    private static class DismissThread extends NamedThread
    {
        private SetChangeListener<Stage> changeListener;

        private DismissThread()
        {
            super("splash-dismiss-thread");
            // Daemon, so a pending twenty-minute wait never keeps the JVM from exiting.
            setDaemon(true);

            // Listens for stages not added by the splash screen. When another stage opens, the splash screen is
            // dismissed.
            changeListener = change ->
            {
                // Any stage opening other than the splash window ends the wait, which dismisses
                // the splash.
                if (change.wasAdded() && change.getElementAdded() != splashStage)
                    wakeUp();
            };
            ManagedStage.openStages().addListener(changeListener);
        }

        @Override
        public void run()
        {
            try
            {
                synchronized (this)
                {
                    // 1,200,000 ms is twenty minutes; an interrupt from wakeUp() or a notify ends
                    // it sooner.
                    wait(1200000);
                }
            }
            catch (InterruptedException ie)
            {
                // Do nothing.
            }

            // Dismiss the splash.
            try
            {
                // Kill the splash, if it is still visible and user hasn't done anything.
                synchronized (Splash.class)
                {
                    if (splashThread == this)
                        Splash.dismiss();
                }
            }
            finally
            {
                // Remove the listener.
                FxThread.runLater(() -> ManagedStage.openStages().removeListener(changeListener));
            }
        }

        /** Immediately stops waiting. */
        public synchronized void wakeUp()
        {
            // Interrupts rather than notifies, so a wake-up that arrives before run() starts
            // waiting still ends the wait at once.
            interrupt();
        }
    }
}
