/*
 * Collects text, image, tooltip, key combination and one event handler through chained setters
 * that each return the same builder, then create or build makes a new Action and copies the
 * collected values into it. Convenience methods turn strings into values: an image path into a
 * loaded image, tooltip text into a wrapping tooltip, and shortcut text into a key combination.
 * Shortcut text joined with " | " gives a combination that matches any of several key strokes but
 * shows only the first. Builders come only from the static builder method, and each create call
 * makes a fresh Action.
 */
package bratenia.ccma.ui.action;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.utils.StringUtils2;

import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.util.Builder;

/**
 * A convenience Builder from which {@link Action} instances may be created.
 * Supports the fluent builder style.
 * 
 */
public final class ActionBuilder implements Builder<Action> {

    /**
     * Hands the primary's modifier states to the superclass, so the combination reports the
     * primary's shift, control, alt, meta and shortcut states, while matching also accepts the
     * alternatives.
     */
    private class CombinedKeyCombination extends KeyCombination {
                
        private final KeyCombination primary;
        /**
         * A set, so a repeated alternative is kept once and equality ignores the order the
         * alternatives were given in.
         */
        private final Set<KeyCombination> alternatives = new HashSet<>();

        private CombinedKeyCombination(final KeyCombination defaultCombination,
                final KeyCombination... alternativeCombinations) {
            super(defaultCombination.getShift(),
                  defaultCombination.getControl(),
                  defaultCombination.getAlt(),
                  defaultCombination.getMeta(),
                  defaultCombination.getShortcut());          
            primary = defaultCombination;          
            // A null varargs array is allowed and leaves the combination with no alternatives.
            if (alternativeCombinations != null) {
                alternatives.addAll(Arrays.asList(alternativeCombinations));
            }
        }

        @Override
        public boolean match(final KeyEvent event) {
            boolean alternativeMatches = false;
            for (final KeyCombination ks : alternatives) {
                if (ks.match(event)) {
                    alternativeMatches = true;
                    break;
                }
            }
            // For "Shortcut+S | F2", pressing F2 fails the primary but matches the alternative, so
            // the accelerator still fires.
            return primary.match(event) || alternativeMatches;
        }

        @Override
        public String getDisplayText() {
            // Use default key combo for display only.
            return primary.getDisplayText();
        }

        @Override
        public String toString() {
            // Use default key combo.
            return primary.toString();
        }
        
        @Override
        public String getName() {
            // Follows the default, since it is the exposed (displayable) instance.
            return primary.getName();
        }
        
        @Override
        public int hashCode() {
            // Summing the hashes makes the result independent of set iteration order, matching
            // equals, which compares the primary and the alternative set.
            int alternatesHash = 0;
            for (final KeyCombination ks : alternatives) {
                alternatesHash += ks.hashCode();
            }
            return primary.hashCode() + alternatesHash;
        }
        
        @Override
        @SuppressWarnings("SimplifiableIfStatement")
        public boolean equals(final Object o) {
            if (o instanceof CombinedKeyCombination) {
                final CombinedKeyCombination kc = (CombinedKeyCombination) o;
                if (!this.primary.equals(kc.primary)) {
                    return false;
                }
                return this.alternatives.equals(kc.alternatives);
            }
            return false;
        }
        
    }
    
    private String text = null;
    private Image graphic = null;
    private Tooltip tooltip = null;
    private KeyCombination accelerator = null;
    private boolean disabled = false;
    private EventHandler<ActionEvent> handler = null;
    private MenuItem menuItem = null;
    private Button button = null;

    private ActionBuilder() {}
   
    public ActionBuilder text(final String text) {
        this.text = text;
        return this;
    }
    
    public ActionBuilder graphic(final Image graphic) {
        this.graphic = graphic;
        return this;
    }

    public ActionBuilder graphicFromPath(final String imagePath) {
        Image image = ImageUtils.missingImage;
        // A blank path yields the placeholder ImageUtils.missingImage instead of no graphic;
        // otherwise the image is loaded from the path.
        if (!StringUtils2.isBlank(imagePath)) {
            image = ImageUtils.loadImage(imagePath);
        }
        return this.graphic(image);
    }

    public ActionBuilder tooltip(final Tooltip tooltip) {
        this.tooltip = tooltip;
        return this;
    }
    
    public ActionBuilder tooltipText(final String text) {
        WrappingTooltip tooltip = null;
        // Blank text leaves the tooltip null, clearing any tooltip set earlier on this builder.
        if (!StringUtils2.isBlank(text)) {
            tooltip = new WrappingTooltip(text);
        }
        return this.tooltip(tooltip);
    }
    
    public ActionBuilder accelerator(final KeyCombination accelerator) {
        this.accelerator = accelerator;
        return this;
    }
       
    public ActionBuilder acceleratorFromText(final String shortcut) {
        KeyCombination accelerator = null;
        if (!StringUtils2.isBlank(shortcut)) {
            // The separator needs a space on each side; "Ctrl+A|F2" skips this branch and goes to
            // valueOf as a single string.
            if (shortcut.contains(" | ")) {
                // Copied into a LinkedList because the split list cannot be modified, and the
                // first entry is removed below.
                final List<String> shortcuts = 
                    new LinkedList<>(Splitter.on(" | ").splitToList(shortcut));
                // For "Shortcut+S | F2 | Ctrl+Alt+S", the first part becomes the primary and the
                // other two are parsed into the alternatives.
                final KeyCombination defaultCombination = KeyCombination.valueOf(shortcuts.remove(0));
                final Set<KeyCombination> alternatives = shortcuts.stream()
                    .map(KeyCombination::valueOf)
                    .collect(Collectors.toSet());
                accelerator = new CombinedKeyCombination(defaultCombination, 
                    alternatives.toArray(new KeyCombination[0]));
            }
            else {
                accelerator = KeyCombination.valueOf(shortcut);
            }
        }
        // Blank shortcut text leaves the accelerator null, clearing any earlier one.
        return this.accelerator(accelerator);
    }

    public ActionBuilder onAction(final EventHandler<ActionEvent> handler) {
        this.handler = handler;
        return this;
    }
    
    // Bottom of the fluent builder section
    
    public Action create() {
        // No targets are bound yet, so the setters below only store values; binding a control
        // afterwards pushes every stored value to it at once.
        Action action = new Action();
        action.setText(text);
        action.setGraphic(graphic);
        action.setTooltip(tooltip);
        action.setAccelerator(accelerator);
        // Disabled is never changed by this builder, so actions start enabled and bound
        // controls start enabled.
        action.setDisabled(disabled);
        if (menuItem != null) {
            action.bindMenuItem(menuItem);
        }
        if (button != null) {
            action.bindButton(button);
        }
        // This is based on dispatch of events fired from the Action itself (fire method).
        if (handler != null) {
            // Added at the end of the handler list, after any handlers registered earlier.
            action.addActionHandler(handler);
        }
        return action;
    }

    public final static ActionBuilder builder() {
        return new ActionBuilder();
    }
    
    @Override
    public Action build() {
        return create();
    }

}
