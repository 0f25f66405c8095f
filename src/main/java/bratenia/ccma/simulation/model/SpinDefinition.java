/*
 * Describes one spin definition: an ID, a proton count, a center in ppm, a width, and a list of
 * splits, each made of a factor and a J-value. The setters parse text and replace out-of-range
 * input with sentinels, and isValid reports every sentinel still present. SimulationData reads the
 * getters only after this check has passed through SubSystem.
 */
package bratenia.ccma.simulation.model;

import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.LinkedList;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class SpinDefinition {
    private int id = -1;
    private int numProtons = -1;
    /**
     * -Double.MAX_VALUE marks an unset center, so any other parsed number, including a negative
     * one, counts as set.
     */
    private double centerPpm = -Double.MAX_VALUE;
    private double widthSw = -1.0;
    /**
     * The two lists are parallel: entry i of each forms split i, and addSplit appends to both so
     * their sizes match.
     */
    private final LinkedList<Integer> splitFactors = Lists.newLinkedList();
    private final LinkedList<Double> splitJValues = Lists.newLinkedList();

    int getID() { return id; }
    public void setID(final String id) { this.id = Integer.parseInt(id); }

    int getNumProtons() { return numProtons; }
    public void setNumProtons(final String np) {
        final int data = Integer.parseInt(np);
        // Counts below 1, such as 0, are stored as the -1 sentinel so that isValid rejects them.
        if(data < 1){
            this.numProtons = -1;
        }
        else{
            this.numProtons = data;
        }
    }

    double getCenterPpm() { return centerPpm; }
    public void setCenterPpm(final String center) { this.centerPpm = Double.parseDouble(center); }

    double getWidthSw() { return widthSw; }
    public void setWidthSw(final String widthSw) {
        final double data = Double.parseDouble(widthSw);
        // A zero or negative width becomes -1.0, which isValid reports as bad.
        if(data <= 0.0){
            this.widthSw = -1.0;
        }
        else{
            this.widthSw = data;
        }
    }

    public void addSplit(int factor, double jval) {
        // invalid values are marked with -1 so that isValid() reports them
        if(factor < 1)       factor = -1;
        // A J-value of exactly 0.0 is kept; only negative values are marked.
        if(jval < 0.0)      jval = -1.0;

        splitFactors.add(factor);
        splitJValues.add(jval);
    }

    int getSplitCount() {
        assert(splitFactors.size() == splitJValues.size());
        return splitFactors.size();
    }

    int getSplitFactor(final int index) { return splitFactors.get(index); }
    double getSplitJValue(final int index) { return splitJValues.get(index); }

    boolean isValid() {
        boolean valid = true;
        if(id == -1){
            Log.logObject(" * bad spindef id");
            valid = false;
        }
        if(numProtons == -1){
            Log.logObject(" * bad spindef num protons");
            valid = false;
        }
        if(centerPpm == -Double.MAX_VALUE){
            Log.logObject(" * bad spindef center");
            valid = false;
        }
        if(widthSw == -1.0){
            Log.logObject(" * bad spindef width");
            valid = false;
        }
        if(splitFactors.size() != splitJValues.size()){
            Log.logObject(" * incomplete spindef split");
            valid = false;
        }
        // contains boxes -1 to an Integer here and -1.0 to a Double below, matching the element
        // type of each list.
        if(splitFactors.contains(-1)){
            Log.logObject(" * bad spindef split factor");
            valid = false;
        }
        if(splitJValues.contains(-1.0)){
            Log.logObject(" * bad spindef split j-value");
            valid = false;
        }
        return valid;
    }
}
