/*
 * Holds the list of meta profiles, the currently selected profile and the CNX details, and
 * announces each change through notifyStateChanged with a ChangeEvent. Changes to the list, the
 * selection and the details run through FxThread.runNowOrWait. The MetaProfileController supplied
 * by the subclass serves as the graph model and reacts to METAPROFILE events. Until a list is set,
 * the selector uses a static default list that holds a single null entry and is shared between
 * instances.
 */
package bratenia.ccma.a.a.c.profile;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.ccma.ui.subtraction.SubtractionPair;
import bratenia.utils.fxthread.FxThread;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public abstract class MetaProfileSelector extends SubtractionPair {

	private static final MetaProfile defaultMetaProfile = null;
	private static final CnxDetails defaultCnxDetails = null;
	/**
	 * A one-element list containing null, so index 0 is readable and the selected profile starts
	 * as null.
	 */
	private static final ArrayList<MetaProfile> defaultMetaProfiles = new ArrayList<MetaProfile>(Arrays.asList(defaultMetaProfile));

	private ArrayList<MetaProfile> metaProfiles = defaultMetaProfiles;
	private MetaProfile metaProfile = metaProfiles.get(0);
	private CnxDetails cnxDetails = defaultCnxDetails;
	/**
	 * One-based, so the initial value 1 matches slot 0.
	 */
	public ObjectProperty<Integer> selectedIndex = new SimpleObjectProperty<>(1);
	
	public ObjectProperty<Integer> selectedIndexProperty() {
		return selectedIndex;
	}

	public enum ChangeEvent {
		METAPROFILE,
                CNX_DETAILS,
                METAPROFILES_NUMBER_CHANGED
	}

            public MetaProfileSelector(String source) {
                super(true, source);
        }

    @Override
    public void reset() {
		// Restores the shared default list, clears the selection and fires METAPROFILE, then
		// clears the details.
		setMetaProfiles((ArrayList<MetaProfile>)null);
		setCnxDetails(defaultCnxDetails);
		super.reset();
	}

        public void setCnxDetails(final CnxDetails cnxDetails) {
		FxThread.runNowOrWait(() ->{
			// Compared by identity, so an equal but different object still replaces the old one
			// and fires CNX_DETAILS.
			if (cnxDetails != this.cnxDetails) {
				this.cnxDetails = cnxDetails;
				notifyStateChanged(ChangeEvent.CNX_DETAILS);
			}
		});
	}

        /** @return the details of the CNX file the profile came from, null if none is open */
        public CnxDetails getCnxDetails() {
		return cnxDetails;
	}

        public void setMetaProfile(final MetaProfile metaProfile) {
			FxThread.runNowOrWait(() ->{
				// Writes into slot 0 of the current list; the shared default list is copied first
				// so other instances are not affected.
				if (metaProfiles.get(0) != metaProfile) {
					if (metaProfiles == defaultMetaProfiles) {
						metaProfiles = new ArrayList<MetaProfile>(defaultMetaProfiles);
					}
					metaProfiles.set(0, metaProfile);
					this.metaProfile = metaProfiles.get(0);
					// Resets the one-based index to 1, since slot 0 now holds the selection.
					selectedIndex.setValue(1);
					notifyStateChanged(ChangeEvent.METAPROFILE);
				}
			});
	}

        public void setMetaProfiles(final ArrayList<MetaProfile> newMetaProfiles) {
			FxThread.runNowOrWait(() ->{
				if (newMetaProfiles != null) {
					if (this.metaProfiles != newMetaProfiles) {
						// For example, replacing the one-entry default list with three profiles
						// sets numberChanged, so METAPROFILES_NUMBER_CHANGED follows any
						// METAPROFILE event from selecting index 0.
						boolean numberChanged = (newMetaProfiles.size() != this.metaProfiles.size());
						
						this.metaProfiles = newMetaProfiles;
						// The new list must hold at least one entry, because index 0 is read here.
						selectMetaProfile(0);
						
						if (numberChanged) {
							notifyStateChanged(ChangeEvent.METAPROFILES_NUMBER_CHANGED);
						}
					}
				} else {
					// A null list resets to the shared default and clears the selection.
					this.metaProfile = null;
					this.metaProfiles = defaultMetaProfiles;
					notifyStateChanged(ChangeEvent.METAPROFILE);
				}
			});
	}

        public MetaProfile getMetaProfile() {
		return metaProfile;
	}

        /**
         * Selects the meta profile at the given zero-based index; the selected index property is one-based.
         */
        public void selectMetaProfile(final int index) {
        	// The property is updated on the calling thread before the FX-thread block; for
        	// example, index 2 sets it to 3.
        	if(selectedIndex.getValue() != (index + 1)) {
                    selectedIndex.setValue(index + 1);
        	}
            
        	FxThread.runNowOrWait(() ->{
                    // Compared by identity, so METAPROFILE fires only when a different object is
                    // selected; an index outside the list throws from get.
                    if (metaProfile != metaProfiles.get(index)) {
                            metaProfile = metaProfiles.get(index);
                            notifyStateChanged(ChangeEvent.METAPROFILE);
                    }
        	});
        }

        public ArrayList<MetaProfile> getMetaProfiles(){
		return metaProfiles;
	}

    public abstract MetaProfileController getMetaProfileController();
    /**
     * Exposes the subclass's MetaProfileController as the graph model.
     */
    @Override
    public SpectrumController getGraphModel() {
        return getMetaProfileController();
    }
}
