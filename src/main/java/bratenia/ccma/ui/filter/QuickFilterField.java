package bratenia.ccma.ui.filter;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.controls.handlers.KeyHandler;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.utils.OperatingSystem;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Extending ItemSource this field will provide some common behaviour for an intended filter input field.
 * 
 */
public abstract class QuickFilterField extends ItemSource<BaseCompound>
{
    /**
     * Handler that moves the focus to this field when the hot key is pressed.
     */
    private KeyHandler focusHotKeyHandler;

    protected QuickFilterField()
    {
        setPromptText(CommonMessages.printf(CommonMessages.pluralize(CommonMessages.compoundQuickFilterFieldText$, OperatingSystem.isMac())));

        installFocusShortcut();
    }

    @Override
    public void dispose()
    {
        // The key filter lives on the scene root, so it must be removed here or the root keeps a
        // reference to this field.
        removeFocusShortcut();
        super.dispose();
    }

    /*
     * Installs a hot key on the scene root that focuses the quick filter field.
     */
    private void installFocusShortcut()
    {
        // First set up the event filter.
        focusHotKeyHandler = e ->
        {
            // When the field already has focus, the key is not consumed and goes on as usual.
            if (!isFocused() && KeyCombination.valueOf(CommonMessages.compoundQuickFilterFocusHotKey$).match(e))
            {
                requestFocus();
                e.consume();
            }
        };

        // Next we can only install the filter when the field have been added to the scene.
        sceneProperty().addListener(new ChangeListener<Scene>()
        {
            public void sceneChanged(final ObservableValue<? extends Scene> observable, final Scene oldScene, final Scene newScene)
            {
                if ((newScene != null) && (newScene.getRoot() != null))
                {
                    // This is a one-time install on the first scene that has a root, after which
                    // the listener removes itself; moving to another scene later does not move the
                    // handler.
                    getScene().getRoot().addEventFilter(KeyEvent.KEY_PRESSED, focusHotKeyHandler);
                    sceneProperty().removeListener(this);
                }
            }

            @Override
            public void changed(final ObservableValue<? extends Scene> observable, final Scene oldValue, final Scene newValue)
            {
                sceneChanged(observable, oldValue, newValue);
            }
        });

    }

    /**
     * Remove the focus handler.
     */
    private void removeFocusShortcut()
    {
        // If the field has already left its scene, the handler cannot be reached from here and
        // stays on the old root.
        if (getScene() != null)
        {
            getScene().getRoot().removeEventFilter(KeyEvent.KEY_PRESSED, focusHotKeyHandler);
        }
    }
}
