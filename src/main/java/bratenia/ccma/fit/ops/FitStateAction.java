package bratenia.ccma.fit.ops;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fit state action changes concentration and factor state related to a list of auto-fitted compounds. 
 * 
 */
public final class FitStateAction extends BackgroundTask
{
	/** the host that needs to refresh */
	private final ProfilerWindow host;
	
	/** the interactive mutable cache */
	private final MetaProfile cache;

	/** initial concentration values */
	private final Map<Compound, Concentration> initialFits;
	
	/** initial factor values */
	private final Map<ClusterKey, Factor> initialStates;
	
	/** fit values */
	private final Map<Compound, Concentration> fitValues = new HashMap<>();
	
	/** the states of the fit */
	private final Map<ClusterKey, Factor> fitStates = new HashMap<>();
	
	/** true to leave notifications unsuppressed while running, false otherwise */
	private final boolean skipNotify;
	
	/**
	 * Creates an action command that represents a clearFit action.
	 */
	public static FitStateAction create(ProfilerWindow host)
	{
		OverlaySettings settings = host.getModel();
		Set<Compound> source = settings.getSelectedCompounds();
		MetaProfile cache = settings.getMetaProfile();
		Map<Compound, Concentration> fits = defaultFits(source);
		Map<ClusterKey, Factor> states = defaultStates(source, cache);
		// A single compound leaves notifications on, so its change is shown at once; batches
		// suppress them and notify once at the end.
		boolean skipNotify = source.size() <= 1;
		
		// Every selected compound gets UNDEFINED values, so running this action clears the fits
		// and its undo restores them.
		FitStateAction command =
				new FitStateAction(host, cache, fits, states, skipNotify, false);
		
		command.setUndoName(ProfilerMessages.clearFitUndoMenuName$);
		command.setRedoName(ProfilerMessages.clearFitRedoMenuName$);
		
		return command;
	}
	
	/**
	 * Creates an instance that applies the given concentrations and factors.
	 * @param host	the host (viewer) needing updating (asserted non-null)
	 * @param cache	the metaprofile to update
	 * @param fits	the compound / concentrations to set (asserted non-null, but can be empty)
	 * @param states	the factors to update
	 * @param skipNotify	true to leave notifications unsuppressed while running, false otherwise
	 * @param skipUndo	skips undo management
	 */
	private FitStateAction
		(
			ProfilerWindow host, 
			MetaProfile cache,
			Map<Compound, Concentration> fits,
			Map<ClusterKey, Factor> states,
			boolean skipNotify,
			boolean skipUndo
		)
	{
		// An undo created here receives the exchanged old values, so undo and redo swap state back
		// and forth.
		super(true, true, skipUndo);
		Preconditions.checkNotNull(host);
		Preconditions.checkNotNull(fits);
		Preconditions.checkNotNull(states);
		this.host = host;
		this.cache = cache;
		this.initialFits = fits;
		this.initialStates = states;
		this.skipNotify = skipNotify;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		super.run();
		// Must run on the FX thread because it changes the interactive meta profile and its
		// settings.
		FxThread.assertThread(true);
		OverlaySettings settings = host.getModel();
		MetaProfile profile = cache;
		
		try
		{
			if ( !skipNotify)
			{
				profile.setSuppressed(getClass().getName(), true);
			}
			
			// with nothing to exchange, clear all; otherwise exchange the fits and factors
			if (initialFits.isEmpty() && initialStates.isEmpty())
			{				
				// Two empty maps mean there is nothing to exchange, so everything is cleared
				// instead.
				Set<Compound> all = profile.getCompounds();
				fitValues.putAll (exchangeFits(defaultFits(all), profile));
				fitStates.putAll (exchangeStates(defaultStates(all, profile), profile));
			}
			else
			{
				// fitValues and fitStates collect the replaced values, which createUndo passes on
				// as the next state to apply.
				fitValues.putAll (exchangeFits(initialFits, profile));
				fitStates.putAll (exchangeStates(initialStates, profile));
			}

			// at the end, notify changed unless we need to cancel
			if ( !isCancelled())
			{
				settings.notifyChanged(true);
			}
		}
		finally
		{
			// Always lifted, even when suppression was never set, so the profile cannot be left
			// suppressed.
			profile.setSuppressed(getClass().getName(), false);
		}
	}

	/**
	 * Create an undo action for this apply
	 */
	@Override
	public Command createInverse()
	{
		FitStateAction action = new FitStateAction
			(host, cache, fitValues, fitStates, skipNotify, !isChained()); 
		action.setUndoName(getUndoName());
		action.setRedoName(getRedoName());
		return action;
	}

	/**
	 * Makes a default list of fit values given the source set
	 * @param source	the source set of compounds
	 * @return	a map of fits, one for each source compound
	 */
	private static Map<Compound, Concentration> defaultFits(Set<Compound> source)
	{
		Preconditions.checkNotNull(source);
		final HashMap<Compound, Concentration> fits = new HashMap<>();
		source.forEach(key -> fits.put(key, Concentration.UNDEFINED));
		return fits;
	}
	
	/**
	 * Creates default factors tied to the source compound list
	 * @param source	the source list
	 * @param cache	the cache to inspect
	 * @return	a map entry that represents all factors tied to the source compound list
	 */
	private static Map<ClusterKey, Factor> defaultStates(Set<Compound> source, MetaProfile cache)
	{
		Preconditions.checkNotNull(source);
		Map<ClusterKey, Factor> states = new HashMap<>();
		
		for (Compound key : source)
		{
			// Every transform key on the compound becomes UNDEFINED, so all of its clusters are
			// covered.
			for (ClusterKey subKey : cache.xformsFor(key).keySet())
			{
				states.put(subKey, Factor.UNDEFINED);
			}
		}
		
		return states;
	}
	
	/**
	 * Exchanges all compound fits from the given source on the given target
	 * @param source	the source list
	 * @param target	the target to modify
	 * @return a map of the replaced fits
	 */
	private static Map<Compound, Concentration> exchangeFits
		(
			Map<Compound, Concentration> source,
			MetaProfile target
		)
	{
		Map<Compound, Concentration> fits = new HashMap<Compound, Concentration>();
		
		for (Compound key : source.keySet())
		{
			// The old value is read before it is overwritten so the returned map can restore it.
			fits.put(key, target.getConcentration(key));
			target.setConc(key, source.get(key));
		}
		
		return fits;
	}
	
	/**
	 * Exchanges a factor list from the source to the target metaprofile. 
	 * @param source	the source list
	 * @param target	the target profile
	 * @return	a map entry of the replaced factor instances
	 */
	private static Map<ClusterKey, Factor> exchangeStates
		(
			Map<ClusterKey, Factor> source, 
			MetaProfile target
		)
	{
		Map<ClusterKey, Factor> states = new HashMap<>();
		
		for (ClusterKey key : source.keySet())
		{
			states.put(key, target.getFactor(key));
			target.setFactor(key, source.get(key));
		}
		
		return states;
	}
}
