package bratenia.ccma.device;

import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.pack.PackDetails;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.cnxfile2.LegacyCnxReader;
import bratenia.ccma.library.CompoundLibrary;
import bratenia.ccma.library.PeakDataConverter;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;
import bratenia.utils.progress.SubProgressMonitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Hands-off style class that manages importing compounds into the {@link LibraryDatabase compound library}.
 * Files (XCPD, CNX, Legacy CNX, and Packfiles) can be imported.
 * Duplicate compounds are replaced with the most recent model instance.
 */
public final class CompoundImporter {

    private final Set<CompoundKey> importedCompounds;
    private Map<UUID, CompoundKey> compoundsById = null;
    private Set<CompoundKey> existingCompounds = null;

    /**
     * Constructs an instance with zero imported compounds.
     */
    public CompoundImporter() {
        this.importedCompounds = Sets.newLinkedHashSet();
    }

    /**
     * Tries to import the <code>files</code> specified into the library.
     * Duplicate compounds are replaced with the most recent model instance.
     *
     * @param files      files to import into library
     * @param cancel     used to cancel the importing process
     * @param onProgress progress monitor
     * @return array detailing the results of the compound import operation, or null if the import task failed:
     * 1. number of compounds imported (or -1 if some compounds were not importable),
     * 2. number of replaced compounds
     */
    public int[] importFiles(Set<Path> files, CancelCheck cancel, ProgressListener onProgress) {

        if (cancel == null) {
            cancel = CancelCheck.NEVER;
        }
        if (onProgress == null) {
            onProgress = ProgressListener.NONE;
        }
        CancelCheck cancel2 = cancel;
        ProgressListener onProgress2 = onProgress;
        final int[] totals;
        totals = new int[]{0, 0};

        boolean completed = LibraryDatabase.getInstance().performTask(new LibraryDatabase.Performable() {
            @Override
            public boolean perform() {
                boolean ok = true;
                for (Path file : files) {
                    int[] counts = new int[]{0, 0};
                    // Each file gets an equal share of the overall progress, e.g. 4 files get 0.25
                    // each.
                    ProgressListener monitor = new SubProgressMonitor(onProgress2, 1. / files.size());
                    FileKind type = FileKind.detect(file);
                    // A path that is not a recognised file and lists no files counts as an empty
                    // pack, which importPackfile then reports with -1.
                    if (type == null && FileUtils.listFiles(file).isEmpty()) {
                        // An empty folder is treated as a packfile (with no stashed compounds)
                        type = FileKind.PACKFILE;
                    }
                    if (type != null) {
                        switch (type) {
                            case PACKFILE:
                                counts = importPackfile(file, cancel2, monitor);
                                break;
                            case XCPDFILE:
                                counts = importXcpdFile(file);
                                monitor.setProgress(1.);
                                break;
                            case CNXFILE:
                            case CNXLIB:
                                counts = importLegacyLibrary(file, cancel2, monitor);
                        }
                    } else {
                        Log.logObject("WARNING: the supplied file is not importable: " + file.toAbsolutePath());
                        counts[0] = -1;
                    }
                    // A null count means a store error and stops the whole batch as unsuccessful;
                    // -1 marks an unimportable file and stops with totals[0] set to -1; cancelling
                    // zeroes both totals.
                    if (counts == null) {
                        cancel();
                        ok = false;
                        break;
                    } else if (counts[0] == -1) {
                        cancel();
                        totals[0] = -1;
                        break;
                    } else if (cancel2.isCancelled()) {
                        cancel();
                        totals[0] = 0;
                        totals[1] = 0;
                        break;
                    }
                    totals[0] += counts[0];
                    totals[1] += counts[1];
                }
                return ok;
            }
        }, true);

        // A null result means the task failed; totals may still hold -1 or zeros for the other
        // outcomes.
        return completed ? totals : null;
    }

    /**
     * Returns the compounds imported by the {@link #importFiles(java.util.Set, CancelCheck, ProgressListener)}
     * method. Compounds replaced by a later import are removed.
     *
     * @return defensive copy of the set of compounds imported, in the order they appeared.
     */
    public Set<CompoundKey> getImportedCompounds() {
        return new LinkedHashSet<>(importedCompounds);
    }

    /**
     * Imports a packfile, if it's valid.
     *
     * @param file file path
     * @return array of 2 counts (entries added, entries updated) or null if import task was finished with error.
     * For packs with no compounds or unreadable entries, the first count is -1.
     */
    private int[] importPackfile(Path file, CancelCheck cancel, ProgressListener monitor) {
        Preconditions.checkNotNull(file);
        if (cancel == null) {
            cancel = CancelCheck.NEVER;
        }
        if (monitor == null) {
            monitor = ProgressListener.NONE;
        }
        int[] counts = new int[]{0, 0};
        PackDetails packDetails = PackFiles.read(file);

        if (packDetails == null || packDetails.getEntryCount() <= 0) {
            counts[0] = -1;
            if (packDetails != null) {
                Log.logObject("ERROR: user tried to import a pack with no compounds: " + file);
            }
            return counts;
        }

        // The total is doubled because each entry ticks once when read and once after import.
        ProgressCounter pc = new ProgressCounter(monitor, packDetails.getEntryCount() * 2);
        PackFiles.PackIterator packIterator = PackFiles.openIterator(file);

        while (!cancel.isCancelled() && packIterator != null && !packIterator.isFinished() && packIterator.hasNext()) {
            pc.increment();
            Compound compound = packIterator.next();
            if (compound == null) {
                counts[0] = -1;
                break;
            } else {
                int[] currentCounts = importCompound(compound);
                pc.increment();
                if (currentCounts == null) {
                    Log.logObject("ERROR: library database unable to "
                            + "import packfile: " + packDetails.getName());
                    counts = null;
                    break;
                } else {
                    counts[0] += currentCounts[0];
                    counts[1] += currentCounts[1];
                }
            }
        }
        // Reaching a finished iterator, or none at all (openIterator returns null for a pack that
        // fails to open), marks the pack as incomplete with -1, overriding the counts collected so
        // far.
        if (counts != null && (packIterator == null || packIterator.isFinished())) {
            counts[0] = -1;
        }
        return counts;
    }

    /**
     * Imports a legacy lib.
     *
     * @param file file path
     * @return array of 2 counts (entries added, entries updated), or null if import task was finished with error.
     * For CNX libraries that cannot be read, the first count is -1.
     */
    private int[] importLegacyLibrary(Path file, CancelCheck cancel, ProgressListener monitor) {
        Preconditions.checkNotNull(file);
        int[] counts = new int[]{0, 0};
        FileKind fileKind = FileKind.detect(file);
        if (!(fileKind == FileKind.CNXFILE || fileKind == FileKind.CNXLIB)) {
            throw new IllegalArgumentException();
        }

        CompoundLibrary lib = null;
        // A CNX file is read with the legacy reader only when isLegacyFormat accepts it; if that read
        // yields no library, nothing is loaded and the counts stay zero.
        boolean wasUsingOldRdr = fileKind == FileKind.CNXFILE && CnxFiles.isLegacyFormat(file);
        if (wasUsingOldRdr) {
            lib = LegacyCnxReader.readAnalysis(file);
        }

        Map<Long, Compound> compoundsByName = null;
        if (lib != null) {
            compoundsByName = PeakDataConverter.convertCompounds(lib);
        } else if (!wasUsingOldRdr) {
            assert fileKind == FileKind.CNXLIB;
            compoundsByName = PeakDataConverter.loadPeakData(file);
        }
        if (compoundsByName != null) {
            String app = PeakDataConverter.getSource();
            ProgressCounter pc = new ProgressCounter(monitor, compoundsByName.size());
            for (Compound compound : compoundsByName.values()) {
                if (cancel.isCancelled()) {
                    return counts;
                }
                int[] currentCounts = importCompound(compound);
                pc.increment();
                if (currentCounts == null) {
                    Log.logObject("WARNING: library database unable to import legacy lib: " + app);
                    return null;
                } else if (currentCounts[0] == -1) {
                    counts[0] = -1;
                    return counts;
                } else {
                    counts[0] += currentCounts[0];
                    counts[1] += currentCounts[1];
                }
            }
        } else if (fileKind == FileKind.CNXLIB) {
            counts[0] = -1;
        }
        return counts;
    }

    /**
     * Imports an xcpd file.
     *
     * @param file file path
     * @return array of 2 counts (entries added, entries updated), or null if import task was finished with error.
     * In the case of XCPD files that are corrupt, the first count is -1.
     */
    private int[] importXcpdFile(Path file) {
        Preconditions.checkNotNull(file);
        int[] counts = new int[]{0, 0};
        CompoundFormat format = new CompoundFormat();
        Compound compound = (Compound) format.read(file);
        if (compound != null) {
            counts = importCompound(compound);
        } else {
            Log.logObject("WARNING: unable to import corrupt xcpdfile: " + file.toAbsolutePath());
            counts[0] = -1;
        }
        return counts;
    }

    /**
     * Imports a {@link Compound compound}.
     *
     * @param importedCompound compound to import
     * @return array of two ints: number of compounds added, number of compounds replaced.
     * Null if there was an error (logged) during import.
     */
    // runs on bkg thread (no FX calls allowed!)
    private int[] importCompound(Compound importedCompound) {
        FxThread.assertThread(false);
        Preconditions.checkArgument(importedCompound != null);
        LibraryDatabase lib = LibraryDatabase.getInstance();

        // Lazily snapshots the library once per importer; later imports rely on these caches
        // rather than asking the store again.
        if (compoundsById == null) {

            existingCompounds = CompoundKey.keysOf(Arrays.asList(lib.listCompounds()));
            compoundsById = new HashMap<>();
            for (CompoundKey existingCompound : existingCompounds) {
                compoundsById.put(existingCompound.getUuid(), existingCompound);
            }
        }

        CompoundKey inKey = importedCompound.getBaseModel();
        lib.containsCompound(inKey);

        boolean ok = true;
        int[] counts = new int[]{0, 0};
        final SortedSet<CompoundKey> existingKeys = new TreeSet<>();
        CompoundKey existingKey = compoundsById.get(inKey.getUuid());
        if (existingKey != null) {
            existingKeys.add(existingKey);
        }

        // One incoming UUID can collide with several stored ones: the exact ID plus its narrow,
        // wide and resolved legacy translations. All of them are gathered in the sorted set.
        UUID keyNarrow = ReferencePacks.translateLegacyUuid(inKey.getUuid(), true);
        UUID keyWide = ReferencePacks.translateLegacyUuid(inKey.getUuid(), false);
        UUID keyResolved = ReferencePacks.resolveLegacyUuid(inKey.getUuid());

        CompoundKey existingKeyNarrow = compoundsById.get(keyNarrow);
        if (existingKeyNarrow != null) {
            existingKeys.add(existingKeyNarrow);
        }
        CompoundKey existingKeyWide = compoundsById.get(keyWide);
        if (existingKeyWide != null) {
            existingKeys.add(existingKeyWide);
        }
        CompoundKey existingKeyDual = compoundsById.get(keyResolved);
        if (existingKeyDual != null) {
            existingKeys.add(existingKeyDual);
        }

        // Replace when any match was already in the library before this importer ran, or when the
        // incoming key is newer than the greatest match. Otherwise an existing match means skip.
        boolean replace = !existingKeys.isEmpty() &&
                (!Sets.intersection(existingCompounds, existingKeys).isEmpty() || inKey.compareVersion(existingKeys.last()) > 0);
        boolean skip = !existingKeys.isEmpty() && !replace;

        if (!skip) {
            if (replace) {
                // remove possible clashes / sameKey / narrowKey / wideKey / dualKey
                for (CompoundKey cmp : existingKeys) {
                    ok = lib.removeCompound(cmp, null);
                    if (!ok) {
                        break;
                    }
                }
                // update caches
                if (ok) {
                    // Matches that came from the library count as replaced. Matches added earlier
                    // by this importer are subtracted from the added count, since the new add
                    // re-counts them.
                    if (existingCompounds.removeAll(existingKeys)) {
                        counts[1] += existingKeys.size();
                    } else {
                        counts[0] -= existingKeys.size();
                    }
                    for (CompoundKey cmp : existingKeys) {
                        // Each removed key must be the same one cached under its UUID; a mismatch
                        // means the caches have diverged.
                        Preconditions.checkState(compoundsById.remove(cmp.getUuid()).equals(cmp));
                    }
                }
            }
            if (ok) {
                ok = lib.addCompound(importedCompound, null);
                if (ok) {
                    counts[0]++;
                    compoundsById.put(inKey.getUuid(), inKey);
                }
            }
        }
        if (!ok) {
            Log.logObject("Error encountered importing compound: " + importedCompound.getName());
            counts = null;
        }
        // Replaced keys leave the imported set even when the add then fails.
        if (!skip && replace) {
            importedCompounds.removeAll(existingKeys);
        }
        if (!skip && ok) {
            importedCompounds.add(inKey);
        }
        return counts;
    }

    public enum FileKind {

        PACKFILE,
        XCPDFILE,
        CNXFILE,
        CNXLIB;

        /**
         * Returns null if the path is a directory or isn't of a supported file type.
         */
        public static FileKind detect(Path file) {
            if (file == null) {
                throw new IllegalArgumentException();
            }
            FileKind ret = null;
            // Directories always give null, as do files of an unsupported type. ZIP is checked
            // before the other types.
            if (!Files.isDirectory(file)) {
                if (FileType.ZIP.matchesFile(file) || FileType.PACK.matchesFile(file)) {
                    ret = PACKFILE;
                } else if (FileType.XCPD.matchesFile(file)) {
                    ret = XCPDFILE;
                } else if (FileType.CNX.matchesFile(file)) {
                    ret = CNXFILE;
                } else if (FileType.CNXLIB.matchesFile(file)) {
                    ret = CNXLIB;
                }
            }
            return ret;
        }
    }

}
