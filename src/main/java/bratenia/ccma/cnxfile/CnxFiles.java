package bratenia.ccma.cnxfile;

import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.csi.binding.ChemicalShiftIndicatorBinder;
import bratenia.ccma.a.a.c.cnx.DetailsXml;
import bratenia.ccma.metaprofile.component.ComponentSpecLoader;
import bratenia.ccma.cnxfile2.LegacyCnxReader;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.persist.EncodingOutputStream;
import bratenia.utils.persist.XmlWriter;
import bratenia.utils.persist.ZipArchive;

import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This library provides access to the CNX file format. 
 * <p>
 * The file format is defined (loosely) below:
 * 
 * <pre><code>
 * 		File type == zip
 * 
 * 		Contents: 
 * 
 * 			details.xml === your descriptive / version info
 * 
 * 			spectrum.xml === your spectrum metadata
 * 
 * 			metaprofile.xml === your first metaprofile
 * 
 * 			metaprofile_N.xml === any further metaprofiles (N = 1, 2, ...)
 * </code></pre>
 * 
 * Files of the legacy form hold a spectrum.stat entry and are read with LegacyCnxReader.
 * <p>
 * The entire purpose of this library is to create a simple API so the GUI clients
 * can interact with a CNX file without worrying about the file format.
 */
public class CnxFiles {
					
	/**
	 * Return the details of the file, or null if they can't be read.
	 */
	public static CnxDetails readDetails(final Path path) {
		// File reads must not run on the FX thread.
		FxThread.assertThread(false);
		CnxDetails details = null;
		if (path != null) {
			try (final ZipArchive zip = new ZipArchive(path)) {
				// A legacy file is told apart by its spectrum.stat entry, and its header is read
				// from the whole path instead of from details.xml.
				if (hasSpectrumStat(zip)) {
					details = LegacyCnxReader.readHeader(path);
				} else {
					InputStream is = zip.openNamedEntry("details.xml");
					details = new DetailsXml().read(is);
					is.close();
				}
			} catch (Throwable th) {
				Log.printThrowable(th);
				details = null;
			}
		}
		if (details == null) {
			Log.logObject("ERROR: could not read file as a CNXFile");
		}
		return details;
	}
	
	public static MetaProfile readFirstMetaprofile(final Path path) {
		MetaProfile result = null;
		if (path.toFile().exists()) {
			// This reads the whole file twice, and the first metaprofile is returned only when the
			// list could be read.
			if (readMetaprofiles(path) != null) {
				result = readMetaprofiles(path).get(0);
			}
		}
		return result;
	}

	public static Spectrum readSpectrum(final Path path) {
		Spectrum spectrum = null;
		if (path != null) {
			try (final ZipArchive zip = new ZipArchive(path)) {
				if (hasSpectrumStat(zip)) {
					spectrum = LegacyCnxReader.readSpectrum(path);
				} else {
					InputStream is = zip.openNamedEntry("spectrum.xml");
					spectrum = new ComponentSpecLoader().read(is);
					is.close();
				}
			} catch (Throwable th) {
				Log.printThrowable(th);
				spectrum = null;
			}
		}
		if (spectrum == null) {
			Log.logObject("ERROR: could not read file as a CNXFile: \n  " + path);
		}
		return spectrum;
	}

	/**
	 * After successfully writing the cnx file, return true; false otherwise.
	 */
	public static boolean writeCnx(final Path path, final CnxFile model) {
		Preconditions.checkNotNull(model);
		Preconditions.checkNotNull(path);
		boolean success = true;

		try {
			final Path parent = path.getParent();
			// Parent directories are created first, because opening the output stream would fail
			// without them.
			if (parent != null && !Files.exists(parent)) {
				Files.createDirectories(parent);
			}
		} catch (Throwable th) {

			Log.logObjectWithThrowable("Couldn't created needed parent directorie(s):", th);
			success = false;

		}

		if (success) {
			// The resources close in reverse order, so the writer and zip stream finish before the
			// file stream closes.
			try (final OutputStream target = Files.newOutputStream(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
					final OutputStream outputBuffer = new BufferedOutputStream(target);
					final OutputStream output = new EncodingOutputStream(outputBuffer);
					final ZipOutputStream zipStream = new ZipOutputStream(output);
					final XmlWriter writer = XmlWriter.open(zipStream);) {
	
				// Speed is chosen over a smaller file.
				zipStream.setLevel(Deflater.BEST_SPEED);
	
				// Details item
				final ZipEntry zipDetails = new ZipEntry("details.xml");
				zipDetails.setComment("General details about this cnx file.");
				zipStream.putNextEntry(zipDetails);
				new DetailsXml().write(writer, model.getDetails());
				writer.flush();
				zipStream.closeEntry();
	
				// Spectrum item
				final ZipEntry zipSpec = new ZipEntry("spectrum.xml");
				zipSpec.setComment("The spectrum stored in this cnx file.");
				zipStream.putNextEntry(zipSpec);
				if (!new ComponentSpecLoader().write(model.getSpectrum(), writer)) {
					throw new IOException("Can't write spectrum");
				}
				writer.flush();
				zipStream.closeEntry();
				
				// metaprofile items
				for (int i = 0; i < model.getMetaprofiles().size(); i++) {
					final String fileName;
					if (i == 0) {
						fileName = "metaprofile.xml";
					} else {
						// Extra metaprofiles are numbered from 1, so the second one is
						// metaprofile_1.xml, matching the reader's loop.
						fileName = "metaprofile_" + i + ".xml";
					}
					final ZipEntry zipMetaprofile = new ZipEntry(fileName);
					zipMetaprofile.setComment("The metaprofile stored in this cnx file.");
					zipStream.putNextEntry(zipMetaprofile);
					if (!new ChemicalShiftIndicatorBinder().write(model.getMetaprofiles().get(i), writer)) {
						Log.logObject("could not write");
						throw new IOException("Can't write metaprofile");
					}
					writer.flush();
				}
	
				// All done
				writer.flush();
				success = true;
	
			} catch (Throwable th) {
				Log.logObjectWithThrowable("ERROR: can't write cnx file.", th);
				success = false;
			}
		}
		return success;
	}

	/**
	 * Return true if the file is of the legacy form (it holds a spectrum.stat entry),
	 * false otherwise or if it can't be read.
	 */
	public static boolean isLegacyFormat(final Path path) {
		FxThread.assertThread(false);
		// The Boolean stays null until a real answer is known; a read failure also ends as false.
		Boolean isReadable = null;		// unset initially so it can't be confused with a valid result
		if (path != null) {
			try (final ZipArchive zip = new ZipArchive(path)) {
				isReadable = hasSpectrumStat(zip);
			} catch (Throwable th) {
				Log.printThrowable(th);
				isReadable = null;
			}
		}
		if (isReadable == null) {
			Log.logObject("ERROR: could not read file as a CNXFile: " + path);
			isReadable = false;
		}
		return isReadable;
	}

	/**
	 * Check the status of this file: whether it can be read, whether it can be
	 * read as a CNX file, and whether the spectrum's magnet is supported.
	 */
	public static OpenResult checkStatus(final Path path) {
		FxThread.assertThread(false);
		if (!path.toFile().canRead()) {
			return OpenResult.CANT_READ;
		} else {
			// This reads the whole file, so it costs as much as opening it.
			final CnxFile cnx = readCnx(path);
			if (cnx == null) {
				return OpenResult.FAILURE;
			} else if (!cnx.getSpectrum().isMagnetSupported()) {
				return OpenResult.MHZ_NOT_ALLOWED;
			}
		}
		return OpenResult.SUCCESS;
	}
    
	/**
	 * Check the zipped file to see if it is of the legacy (zipped stat) form. Then use LegacyCnxReader
	 * to read it.
	 */
	private static boolean hasSpectrumStat(final ZipArchive zip) {
		Preconditions.checkNotNull(zip);
		final ZipEntry stat = zip.findEntry("spectrum.stat");
		return stat != null;
	}
	
	/**
	 * Return all of the metaprofiles stored in the file, or null if they can't be read.
	 */
	public static ArrayList<MetaProfile> readMetaprofiles(final Path path) {
		ArrayList<MetaProfile> dataset = new ArrayList<>();
		int numMetaprofiles = 0;
		if (path != null) {
			try (final ZipArchive zip = new ZipArchive(path)) {
				MetaProfile dataset1;
				if (hasSpectrumStat(zip)) {
					dataset1 = LegacyCnxReader.readDataset(path);
					// A legacy file always holds exactly one dataset.
					numMetaprofiles = 1;
				} else {
				    // Only the entry names starting with "metaprofile" are counted; that count
				    // sets how many numbered entries the loop below opens.
				    final Set<String> items = zip.readEntries().stream().map(ZipEntry::getName).collect(Collectors.toSet());
				    items.removeIf(i -> !i.startsWith("metaprofile"));
                    numMetaprofiles = items.size();
					final InputStream is = zip.openNamedEntry("metaprofile.xml");
					dataset1 = new ChemicalShiftIndicatorBinder().read(is);
					is.close();
				}
				dataset.add(dataset1);
			} catch (Throwable th) {
				Log.printThrowable(th);
				dataset = null;
			}
			// If the first read failed, dataset is null, so this block fails too and null is kept.
			try (final ZipArchive zip = new ZipArchive(path)) {
				for (int i = 1; i < numMetaprofiles; i++) {
					final InputStream is = zip.openNamedEntry("metaprofile_" + i + ".xml");
					dataset.add(new ChemicalShiftIndicatorBinder().read(is));
				}
			} catch (Throwable th) {
				Log.printThrowable(th);
				dataset = null;
			}
		}
		if (dataset == null) {
			Log.logObject("ERROR: could not read  file as a CNXFile");
		}
		return dataset;
	}
	
	
	public static CnxFile readCnx(final Path path) {
		Preconditions.checkNotNull(path);
		CnxFile cnx;
		CnxDetails details = null;
		ArrayList<MetaProfile> dataset = null;
		Spectrum spectrum = null;
		// Each part is read only when the one before it succeeded, so a failure avoids the
		// remaining zip reads.
		details = readDetails(path);
		if (details != null) {
			dataset = readMetaprofiles(path);
		}
		if (dataset != null) {
			spectrum = readSpectrum(path);
		}
		
		if (details != null && dataset != null && spectrum != null) {
			cnx = new CnxFile(details, spectrum, dataset);
		} else {
			cnx = null;
		}
		return cnx;
	}

}
