package bratenia.ccma.ui.action;

import bratenia.utils.fxthread.ListenerRegistry;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

/**
 * An Action represents some job in a GUI which can be linked to an
 * event source such as a MenuItem or a Button.
 */
public class Action {
		
    private final StringProperty text = new SimpleStringProperty();
    
    private final ObjectProperty<Image> graphic = new SimpleObjectProperty<>();
    
    private final ObjectProperty<Tooltip> tooltip = new SimpleObjectProperty<>();
    
    private final ObjectProperty<KeyCombination> accelerator = new SimpleObjectProperty<>();
    
    private final BooleanProperty disabled = new SimpleBooleanProperty(false);
        
    private final ListenerRegistry<EventHandler<ActionEvent>> handlers = 
        new ListenerRegistry<>();
      
    
    protected Map<Object, Boolean> targets = null;
    
    private EventHandler<ActionEvent> actionHandler;
    
    
	public Action() {
        initBindings();
	}
	
	/**
	 * Configure event handling internals.
	 */
	private void initBindings() {
	    
	    // An event handler which validates and sets the originating action
	    actionHandler = (ActionEvent event2) -> {
            // The copy names this Action as source so handlers see the Action, not the control,
            // while keeping the original target.
            final ActionEvent directedEvent = event2.copyFor(Action.this, event2.getTarget());          
            fireEvent(directedEvent);		    
            // Consuming the copy does not consume the original, so consumption is carried back to
            // the control's event by hand.
            if (directedEvent.isConsumed()) {
                event2.consume();
            }
	    };

        // bind displayable content
        text.addListener((ov, oldValue, newValue) -> {
            // Targets stay null until the first bind and again after dispose, so each listener
            // must check before pushing changes to controls.
            if (targets != null) {
                for (Object target : targets.keySet()) { 
                    updateText(target);
                }
            }
        });
        graphic.addListener((ov, oldValue, newValue) -> {
            if (targets != null) {
                for (Object target : targets.keySet()) { 
                    updateGraphic(target);
                }
            }
        });
        accelerator.addListener((ov, oldValue, newValue) -> {
            if (targets != null) {
                for (Object target : targets.keySet()) { 
                    updateAccelerator(target);
                }
            }
        });
        tooltip.addListener((ov, oldValue, newValue) -> {
            if (targets != null) {
                for (Object target : targets.keySet()) { 
                    updateTooltip(target);
                }
            }
        });        
        disabled.addListener((ov, oldValue, newValue) -> {
            if (targets != null) {
                for (Object target : targets.keySet()) { 
                    updateDisabled(target);
                }
            }
        }); 
	}
    
    private void onDispose() {
    }
    
	/**
	 * Dispose this Action.
	 */
	public void dispose() {
		onDispose();
		handlers.clear();
		if (targets != null) {
		    // Iterates a copy because unbindTarget removes entries from targets, and removing
		    // while iterating the live key set would fail.
		    final Set<Object> copy = Sets.newHashSet(targets.keySet());
		    for (Object target : copy) { 
		        unbindTarget(target);
		    }
		}
		// After dispose the action can still be bound again, since bindTarget recreates the map
		// when it is null.
		targets = null;
	}
	
	/**
     * {@link #text} property accessor
     * 
     * @return {@link #text} property value
     */
    public final String getText() {
        return text.get();
    }
    
    /**
     * {@link #text} property mutator
     *
     * @param text the value to assign to {@link #text}
     */
    public final void setText(String text) {
        this.text.set(text);
    }
    
    /**
     * {@link #graphic} property accessor
     * 
     * @return {@link #graphic} property value
     */
    public final Image getGraphic() {
        return graphic.get();
    }
    
    /**
     * {@link #graphic} property mutator
     *
     * @param graphic the value to assign to {@link #graphic}
     */
    public final void setGraphic(Image graphic) {
        this.graphic.set(graphic);
    }
    
    /**
     * {@link #tooltip} property accessor
     * 
     * @return {@link #tooltip} property value
     */
    public final Tooltip getTooltip() {
        return tooltip.get();
    }
    
    /**
     * {@link #tooltip} property mutator
     *
     * @param tooltip the value to assign to {@link #tooltip}
     */
    public final void setTooltip(Tooltip tooltip) {
        this.tooltip.set(tooltip);
    }
    
    /**
     * {@link #accelerator} property accessor
     * 
     * @return {@link #accelerator} property value
     */
    public final KeyCombination getAccelerator() {
        return accelerator.get();
    }
    
    /**
     * {@link #accelerator} property mutator
     *
     * @param combination the value to assign to {@link #accelerator}
     */
    public final void setAccelerator(KeyCombination combination) {
        this.accelerator.set(combination);
    }
          
    /**
     * {@link #disabled} property accessor
     * 
     * @return {@link #disabled} property
     */
    public final BooleanProperty disabledProperty() {
        return disabled; 
    }
    
    /**
     * {@link #disabled} property accessor
     * 
     * @return {@link #disabled} property value
     */
    public final boolean isDisabled() {
        return disabled.get(); 
    }
    
    /**
     * {@link #disabled} property mutator
     * 
     * @param disabled the value to assign to {@link #disabled}
     */
    public final void setDisabled(boolean disabled) {
        this.disabled.set(disabled); 
    }

    /**
     * {@link #disabled} property mutator
     * 
     * @param enabled the inverse value to assign to {@link #disabled}
     */
    public final void setEnabled(boolean enabled) {
        this.disabled.set(!enabled); 
    }
  
    /**
     * Register an EventHandler to receive ActionEvents synthesized when
     * {@link #fire()} is invoked.
     * 
     * @param handler {@link EventHandler} to receive events
     * @see {@link #fire()}
     */
    public final void addActionHandler(EventHandler<ActionEvent> handler) {
    	addActionHandler(false, handler);
    }

    /**
     * Register an EventHandler to receive ActionEvents synthesized when
     * {@link #fire()} is invoked.
     * 
     * @param first if true, will register this action to be delivered first 
     * before any of the other handlers already registered
     * @param handler {@link EventHandler} to receive events
     * @see {@link #fire()}
     */
    public final void addActionHandler(boolean first, EventHandler<ActionEvent> handler) {
    	// With first set to true, this handler runs before those already registered, and so it
    	// sees each event earliest.
    	handlers.addListener(first, handler);
    }

    /**
     * Unregister an EventHandler previously registered to receive ActionEvents.
     * 
     * @param handler {@link EventHandler} to stop receiving events
     * @see {@link #fire()}
     */
    public final void removeActionHandler(EventHandler<ActionEvent> handler) {
        handlers.removeListener(handler);
    }

    /**
     * Synthesize and dispatch an {@link ActionEvent} to all registered action handlers.
     */
    public final void fire() {
    	// Fired events carry no target; events relayed from a control keep the control's target
    	// instead.
    	fireEvent(new ActionEvent(this, null));
    }

    /**
     * Runs through all list event handlers, calling each with the 
     * given ActionEvent.
     * 
     * @param event {@link ActionEvent} to fire
     * @see {@link #fire()}
     */
    private final void fireEvent(ActionEvent event) {
        Preconditions.checkNotNull(event);
        // Handlers run in registry order on the calling thread, and a handler that throws stops
        // the rest from running.
        handlers.fireAll(handler -> {
            handler.handle(event);
        });        
    }

    /**
     * Bind this action to a {@link MenuItem}. 
     * updates to the action will be reflected by this component as long as it is live.
     * 
     * @param menuItem the menu item to attach an action
     */
    public final void bindMenuItem(MenuItem menuItem) {
        bindTarget(menuItem);
    }

    /**
     * Bind this action to a {@link Button}. 
     * updates to the action will be reflected by this component as long as it is live.
     * 
     * @param button the button to attach an action
     */    
    public final void bindButton(Button button) {
        bindTarget(button);
    }
	
    private final void bindTarget(Object obj) {
        // Only MenuItem and Button are accepted; anything else, including null, throws
        // IllegalArgumentException.
        Preconditions.checkArgument(obj instanceof MenuItem || obj instanceof Button);
        if (targets == null) {
            // Weak keys let a control that is no longer referenced elsewhere drop out without an
            // explicit unbind, and the action keeps no strong reference to it.
            targets = new WeakHashMap<>(2);
        }
        // Binding the same control twice is a no-op, which keeps actionHandler from being added
        // twice and firing twice per click.
        if (!targets.containsKey(obj)) {
            // Catalog the target. Will receive notifications and events.
            // Will need our own watchdog mechanism if the table is not weakly keyed.
            targets.put(obj, Boolean.TRUE);
        }
        else {
            // Not reattaching to its originating target...
            return;
        }
        // Pushes current state at once, since the property listeners only react to later changes.
        updateText(obj);
        updateGraphic(obj);
        updateAccelerator(obj);
        updateTooltip(obj);
        updateDisabled(obj);
 
        // Delegate actions and listeners...
        if (obj instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) obj;
            menuItem.addEventHandler(ActionEvent.ACTION, actionHandler);
        }
        else if (obj instanceof Button){
            Button button = (Button) obj;
            button.addEventHandler(ActionEvent.ACTION, actionHandler);
        }
    }

    /**
     * Does nothing for null, for an unbound control, or after dispose. The event handler is
     * removed only if the control was really bound.
     */
    public final void unbindTarget(Object obj) {
    	if ( (obj != null) && (targets != null) && targets.remove(obj) != null) {
            if (obj instanceof MenuItem) {
                MenuItem menuItem = (MenuItem) obj;
                menuItem.removeEventHandler(ActionEvent.ACTION, actionHandler);
            }
            else if (obj instanceof Button){
                Button button = (Button) obj;
                button.removeEventHandler(ActionEvent.ACTION, actionHandler);
            }
    	}
    }

    /**
     * Updates the given target with the current text value.
     */
    private void updateText(Object obj) {
        if (obj instanceof MenuItem) {
            MenuItem menuitem = (MenuItem) obj;
            menuitem.setText(getText());
        }
        else if (obj instanceof Button){
            Button button = (Button) obj;
            button.setText(getText());
        }
    }

    /**
     * Updates the given target with the current graphic value.
     */
    private void updateGraphic(Object obj) {
        ImageView icon = null;
        Image image = getGraphic();
        if (image != null) {
            // Each call makes a new ImageView, because one node cannot be the graphic of two
            // controls at once.
            icon = new ImageView(getGraphic());
        }
        // Radio and check menu items keep their own graphic, which shows their selection state.
        if (!(obj instanceof RadioMenuItem) && !(obj instanceof CheckMenuItem)) {
            // Radio and check menu items are left untouched.
            if (obj instanceof MenuItem) {
                MenuItem menuitem = (MenuItem) obj;
                // An existing ImageView is reused with the new image. A null image clears the
                // graphic.
                if (menuitem.getGraphic() != null && icon != null) {
                    if (menuitem.getGraphic() instanceof ImageView) {
                        ((ImageView) menuitem.getGraphic()).setImage(image);
                    }
                    else {
                        menuitem.setGraphic(icon);                        
                    }
                }
                else {
                    menuitem.setGraphic(icon);
                }
            }
            else if (obj instanceof Button){
                Button button = (Button) obj;
                if (button.getGraphic() != null && icon != null) {
                    if (button.getGraphic() instanceof ImageView) {
                        ((ImageView) button.getGraphic()).setImage(image);
                    }
                    else {
                        button.setGraphic(icon);
                    }
                }
                else {
                    button.setGraphic(icon);
                }
            }
        }
    }

    /**
     * Updates the given target with the current accelerator value.
     */
    private void updateAccelerator(Object obj) {
        if (obj instanceof MenuItem) {
            MenuItem menuitem = (MenuItem) obj;
            menuitem.setAccelerator(getAccelerator());
        }
        else if (obj instanceof Button){
        }
    }

    /**
     * Updates the given target with the current tooltip value.
     */
    private void updateTooltip(Object obj) {
        // Tooltips not supported for menu items.
        if (!(obj instanceof MenuItem)) {
            if (obj instanceof Button){
                Button button = (Button) obj;
                button.setTooltip(getTooltip());
            }
        }
    }

    /**
     * Updates the given target's disabled state from this action's disabled state.
     */
    private void updateDisabled(Object obj) {
        if (obj instanceof MenuItem) {
            MenuItem menuitem = (MenuItem) obj;
            menuitem.setDisable(this.isDisabled());
        }
        else if (obj instanceof Button){
            Button button = (Button) obj;
            button.setDisable(this.isDisabled());
        }
    }
    
    /*
     * Overrides
     */
    
    @Override
    public String toString() {   
        return "[ACTION: '" + getText() + "']";
    }
}
