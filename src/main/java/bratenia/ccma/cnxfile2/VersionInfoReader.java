package bratenia.ccma.cnxfile2;

import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.converter.base.FileType;
import bratenia.utils.log.Log;
import bratenia.utils.persist.XmlHandler;
import bratenia.utils.persist.ZipArchive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/** 
 * Class for abstracting away details of reading compound library 
 * version info file.  It uses the version.xml and spectrum.log found 
 * in this CNXFile as the version info.
 *
 * The version info is reset when the source CNXFile releases this reader.
 */

final class VersionInfoReader implements LegacyCnxFile.Releasable  {

	private final LegacyCnxFile source;
	
	private CnxDetails versionInfo = new CnxDetails();


	/**
	 * Throws IOException when version.xml or spectrum.log is missing or version.xml fails to
	 * parse; a null archive leaves the default details in place.
	 */
	protected VersionInfoReader(final LegacyCnxFile source) throws IOException {
		if (source == null) {
			throw new IllegalArgumentException("VersionInfo constructor got null aurgument");
		}
		this.source = source;
		if (readArchive(this.source.getFile()) == false) {
			throw new IOException("Couldn't read bad CNXFile");
		}
	}
	
	
	@Override
	public void release() {
		// Releasing swaps in empty details instead of null, so getVersionInfo keeps working after
		// release.
		this.versionInfo = new CnxDetails();
	}

	public CnxDetails getVersionInfo() {
		// Returns a copy each time, so callers can't change the details held here.
		return new CnxDetails(this.versionInfo);
	}

	/**
	 * Reads the version info from version.xml and then 
	 * the spectrum log from spectrum.log.
	 * @return true if the read was a success or there is no file
	 */
	private boolean readArchive(final ZipArchive file) {
		boolean success = true;
		if (file == null) {
			return true;
		}
	
		ZipEntry entry = null;
	
		/*
		 * Read in from the xml file first
		 */
		if (success) {
			// version.xml is read before spectrum.log because the log is joined onto the details
			// the XML handler built.
			entry = file.findEntry("version.xml");
			if (entry == null) {
				Log.logObject("Couldn't find XML file version.xml");
				success = false;
			}
		}

		if (success) {
			try {
				InputStream in = file.openEntry(entry);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// external entities in the archived xml are never resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = factory.newSAXParser();
				// The handler's endDocument replaces versionInfo only when all four cmxfile
				// attributes were seen; otherwise the empty details stay.
				parser.parse(in, new VersionXmlHandler());
				in.close();
			} catch (Exception e) {			
				Log.logObject("Couldn't parse version.xml");
				success = false;
			}
		}
		
		/*
		 * Now read in spectrum.log
		 */
		if (success) {
			entry = file.findEntry("spectrum.log");
			if (entry == null) {
				Log.logObject("ERROR: couldn't find stream:  spectrum.log");
				success = false;
			}
		}

		if (success) {
			try {
				InputStream in = file.openEntry(entry);				
				Reader reader = new InputStreamReader(in);
				BufferedReader bufReader = new BufferedReader(reader);
				String log = readAll(bufReader);
				// Any IOException from here on is only logged and success stays true, so the
				// constructor still succeeds without the log text.
				this.versionInfo = new CnxDetails(this.versionInfo, log);
				bufReader.close();
				in.close();
			} catch (IOException e) {
				Log.logObject("ERROR: couldn't find CNXFile file spectrum.log");
			}
		}
		
		return success;
	}
	
	/**
	 * Reads from a Reader and returns a String containing all its information
	 * @param reader the reader to drain; it is closed afterwards
	 * @return Contents of reader in String form
	 */
	private String readAll(Reader reader) {
		String ret = "";
		StringWriter writer = new StringWriter();
		
		if (reader != null) {
			try {
				char[] buffer = new char[100];
				int n;
				// Stops on a read count of 0 as well as -1, so a reader that returns 0 before its
				// end is cut short.
				while ((n = reader.read(buffer)) > 0) {
					writer.write(buffer, 0, n);
				}
				ret = writer.toString();
			} catch (IOException e) {
				Log.logObjectWithThrowable("Problem converting BufferedReader to String", e);
			} finally {
				try {
					reader.close();
					// The writer is closed even when reading fails; on failure ret stays the empty
					// string.
					writer.close();
				} catch (Throwable e) {
					Log.printThrowable(e);
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Class for parsing version.xml from the CNXFile.
	 * cmxfile is the primary tag we're concerned with.
	 */
	private class VersionXmlHandler extends XmlHandler {
		
		/**
		 * File version
		 */
		private Integer fileVersion = null;
		/**
		 * File creator
		 */
		private String fileCreator = null;
		/**
		 * File creation date.
		 */
		private Long creationDate = null;
		/**
		 * The type of the data that this file was created from
		 */
		private FileType fidSource = FileType.UNKNOWN;

		
		/**
		 * Not used
		 */
		@Override
		public void startDocument(String encoding) {
			
		}
		
		/**
		 * Called with an xml tag, one of its attributes and the attribute's value.
		 * This class cares about the cmxfile tag and its attributes: 
		 * fileVersion(.subversion), fileCreator, creationDate, fidSourceID
		 *
		 * @param tag The tag itself
		 * @param attribute The name of the attribute
		 * @param value The value of the attribute
		 */
		@Override
		public void startElement(String tag, String attribute, String value) {			

			if ("cmxfile".equals(tag)) {
				if ("fileVersion".equals(attribute)) {
					if (value != null) {
						// Only the part after the first dot is kept: "2.7" gives 7 and "3" gives
						// 3. A non-numeric remainder throws NumberFormatException, which fails the
						// whole parse.
						int i = value.indexOf(".");
						String version;
						if (i!= -1) {
							version = value.substring(i + 1);
						} else {
							version = value;
						}
						this.fileVersion = Integer.valueOf(version);
					}
				}
				else if ("fileCreator".equals(attribute)) {
					this.fileCreator = value;
				}
				else if ("creationDate".equals(attribute)) {
					try {
						// First tries the Date.toString style text, then a plain millisecond
						// count; if both fail the date becomes 1 so endDocument still has a value.
						this.creationDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US).parse(value).getTime();					
					}
					catch (ParseException e) {
						try {
							this.creationDate = Long.valueOf(value);
						}
						catch (NumberFormatException ex) {
							Log.logObject("WARNING: couldn't read cnxfile creation date!");
							this.creationDate = 1L; // default
						}
					}					
				}
				else if ("fidSourceID".equals(attribute)) {
					// A null from fromCode would leave fidSource null and keep endDocument from
					// storing the details.
					this.fidSource = FileType.fromCode(value);
				}
				else if (KnownAttributes.isKnown(attribute) == false) {
					Log.logObject("Warning: found an unknown attribute: " + attribute);
				}
			}
			else {
				Log.logObject("Warning: found an unknown tag: " + tag);
			}

		}
		

		/**
		 * Not used
		 */
		@Override
		public void endElement(String ns, String elementName) {
			
		}
		
		/**
		 * Called at the end of parse()
		 */
		@Override
		public void endDocument() {
			// All four values must be present; a missing attribute keeps the earlier details
			// instead of storing a partial record.
			if ((this.fileVersion != null) &&
					(this.fileCreator != null) &&
					(this.creationDate != null) &&
					(this.fidSource != null)) {
				VersionInfoReader.this.versionInfo = 
					new CnxDetails(
							this.fileVersion.intValue(), this.fileCreator, 
							this.creationDate.longValue(), 
							this.fidSource, null);
			}
		}
		

	}

}
