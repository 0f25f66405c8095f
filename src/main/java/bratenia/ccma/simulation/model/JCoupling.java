/*
 * Holds one coupling between two spin definitions of a subsystem. The public setters fill it from
 * text, and isValid checks it; the subsystem's own check calls isValid before the values are read.
 */
package bratenia.ccma.simulation.model;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class JCoupling {
    /**
     * Each field starts at a sentinel (-1, -1, -999.0) that isValid treats as unset, and a parsed
     * value equal to its sentinel also counts as unset.
     */
    private int lowSpinDefinitionID = -1;
    private int highSpinDefinitionID = -1;
    private double couplingHz = -999.0;
        
    int getLowSpinDefinitionID() { return this.lowSpinDefinitionID; }
    public void setLowSpinDefinitionID(final String s) { this.lowSpinDefinitionID = Integer.parseInt(s); } 
    
    int getHighSpinDefinitionID() { return this.highSpinDefinitionID; }
    public void setHighSpinDefinitionID(final String s) { this.highSpinDefinitionID = Integer.parseInt(s); } 
        
    double getCouplingHz() { return this.couplingHz; }    
    public void setCouplingHz(final String s) { this.couplingHz = Double.parseDouble(s); }
    
    boolean isValid() {
        boolean ok = true;
        if(this.lowSpinDefinitionID == -1) { ok = false; Log.logObject(" * invalid jcoupling lowSpinDef"); }
        if(this.highSpinDefinitionID == -1) { ok = false; Log.logObject(" * invalid jcoupling highSpinDef"); }
        if(this.couplingHz == -999.0) { ok = false;  Log.logObject(" * invalid jcoupling hz"); }        
        return ok;
    }    
}
