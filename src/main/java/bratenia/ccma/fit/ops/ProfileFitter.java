package bratenia.ccma.fit.ops;

import bratenia.ccma.fit.ops.AutofitTask.Options;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.core.model.compound.LoadedCompound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.fitting.artifacts.AutoFitter;
import bratenia.ccma.fitting.artifacts.Artifacts;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.model.math.PhChangeUtils;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.fit.ops.AutofitTask.Options;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Utility methods that operate on {@link AutoFitter} calls.
 * @see AutoFitter
 */
public final class ProfileFitter
{
	/**
	 * Cannot create instances.
	 */
	private ProfileFitter()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Fits profiles for each of the given compounds. 
	 * 
	 * @param compounds			the compound keys to fit
	 * @param spectrum			the spectrum to use for the fits
	 * @param options			the auto-fit options
	 * @return	a map of results for each compound
	 */
	public static Map<Compound, Object []> fitModels
		(
			Set<Compound> compounds, 
			Spectrum2 spectrum, 
			Options options
		)
	{
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(compounds);
		Preconditions.checkArgument(!compounds.isEmpty());

		// allocate map for results
		Map<Compound, Object []> fits = Maps.newHashMap();

		// create defaults and divide progress as ...
		options = options == null ? new Options() : options;
		// Progress is split between descriptor preparation and the fit; with no cached library
		// descriptors are loaded from the database, so preparation gets 75% and the fit 25%,
		// otherwise preparation gets 5% and the fit 95%.
		double divider = options.getLibrary() == null ? 0.75 : 0.05;			
		CancelCheck checker = options.getCancelCheck();
		ProgressListener monitor = options.getProgressMonitor();
		ProgressListener subMonitor = new SubProgressMonitor(monitor, divider);
		
		
		// save a copy of the original data
		// could modify pipeline to avoid cloning data...
		double [] data = spectrum.getValues();
		// The spectrum is copied and its values cloned so that the baseline subtraction below
		// never alters the caller's spectrum.
		spectrum = new Spectrum2(spectrum);
		
		if (data == null)
		{
			// A spectrum without values gets freshly initialized values instead, so later
			// subtraction has an array to work on.
			spectrum.initValues(false, true);
		}
		else
		{
			spectrum.setValues(data.clone());
		}
		
		// attempt to pre-load descriptor objects for every compound
		for (Compound compound : compounds)
		{
			// This first pass only primes the caller's match map with library loads; the returned
			// descriptors are discarded and looked up again below.
			lookupDescriptor(compound, options);
		}
		

		// get the transform, either using the ideal profiles or the passed in end space.
		MetaProfile transform = null;
		Spectrum2 transformer = options.getTransformer();
		
		if (options.getEndSpace() != null)
		{
			if (transformer != null)
			{
				// The pH values are compared exactly, so any difference at all, however small,
				// triggers the pH adaptation of the end space.
				if (transformer.getPh().getValue() != spectrum.getPh().getValue())
				{
					double phDelta;
					
					Log.logObject ("adapting idealmetaprofile from pH " + transformer.getPh().getValue() + " to " + spectrum.getPh().getValue());

					phDelta = PhChangeUtils.deltaForPhShift(transformer, spectrum.getPh().getValue());
					// The end space is shifted from the transformer's pH to the spectrum's pH, so
					// the fitted profiles match the sample's peak positions.
					transform = PhChangeUtils.applyPhChange(transformer, options.getEndSpace(), spectrum.getPh().getValue(), phDelta);
				} 
				else
				{
					transform = options.getEndSpace();
				}
			}
			else
			{
				transform = options.getEndSpace();
			}
		}
		
		
		// create descriptor objects for selected compounds
		int progress = 0;
		// Profiles that cannot be found are silently skipped, so the result may hold fewer
		// compounds than were requested.
		Set<LoadedCompound> profiles = new HashSet<LoadedCompound>();
		for (Compound compound : compounds)
		{
			LoadedCompound profile = lookupDescriptor(compound, options);
			
			if (profile != null)
			{
				// Each profile is bound to the private spectrum copy and to the pH-adjusted
				// transform, which stays null when no end space is given.
				profile.setSpectrum(spectrum);
				profile.setMetaProfile(transform);
				profiles.add(profile);
			}
			
			progress++;
			subMonitor.setProgress((double)progress / compounds.size());
			
			if (checker.isCancelled())
			{
				// On cancellation the collected profiles are dropped so that the fit receives
				// nothing to work on.
				profiles.clear();
				break;
			}
		}
		
		// subtract weights/baseline
		subtractBaseline(spectrum, options);
		
		if ( !checker.isCancelled())
		{
			// fit ...
			Map<Compound, Artifacts> results = 
							AutoFitter.fitAll
								(profiles, spectrum, 
								 new SubProgressMonitor(monitor, 1.0 - divider), 
								 checker);
			
			// process and stuff results into output object
			for (Compound compound : results.keySet())
			{
				// get the Artifacts instance and copy information into array
				Artifacts result = results.get(compound);
				
				if ( !result.isEmpty())
				{
					// Result layout: index 0 holds the concentration and index m+1 holds factor m,
					// so an array of length n+1 carries n factors; applyState reads this same
					// layout.
					Object [] set = new Object [result.getClusterCount() + 1];
					
					// Each value is rebuilt with a true flag, and applyState later tests the
					// current concentration's isRounded before overwriting it.
					set[0] = result.getConcentration() == null ? null : Concentration.ofMmol(result.getConcentration().getValue(), true);
					
					for (int m=0;m<result.getClusterCount();m++)
					{
						Factor factor = result.getFactor(m);
						set[m + 1] = factor == null ? null : Factor.ofValue(factor.getValue(), true);
					}
					
					// and stuff result set in output
					if (set != null)
					{
						fits.put(compound, set);
					}
				}
				
				// print out debug message about detailed fit if single profile
				if (profiles.size() == 1)
				{
					// Detailed output is logged only when a single compound is fitted, which keeps
					// batch runs from flooding the log.
					Log.logObject(result.describe(true));
				}
			}
		}
		
		if (checker.isCancelled())
		{
			// Cancellation at any point yields an empty map, so callers never see a partial
			// result.
			fits.clear();
		}
		
		return fits;
	}
	
	/**
	 * Snapshots the concentrations in the given meta profile for each compound key and then
	 * sets the given concentrations.
	 *
	 * @param members	the compounds and concentrations to set
	 * @param profile	the interactive meta profile represents target business model
	 *
	 * @return a map of the previous concentration for each compound
	 */
	static Map<Compound, Concentration> snapshotValues(Map<Compound, Concentration> members, MetaProfile profile)
	{
		Preconditions.checkNotNull(profile);
		
		Map<Compound, Concentration> values = Maps.newHashMap();
		
		// Notifications are suppressed only for batches; a single change passes through and
		// notifies at once.
		if (members.size() > 1)
		{
			profile.setSuppressed(AutofitTask.class.getName(), true);
		}
		
		try
		{
			// snapshot values for all selected compounds
			members.keySet().forEach(member -> 
					{
						// The previous values are captured before setConcs so the returned map can
						// restore them.
						values.put (member, profile.getConcentration(member));
					}
				);
			
			// set to checkpoint
			profile.setConcs(members);
		}
		finally
		{
			// Suppression is always lifted, even when setConcs throws, so the profile is never
			// left muted.
			profile.setSuppressed(AutofitTask.class.getName(), false);
		}
		
		return values;
	}
	
	/**
	 * Pastes the given state set into the interactive editable metaprofile instance. The given metaprofile
	 * represents the business model that this application will control.
	 * 
	 * The returned meta profile value is an undo copy. 
	 *
	 * @param states	the prepared state values
	 * @param profile	the interactive meta profile represents target business model
	 * 
	 * @return the undo meta profile state values
	 */
	public static Map<Compound, Object []> applyStates
		(
			Map<Compound, Object []> states, 
			MetaProfile profile
		)
	{
		Preconditions.checkNotNull(profile);
		
		Map<Compound, Object []> undo = Maps.newHashMap();
		
		if (states.size() > 1)
		{
			profile.setSuppressed(AutofitTask.class.getName(), true);
		}
		
		try
		{
			for (Map.Entry<Compound, Object []> entry : states.entrySet())
			{
				if (entry != null)
				{
					// apply the state and get the previous values
					Compound compound = entry.getKey();
					// Each undo array keeps the same layout as its state array, concentration
					// first and then factors.
					Object [] values = applyState(entry.getValue(), compound, profile);

					// and stuff into undo map
					assert (values != null) && (compound != null);
					undo.put (compound, values);
				}
			}
		}
		finally
		{
			profile.setSuppressed(AutofitTask.class.getName(), false);
		}
		
		return undo;

	}

	/**
	 * Apply s states to single compound
	 * @param state	the state values for a compound
	 * @param compound	the compound to apply
	 * @param profile	the working metaprofile instance
	 * @return	the undo values for this state apply
	 */
	private static Object [] applyState(Object [] state, Compound compound, MetaProfile profile)
	{
		Preconditions.checkNotNull(profile);
		Preconditions.checkNotNull(state);
		Preconditions.checkNotNull(compound);
		// Must run on the FX thread because it mutates the interactive profile.
		FxThread.assertThread(true);
		
		// reconstruct cluster keys and load compound key
		BaseCompound base = LibraryDatabase.getCompounds().getItem(compound);
		assert base != null;
		
		// get undo state for the compound and apply new state
		Preconditions.checkArgument(state.length >= 1);
		int factorCount = state.length - 1;
		Object [] undo = new Object [factorCount + 1];
		undo[0] = profile.getConcentration(compound);
		
		for (int m=0;m<factorCount;m++)
		{
			undo[m + 1] = profile.getFactor
			(
					new ClusterKey(compound, m)
			);
		}
		
		// apply concentration to metaprofile
		if (state[0] != null && !profile.getConcentration(compound).isRounded())
		{
			profile.setConc(compound, (Concentration) state[0]);
		}
			
		// apply factor to metaprofile
		for (int m=0;m<factorCount;m++)
		{
			if (state[m + 1] != null)
			{
				ClusterKey key = new ClusterKey(compound, m);
				
				// A factor that is currently zero is never overwritten, so zeroed clusters stay
				// zeroed.
				if ( !profile.getFactor(key).isZero())
				{
					profile.setFactor(key, (Factor) state[m + 1]);
				}
			}
		}
		
		return undo;
	}
	
	/**
	 * Looks up a descriptor instance from the task cache, the task's interactive map or the library.
	 *
	 * @param key the key for which to look up descriptors
	 * @param options	task options
	 *
	 * @return the descriptor instance, null otherwise
	 */
	public static LoadedCompound lookupDescriptor(Compound key, Options options)
	{
		LoadedCompound descriptor = null;
		
		if (key != null)
		{
			LibraryDatabase library = LibraryDatabase.getInstance();
			Map<Compound, LoadedCompound> matches = options.getMatches();
			CompoundCache source = options.getLibrary();
			
			// Lookup order is cached library first, then the match map, then the database; the
			// first hit wins.
			if (descriptor == null && source != null)
			{
				descriptor = source.getEntry(key);
			
				if (descriptor != null)
				{
					// Cache entries are copied, so binding a spectrum or meta profile never alters
					// the shared cache.
					descriptor = new LoadedCompound(descriptor);
				}
			}
			
			if (descriptor == null && matches != null && matches.containsKey(key))
			{
				descriptor = matches.get(key);
			}
			
			if (descriptor == null && library.containsCompound(key))
			{
				descriptor = library.loadCompound(key);
				
				if (descriptor != null && matches != null)
				{
					// Database loads are stored in the match map, so later lookups return this
					// same instance rather than reloading it.
					matches.put(key, descriptor);
				}
			}
		}
		
		return descriptor;
	}
	
	/**
	 * Subtracts weighted baseline and weights of input compounds from the spectrum values.
	 *
	 * @param spectrum	the spectrum to subtract from
	 * @param options	the options of the autofit process
	 */
	private static void subtractBaseline(Spectrum2 spectrum, Options options)
	{
		double [] values = spectrum.getValues();
		double [] baseWeights = options.getWeights();
		
		if (baseWeights != null)
		{
			// Weights must match the spectrum length; with assertions disabled a shorter weights
			// array throws an index exception.
			assert values.length == baseWeights.length;

			for (int m=0;m<values.length;m++)
			{
				values[m] -= baseWeights[m];
			}
		}

		// subtract baseline for input compounds
		MetaProfile startSpace = options.getStartSpace();
		
		if (startSpace != null)
		{
			Set<LoadedCompound> profiles = new HashSet<>();
			Set<Compound> keys = new HashSet<>();
			
			
			startSpace.forEachEntry( (compound, concentration) -> 
					{
						// Only compounds with a nonzero start concentration contribute to the
						// subtracted baseline.
						if (!startSpace.getConcentration(compound).isZero())
						{
							keys.add(compound);
						}
					}
			);
			
			
			// get set of profiles
			for (Compound key : keys)
			{
				LoadedCompound profile = lookupDescriptor(key, options);
				
				if (profile != null)
				{
					profile = new LoadedCompound(profile);
					profile.setSpectrum(spectrum);
					profile.setMetaProfile(startSpace);
					profiles.add(profile);
				}
			}
			
			// and get changes
			PeakOverlapTracker tracker = new PeakOverlapTracker(spectrum, true);
			// The tracker sums the simulated signal of the start-space profiles, and that sum is
			// then removed from the spectrum.
			tracker.getChangedProfiles(profiles);			
			double [] compoundWeights = tracker.getValues();
			
			// remove weighted baseline
			for (int m=0;m<values.length;m++)
				values[m] -= compoundWeights[m];
		}
	}
	
	/**
	 * Sets the end space metaprofile of the options on the given profile instance.
	 * 
	 * @param profile	the profile to work with
	 * @param options	the options for the current process
	 */
	private static void applyMetaProfile
		(
			LoadedCompound profile, 
			Options options
		)
	{
		profile.setMetaProfile(options.getEndSpace());
	}
	
	/**
	 * Compares two compounds by their uuids
	 */
	private static class CompoundComparator implements Comparator<Compound>
	{
		@Override
		public int compare(Compound d1, Compound d2)
		{
			// Ordering is by uuid alone, so in the TreeMap two profiles with the same uuid count
			// as one key.
			return d1.getUuid().compareTo(d2.getUuid());
		}
	}
	
	/**
	 * Fits a set of concentrations for a spectrum / dataset and specific compounds, passing the
	 * clusters of each profile that are not fitted to the fitter.
	 * 
	 * @param compounds	the compound keys to fit
	 * @param spectrum	the spectrum to use for the fits
	 * @param targetProfile	the targetProfile to modify
	 * @param settings	the fitting settings to use
	 * @param options	auto-fit options
	 * @return	a map of concentrations by view keys
	 */
	static Map<Compound, Concentration> fitModelsCached
		(
			Set<Compound> compounds, 
			Spectrum2 spectrum,
			MetaProfile targetProfile,
			Options options,
			ConcLinearFitSettings settings
		)
	{
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(compounds);
		Preconditions.checkArgument(!compounds.isEmpty());

		// create defaults and divide progress as ...
		options = options == null ? new Options() : options;
		Map<Compound, Concentration> fits = Maps.newHashMap();
		double divider = options.getLibrary() == null ? 0.75 : 0.05;			
		CancelCheck checker = options.getCancelCheck();
		ProgressListener monitor = options.getProgressMonitor();
		ProgressListener subMonitor = new SubProgressMonitor(monitor, divider);
		
		
		
		// save a copy of the original data
		double [] data = spectrum.getValues();
		spectrum = new Spectrum2(spectrum);
		// Unlike fitModels, this assumes the spectrum has values; a null array throws here.
		spectrum.setValues(data.clone());
		
		// clusters ordered by the uuid of their profile
		SortedMap<Compound, Set<ClusterKey>> clusters = new TreeMap<>(new CompoundComparator());
		
		// prime cached compounds
		for (Compound compound : compounds)
		{
			lookupDescriptor(compound, options);
		}
		
		
		// get the transform, either using the ideal profiles or the passed in end space.
		MetaProfile transform = null;
		Spectrum2 transformer = options.getTransformer();
		
		if (options.getEndSpace() != null)
		{
			if (transformer != null)
			{
				if (transformer.getPh().getValue() != spectrum.getPh().getValue())
				{
					double phDelta;
					
					Log.logObject ("adapting idealmetaprofile from pH " + transformer.getPh().getValue() + " to " + spectrum.getPh().getValue());

					phDelta = PhChangeUtils.deltaForPhShift(transformer, spectrum.getPh().getValue());
					transform = PhChangeUtils.applyPhChange(transformer, options.getEndSpace(), spectrum.getPh().getValue(), phDelta);
				} 
				else
				{
					transform = options.getEndSpace();
				}
			}
			else
			{
				transform = options.getEndSpace();
			}
		}
		
		
				 
		// find each profile and clusters where fitEnable = false.
		for (Compound key : compounds)
		{
			LoadedCompound profile = lookupDescriptor(key, options);
			
			if (profile != null)
			{
				profile.setSpectrum(spectrum);
				// Here the profiles get the pH-adjusted transform computed above.
				profile.setMetaProfile(transform);
				Set<ClusterKey> set = new HashSet<>();
				
				// get disabled fits
				for (int m=0;m<profile.getClusterCount();m++)
				{
					ClusterKey clusterkey = profile.clusterKeyAt(m);
					
					// Clusters that are not fixed take part in the fit; profiles with none are left
					// out of the map.
					if ( !profile.isFixed(m))
					{
						set.add(clusterkey);
					}
				}
				
				// and stuff into cluster-by-profile ordered map
				if ( !set.isEmpty())
				{
					clusters.put(profile, set);
				}
			}
		}
		
		// create descriptor objects for selected compounds
		int progress = 0;
		Set<LoadedCompound> profiles = new HashSet<>();
		for (Compound key : compounds)
		{
			LoadedCompound profile = lookupDescriptor(key, options);
			
			if (profile != null)
			{
				profile.setSpectrum(spectrum);
				profile.setMetaProfile(transform);
				profiles.add(profile);
			}
			
			progress++;
			subMonitor.setProgress((double)progress / compounds.size());
			
			if (checker.isCancelled())
			{
				profiles.clear();
				break;
			}
		}
		
		// subtract weights/baseline
		subtractBaseline(spectrum, options);
		
		if ( !checker.isCancelled())
		{
			// fit ...
			try
			{					
				// Any exception from the fitter is logged and swallowed, so the caller then
				// receives an empty map.
				final Map<CompoundKey, Concentration> keyFits = ConcLinearFitter.fitConcentrations(spectrum, targetProfile, clusters, settings, options.getProgressMonitor(), options.getCancelCheck());
				// The fitter keys its results by compound key; each compound takes its key's value.
				for (Compound key : compounds)
				{
					final Concentration value = keyFits.get(key.getClusterCompound());
					if (value != null)
					{
						fits.put(key, value);
					}
				}
			}
			catch (Exception exc)
			{
				Log.printThrowable(exc);
			}
		}
		
		// if finished or cancelled, all done then
		if (checker.isCancelled())
		{
			fits.clear();
		}
		
		return fits;
	}

}
