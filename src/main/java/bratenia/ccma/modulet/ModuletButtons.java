/*
 * Side panel with OK and Cancel buttons shared by modulets. It holds the owning modulet through a
 * weak reference, disables itself whenever the overlay tab reports user input off, and shows a
 * helper text naming both buttons. OK logs acceptance and closes the modulet; Cancel runs the
 * cancel hook and closes it. releasePanel removes the input listener and both button actions.
 */
package bratenia.ccma.modulet;

import bratenia.ccma.module.ModuleState;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.processor.sidepanel.PanelBase;
import bratenia.utils.OperatingSystem;

import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import javafx.event.ActionEvent;

public abstract class ModuletButtons<M> extends PanelBase
{
    public ModuletButtons (final Modulet<M> owner)
    {
        // owner is stored before bindListeners runs, because that method reaches the overlay tab
        // through getModulet.
        Preconditions.checkNotNull(owner);
        this.owner = new WeakReference<Modulet<M>>(owner);
        initButtons();
        bindListeners();
    }

    @Override
    public void releasePanel ()
    {
        unbindListeners();
        super.releasePanel();
    }

    /**
     * The modulet that owns this panel.
     */
    public Modulet<M> getModulet ()
    {
        return owner.get();
    }

    /**
     * Default rule: a model is valid when it is non-null and not equal to the modulet's initial
     * model; subclasses can narrow it.
     */
    protected boolean isValidModel (M model)
    {
        return model != null && !model.equals(getModulet().getInitialModel());
    }

    /**
     * Weak, so the panel by itself does not keep a modulet reachable; getModulet returns null once
     * the modulet has been collected.
     */
    private WeakReference<Modulet<M>> owner;

    private void bindListeners ()
    {
        final OverlayLinesTab overlay = getModulet().getApp().getOverlayLinesTab();
        userInputListener = state -> {
            // Called on USER_INPUT state changes; it copies isInputEnabled onto the whole panel.
            setDisable(!overlay.isInputEnabled());
        };
        overlay.addStateListener(userInputListener, ModuleState.Cause.USER_INPUT);

        okButton.setOnAction((ActionEvent event) -> {
             // Accept logs first and then closes; cancel runs onCancel first and then closes.
             // closeModulet still reverts to the undo mark in both cases.
             getModulet().logAccepted((String) null);
             Modulet<M> modulet = owner.get();
             modulet.closeModulet();
        });

        cancelButton.setOnAction((ActionEvent event) -> {
             Modulet<M> modulet = owner.get();
             modulet.onCancel();
             modulet.closeModulet();
        });
    }

    private void unbindListeners ()
    {
        getModulet().getApp().getOverlayLinesTab().removeStateListener(userInputListener);
        okButton.setOnAction(null);
        cancelButton.setOnAction(null);
    }

    final private MnemonicButton okButton = new MnemonicButton();
    final private MnemonicButton cancelButton = new MnemonicButton();

    private StateListener userInputListener;

    protected MnemonicButton getOkButton ()
    {
        return okButton;
    }

    protected void showHelperText ()
    {
        // mnemonic markers are removed from the button labels
        String trimmed = Messages.printf(Messages.effectTabHelperText$,
                Messages.effectTabOKButtonText$, Messages.effectTabCancelButtonText$)
            .replace("_", "");
        getStatusBar().showMessage(trimmed, MessageLevel.INFO);
    }

    private void initButtons ()
    {
        okButton.setText(Messages.effectTabOKButtonText$);
        okButton.setMnemonicParsing(true);
        // In JavaFX the default button fires on Enter and the cancel button fires on Escape.
        okButton.setDefaultButton(true);
        cancelButton.setText(Messages.effectTabCancelButtonText$);
        cancelButton.setMnemonicParsing(true);
        cancelButton.setCancelButton(true);
        // On macOS Cancel is added before OK; on other systems OK comes first.
        if (OperatingSystem.isMac()) {
            addSideControl(cancelButton);
            addSideControl(okButton);
        } else {
            addSideControl(okButton);
            addSideControl(cancelButton);
        }
        showHelperText();
    }

} // ModuletButtons
