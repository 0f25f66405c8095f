/*
 * Wraps System.out and System.err in LogStream objects. Each wrapper passes bytes to the original
 * stream unless output is suppressed, and always copies them to every registered recorder stream.
 * Every logging method ends in writeMessage. It installs the wrappers if they are missing,
 * normalizes line separators, optionally formats the text, and prints to System.out, so the
 * wrapper sees the text. install and uninstall must alternate, because each checks the current
 * state and throws otherwise.
 */
package bratenia.utils.log;

import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public final class Log {

	/**
	 * Decides only whether the console delegates receive output. Recorders get every byte either
	 * way. The automatic install in writeMessage sets this to false.
	 */
	private static boolean suppressOutput = true;
	/**
	 * Guarded by its own monitor, which broadcast also holds while writing to each recorder.
	 */
	private static final Set<OutputStream> recorders = Sets.newHashSet();

	public synchronized static void install(boolean suppressOutput) {

		// Installing twice would wrap a wrapper, so a second install is refused.
		if (isInstalled())
			throw new RuntimeException("must uninstall before you can reinstall!");

		System.setOut(new LogStream(System.out));
		System.setErr(new LogStream(System.err));

		Log.suppressOutput = suppressOutput;

		if (!isInstalled())
			throw new IllegalStateException("install failed!");
	}

	public synchronized static void uninstall() {

		if (!isInstalled())
			throw new RuntimeException("must install before you can uninstall!");

		// The isInstalled check above guarantees both streams are LogStream, so these casts hold
		// and restore the wrapped originals.
		System.setOut(((LogStream) System.out).delegate);
		System.setErr(((LogStream) System.err).delegate);

		if (isInstalled())
			throw new IllegalStateException("uninstall failed!");
	}

	public synchronized static boolean isInstalled() {

		return (System.out instanceof LogStream) && (System.err instanceof LogStream);
	}

	public static void addRecorder(OutputStream os) {

		if (os == null)
			return;

		synchronized (recorders) {
			recorders.add(os);
		}
	}

	public static void removeRecorder(OutputStream os) {

		if (os == null)
			return;

		synchronized (recorders) {
			recorders.remove(os);
		}
	}

	public static void clearRecorders() {

		synchronized (Log.class) {
			recorders.clear();
		}
	}

	public static void logBlankLine() {

		logObject("");
	}

	public static void logObjectWithThrowable(Object object, Throwable throwable) {

		logObject(object);
		if (throwable != null)
			logObject(throwable);
	}

	public static void logObject(Object object) {

		// Prints the SAXException's own trace, then, under a header, the trace of any exception it
		// wraps.
		if (object instanceof SAXException) {

			SAXException se = (SAXException) object;
			printThrowable(se);

			Exception e = se.getException();
			if (e != null) {
				writeMessage("SaxException had embedded exception:", false, null, true);
				printThrowable(e);
			}
		} else if (object instanceof Throwable) {

			printThrowable((Throwable) object);
		} else {

			// A null object is logged as the text "null"; anything else is logged through toString
			// with a line end.
			String s = (object == null) ? ("null") : (object.toString());
			writeMessage(s, false, null, true);
		}
	}

	/**
	 * Logs the message only when debugging output is switched on by the flag.
	 */
	public static void debug(boolean enabled, String message) {

		if (enabled)
			logObject(message);
	}

	public static void logIfFalse(boolean b, Object object) {

		if (!b)
			logObject(object);
	}

	public static void logFormat(String format, Object... args) {

		if (format == null)
			format = "null";

		// No line end is added, so the format string must supply its own.
		writeMessage(format, true, args, false);
	}

	public static void logFormatIfFalse(boolean b, String format, Object... args) {

		if (!b)
			logFormat(format, args);
	}

	public static void logStackTrace() {

		Thread thread = Thread.currentThread();
		logObject("DebugStackTrace for Thread: " + thread.getName());

		StackTraceElement[] ste = thread.getStackTrace();
		// The loop starts at index 3, so at most three frames means there is nothing left to
		// print.
		if (ste == null || ste.length <= 3) {
			logObject("\tNO STACK TRACE INFORMATION AVAILABLE");
			return;
		}

		// Skip up the log output trace.
		for (int ii = 3; ii < ste.length; ii++)
			logObject("\tat " + ste[ii]);
	}

	public static void printThrowable(Throwable throwable) {

		if (throwable != null) {

			StringWriter s = new StringWriter();

			// The whole trace is rendered into a string first and written as one message.
			try (PrintWriter p = new PrintWriter(s)) {
				throwable.printStackTrace(p);
				writeMessage(s.toString(), false, null, true);
			}
		}
	}

	private synchronized static void writeMessage(String s, boolean format, Object[] args, boolean eol) {

		// The first log call without install turns on console output. The warning re-enters this
		// method through the reentrant class lock, and by then the wrappers are installed, so it
		// does not recurse again.
		if (!isInstalled()) {

			install(false);
			logObject("WARNING: Log was not explicitly installed.");
			assert (isInstalled());
		}

		if (s == null)
			return;

		// output
		s = s.replaceAll(FileUtils.LINE_SEPARATOR, "\n").replaceAll("\n", FileUtils.LINE_SEPARATOR);

		// Formatting comes after normalization, so line breaks that come from the arguments are
		// left as they are.
		if (format)
			s = StringUtils2.format(s, args);

		if (eol)
			System.out.println(s);
		else
			System.out.print(s);
	}

	// console output that is also broadcast to the recorders
	private static class LogStream extends PrintStream {

		private final PrintStream delegate;

		public LogStream(PrintStream delegate) {

			// The byte buffer given to super is not used by the two write overrides, which send
			// bytes straight to the delegate and the recorders.
			super(new ByteArrayOutputStream(1024));

			if (delegate == null)
				throw new IllegalArgumentException();

			this.delegate = delegate;
		}

		@Override
		public void write(byte[] buf, int off, int len) {

			if (!suppressOutput)
				delegate.write(buf, off, len);
			// Recorders receive the bytes even when console output is suppressed.
			broadcast(-1, buf, off, len, false);
		}

		@Override
		public void write(int b) {

			if (!suppressOutput)
				delegate.write(b);
			broadcast(b, null, -1, -1, true);
		}

		/**
		 * b1 picks the single-byte path; the unused arguments arrive as -1 or null.
		 */
		private void broadcast(int b, byte[] buf, int off, int len, boolean b1) {

			// broadcast output to registered listeners
			Map<OutputStream, Throwable> problems = null;
			synchronized (recorders) {

				for (OutputStream os : recorders) {

					try {
						if (b1)
							os.write(b); // from write(int b)
						else
							os.write(buf, off, len); // from write(byte[] buf, int off, int len)
					} catch (Throwable e) {

						if (problems == null)
							problems = Maps.newHashMap();

						// Failures are only collected here. Removal waits until the loop ends so
						// the set is not changed while it is being iterated.
						problems.put(os, e); // remember to warn later
					}
				}

				if (problems != null) {

					// remove the bad recorders
					for (OutputStream o : problems.keySet())
						removeRecorder(o);
				}
			}

			// Warnings are logged after the lock is released and the broken recorders are removed,
			// so these messages cannot reach the failing stream again.
			if (problems != null) {

				// warn user without infinite recursion
				for (OutputStream o : problems.keySet()) {
					logObject("ERROR: removing broken Log recorder:");
					logObject("   ---> " + o);
					logObject(problems.get(o));
				}
			}
		}
	}
}
