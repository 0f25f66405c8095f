/*
 * Collects subsystems and a fallback scaling factor, validates them as a whole, and turns them
 * into a BoundedSpinSystemCollection. getSimulation calls validate first and returns null on any
 * failure. Otherwise it copies each subsystem's intensity, its spin definitions with their splits,
 * and its couplings into the collection, keyed by the subsystem ID.
 */
package bratenia.ccma.simulation.model;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class SimulationData {
    /**
     * -1.0 means no default, so a subsystem with a negative scalingSi is only accepted while this
     * holds some other value.
     */
    private double defaultScalingSi = -1.0;
    private List<SubSystem> subSystems = Lists.newArrayList();
    
    public void setDefaultScalingSi(final String si) { defaultScalingSi = Double.parseDouble(si); }    
    public void addSubSystem(final SubSystem ss) { subSystems.add(ss); }
    
    private boolean validate() {
        boolean ok = true;
        if(ok && subSystems.size() == 0) { ok = false; Log.logObject(" * no subsystems found"); }       
        // Each subsystem's isValid runs even after an earlier failure, so every problem is logged;
        // the scaling check applies only to subsystems that passed.
        if(ok) for(final SubSystem ss : subSystems) {            
            if(!ss.isValid()) { 
                ok = false;
                Log.logObject(" * invalid subsystem");
            }
            else if(ss.getScalingSi() < 0.0 && defaultScalingSi == -1.0){
                Log.logObject(" * invalid scaling factor");
                ok = false;
            }
        }
        if(ok) {
            // IDs must run 0, 1, 2, ... in list order; for example, IDs 0 and 2 fail on the second
            // entry, where 1 is expected.
            int cSSID = -1;
            Iterator<SubSystem> it = subSystems.iterator();
            while(it.hasNext()){
                SubSystem cSS = it.next();
                if(cSS.getID() != ++cSSID){
                    ok = false;
                    Log.logObject(" * subsystems are out of order");
                    break;
                }
            }
        }
        return ok;
    }
    
    public BoundedSpinSystemCollection getSimulation() {
        final BoundedSpinSystemCollection bssc = new BoundedSpinSystemCollection();
        if(!validate()) {
            Log.logObject("WARNING: invalid simulation data");
            return null;
        }
                
        for(final SubSystem ss : subSystems) {
            final int id = ss.getID();
            bssc.addSpinSystem(id);            
            // A negative own factor falls back to the default; for example, scalingSi -1.0 with a
            // default of 0.5 gives intensity 0.5.
            bssc.setIntensity(id, ss.getScalingSi() >= 0.0? ss.getScalingSi() : defaultScalingSi);
            for(final SpinDefinition sd : ss.getSpinDefinitions()) {
                final int sdid = sd.getID();
                bssc.addSpinDefinition(id, sdid, sd.getNumProtons(), sd.getCenterPpm(), sd.getWidthSw());
                final int splitCount = sd.getSplitCount();
                for(int i=0; i<splitCount; i++) {
                    bssc.addSplit(id, sdid, i, sd.getSplitFactor(i), sd.getSplitJValue(i));
                }
            }
            for(final JCoupling jc : ss.getJCouplings()) {
                bssc.addCoupling(ss.getID(), jc.getLowSpinDefinitionID(), jc.getHighSpinDefinitionID(), jc.getCouplingHz());
            }
        }        

        // If this count differs from the number of subsystems, the last spin system in the
        // collection is removed.
        final int nSubs = subSystems.size();
        if(bssc.getSpinSystemCount() != nSubs)
            bssc.removeSpinSystem(bssc.getSpinSystemCount()-1);

        assert (bssc.getSpinSystemCount() == subSystems.size());
        
        return bssc;
    }
}
