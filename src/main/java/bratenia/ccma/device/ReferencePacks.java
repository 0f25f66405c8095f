/*
 * Manages reference compound packs: finding pack files on disk, computing digest UUIDs for packs
 * and for the compound sets stored in the library database, and replacing a frequency's compounds
 * in that database with the contents of a pack file. Pack files are scanned once into a cached
 * sorted set of PackFile, and the import methods search that set by frequency. uuidForPackEntry,
 * uuidForPackPath and hasCurrentPacks all rely on digestUuid, which folds sorted compounds into
 * one UUID. Two static legacy UUID maps are loaded from classpath resources on the first lookup
 * and then kept for the life of the class.
 */
package bratenia.ccma.device;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.pack.PackDetails;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.compound.CompoundBase;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

public final class ReferencePacks {

	/**
	 * Both maps stay null until the first resolve or translate call loads them; after a load
	 * attempt they are never null again, because a failed read leaves an empty map in place.
	 */
	private static BiMap<UUID, UUID> legacyNarrowUuids = null;
	private static BiMap<UUID, UUID> legacyWideUuids = null;

	/**
	 * Looks up the given UUID in the narrow and then the wide legacy UUID map.
	 *
	 * @return the mapped UUID if one exists, else the passed-in UUID.
	 */
	public static UUID resolveLegacyUuid(final UUID uuid) {
		Preconditions.checkNotNull(uuid);
		FxThread.assertThread(false);

		if (legacyNarrowUuids == null) {
			loadLegacyMaps();
		}

		UUID result = uuid;

		// A key found in the narrow map wins, so the wide map is consulted only when the narrow
		// map has no entry for this UUID.
		if (legacyNarrowUuids.containsKey(uuid)) {
			result = legacyNarrowUuids.get(uuid);
		} else if (legacyWideUuids.containsKey(uuid)) {
			result = legacyWideUuids.get(uuid);
		}

		return result;
	}

	// reverse lookup in the narrow or the wide legacy map; returns the passed-in UUID if there is no entry
	public static UUID translateLegacyUuid(final UUID uuid, final boolean toNarrowUuid) {
		Preconditions.checkNotNull(uuid);
		FxThread.assertThread(false);

		if (legacyNarrowUuids == null) {
			loadLegacyMaps();
		}

		UUID translated = uuid;

		if (toNarrowUuid) {
			// The inverse view maps the second column of the resource file back to the first, so
			// this turns a shared UUID back into its unique one.
			final UUID narrowUuid = legacyNarrowUuids.inverse().get(uuid);

			if (narrowUuid != null) {
				translated = narrowUuid;
			}
		} else {
			final UUID wideUuid = legacyWideUuids.inverse().get(uuid);

			if (wideUuid != null) {
				translated = wideUuid;
			}
		}

		return translated;
	}

	/**
	 * Loads only the maps that are still null. A map that cannot be read is replaced by an empty
	 * map before the exception is thrown, so later calls do not retry and simply return the UUID
	 * they were given. If both reads fail, the message thrown names the wide map, because the
	 * second assignment to err replaces the first.
	 */
	private static void loadLegacyMaps() {
		final String narrowPath = "/other/legacyUUIDs-6to8.tsv";
		final String widePath = "/other/legacyUUIDs-4to9.tsv";

		if (legacyNarrowUuids == null) {
			final URL url = ResourceUtils.findResource(narrowPath);
			legacyNarrowUuids = readUuidMap(url);
		}

		if (legacyWideUuids == null) {
			final URL url = ResourceUtils.findResource(widePath);
			legacyWideUuids = readUuidMap(url);
		}

		IllegalStateException err = null;

		if (legacyNarrowUuids == null) {
			legacyNarrowUuids = ImmutableBiMap.of();
			err = new IllegalStateException("couldn't read 'narrow' legacy UUIDs");
		}

		if (legacyWideUuids == null) {
			legacyWideUuids = ImmutableBiMap.of();
			err = new IllegalStateException("couldn't read 'wide' legacy UUIDs");
		}

		if (err != null) {
			throw err;
		}
	}

	/**
	 * Returns null when the resource is absent or when any line fails. A bad UUID, a row with
	 * fewer than two columns, a repeated key, or a value that is already mapped (which
	 * HashBiMap.put rejects) all land in the catch block, which logs the error and discards the
	 * whole map.
	 */
	private static BiMap<UUID, UUID> readUuidMap(final URL url) {

		ImmutableBiMap<UUID, UUID> result = null;

		if (url != null) {
			final BiMap<UUID, UUID> map = HashBiMap.create(400);

			try (final InputStream is = url.openStream();
					final Reader isr = new InputStreamReader(is);
					final BufferedReader rdr = new BufferedReader(isr)) {
				while (rdr.ready()) {
					final String line = rdr.readLine();

					// Skips blank lines and lines whose trimmed text starts with //. Columns are
					// split on runs of whitespace, and any columns after the second are ignored.
					if (!StringUtils2.isBlank(line) && !line.trim().startsWith("//")) {
						final String[] pieces = line.split("\\s+");
						final UUID uniqueUuid = UUID.fromString(pieces[0]);
						final UUID sharedUuid = UUID.fromString(pieces[1]);

						if (map.containsKey(uniqueUuid)) {
							throw new IOException("map contains duplicate key!");
						}

						map.put(uniqueUuid, sharedUuid);
					}
				}

				result = ImmutableBiMap.copyOf(map);

			} catch (final Throwable err) {
				Log.printThrowable(err);
			}
		}

		return result;
	}

	/**
	 * Computes a digest UUID from the compounds the database holds for the given {@link CompoundSet}.
	 *
	 * @param compoundSet The CompoundSet
	 * @return the digest UUID, or null if the set has no compounds.
	 */
	public static UUID uuidForPackEntry(final CompoundSet compoundSet) {

		// The FxSupplier wrapper runs the database query through compute() and returns its result
		// to this caller.
		final Set<Compound> compounds = new FxSupplier<Set<Compound>>() {
			@Override
			public Set<Compound> compute() {
				return LibraryDatabase.getCompounds().findKeys(compoundSet, true);
			}
		}.evaluate();

		UUID uuid = null;

		if ((compounds != null) && !compounds.isEmpty()) {
			uuid = digestUuid(compounds);
		}

		return uuid;
	}

	/**
	 * Tries sources in a fixed order: the pack's seal id if present, otherwise a digest of the
	 * mapping keys, otherwise a digest of the base models of the pack entries. It returns null
	 * when the pack cannot be read or has neither mappings nor entries.
	 */
	public static UUID uuidForPackPath(final Path packPath) {
		final PackDetails details = PackFiles.read(packPath);
		UUID digestUuid = null;

		if (details == null) {
			digestUuid = null;
		} else if (details.getSealId() != null) {
			digestUuid = details.getSealId();
		} else if (!details.getMappings().isEmpty()) {
			digestUuid = digestUuid(details.getMappings().keySet());
		} else {
			final List<Compound> wrappedComps = PackFiles.readEntries(packPath);

			if (wrappedComps == null || wrappedComps.isEmpty()) {
				digestUuid = null;
			} else {
				digestUuid = digestUuid(Collections2.transform(wrappedComps, (final Compound e) -> e.getBaseModel()));
			}
		}

		return digestUuid;
	}

	/**
	 * Given an Iterable of {@link Compound}s computes an essentially random UUID based on the {@link Compound} UUID and
	 * {@link Compound} number. The result of the computation is always the same if the input Iterable is the same.
	 */
	public static UUID digestUuid(final Iterable<? extends Compound> comps) {

		Preconditions.checkNotNull(comps);
		// Sorting makes the digest independent of the input's iteration order. Compounds that
		// compare equal collapse into one entry, and an empty input fails the next check with
		// IllegalArgumentException.
		final SortedSet<Compound> sorted = Sets.newTreeSet(comps);
		Preconditions.checkArgument(sorted.size() > 0);

		UUID uuid = null;

		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			// Holds 24 bytes per compound: 16 for the UUID's two longs and 8 for the compound
			// number.
			final ByteBuffer bytes = ByteBuffer.allocate((2 * Long.BYTES) + Long.BYTES);
			bytes.order(ByteOrder.BIG_ENDIAN);

			for (final Compound comp : sorted) {
				bytes.position(0);
				bytes.putLong(comp.getUuid().getMostSignificantBits());
				bytes.putLong(comp.getUuid().getLeastSignificantBits());
				bytes.putLong(comp.getCompoundNumber());
				// Rewinding lets update read the full 24 bytes from position 0 up to the limit.
				// Without it the position would sit at the limit after the three puts, and nothing
				// would be digested.
				bytes.position(0);
				digest.update(bytes);
			}

			// The 16-byte digest is read back as two big-endian longs, which become the most and
			// least significant halves of the UUID.
			final ByteBuffer result = ByteBuffer.wrap(digest.digest());

			assert result.remaining() == 16;

			// casting the digest to a set of long values which aren't signed seems sketchy,
			// but we don't need sign extension or anything, because we're using the bits as random
			// identifiers -- not doing any math with them

			final long msb = result.getLong();
			final long lsb = result.getLong();

			uuid = new UUID(msb, lsb);

		} catch (final NoSuchAlgorithmException err) {
			throw new IllegalStateException("missing digest algorithm", err);
		}

		return uuid;
	}

	public static String describeReference(final int freq, final Integer lastVersion) {
		// When lastVersion is null, the version slot of the message gets a localized
		// unknown-version string.
		final String ver = (lastVersion == null) ? CommonMessages.libraryUtilsRefSetUnknownVerString$ : lastVersion.toString();
		return CommonMessages.printf(CommonMessages.libraryUtilsRefCompsName$, BuildInfo.getCompanyName(), freq, ver);
	}

	public static boolean isFrequencyKnown(final double frequency) {
		return (null == nearestMissingFrequency(frequency));
	}

	private static Integer nearestMissingFrequency(final double frequency) {

		// Rounds to the nearest multiple of ten. For example, 433.92 / 10 = 43.392, which rounds
		// to 43, giving 430; and 435.0 gives 43.5, which rounds up to 44, giving 440.
		final int nearestRoughFreq = (int)(Math.round(frequency / 10.0) * 10.0);

		Integer missingFreq = nearestRoughFreq;

		// Despite the method name, this returns null when the rounded frequency is already present
		// in the database, and returns the rounded value when it is absent.
		if (availableFrequencies(true).contains(nearestRoughFreq)) {
			missingFreq = null;
		}

		return missingFreq;
	}

	public static boolean hasCurrentPacks(final Integer... freqs) {
		FxThread.assertThread(false);

		final Collection<Integer> toCheck;

		// With no arguments, every frequency present in the database, test packs included, is
		// checked. Sets.newHashSet removes duplicate arguments, and null entries are skipped in
		// the loop.
		if ((freqs == null) || (freqs.length == 0)) {
			toCheck = availableFrequencies(true);
		} else {
			toCheck = Sets.newHashSet(freqs);
		}

		// An empty check list yields true. A frequency with no compounds leaves the previous
		// result unchanged, and the loop stops at the first frequency whose digest has no
		// DeviceSpec or whose series is below 11.
		Boolean supported = Boolean.TRUE;

		for (final Integer freq : toCheck) {
			if (freq == null) {
				continue;
			}

			final Set<Compound> comps = componentsForFrequency(freq);

			if (!comps.isEmpty()) {
				final UUID uuid = digestUuid(comps);

				if (uuid != null) {
					final DeviceSpec spec = DeviceSpec.fromUuid(uuid);
					supported = (spec != null) && (spec.getSeries() >= 11);
				}
			}

			if (!supported) {
				break;
			}
		}

		return supported;
	}


	/** @see #importReferenceFor(double, CancelCheck, ProgressListener) */
	public static boolean installReference(final int frequency, final CancelCheck cancel, final ProgressListener progress) {
		return importReferenceFor(frequency, cancel, progress);
	}

	@SuppressWarnings("null")
	public static boolean importReferenceFor(final double frequency, final CancelCheck cancel, final ProgressListener progress) {

		FxThread.assertThread(false);

		final CancelCheck usedCancel = (cancel == null) ? CancelCheck.NEVER : cancel;
		final ProgressListener usedProgress = (progress == null) ? ProgressListener.NO_OP : progress;

		boolean importConfirmed = false;

		// A non-null result means the rounded frequency is missing from the database, so only
		// missing frequencies are imported. A frequency already present returns true without
		// importing anything.
		final Integer freq = nearestMissingFrequency(frequency);

		if (freq != null) {
			// The import goes ahead only if a scanned pack file has exactly the rounded frequency.
			for (final PackFile file : listPackFiles()) {
				if (file.frequency == freq.intValue()) {
					importConfirmed = true;
					break;
				}
			}
		}

		boolean success = true;

		if (importConfirmed && (freq != null)) {
			success = importReferencePacks(usedCancel, usedProgress, ImmutableSet.of(freq));

			if (!success) {
				Log.logObject("Error adding reference comps for: " + freq); // don't localize
			}
		}

		return success;
	}

	@SuppressWarnings("null")
	public static boolean importReferencePacks(final CancelCheck cancel, final ProgressListener progress, Set<Integer> freqs) {
		FxThread.assertThread(false);

		final CancelCheck usedCancel = (cancel == null) ? CancelCheck.NEVER : cancel;
		final ProgressListener usedProgress = (progress == null) ? ProgressListener.NO_OP : progress;

		boolean success = true;

		// With no frequencies given, every frequency already in the database, test packs included,
		// is imported again from its pack file.
		if ((freqs == null) || (freqs.size() == 0)) {
			freqs = availableFrequencies(true);
		}

		// Each frequency maps to the first pack in frequency-then-path order, or to null if none
		// matches. Collecting into a Set merges equal packs, and a single null stands for every
		// unmatched frequency.
		final Collection<PackFile> packs = freqs.stream()
			.map((final Integer f) -> listPackFiles().stream().filter((final PackFile p) -> p.frequency == f.intValue()).findFirst().orElse(null))
			.collect(Collectors.toSet());

		if (packs.contains(null)) {
			Log.logObject("ERROR: missing some packfiles"); // don't localize
			success = false;
		}

		if (success && !packs.isEmpty()) {
			final LibraryDatabase database = LibraryDatabase.getInstance();
			// Each pack gets an equal share of the progress range; for example, four packs get
			// 0.25 each.
			final double subProgRange = 1.0 / packs.size();
			success = database.performTask(new LibraryDatabase.Performable() {
				@Override
				@SuppressWarnings("synthetic-access")
				public boolean perform() {
					boolean ok = true;

					for (final PackFile pack : packs) {
						final int freq = pack.frequency;

						// The frequency's existing compounds are removed before the pack is
						// imported. The first failed removal stops the loop and skips the import
						// of this pack.
						for (final Compound comp : ReferencePacks.componentsForFrequency(freq)) {
							ok &= database.removeCompound(comp, null);

							if (!ok) {
								Log.logObject("ERROR: can't delete " + comp); // don't localize
								break;
							}
						}

						if (ok) {
							final ProgressListener subProgress = new SubProgressMonitor(usedProgress, subProgRange);
							final int[] addResult = new CompoundImporter().importFiles(ImmutableSet.of(pack.path), usedCancel, subProgress);

							// A null result, or -1 in the first element, counts as a failed
							// import.
							ok = (addResult != null) && (addResult[0] != -1);

							if (!ok) {
								Log.logObject("ERROR: can't import " + freq + " MHz pack"); // don't localize
							}
						}

						if (!ok || usedCancel.isCancelled()) {
							break;
						}
					}

					// cancel() is called on this Performable whenever a step failed or the user
					// cancelled, before the result is returned to performTask.
					if (!ok || usedCancel.isCancelled()) {
						cancel();
					}

					return ok;
				}
			}, true);
		}

		return success;
	}

	public static Set<Compound> componentsForFrequency(final int frequency) {
		return new FxSupplier<Set<Compound>>() {
			@Override
			public Set<Compound> compute() {
				final ItemLibrary comps = LibraryDatabase.getCompounds();
				final CompoundSet compSet = LibraryDatabase.getCompoundSets().getProfiledCompoundSet(frequency);

				// Returns an empty modifiable set when the database has no profiled compound set
				// for this frequency.
				return (compSet == null) ? new HashSet<Compound>() : comps.findKeys(compSet, false);
			}
		}.evaluate();
	}

	// this list is cached
	private static SortedSet<PackFile> packFiles = null;

	public static SortedSet<PackFile> listPackFiles() {
		FxThread.assertThread(false);

		// The scan runs only on the first call; no shown code clears the cache, so pack files
		// added later are not seen.
		if (packFiles == null) {
			packFiles = new TreeSet<>();

			final Path packsDir = AppPaths.getPacksDir();

			if (Files.exists(packsDir) && Files.isDirectory(packsDir)) {

				try (DirectoryStream<Path> stream = Files.newDirectoryStream(packsDir)) {
					for (final Path path : stream) {
						if (Files.isRegularFile(path)) {
							addPackFile(path, false);
						} else if (Files.isDirectory(path)) {
							// Only a subdirectory named simulated is descended into, and only its
							// regular files are added, marked as simulated. Other subdirectories
							// are ignored, and an I/O error here is logged without stopping the
							// outer scan.
							if ("simulated".equals(FileUtils.getFileName(path).toString())) { // don't localize
								try (DirectoryStream<Path> simulatedStream = Files.newDirectoryStream(path)) {
									for (final Path simulatedPath : simulatedStream) {
										if (Files.isRegularFile(simulatedPath)) {
											addPackFile(simulatedPath, true);
										}
									}
								} catch (final IOException err) {
									Log.logObjectWithThrowable("Error encountered retrieving pack files!", err);
								}
							}
						}
					}
				} catch (final IOException err) {
					Log.logObjectWithThrowable("Error encountered retrieving pack files!", err);
				}
			}

			// The set becomes immutable after the scan, so addPackFile only works while the
			// mutable TreeSet is being filled here.
			packFiles = ImmutableSortedSet.copyOf(packFiles); // no modifications
		}

		return packFiles;
	}

	/**
	 * Adds the pack file at the path to the scanned packs. A pack that cannot be read is logged
	 * and skipped.
	 */
	private static void addPackFile(final Path path, final boolean simulated) {
		try {
			packFiles.add(new PackFile(path, simulated));
		} catch (final Exception err) {
			Log.logObjectWithThrowable("Error encountered reading pack file: " + path, err);
		}
	}

	public static SortedSet<Integer> availableFrequencies(final boolean includeTestPacks) {

		return new FxSupplier<SortedSet<Integer>>() {

			@Override
			protected SortedSet<Integer> compute() {
				return LibraryDatabase.getCompounds().getIds(includeTestPacks);
			}
		}.evaluate();

	}

	/**
	 * Collects entries whose names are canonical decimal integers. For example, 433 is kept, while
	 * 0433 is dropped because Integer.toString gives 433 back. Any error while listing empties the
	 * whole result, and entries appear in directory-stream order.
	 */
	public static List<Path> listNumberedDirs(final Path rootDir) {
		Preconditions.checkNotNull(rootDir);
		final List<Path> numberDirs = new LinkedList<>();

		if (Files.exists(rootDir) && Files.isDirectory(rootDir)) {
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(rootDir)) {
				for (final Path subDir : stream) {
					final String fileName = FileUtils.getFileName(subDir).toString();
					try {
						final int num = Integer.parseInt(fileName);
						final String canonical = Integer.toString(num);

						if (canonical.equals(fileName)) {
							numberDirs.add(rootDir.resolve(fileName));
						}
					} catch (@SuppressWarnings("unused") final NumberFormatException e) {
						// no op
					}
				}
			} catch (final Throwable err) {
				Log.logObjectWithThrowable("Error occured while reading dir: " + rootDir, err);
				numberDirs.clear();
			}
		}

		return numberDirs;
	}


	/**
	 * Equality and hashing use only the path, while ordering uses frequency first and then path.
	 * Two files with the same path therefore compare equal and are also equal, so a TreeSet keeps
	 * one of them.
	 */
	public static final class PackFile implements Comparable<PackFile> {

		public final Path path;
		public final int frequency;
		public final String name;
		public final UUID uuid;
		public final boolean simulated;

		@SneakyThrows
		@SuppressWarnings({ "hiding", "unchecked" })
		private PackFile(final Path path, final boolean simulated) {
			Preconditions.checkNotNull(path);
			FxThread.assertThread(false);

			final PackDetails details = PackFiles.read(path);

			if ((details == null) || StringUtils2.isBlank(details.getName())) {
				// The file name itself must be a plain integer, which becomes the frequency. An
				// unreadable, unnamed or unsealed pack throws, and listPackFiles logs and skips it.
				throw new IOException("Attempted to read unamed or corrupt reference packfile: " + path);
			} else {
				this.path = path;
				this.name = details.getName();
				this.uuid = details.getSealId();
				this.simulated = simulated;

				// The seal id is checked before the file name is parsed, so an unsealed pack fails
				// with IllegalStateException, while a bad name fails with IOException.
				// @SneakyThrows lets the checked IOException leave a constructor that does not
				// declare it.
				if (uuid == null) {
					throw new IllegalStateException("Attempted to read an unsealed reference packfile: " + path);
				}

				try {
					frequency = Integer.parseInt(FileUtils.getFileName(path).toString());
				} catch (final NumberFormatException err) {
					throw new IOException("Attempted to read improperly named reference packfile: " + path, err);
				}
			}
		}

		@Override
		public boolean equals(final Object other) {
			return (other instanceof PackFile) && path.equals(((PackFile) other).path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

		public int compareByFrequency(final PackFile o) {
			int result = Integer.compare(frequency, o.frequency);

			if (result == 0) {
				result = path.compareTo(o.path);
			}

			return result;
		}

		@Override
		public int compareTo(final PackFile o) {
			return compareByFrequency(o);
		}
	}
}
