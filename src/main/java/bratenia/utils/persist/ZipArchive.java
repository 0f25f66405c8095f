/*
 * Lists the entries of a zip file once, at construction, and opens any entry by re-reading the
 * archive from the start through a ZipInputStream until the matching name is reached. Every stream
 * opened this way, including the one used for listing, is recorded and closed by close. Streams
 * handed out therefore stay open until the caller or close ends them.
 */
package bratenia.utils.persist;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import bratenia.utils.log.Log;
import lombok.SneakyThrows;

/**
 * Facilitates iteration over a Zip file.
 */
public final class ZipArchive implements AutoCloseable, Iterable<ZipEntry> {	
	private final Path zipFile;
	private final List<ZipEntry> entries;
	/**
	 * Every ZipInputStream created by openStream, kept so close can end them.
	 */
	private final List<InputStream> openStreams = new LinkedList<InputStream>();
	
	public ZipArchive(final Path file) {
		checkNotNull(file);
		// A missing file is rejected with IllegalArgumentException before any reading.
		checkArgument(Files.exists(file));
		this.zipFile = file;
		// Immutable copy, so the iterator does not support removal.
		this.entries = ImmutableList.copyOf(readEntries());
	}
	
	@Override
	public Iterator<ZipEntry> iterator() {
		return this.entries.iterator();
	}
	
	public ZipEntry findEntry(final String entryName) {
		for (ZipEntry ze : this.entries) {
			// Linear scan that returns the first entry with exactly this name, or null when none
			// matches.
			if (ze.getName().equals(entryName)) return ze;
		}
		return null;
	}
	
	/**
	 * @throws ZipException if the entry does not exist
	 */
	@SneakyThrows
	public InputStream openNamedEntry(final String name) {
		checkNotNull(name);
		checkArgument(!"".equals(name.trim()));
		final ZipEntry entry = findEntry(name);
		// The name must appear in the cached listing before the archive is scanned again.
		if (entry != null) {
			final ZipInputStream sis = openStream();
			for (ZipEntry next = sis.getNextEntry(); next != null; next = sis.getNextEntry()) {
				if (next.getName().equals(entry.getName())) {
					// The stream is positioned at this entry's data, and reads end at the end of
					// the entry.
					return new BufferedInputStream(sis);
				}
			}
		}
		// Thrown through @SneakyThrows even though the method declares no checked exception.
		throw new ZipException("Entry: " + name + " does not exist!");
	}

	/**
	 * @throws ZipException if the entry does not exist
	 */
	@SneakyThrows
	public InputStream openEntry(final ZipEntry entry) throws IOException {
		checkNotNull(entry);
		final ZipInputStream sis = openStream();
		// Unlike openNamedEntry, the cached listing is not consulted; the name is matched during
		// the scan.
		for (ZipEntry next = sis.getNextEntry(); next != null; next = sis.getNextEntry()) {
			if (next.getName().equals(entry.getName())) {
				return new BufferedInputStream(sis);
			}
		}
		throw new ZipException("Entry: " + entry.getName() + " does not exist!");
	}

	@Override
	public void close() {
		for (InputStream stream : this.openStreams) {
			try {
				stream.close();
			} catch (Throwable t) {
				Log.logObjectWithThrowable("ERROR: couldn't close " + stream, t);
			}
		}
	}
	
	@SneakyThrows
	public List<ZipEntry> readEntries() {
		List<ZipEntry> entries = new LinkedList<>();
		try (final ZipInputStream sis = openStream()) {
			// closeEntry skips each entry's data so that the next header can be read.
			for (ZipEntry entry = null; (entry = sis.getNextEntry()) != null; sis.closeEntry()) {
				entries.add(entry);
			}
		}
		return entries;
	}
	
	public ZipInputStream openStream() throws IOException {
		final InputStream stream = Files.newInputStream(this.zipFile);
		final BufferedInputStream buffered = new BufferedInputStream(stream);
		// The file is buffered beneath LenientInputStream, which feeds the zip decoder for every
		// stream opened here.
		final ZipInputStream in = new ZipInputStream(new LenientInputStream(buffered));
		this.openStreams.add(in);
		return in;
	}
}
