/*
 * Shows one clickable tile per preference mode in a horizontal strip and keeps the tiles' look in
 * step with the shared settings. The constructor builds the tiles, subscribes to the settings'
 * MODE and OK_BLOCKED events, then styles every tile once. Each such event and each hover change
 * re-runs the same restyle over all tiles. Pressing a tile queues a mode switch unless OK is
 * blocked, and the owner must call detach to drop the subscription.
 */
package bratenia.ccma.prefman;

import bratenia.ccma.notify.StateListener;
import bratenia.ccma.prefman.model.PreferenceManager;
import bratenia.ccma.prefman.actions.tasks.SwitchModeTask;
import bratenia.ccma.ui.input.UiScale;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The Class ModeToolbar.
 */
class ModeToolbar extends HBox {

    /** The highlight effect. */
    private final ColorAdjust highlightEffect = new ColorAdjust(0, 0, 0.25, 0.10);

    /** The pref man. */
    private final PreferencesManager prefMan;

    /** The state listener. */
    private StateListener stateListener;

    /**
     * Instantiates a new mode toolbar.
     * 
     * @param prefMan the pref man
     * @param modes the modes
     */
    ModeToolbar(PreferencesManager prefMan, EnumSet<PrefMode> modes) {
        // The HBox spacing puts a scaled quarter-unit gap between tiles.
        super(UiScale.scale(0.25));
        Preconditions.checkNotNull(prefMan);
        // Both arguments are required: a null manager or an empty mode set fails here, before any
        // listener is registered.
        Preconditions.checkArgument(!modes.isEmpty());

        this.prefMan = prefMan;

        setPadding(new Insets(0, UiScale.scale(0.50), 0, UiScale.scale(0.5)));
        setStyle("-fx-background-color: white;-fx-border-width: 0px 0px 1px 0px;-fx-border-color: derive(-fx-box-border, 20.0%);");

        // An EnumSet iterates in enum declaration order, so tiles appear in PrefMode order
        // whatever order the caller built the set in.
        for (PrefMode mode : modes) {
            getChildren().add(new ModeButton(mode));
        }
        // Registration comes first, and the explicit restyle after it gives the tiles their
        // initial look, since no event has fired yet.
        attach();
        updateButtons();
    }

    /**
     * Detach.
     */
    void detach() {
        unregisterStateListener();
    }

    /**
     * Attach.
     */
    private void attach() {
        PreferenceManager settings = prefMan.getSettings();
        // The event argument is ignored; any subscribed event restyles every tile.
        stateListener = o -> updateButtons();
        settings.addListener(stateListener, PreferenceManager.ManagerEvent.MODE, PreferenceManager.ManagerEvent.OK_BLOCKED);
    }

    /**
     * Unregister state listener.
     */
    private void unregisterStateListener() {
        PreferenceManager settings = prefMan.getSettings();
        settings.removeListener(stateListener);
    }

    /**
     * Update buttons.
     */
    private void updateButtons() {
        PreferenceManager settings = prefMan.getSettings();
        PrefMode selected = settings.getMode();

        for (Node n : getChildren()) {
            // Every child was added by the constructor as a ModeButton, so this cast holds only
            // while nothing else is added to this box. The selected tile is always highlighted and
            // its disabled state is left as it is.
            if (((ModeButton)n).mode == selected) {
                n.setStyle("-fx-text-fill: -fx-light-text-color;-fx-background-color: -fx-accent;");
                n.setEffect(highlightEffect);
            } else {
                // Only unselected tiles follow the OK-blocked flag, so while OK is blocked the
                // other modes cannot be picked.
                n.setDisable(settings.isOkBlocked());
                // A hovered unselected tile gets the accent blend and the highlight effect; the
                // others go plain white with no effect.
                String color = n.isHover() ? "-fx-accent, rgba(255,255,255,0.9)" : "white";
                n.setStyle("-fx-text-fill: -fx-dark-text-color;" + String.format("-fx-background-color: %s;", color));
                n.setEffect(n.isHover() ? highlightEffect : null);
            }
        }
    }

    /**
     * The Class ModeButton.
     */
    private class ModeButton extends VBox {

        /** The mode. */
        private final PrefMode mode;

        /**
         * Instantiates a new mode button.
         * 
         * @param mode the mode
         */
        public ModeButton(PrefMode mode) {
            Preconditions.checkNotNull(mode);
            this.mode = mode;

            setAlignment(Pos.CENTER);

            Label txt = new Label(mode.getDisplayName());
            txt.setStyle("-fx-text-fill: inherit;");

            ImageView view = new ImageView(mode.getIcon());
            // Disabling a tile dims and desaturates its icon, and re-enabling restores full
            // opacity with no effect.
            disableProperty().addListener(o -> {
                view.setOpacity(isDisabled() ? 0.5 : 1.0);
                view.setEffect(isDisabled() ? new ColorAdjust(0, -0.5, 0, -0.2) : null);
            });

            getChildren().addAll(view, txt);
            setPadding(new Insets(UiScale.scale(0.50), UiScale.scale(0.75), UiScale.scale(0.50), UiScale.scale(0.75)));

            // Hover styling lives in updateButtons, so a hover change on one tile restyles the
            // whole row.
            hoverProperty().addListener(o -> {
                // Use updateButtons to handle the state reset
                updateButtons();
            });

            setOnMousePressed(e -> {
                // The blocked check is repeated here because the selected tile is never disabled;
                // pressing it queues a switch to the mode that is already active.
                if (!prefMan.getSettings().isOkBlocked()) {
                    prefMan.execute(new SwitchModeTask(prefMan, mode));
                }
            });
        }
    }
}
