/*
 * Keeps a module window's title and styling in step with the licence and the module's input state.
 * The constructor installs a licence listener, a state listener and a scene lock, sets the icon (a
 * default one when iconFile is null) and builds the first title. Each listener routes to
 * updateTitle(), which toggles the state pseudo-class and rebuilds the text through buildTitle().
 * dispose() removes those listeners before clearing the scene and passing on to PersistentStage.
 */
package bratenia.ccma.module;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.activation.LicenseListener;
import bratenia.ccma.application.os.OsIntegration;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.OperatingSystem;

import com.google.common.base.Preconditions;

import javafx.css.PseudoClass;
import javafx.beans.InvalidationListener;
import javafx.scene.image.Image;

/**
 * Stage of a module; keeps its title in step with the licence and the module state.
 */
public class ModuleStage extends PersistentStage {

    // Members ---------------------------------------------------------------------------------------------------------

    private final String moduleName;
    private final ModuleState state;

    private LicenseListener licenseListener = null;
    private StateListener stateListener = null;
    private InvalidationListener sceneLocker = null;

    // Constructor -----------------------------------------------------------------------------------------------------

    public ModuleStage(final ModuleId type, final ModuleState state, final String iconFile) {
        super();

        Preconditions.checkNotNull(state);
        this.state = state;

        // A null type yields an empty name, so the title is just the product name followed by a
        // space.
        this.moduleName = (type == null) ? "" : type.getModuleName();

        installListeners();

        //-- Set the stage icon.
        final Image iconImage = (iconFile == null)
            ? ImageUtils.loadImage("/graphics/icons/nmrSuite/32x32/nmr.suite.png")
            : ImageUtils.loadImage(iconFile)
        ;
        this.getIcons().add(iconImage);
        // Sets the first title and pseudo-class here, so they are in place before either listener
        // reports a change.
        updateTitle();

        // OS integration where supported
        if (OperatingSystem.isWindows() && OsIntegration.isSupported()) {
            OsIntegration.attachToWindow(type, this);
        }
    }

    // Lifecycle Methods -----------------------------------------------------------------------------------------------

    @Override
    public void dispose() {
        // Listeners go first: the scene lock throws on any scene change, so setScene(null) would
        // fail while it is still installed.
        removeListeners();
        this.setScene(null);

        super.dispose();
    }

    // Listener Methods ------------------------------------------------------------------------------------------------

    private void installListeners() {

        // set Title when the licensing changes
        this.licenseListener = this::updateTitle;
        Activation.getInstance().addListener(licenseListener);

        // set the Title when the ModuleState changes
        this.stateListener = (state1) -> this.updateTitle();
        state.fire(this.stateListener, ModuleState.Cause.USER_INPUT);

        // prevent reassigning the module's displayed scene
        this.sceneLocker = (observable) -> {
            // Once installed, any change of the scene throws, so the scene the stage holds at
            // construction stays until dispose() removes this listener.
            throw new RuntimeException("do not change a module stage's scene!");
        };
        this.sceneProperty().addListener(sceneLocker);
    }

    private void removeListeners() {
        Activation.getInstance().removeListener(licenseListener);
        this.state.fire(stateListener);
        this.sceneProperty().removeListener(sceneLocker);
    }

    // Title Methods ---------------------------------------------------------------------------------------------------

    private void updateTitle() {
        // The pseudo-class is on while input is locked, letting style sheets mark a disabled
        // window.
        this.getContentPane().pseudoClassStateChanged(PseudoClass.getPseudoClass("state"), !state.isEnabled());
        this.setTitle(this.buildTitle());
    }

    protected String buildTitle() {

        final StringBuffer title = new StringBuffer();
        final Activation type = Activation.getInstance();

        title.append(BuildInfo.getShortProductName() + " " + moduleName);
        // An unlicensed copy gets the evaluation text; a licence without expiration adds nothing
        // after the module name.
        if (type.isUnlicensed()) {
            title.append(CommonMessages.moduleStageEvaluationEditionText$);
        } else if (type.hasExpiration()) {
            // Whole days remaining, using milliseconds per day: 2.5 days left is 216000000 ms,
            // giving 2 and the plural text with the number; exactly 1 uses the singular text with
            // no number.
            final int daysLeft
                = (int) Math.floor((type.getExpiration() - System.currentTimeMillis()) / 86400000L);
            String license = null;
            if (daysLeft == 1) {
                license = CommonMessages.singular(CommonMessages.moduleStageExpiryDaysLeftText$);
            } else {
                license = CommonMessages.printf(CommonMessages.plural(CommonMessages.moduleStageExpiryDaysLeftText$), daysLeft);
            }
            title.append(license);
        }
        return title.toString();
    }
}
