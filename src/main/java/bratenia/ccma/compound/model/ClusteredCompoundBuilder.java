/*
 * Adds a cluster count to the base builder. The base fields are validated and built first, then
 * copied into a new BaseCompound whose last argument is the count.
 */
package bratenia.ccma.compound.model;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class ClusteredCompoundBuilder extends BaseCompoundBuilder {
    /**
     * -1 means the count was never set and passes validate; -2 marks a bad value.
     */
    private int numClusters = -1;


    @Override
    protected boolean validate() {
        boolean okay = super.validate();

        if (this.numClusters == -2) {
            Log.logObject(" * illegal number of clusters");
            okay = false;
        }

        return okay;
    }


    public void setNumClusters(final String value) {
        try {
            this.numClusters = Integer.parseInt(value);

            // A negative count is thrown into the same catch as a parse error, so "3" stays 3
            // while "-1" and "abc" both become -2.
            if (this.numClusters < 0) {
                throw new IllegalArgumentException();
            }
        }
        catch (final Throwable ignore) {
            this.numClusters = -2;
        }
    }


    @Override
    public PeakClusterSource getCompoundDetails() {
        BaseCompound baseCompound = null;

        if (!this.validate()) {
            Log.logObject("WARNING: invalid BaseCompound data");
        }
        else {
            final PeakClusterSource source = super.getCompoundDetails();

            if (source != null) {
                baseCompound = new BaseCompound(source.getName(), source.getBaseModel(), source.getMethod(),
                                           source.getScore(), source.getPulseSequence(), source.getRange(), source.getNotes(),
                                           source.getCompoundNumber(), source.getDescription(), this.numClusters);
            }
        }

        return baseCompound;
    }

}
