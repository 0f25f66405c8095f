/*
 * Groups spin definitions and couplings under one subsystem ID with an optional scaling factor.
 * isValid first checks the ID and every spin definition and coupling, logging each failure. Only
 * if all of these pass does it check that spin definition IDs equal their list positions and that
 * every coupling names spin definitions within that range.
 */
package bratenia.ccma.simulation.model;

import bratenia.utils.log.Log;
import bratenia.utils.range.IntegerRange;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class SubSystem {
    private int id = -1;
    /**
     * A negative value means the subsystem has no factor of its own, and SimulationData then falls
     * back to its default.
     */
    private double scalingSi = -1.0;
    private List<SpinDefinition> spinDefinitions = Lists.newArrayList();
    private List<JCoupling> jCouplings = Lists.newArrayList();

    public void setID(final String id) { this.id = Integer.parseInt(id); }
    int getID() { return id; }
    
    public void setScalingSi(final String s) { this.scalingSi = Double.parseDouble(s); }
    double getScalingSi() { return scalingSi; }
    
    public void addSpinDefinition(final SpinDefinition sd) { spinDefinitions.add(sd); }    
    /**
     * Callers get read-only views, so changes go through the add methods.
     */
    List<SpinDefinition> getSpinDefinitions() { return Collections.unmodifiableList(spinDefinitions); }
    
    public void addJCoupling(final JCoupling jc) { jCouplings.add(jc); } 
    List<JCoupling> getJCouplings() { return Collections.unmodifiableList(jCouplings); }
    
    boolean isValid() {
        boolean ok = true;
        if(id == -1) { ok = false; Log.logObject(" * invalid subsystem id"); }
        
        for(final SpinDefinition sd : spinDefinitions) {
            if(!sd.isValid()) {
                ok = false;
                Log.logObject(" * invalid spin definition");
            }
        }
        
        for(final JCoupling jc : jCouplings) {
            if(!jc.isValid()) {
                ok = false;
                Log.logObject(" * invalid jcoupling");
            }
        }

        if(ok) {
            // Spin definition IDs must be 0, 1, 2, ... in order, so each ID equals its index; for
            // example, IDs 0, 1, 3 fail at the third entry.
            int cSDID = -1;
            Iterator<SpinDefinition> it = spinDefinitions.iterator();
            while(it.hasNext()){
                SpinDefinition cSD = it.next();
                if(cSD.getID() != ++cSDID){
                    ok = false;
                    Log.logObject(" * spindefs are out of order");
                    break;
                }
            }
        }
        
        if(ok) {
            // Coupling IDs are tested against a range built from 0 and the last index; with three
            // definitions that is 0 to 2, so a coupling naming 3 is rejected.
            final IntegerRange validSdef = new IntegerRange(0, spinDefinitions.size()-1);
            for(final JCoupling jc : jCouplings) {
                if(!validSdef.contains(jc.getHighSpinDefinitionID()) || !validSdef.contains(jc.getLowSpinDefinitionID())) {
                    ok = false;
                    Log.logObject(" * invalid jcoupling spin id");
                }
            }
        }
        
        return ok;
    }
}
