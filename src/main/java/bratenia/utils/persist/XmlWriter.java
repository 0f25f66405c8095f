/*
 * Writes indented XML text as UTF-8 through a buffered writer and keeps a stack of open element
 * names, so end tags must match and endDocument can close whatever remains open. The XML
 * declaration and a timestamp comment are written automatically before the first element, comment
 * or CDATA section. All output passes through write(char[], int, int). Markup goes through
 * writeRaw, which switches escaping off for one call, while attribute values, element text and
 * comments are escaped. After endDocument or close, indent refuses further elements, comments and
 * CDATA.
 */
package bratenia.utils.persist;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Writes XML as UTF-8, escaping attribute values, text and comments.
 */
public final class XmlWriter extends Writer {
	/**
	 * Platform line separator, so line endings in the output vary by system.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	private final BufferedWriter out;
	/**
	 * Open element names, most recent first; its size is the indentation depth.
	 */
	private LinkedList<String> openTags = Lists.newLinkedList();
	/**
	 * Set by writeHeader and checked so the declaration comes before the first element, comment or
	 * CDATA.
	 */
	private boolean headerWritten = false;
	private boolean closed = false;
	/**
	 * True except while writeRaw is writing.
	 */
	private boolean escaping = true;

	private XmlWriter(final Writer output) {
		checkNotNull(output);
		// Buffered, so nothing reaches the stream until flush, endDocument or close.
		this.out = new BufferedWriter(output);
	}

	public static XmlWriter open(OutputStream output) {
		if (output == null) {
			throw new IllegalArgumentException("null params received");
		}
		try {
			// UTF-8 is always available in the platform, so the catch below is not expected to
			// run.
			return new XmlWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8.name()));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("unusuable character encoding");
		}
	}

	@Override
	public void close() throws IOException {
		if (!this.closed) {
			// endDocument already sets closed; this guard keeps a second close from ending the document again.
			endDocument();
		}
		// Closing the buffered writer also closes the caller's output stream.
		this.out.close();
		this.closed = true;
	}

	/**
	 * Ends all tags and closes the XMLWriter.
	 */
	public void endDocument() {
		while (!this.openTags.isEmpty()) {
			// Always ends the innermost tag, so after opening a and then b this writes </b> and
			// then </a>.
			endElement(this.openTags.getFirst());
		}
		writeRaw(NEWLINE);
		flush();
		// Further elements, comments or CDATA now throw in indent.
		this.closed = true;
	}

	@SneakyThrows
	public void flush() {
		this.out.flush();
	}

	public void writeHeader() {
		writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NEWLINE);
		// The current date and time go into the header, so two runs over the same data differ in
		// this line.
		writeRaw("<!-- " + new Date() + " -->" + NEWLINE + NEWLINE);
		this.headerWritten = true;
	}

	public void startElement(final String element) {
		startElement(element, null);
	}

	@SneakyThrows
	public void startElement(final String element, Map<String, String> attributes) {
		// The header is written even when element is null.
		if (this.headerWritten == false) {
			writeHeader();
		}
		// Ensure that the attributes is a properly initialized TreeMap:
		if (attributes == null) {
			attributes = Maps.newTreeMap();
		}
		if (element != null) {
			indent();
			// Element and attribute names are written unescaped and must already be valid XML
			// names; only values are escaped.
			writeRaw("<" + element);
			for (Map.Entry<String, String> att : attributes.entrySet()) {
				String key = att.getKey();
				String val = att.getValue();
				if ((key == null) || (val == null)) {
					throw new IllegalArgumentException("Attribute list must contain only String objects.");
				} else {
					writeRaw(" " + key + "=\"");
					write(val);
					writeRaw("\"");
				}
			}
			writeRaw(">" + NEWLINE);
			// Pushed only after the start tag is written, so the tag is indented at the depth
			// outside it.
			this.openTags.addFirst(element);
		}
	}

	/**
	 * Ends the most recently started element; throws if tags are ended out of
	 * order.
	 */
	public void endElement(final String element) {
		if (element == null) {
			return;
		}
		// Only the innermost open tag may be ended: after opening a and then b, ending a throws
		// IllegalStateException.
		if (this.openTags.isEmpty() || !this.openTags.getFirst().equals(element)) {
			String msg = "Tag \"" + element + "\" was ended out of order.";
			throw new IllegalStateException(msg);
		}
		// Popped before indenting, so the end tag lines up with its start tag.
		this.openTags.removeFirst();
		indent();
		writeRaw("</" + element + ">" + NEWLINE);
	}

	public void writeElement(final String element, final Map<String, String> attributes, final String cdata) {
		writeElement(element, attributes, cdata, null);
	}

	/**
	 * Writes an XML element, with attributes and CDATA, and an optional
	 * comment. Automatically detects whether to use the short form (if cdata is
	 * null or empty).
	 */
	@SneakyThrows
	public void writeElement(final String element, Map<String, String> attributes, final String cdata, final String comment) {
		if (this.headerWritten == false) {
			writeHeader();
		}
		// Ensure that the attributes is a properly initialized TreeMap:
		if (attributes == null) {
			attributes = Maps.newTreeMap();
		}
		// The whole element goes on one line and is never added to openTags, so no endElement is
		// needed for it.
		if (element != null) {
			indent();
			writeRaw("<" + element);
			for (Map.Entry<String, String> att : attributes.entrySet()) {
				String key = att.getKey();
				String val = att.getValue();
				if ((key == null) || (val == null)) {
					throw new IllegalArgumentException("Attribute list must contain only String objects.");
				} else {
					writeRaw(" " + key + "=\"");
					write(val);
					writeRaw("\"");
				}
			}
			if ("".equals(cdata) || (cdata == null)) {
				// Short form, for elements with no CDATA:
				writeRaw("/>");
			} else {
				// Write CDATA:
				writeRaw(">");
				// The text is escaped, so it becomes element text rather than a CDATA section;
				// "a<b" is written as a&lt;b.
				write(cdata);
				writeRaw("</" + element + ">");
			}
			if ((comment == null) || "".equals(comment)) {
				writeRaw(NEWLINE);
			} else {
				// A non-empty comment follows the element on the same line, escaped.
				writeRaw(" <!-- ");
				write(comment);
				writeRaw(" -->" + NEWLINE);
			}
		}
	}

	@SneakyThrows
	public void writeComment(final String comment) {
		if (comment == null) {
			throw new IllegalArgumentException();
		}
		if (this.headerWritten == false) {
			writeHeader();
		}
		indent();
		writeRaw("<!-- ");
		// Comment text is escaped like element text.
		write(comment);
		writeRaw(" -->" + NEWLINE);
	}

	public void writeCData(final String cdata) {
		if (cdata == null) {
			throw new IllegalArgumentException();
		}
		if (this.headerWritten == false) {
			writeHeader();
		}
		indent();
		// The content is written raw, without escaping; characters outside the XML range still
		// become a question mark.
		writeRaw("<![CDATA[" + cdata + "]]>" + NEWLINE);
	}

	public void writeNewline() {
		writeRaw(NEWLINE);
	}

	private void indent() {
		if (this.closed) {
			throw new IllegalStateException("can't keep using XMLWriter after it is closed!");
		}
		// Three spaces per open tag: with two tags open, a line starts with six spaces.
		int indentTimes = this.openTags.size();
		while (indentTimes > 0) {
			writeRaw("   ");
			indentTimes--;
		}
	}

	@SneakyThrows
	private void writeRaw(final String str) {
		try {
			// Escaping is off only for this call and is restored in finally, even if the write
			// throws.
			this.escaping = false;
			// Writer.write(String) ends in write(char[], int, int) below, here with escaping off.
			write(str);
		} finally {
			this.escaping = true;
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * Escapes markup characters unless raw text is being written, and replaces
	 * characters outside the XML character range with a question mark.
	 */
	@Override
	public void write(final char cbuf[], final int off, final int len) throws IOException {
		for (int i = 0; i < len; i++) {
			char c = cbuf[off + i];

			// Each of the five markup characters becomes an entity only while escaping; in raw
			// mode it falls through to the range check and is written as is.
			if (c == '&' && this.escaping) {
				this.out.write("&amp;");
			} else if (c == '<' && this.escaping) {
				this.out.write("&lt;");
			} else if (c == '>' && this.escaping) {
				this.out.write("&gt;");
			} else if (c == '\'' && this.escaping) {
				this.out.write("&apos;");
			} else if (c == '"' && this.escaping) {
				this.out.write("&quot;");
			} else if (Character.isHighSurrogate(c) && (i + 1 < len) && Character.isLowSurrogate(cbuf[off + i + 1])) {
				this.out.write(c);
				this.out.write(cbuf[off + i + 1]);
				i++;
			} else if (((c >= 0x20) && (c <= 0xD7FF)) || ((c >= 0xE000) && (c <= 0xFFFD)) || ((c >= 0x10000) && (c <= 0x10FFFF)) || ((c == 0x9) ||
				(c == 0xA) || (c == 0xD))) {
				// Tab, line feed, carriage return and characters in the allowed ranges pass
				// unchanged; control characters such as 0x01, and the values 0xFFFE and 0xFFFF,
				// fall to the question mark below.
				this.out.write(c);
			} else {
				this.out.write('?'); // default: substitute question mark
			}
		}
	}
}
