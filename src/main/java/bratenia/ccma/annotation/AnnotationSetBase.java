package bratenia.ccma.annotation;

import bratenia.ccma.compound.Compound;
import bratenia.utils.fxthread.ActivityTracker;
import bratenia.utils.fxthread.ListenerRegistry;

public abstract class AnnotationSetBase {
    /** Tracks the reasons that keep these annotations active and notifies listeners when the active state changes */
    private ActivityTracker listener = new ActivityTracker(){
        // Fires only when the active state flips, passing the new state to listeners as onBatch.
        @Override public void onActiveChanged(boolean hasActive){
            AnnotationSetBase.this.getListeners().fireAll(pl -> pl.onBatch(hasActive));
        }
    };
    
    /** Optional label that (may) appear in various debugging stack traces */
    private String label = "";
    
    /** Constructor for this annotation profile */
    protected AnnotationSetBase(){}
    
    /** Returns true if any reason is currently active */
    public final boolean isEnabled(){
        return this.listener.isActive();
    }
    
    /** Sets the enabled value based on a string value (describing an event), and a boolean status
     * 
     * @param s1 a String representation of the event which has an impact; essentially a "reason".
     * @param enabled a boolean indicating whether or not this object should be enabled.
     */
    public final void setEnabledFor(String s1, boolean enabled){
        // Enabled while at least one reason is present; adding and removing the same reason are
        // paired.
        if(enabled){
            this.listener.addReason(s1);
        } else {
            this.listener.removeReason(s1);
        }
    }
    
    /** Returns the optional label that (may) appear in various debugging stack traces */
    public String getLabel(){
        return this.label;
    }
    
    /** Sets the optional label that appears in various debugging stack traces 
     * 
     * @param label a String containing a potentially helpful label for debugging purposes
     */
    public void setLabel(String label){
        this.label = label;
    }
    
    /** Method to be overridden to trigger an extended event on compound state change */
    protected abstract void onAnnotationChanged(Compound compound);
    
    /** Returns the set of ProfileListeners monitoring these value annotations */
    protected abstract ListenerRegistry<ProfileListener> getListeners();
}
