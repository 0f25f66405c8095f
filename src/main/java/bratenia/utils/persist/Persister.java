/*
 * Reads and writes objects of type T as XML by delegating to an XmlParsingAgent subclass, built
 * fresh through its no-argument constructor for each read or write. Reads take a file, stream,
 * byte array or list of streams and return null on failure. Writes go to a stream, file or
 * XmlWriter and return false on failure; errors during conversion are logged rather than thrown.
 * The lenient flag, read by every call, wraps input in LenientInputStream and is handed to
 * EncodingOutputStream when serializing.
 */
package bratenia.utils.persist;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

public abstract class Persister<T> {

	/**
	 * Agent type; a new instance is made for each call, so no parsing state carries over between
	 * calls.
	 */
	private final Class<? extends XmlParsingAgent<T>> adapterClass;
	private boolean lenient = false;

	protected Persister(final Class<? extends XmlParsingAgent<T>> adapterCls) {
		checkNotNull(adapterCls);
		this.adapterClass = adapterCls;
		// Builds one throwaway agent so that a class without a usable no-argument constructor
		// fails here rather than on first use.
		if (newAdapter() == null) {
			throw new IllegalArgumentException("couldn't create persist adapter");
		}
	}

	public final void setLenient(final boolean enabled) {
		this.lenient = enabled;
	}

	private XmlParsingAgent<T> newAdapter() {
		try {
			// Null arrays select the public no-argument constructor; any failure, including an
			// exception thrown by that constructor, is logged and yields null.
			return this.adapterClass.getConstructor((Class<?>[]) null).newInstance((Object[]) null);
		} catch (Throwable t) {
			Log.printThrowable(t);
			return null;
		}
	}

	public final T readFile(final Path file) {
		checkNotNull(file);
		T result = null; // default fallback
		try (

			final InputStream stream = Files.newInputStream(file);
			final BufferedInputStream bis = new BufferedInputStream(stream);
		) {
			// The stream is consumed here and closed by the try block once conversion returns.
			result = readStream(bis);
		} catch (final IOException ioe) {
			// Only failures to open or close reach this catch; conversion errors are already
			// handled inside readStream.
			Log.logObjectWithThrowable("Unexpected read error", ioe);
		}
		return result;
	}

	/**
	 * returns null if the read fails
	 */
	public final T readStream(final InputStream stream) {
		checkNotNull(stream);
		T result = null; // default fallback
		try {
			// The flag is read per call, so setLenient affects reads started after it.
			final InputStream wrapped = this.lenient ? new LenientInputStream(stream) : stream;
			result = newAdapter().convert(wrapped);
		} catch (Throwable t) {
			Log.logObjectWithThrowable("Unexpected read error", t);
		}
		return result;
	}

	public final T readBytes(final byte[] data) {
		checkNotNull(data);
		// An empty array throws IllegalArgumentException instead of returning null.
		checkArgument(data.length > 0);
		return readStream(new ByteArrayInputStream(data));
	}

	public final List<T> readAll(final List<InputStream> streams) {
		checkNotNull(streams);
		checkArgument(!streams.isEmpty());
		List<T> result = null; // default fallback
		try {
			final List<Object> wrappedStreams = new ArrayList<Object>(streams.size());
			for (InputStream stream : streams) {
				// Each stream is wrapped as in readStream; none of them is closed here.
				final InputStream wrapped = this.lenient ? new LenientInputStream(stream) : stream;
				wrappedStreams.add(wrapped);
			}
			// convertAll stops at the first element that fails and returns null for the whole
			// list: with three streams and the second bad, the result is null and the third is
			// never read.
			result = newAdapter().convertAll(wrappedStreams);
		} catch (IOException ioe) {
			Log.logObjectWithThrowable("Unexpected read error", ioe);
		}
		return result;
	}

	/**
	 * returns false if write fails
	 */
	public boolean writeStream(final T object, final OutputStream stream) {
		checkNotNull(object);
		checkNotNull(stream);
		boolean flag = true; // default success
		try {
			// The whole document is built in memory first; if toBytes returns null, the
			// ByteArrayInputStream constructor throws on it and the method returns false.
			final byte[] bytes = toBytes(object);
			// Flushed (not closed) here: closing the caller's stream does not empty this buffer.
			final BufferedOutputStream bufout = new BufferedOutputStream(stream);
			FileUtils.copy(new ByteArrayInputStream(bytes), bufout, 2048);
			bufout.flush();
		} catch (Throwable t) {
			Log.printThrowable(t);
			flag = false;
		}
		return flag;
	}

	/**
	 * returns false if write fails
	 */
	public boolean writeXml(final T object, final XmlWriter out) {
		checkNotNull(object);
		checkNotNull(out);
		boolean flag = true; // default success
		try {
			// The agent writes straight into the caller's writer, which is left open.
			newAdapter().writeXml(out, object);
		} catch (final Throwable t) {
			Log.printThrowable(t);
			flag = false;
		}
		return flag;
	}

	/**
	 * returns false if write fails
	 */
	public boolean writeFile(final T object, final Path file) {
		checkNotNull(file);
		checkNotNull(object);
		boolean flag = true; // default success
		// Files.newOutputStream creates or truncates the file before conversion runs.
		try (OutputStream out = Files.newOutputStream(file)) {
			// A failure while closing the file after a successful write still turns the result
			// into false.
			flag = writeStream(object, out);
		} catch (final IOException ioe) {
			Log.printThrowable(ioe);
			flag = false;
		}
		return flag;
	}

	/**
	 * returns null if conversion fails
	 */
	public byte[] toBytes(final T object) {
		checkNotNull(object);
		byte[] output = null; // fallback
		try (
			final ByteArrayOutputStream wrappedStream = new ByteArrayOutputStream();
			final EncodingOutputStream closeableOutput = new EncodingOutputStream(wrappedStream, this.lenient);
			final XmlWriter out = XmlWriter.open(closeableOutput);
		) {
			newAdapter().writeXml(out, object);
			// Pushes text buffered in the XmlWriter down to the byte array before it is copied;
			// without it the result could lack its tail.
			out.flush();
			output = wrappedStream.toByteArray();
		} catch (final Throwable t) {
			// On any failure, output stays null.
			Log.printThrowable(t);
		}
		return output;
	}

	/** @see #readStream(InputStream) */
	public T read(final InputStream stream) {
		return readStream(stream);
	}

	/** @see #readFile(Path) */
	public T read(final Path file) {
		return readFile(file);
	}

	/** @see #writeStream(Object, OutputStream) */
	public boolean write(final T object, final OutputStream stream) {
		return writeStream(object, stream);
	}

	/** @see #writeXml(Object, XmlWriter) */
	public boolean write(final T object, final XmlWriter out) {
		return writeXml(object, out);
	}

	/** @see #writeFile(Object, Path) */
	public boolean write(final T object, final Path file) {
		return writeFile(object, file);
	}
}
