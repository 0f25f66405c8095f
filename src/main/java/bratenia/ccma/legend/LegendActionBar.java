/*
 * Keeps a right-aligned row of buttons in step with an observable list of actions. Whenever the
 * list changes, the updater walks it in order and, for each action, reuses the button already
 * showing it (found by identity in findButton) or builds a new one. It then replaces the children
 * with that sequence and detaches the action from every button that dropped out. The children must
 * only ever be these buttons, since findButton rejects anything else.
 */
package bratenia.ccma.legend;

import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.fxthread.Callback2;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.layout.HBox;

public final class LegendActionBar extends HBox
{
    private final ObservableList<Action> buttons = FXCollections.observableArrayList();

    public LegendActionBar()
    {
        super(UiScale.scale(0.25));
        
        setAlignment(Pos.CENTER_RIGHT);

        final Callback2 updater = new Callback2() {
            @Override
            public void call() {
                final List<Node> recreated = new ArrayList<>();
                for ( Action button : buttons ) {
                    final ActionButton ab = findButton( button );
                    recreated.add( ab == null ? new ActionButton( button ) : ab );
                }
                // Computed before setAll, so it still holds the old children; only buttons missing
                // from the new sequence are detached.
                final Set<Node> unused = new HashSet<>(getChildren());
                unused.removeAll(recreated);
                getChildren().setAll( recreated );
                for ( Node node : unused ) {
                    ((ActionButton)node).stripUnderscores();
                }
            }
        };
        
        // Any change to the list, including a sort or a single replacement, rebuilds the whole row
        // through the updater.
        buttons.addListener( ( Observable o ) -> { updater.invoke(); } );
        
    }
    
    @Override
    protected double computePrefHeight( double arg0 )
    {
        final double h = super.computePrefHeight( arg0 );
        // An empty bar has a preferred height of 0, so it falls back to 27 times UiScale.SCALE (54
        // at a scale of 2) and keeps its height when no buttons are shown.
        return h == 0 ? 27 * UiScale.SCALE : h;
    }

    public final ObservableList<Action> getButtons()
    {
        return buttons;
    }

    private ActionButton findButton( Action item )
    {
        checkNotNull( item );
        ActionButton found = null;
        for ( Node child : getChildren() ) {
            if ( child instanceof ActionButton ) {
                final ActionButton button = (ActionButton)child;
                if ( button.item == item ) {
                    found = button;
                    break;
                }
            } else {
                // Anything other than an ActionButton among the children breaks the rule that the
                // updater relies on.
                throw new IllegalStateException();
            }
        }
        return found;
    }
    
    private class ActionButton extends MnemonicButton
    {
        private final Action item;
        
        private ActionButton( Action item )
        {
            super( item );
            checkNotNull( item );
            this.item = item;
            // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the button never shrinks
            // below its preferred width.
            this.setMinWidth( Double.NEGATIVE_INFINITY );
            getStyleClass().addAll( "legend-action-button", "icon-button" );
            final Effect dim = ImageUtils.createDimEffect();
            // The graphic is dimmed only while hovered, and each button has its own effect
            // instance; the button needs a graphic, or the first hover throws.
            hoverProperty().addListener( (ChangeListener)(v, o, n) -> { this.getGraphic().setEffect( (Boolean)n ? dim : null ); } );
        }

        private void stripUnderscores() {
            // Detach the action from this button
            item.unbindTarget(this);
        }
    }
}
