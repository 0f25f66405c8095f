package bratenia.ccma.pack;

import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSource;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.pack.impl.PackDetailsBinder;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.persist.EncodingOutputStream;
import bratenia.utils.persist.XmlWriter;
import bratenia.utils.persist.ZipArchive;
import bratenia.utils.progress.CancelCheck;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.progress.ProgressListener;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utilities for dealing with packfiles on disk. Packfiles can be iterated (for loading) but not written directly -- write the
 * {@link PackDetails} separately.
 */
public final class PackFiles {
  /**
   * Read the details of a packfile.
   * @param fileorDir packfile to read
   * @return the pack's details, or null if they couldn't be read
   */
  public static PackDetails read(final Path fileorDir) {
    PackDetails pd = null;
    try (ZipArchive archive = new ZipArchive(fileorDir)) {
      final PackDetailsBinder pdb = new PackDetailsBinder();
      // details.xml holds the pack description; without it the pack is named after its file path.
      final ZipEntry details = archive.findEntry("details.xml");
      if (details != null) {
        pd = pdb.parse(archive.openEntry(details));
      } else {
        final Path realfile = FileUtils.absolutePath(fileorDir);
        final String cleanName = FileUtils.fileNameOf(realfile);
        final String fileName = FileUtils.relativePath(realfile, null, cleanName).toString();
        pd = new PackDetails(fileName);
      }
      // A null pd means details.xml did not parse; that case is not rescued by scanning the
      // archive.
      if (pd != null && pd.getEntryCount() == 0) {
        // no entries listed; collect the Compound entries from the archive itself
        final String xcpdExt = FileType.XCPD.getExtension();
        // A TreeSet keeps the scanned names sorted and free of duplicates.
        final Set<String> entryNames = new TreeSet<>();
        for (final ZipEntry e : archive) {
          final String name = e.getName();
          if (!e.isDirectory() && FileUtils.hasExtension(name, xcpdExt)) {
            entryNames.add(name);
          }
        }
        if (entryNames.isEmpty()) {
          // A pack with no .xcpd entries counts as unreadable.
          pd = null;  // no Compounds in this pack
        } else {
          pd = new PackDetails(pd.getName(), entryNames);
        }
      }
    } catch (Throwable t) {
      Log.logObjectWithThrowable("ERROR while reading " + fileorDir.toString(), t);
      pd = null;
    }
    return pd;
  }
  /**
   * Reads an entire packfile into memory.  (Be warned, and use sparingly, if ever.)
   * @param pack to read
   * @return list of Compounds from the pack; or null if an error occurred
   */
  public static List<Compound> readEntries(final Path pack) {
    List<Compound> entries = new LinkedList<>();
    final PackIterator pIter = openIterator(pack);
    // Stops when the iterator is finished, which happens on a parse error.
    while (pIter != null && !pIter.isFinished() && pIter.hasNext()) {
      final Compound entry = pIter.next();
      if (entry != null) {
        entries.add(entry);
      }
    }
    // A finished iterator means an entry failed to parse, so partial results are thrown away. A
    // normal end only clears currentEntry and leaves finished false.
    if (pIter == null || pIter.finished) {
      entries = null;
    }
    return entries;
  }
  /**
   * Write Compounds and the pack's details into a packfile; the file is deleted on failure or cancellation.
   * @param zipfile file to write
   * @param name display name for the pack
   * @param compounds list of Compounds to write into the zipfile
   * @param bufSize number of Compounds expected, used for progress; must be positive
   * @param seal true = generate a UUID and use it to seal the file; false = do NOT use a UUID
   * @param cc constant poll for cancel requests; null = ignore cancellations
   * @param pl update progress to the outside world; null = silently ignore updates
   * @return true: if the zipfile was successfully written, false: otherwise
   */
  public static boolean write(final Path zipfile, final String name, final Iterable<Compound> compounds, final int bufSize, final boolean seal, final CancelCheck cc, final ProgressListener pl) {
    // The iterator is obtained before the null checks, so a null compounds throws here, not in
    // checkNotNull.
    final Iterator<Compound> compoundIter = compounds.iterator();
    Preconditions.checkNotNull(zipfile);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(compounds);
    Preconditions.checkArgument(compoundIter.hasNext());
    Preconditions.checkArgument(bufSize > 0);
    // Writing does blocking I/O and must not run on the FX thread.
    FxThread.assertThread(false);
    boolean success = true;
    final ProgressListener progress = pl == null ? ProgressListener.NONE : pl;
    final CancelCheck cancel = cc == null ? CancelCheck.NEVER : cc;
    // One step per written Compound plus one for details.xml. For example, bufSize 10 gives 11
    // steps.
    final ProgressCounter counter = new ProgressCounter(progress, bufSize + 1);
    try (
      OutputStream oStream = Files.newOutputStream(zipfile);
      BufferedOutputStream bos = new BufferedOutputStream(oStream);
      EncodingOutputStream eos = new EncodingOutputStream(bos, true);
      ZipOutputStream zos = new ZipOutputStream(eos);
    ) {
      zos.setLevel(Deflater.BEST_SPEED);
      final BiMap<CompoundKey, String> mapping = HashBiMap.create();
      // A live view of mapping's values, so makeUnique sees every name already used.
      final Set<String> entryNames = mapping.values();  // added so far (values)
      final CompoundFormat cg = new CompoundFormat();
      while (success && !cancel.isCancelled() && compoundIter.hasNext()) {
        final Compound cpd = compoundIter.next();
        if (cpd == null) {
          success = false;
        } else if (mapping.containsKey(cpd.getUuid())) {
          continue;  // don't duplicate the UUID
        } else {
          // The name gets replacement characters, the .xcpd extension, and is made unique. Two
          // Compounds named "A" become distinct entries.
          final String entryName = FileUtils.makeUnique(FileUtils.withExtension(FileUtils.replaceChar(cpd.getName(), '_'), FileType.XCPD.getExtension()), entryNames);
          zos.putNextEntry(new ZipEntry(entryName));
          success &= cg.write(cpd, zos);
          counter.increment();
          // Recorded after writing so the next name check includes this entry.
          mapping.put(cpd.getKey(), entryName);
        }
      }
      // details.xml is written last, after all compounds, so a cancelled or failed pack has none.
      if (success && !cancel.isCancelled()) {
        try (ByteArrayOutputStream detailsContents = new ByteArrayOutputStream(); XmlWriter xw1 = XmlWriter.open(detailsContents)) {
          // The seal is computed from the final mapping, so it covers exactly the entries written.
          final PackDetails pd = new PackDetails(name, seal, mapping);
          zos.putNextEntry(new ZipEntry("details.xml"));
          final PackDetailsBinder pdb = new PackDetailsBinder();
          pdb.marshal(xw1, pd);
          xw1.flush();
          // Buffered first because the XmlWriter is closed separately from the zip stream.
          FileUtils.copyStream(new ByteArrayInputStream(detailsContents.toByteArray()), zos, 2*1024);
          counter.increment();
        }
      }
    } catch (Exception e) {
      Log.logObjectWithThrowable("ERROR: unable to write pack file.", e);
      success = false;
    }
    // The file is deleted after the try block has closed every stream. A cancel returns false
    // because the file is removed.
    if (!success || cancel.isCancelled()) {
      FileUtils.deleteFile(zipfile);
      success = false;
    }
    return success;
  }
  /**
   * Open an iterator to read data from a PackFile instance.
   * @param zipfile file to read
   * @return File iterator, or null if an error occurred
   */
  public static PackIterator openIterator(final Path zipfile) {
    final PackIterator pIter = new PackIterator(zipfile);
    // A pack that failed to open or holds no Compounds yields null, not an empty iterator.
    return pIter.finished ? null : pIter;
  }
  /**
   * Iterates over the Compounds stored in a packfile; must not be used on the FX thread.
   */
  public static class PackIterator {
    private ZipArchive file;
    private ZipInputStream zipStream;
    private ZipEntry currentEntry;
    private boolean finished;
    /**
     * @param zipfile to read
     */
    private PackIterator(final Path zipfile) {
      FxThread.assertThread(false);
      Preconditions.checkNotNull(zipfile);
      try {
        file = new ZipArchive(zipfile);
        zipStream = file.openStream();
        currentEntry = readNextEntry();
        finished = (currentEntry == null);
      } catch (Throwable t) {
        Log.logObjectWithThrowable("ERROR in PackIterator: ", t);
        closeQuietly();
        finished = true;
      }
    }
    /**
     * @return true if the file isn't finished and its current entry isn't null
     */
    public boolean hasNext() {
      FxThread.assertThread(false);
      return !finished && currentEntry != null;
    }
    /**
     * @return the next Compound
     */
    public Compound next() {
      FxThread.assertThread(false);
      Compound cpd = null;
      // Calling next() once exhausted throws NoSuchElementException, as Iterator does.
      if (hasNext() && !finished) {
        final PeakClusterSource entry = new CompoundFormat().parse(zipStream);
        cpd = entry instanceof Compound ? (Compound) entry : null;
        if (cpd == null) {
          Log.logObject("ERROR: couldn't parse packfile entry: " + currentEntry);
          closeQuietly();
          // A parse failure sets finished, which readEntries treats as an error.
          finished = true;
        } else {
          currentEntry = readNextEntry();
          if (currentEntry == null) {
            // At normal end the resources are released, but finished stays false.
            closeQuietly();
          }
        }
      } else {
        throw new NoSuchElementException();
      }
      return cpd;
    }
    /**
     * @return true = no further information is available
     */
    public boolean isFinished() {
      return finished;
    }
    /**
     * Skip over nondata entries.
     * @return next entry
     */
    private ZipEntry readNextEntry() {
      ZipEntry zipentry = null;
      try {
        // Loops past every entry whose normalized name does not equal the .xcpd extension and
        // stops at the first that does.
        while (!finished && (zipentry = zipStream.getNextEntry()) != null && !FileUtils.normalizeName(zipentry.getName()).equals(FileType.XCPD.getExtension())) {
          // skip
        }
      } catch (Throwable t) {
        Log.logObject("ERROR in PackIterator");
        closeQuietly();
        finished = true;
        zipentry = null;
      }
      return zipentry;
    }
    /**
     * Ignores exceptions and closes resources.
     */
    private void closeQuietly() {
      try {
        if (zipStream != null) {
          zipStream.close();
        }
        if (file != null) {
          file.close();
        }
        // Cleared here so hasNext() returns false after any close.
        currentEntry = null;
      } catch (Throwable t) {
        Log.printThrowable(t);
      }
    }
  }
}
