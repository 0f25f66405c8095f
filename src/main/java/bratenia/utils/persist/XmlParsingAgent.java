/*
 * Base for converting between XML and objects of type T: subclasses implement convert and
 * writeXml, and can call the protected parse with a root object and Digester rule sets. Each
 * instance owns one Digester, set up once in the constructor. That setup rethrows every parser
 * error or warning, logs nothing, respects namespaces and skips external entities and DTDs. parse
 * resets the Digester's stack and rules on each call, so one instance handles one parse at a time.
 * Stream and reader inputs are wrapped so the parser cannot close them; closing them is left to
 * the caller.
 */
package bratenia.utils.persist;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import bratenia.utils.log.Log;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;
import org.apache.commons.digester3.RulesBase;
import org.apache.commons.logging.impl.SimpleLog;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public abstract class XmlParsingAgent<T> {

	/**
	 * Returns null to signal failure; convertAll relies on that.
	 */
	public abstract T convert(final Object arg);

	/**
	 * Shared by every parse call of this instance; its stack and rules are reset at the start of
	 * each.
	 */
	private final Digester digester;

	public XmlParsingAgent() {
		this.digester = new Digester();
		// Warnings as well as errors become exceptions, so parse reports false for any of them.
		this.digester.setErrorHandler(new RethrowingErrorHandler());
		this.digester.setLogger(new QuietLog());
		this.digester.setNamespaceAware(true);
		// Classes for created objects are resolved without the thread's context class loader.
		this.digester.setUseContextClassLoader(false);
		// keep the parser from resolving external entities and DTDs
		try {
			this.digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.digester.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (final Exception e) {
			// If the parser lacks one of these features, the failure is logged and the agent is
			// still built.
			Log.printThrowable(e);
		}
	}

	public abstract void writeXml(final XmlWriter out, final T record);

	/**
	 * Returns null if a conversion fails.
	 */
	public final List<T> convertAll(final List<Object> recordList) {
		// Empty input is rejected, so a null result always means a conversion failed.
		if (recordList == null || recordList.isEmpty()) {
			throw new IllegalArgumentException("received null input!");
		}

		List<T> returnList = new ArrayList<T>(recordList.size());

		for (Object rec : recordList) {
			T convertedRec = convert(rec);

			// The first failure discards everything converted so far and stops: for [a, b, c] with
			// b failing, c is never converted and null is returned.
			if (convertedRec == null) {
				returnList = null;
				break;
			}
			returnList.add(convertedRec);
		}
		return returnList;
	}

	/**
	 * Note: makes no attempt to ensure that input param will parse properly;
	 * the best you can pass in is a toString() representation of an xml object!
	 * If null is passed in, returns false.
	 */
	protected final boolean parse(final Object parsable, final Object root, final RuleSet... ruleSets) {

		if (root == null) {
			throw new IllegalArgumentException();
		}

		boolean retval = true;
		// Clears objects left on the stack by an earlier parse, which may have ended with an
		// exception.
		digester.clear();
		assert digester.peek() == null;
		// The root sits at the bottom of the stack, so rules fill it in and the caller reads the
		// result from it; the value digester.parse returns is not used.
		digester.push(root);

		// A fresh rule base on each call keeps rules from earlier calls from piling up.
		digester.setRules(new RulesBase()); // fallback behavior
		if (ruleSets != null) {
			for (RuleSet rs : ruleSets) {
				digester.addRuleSet(rs);
			}
		}

		try {
			if (parsable != null) {

				if (parsable instanceof InputStream) {
					// Wrapped so the caller's stream stays open after parsing.
					final InputStream in = new NonClosingInputStream((InputStream) parsable);
					digester.parse(in);

				} else if (parsable instanceof StringBuffer || parsable instanceof String) {
					// String and StringBuffer are parsed from their toString text; this local
					// reader is closed here.
					try (final StringReader sr = new StringReader(parsable.toString())) {
						digester.parse(sr);
					}

				} else if (parsable instanceof Reader) {
					final Reader sr = new NonClosingReader((Reader) parsable);
					digester.parse(sr);

				} else if (parsable instanceof File) {
					digester.parse((File) parsable);

				} else if (parsable instanceof Path) {
					// The stream opened here is closed here, unlike caller-supplied streams.
					try (InputStream in = Files.newInputStream((Path) parsable)) {
						digester.parse(in);
					}

				} else if (parsable instanceof InputSource) {
					digester.parse((InputSource) parsable);

				} else {
					// Any other type is only logged; nothing is parsed.
					Log.logObject("ParsingAgent: invalid parsable object: " + parsable.getClass().toString());
				}
			} else {
				// Null input parses nothing and reports false.
				retval = false;
			}
		} catch (final Exception e) {
			// Parser errors, including those rethrown by RethrowingErrorHandler, end here and give
			// false.
			Log.logObject("**** Unexpected xml parsing error! **** ");
			Log.printThrowable(e);
			retval = false;
		}
		return retval;
	}

	////////////////////////////////////////////////////////////////////////

	/*
	 * Wraps the stream passed in so that the digester cannot close it.
	 */
	private static class NonClosingInputStream extends InputStream {
		private final InputStream delegate;

		public NonClosingInputStream(final InputStream del) {
			checkNotNull(del);
			this.delegate = del;
		}

		/**
		 * Swallows close so the parser cannot close the caller's stream; reads, skips and marks go
		 * straight to the delegate.
		 */
		@Override
		public void close() {
		} // do nothing

		@Override
		public int read() throws IOException {
			return this.delegate.read();
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			return this.delegate.read(b, off, len);
		}

		@Override
		public int read(final byte[] b) throws IOException {
			return this.delegate.read(b);
		}

		@Override
		public long skip(final long n) throws IOException {
			return this.delegate.skip(n);
		}

		@Override
		public int available() throws IOException {
			return this.delegate.available();
		}

		@Override
		public boolean markSupported() {
			return this.delegate.markSupported();
		}

		@Override
		public synchronized void mark(final int readlimit) {
			this.delegate.mark(readlimit);
		}

		@Override
		public synchronized void reset() throws IOException {
			this.delegate.reset();
		}
	}

	private static class NonClosingReader extends Reader {
		private final Reader delegate;

		public NonClosingReader(final Reader del) {
			checkNotNull(del);
			this.delegate = del;
		}

		/**
		 * Same for readers: close does nothing and every other call is delegated.
		 */
		@Override
		public void close() {
		} // do nothing

		@Override
		public int read(final char[] cbuf, final int off, final int len) throws IOException {
			return this.delegate.read(cbuf, off, len);
		}

		@Override
		public int read() throws IOException {
			return this.delegate.read();
		}

		@Override
		public int read(final char[] cbuf) throws IOException {
			return this.delegate.read(cbuf);
		}

		@Override
		public long skip(final long n) throws IOException {
			return this.delegate.skip(n);
		}

		@Override
		public boolean markSupported() {
			return this.delegate.markSupported();
		}

		@Override
		public void mark(final int readAheadLimit) throws IOException {
			this.delegate.mark(readAheadLimit);
		}

		@Override
		public void reset() throws IOException {
			this.delegate.reset();
		}

		@Override
		public boolean ready() throws IOException {
			return this.delegate.ready();
		}

		@Override
		public int read(final CharBuffer target) throws IOException {
			return this.delegate.read(target);
		}
	}

	private static class QuietLog extends SimpleLog {

		QuietLog() {
			super("quietlog");
			// Level OFF silences all of the Digester's own logging.
			setLevel(SimpleLog.LOG_LEVEL_OFF);
		}
	}

	private static class RethrowingErrorHandler implements ErrorHandler {

		@Override
		public void error(final SAXParseException exception) throws SAXParseException {
			throw exception;
		}

		@Override
		public void fatalError(final SAXParseException exception) throws SAXParseException {
			throw exception;
		}

		@Override
		public void warning(final SAXParseException exception) throws SAXParseException {
			throw exception;
		}
	}
}
