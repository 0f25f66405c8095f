package bratenia.ccma.application.update;

import bratenia.ccma.application.AppVersion;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Generic information about an update: its id, license, release times, release notes and download URIs. There is always one download URI that is used as
 * default, when none matches the user's architecture.
 */
public final class UpdateInfo
{
	private final boolean major;				// whether a full version update or a build update
	private final UUID uuid;
	private final int license;
	private final SortedSet<Long> releaseTimes;
	private final String releaseNotes;			// the limited-markup capable text to be formatted and shown in the dialog
	private final Map<String, URI> downloadUrls;

	/**
	 * Builds a minor update information item.
	 */
	public static UpdateInfo create(
			final UUID uuid,
			final int license,
			final Set<Long> releaseTimes,
			final String releaseNotes,
			final Map<String, URI> downloadUrls )
	{
		boolean major = false;
		return new UpdateInfo( major, uuid, license, releaseTimes, releaseNotes, downloadUrls );
	}

	/**
	 * Builds a major update information item. It places the given URI as the default one from which downloads will be done.
	 */
	public static UpdateInfo createDefault(
			final UUID uuid,
			final int license,
			final Set<Long> releaseTimes,
			final String releaseNotes,
			final URI webUri )
	{
		boolean major = true;
		// A major update has exactly one URI, stored under "default". getDownloadUri therefore
		// always falls back to it.
		return new UpdateInfo( major, uuid, license, releaseTimes, releaseNotes, ImmutableMap.of( "default", webUri ) );
	}

	/**
	 * Builds the information item from the given arguments. Null release notes become an empty string. Download URIs with blank keys or null values are
	 * dropped; keys are trimmed and lower-cased.
	 */
	private UpdateInfo(
			final boolean major,
			final UUID uuid,
			final int license,
			final Set<Long> releaseTimes,
			final String releaseNotes,
			final Map<String, URI> downloadUrls )
	{
		/*
		 * Arguments must not be null or invalid (where supported)
		 */
		Preconditions.checkNotNull( uuid );
		Preconditions.checkNotNull( releaseTimes );
		// The license must be greater than 0. UpdateChecker relies on this, since its stored
		// default of 0 always counts as older.
		Preconditions.checkArgument( license > 0 );
		Preconditions.checkNotNull( downloadUrls );

		/*
		 * At least one release time must be present in the set and it cannot be null
		 */
		SortedSet<Long> times = ImmutableSortedSet.copyOf( Collections2.filter( releaseTimes, i -> i != null ) );
		Preconditions.checkArgument( !times.isEmpty() );

		/*
		 * Validate and trim download urls. Validate that we have at least the default one.
		 */
		Map<String, URI> map = Maps.newHashMap();
		for ( Map.Entry<String, URI> pair : downloadUrls.entrySet() ) {
			String key = pair.getKey();
			URI value = pair.getValue();
			if ( !StringUtils2.isBlank( key ) && value != null ) {
				// Keys are normalised, so "  Default " matches "default". If two keys normalise to
				// the same value, the one iterated last wins.
				map.put( key.trim().toLowerCase(), value );
			}
		}
		// Checked after filtering, so a "default" entry with a null URI still fails here.
		// getDownloadUri depends on this key.
		Preconditions.checkArgument( map.containsKey( "default" ) );
		map = ImmutableMap.copyOf( map );

		/*
		 * Turn null release notes into "".
		 */
		this.uuid = uuid;
		this.license = license;
		this.releaseNotes = releaseNotes == null ? "" : releaseNotes;
		this.releaseTimes = times;
		this.downloadUrls = map;
		this.major = major;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public int getLicense()
	{
		return license;
	}

	public SortedSet<Long> getReleaseTimes()
	{
		return releaseTimes;
	}

	public String getReleaseNotes()
	{
		return releaseNotes;
	}

	/**
	 * Returns the best download URI for this update information object for this specific user's architecture.
	 */
	public URI getDownloadUri()
	{
		String arch = AppVersion.getArchitecture();
		// The architecture string is looked up as it is returned, without lower-casing. Only keys
		// that are already lower case can match it.
		URI result = downloadUrls.get( arch );
		if ( result == null ) {
			result = downloadUrls.get( "default" );
		}
		assert result != null;
		return result;
	}

	/**
	 * Returns true when this update info represents a major update. Otherwise it is a minor update.
	 */
	public boolean isMajor()
	{
		return major;
	}

	/**
	 * Returns true when some release time of this update item is later than the given timestamp and the timestamp itself is not one of the release times.
	 */
	public boolean isUpdateAvailableSince(
			final long timestamp )
	{
		boolean result = false;
		for ( Long time : getReleaseTimes() ) {
			if ( time > timestamp ) {
				result = true;
				break;
			}
		}
		// For example, with times {10, 20}: 15 gives true, 20 gives false because nothing is
		// later, and 10 gives false because the timestamp itself is a release time.
		result &= !getReleaseTimes().contains( timestamp );
		return result;
	}

	@Override
	public boolean equals(
			final Object object )
	{
		boolean result = false;
		if ( object instanceof UpdateInfo ) {
			UpdateInfo other = ( UpdateInfo )object;
			// The major flag is left out, so equals and hashCode stay consistent with each other.
			result = uuid.equals( other.uuid ) && license == other.license && releaseTimes.equals( other.releaseTimes ) && releaseNotes.equals( other.releaseNotes )
					&& downloadUrls.equals( other.downloadUrls );
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		return uuid.hashCode() + 3 * license + releaseTimes.hashCode() + 17 * releaseNotes.hashCode() + 5 * downloadUrls.hashCode();
	}

	@Override
	public String toString()
	{
		return "[" + ( isMajor() ? "MAJOR" : "MINOR" ) + " Update, Lic: " + getLicense() + " ID: " + getUuid() + "]";
	}

}
