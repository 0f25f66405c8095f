/*
 * Fixed-size launcher stage whose content is one SlidingImageButton showing the launcher image,
 * with clickable regions laid over it. Five module buttons take their actions from the
 * LauncherService's actions, while the exit button uses this launcher's own exit action.
 */
package bratenia.ccma.animation;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LauncherActions;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.module.ModuleStage;
import bratenia.utils.fxthread.FxThread;

import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public final class LauncherWindow extends ModuleStage {
    // Regions responding to mouse click.
    private static final Shape profilerRegion = new Rectangle(23.0, 158, 93, 104);
    private static final Shape libmanRegion = new Rectangle(131, 158, 93, 117);
    private static final Shape processorRegion = new Rectangle(239, 158, 93, 104);
    private static final Shape customizerRegion = new Rectangle(347, 158, 93, 117);
    private static final Shape simulatorRegion = new Rectangle(455, 158, 93, 117);

    /**
     * Menu regions stack at x=534 in steps of 34 (19, 53, 87); with height 30 each leaves a
     * 4-pixel gap.
     */
    private static final Shape helpRegion = new Rectangle(534, 19, 135, 30);
    private static final Shape preferencesRegion = new Rectangle(534, 53, 135, 30);
    private static final Shape exitRegion = new Rectangle(534, 87, 135, 30);

    private SlidingImageButton menu;
    private final Launcher launcherButtons;

    /**
     * Creates a new instance of LauncherWindow.
     *
     * @param launcher parent module
     */
    public LauncherWindow(Launcher launcher) {
        // launcher.getMenu() is already set here, since Launcher creates its menu in a field
        // initializer before building this window.
        super(ModuleId.LAUNCHER, launcher.getMenu(), null);
        launcherButtons = launcher;
        setPrefKey("launcher.window.geometry");
        setSizeLocked(true);
        setResizable(false);
        buildLayout();
        checkScene();
    }

    @Override
    public void dispose() {
        fitToScreen();
        menu.dispose();
        super.dispose();
    }

    private void checkScene() {
    }

    private void fitToScreen() {
    }

    private void buildLayout() {
        menu = new SlidingImageButton(loadLauncherImage());
        getContentPane().setContent(menu);
        addButtons();
        FxThread.runLater(this::sizeToScene);
    }

    private static Image loadLauncherImage() {
        final URL url = ResourceUtils.findResource("/graphics/launcher/launcher.png");
        // The assert only runs with assertions enabled; otherwise a missing resource fails at
        // url.toString() with a NullPointerException.
        assert url != null;
        Image image = new Image(url.toString());
        image = ImageUtils.addTextOverlay(image, 285, 96, 60, true, "V", null);

        return image;
    }

    private void addButtons() {
        // This LauncherActions type comes from the application.launcher package, not this module's
        // class of the same name; only the exit action below comes from the launcher module
        // itself.
        final LauncherActions actions = LauncherService.getInstance().getActions();

        menu.addButton(profilerRegion, actions.profilerAction, "/graphics/launcher/profiler.png");
        menu.addButton(libmanRegion, actions.libManAction, "/graphics/launcher/libman.png");
        menu.addButton(processorRegion, actions.processorAction, "/graphics/launcher/processor.png");
        menu.addButton(customizerRegion, actions.customizerAction, "/graphics/launcher/customizer.png");
        menu.addButton(simulatorRegion, actions.simulatorAction, "/graphics/launcher/simulator.png");

        menu.showAnimated(preferencesRegion, actions.prefManAction, "/graphics/launcher/preferences.png");
        menu.showAnimated(exitRegion, launcherButtons.getActions().exitAction, "/graphics/launcher/exit.png");
        menu.showAnimated(helpRegion, actions.helpAction, "/graphics/launcher/help.png");
    }
}
