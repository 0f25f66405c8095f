package bratenia.ccma.agilent.fid.convert;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads all of the data from an agilent raw file into a spectrum file object.
 * This class is responsible for reading the fid-specific data from an agilent
 * file. These can be autophased or use the imported VNMR phasing.
 */
public final class AgilentFidReader extends AbstractFidReader {

	/** The Settings (Conversion options.). */
	private final ConversionSettings settings;

	/** The FID file. */
	private final Path fidPath;

	/**
	 * Try to create a new agilentfid spectral file. This just calls the private
	 * constructor but quietly eats the throwable.
	 * 
	 * @param path
	 *            to the primary file to read.
	 * @param settings
	 *            conversion options
	 * @return a new reader, or null if it could not be created.
	 */
	public static final SpectrumFile tryCreate(Path path, final ConversionSettings settings) {
		// Any Throwable, including assertion errors, is logged and turned into null.
		try {
			return new AgilentFidReader(path, settings);
		} catch (Throwable t) {
			Log.printThrowable(t);
			return null;
		}
	}

	/**
	 * Quick test to determine if the specified file is likely to support this
	 * format. Needs speed. Don't allow exceptions!
	 * 
	 * @param file
	 *            the file or directory to test.
	 * @return true if it should be ok to create a reader for this file
	 */
	public static final boolean isValidFid(Path file) {
		// Valid only when the file is named "fid" and a procpar file sits beside it.
		return findProcparFile(file) != null;
	}

	/**
	 * used to create a ConversionPanel that has the phasing controls.
	 * 
	 * @return a new BaselineOptionsView
	 */
	public static final BaselineOptionsView createPhasingPanel() {
		return new AgilentFidPhasingPanel();
	}

	/**
	 * Constructor.
	 * @param fid
	 *            the Agilent fid file to be read
	 * @param settings
	 *            the conversion settings provided by the preferences or from
	 *            the ui directly.
	 * @see AbstractImportSettings
	 */
	private AgilentFidReader(final Path fid, final ConversionSettings settings) {
		// A missing procpar gives super a null argument, which fails its null check.
		super(findProcparFile(fid), findTextFile(fid));
		assert isFidFile(fid) : "the call to super shouldn't allow this";
		if (settings == null) {
			throw new IllegalArgumentException();
		}
		fidPath = fid;
		this.settings = settings;
	}

	/**
	 * Given the path to a varian fid, it returns the path to the associated procpar. Assumes 'fid' is
	 * a Varian fid.
	 * 
	 * @param path
	 *            path to the varian fid file.
	 * @return A file path to the fid's associated procpar file.
	 */
	private static Path findProcparFile(Path path) {
		Path result = null;
		if (isFidFile(path)) {
			Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				// procpar must be in the same directory as the fid.
				result = parent.resolve("procpar");
				if (!Files.exists(result)) {
					result = null;
				}
			}
		}
		return result;
	}
	
	/**
	 * Given the path to an agilent fid, it returns the path to the associated varian text file. If there
	 * is none, it returns null. Assumes 'fid' is an agilent fid.
	 * @param path the agilent fid path
	 * @return a file path to the varian text file, or null if there isn't one.
	 */
	private static Path findTextFile(Path path) {
		Path result = null;
		if (isFidFile(path)) {
			Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				result = parent.resolve("text");
				if (!Files.exists(result)) {
					result = null;
				}
			}
		}
		return result;
	}
	

	/**
	 * Test whether the file path is the path to an agilent fid.
	 * 
	 * @param path
	 *            A file path.
	 * @return true if it is.
	 */
	private static boolean isFidFile(Path path) {
		// The file name check ignores case.
		return path != null && !Files.isDirectory(path) 
				&& FileUtils.getFileName(path).toString().toLowerCase().equals("fid");
		
	}

	@Override
	public boolean isComplex() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public Complex[] getTraces() {
		assert fidPath != null;
		FxThread.assertThread(false);
		Complex[] traces = null;
		final double[] datapoints = readDatapoints(fidPath, true);
		if (datapoints != null) {
			// Values alternate real, imaginary; an odd trailing value is dropped, e.g. 2049 values
			// give 1024 points.
			final int nData = datapoints.length / 2;
			traces = new Complex[nData];
			for (int i = 0; i < nData; i++) {
				final double re = datapoints[i * 2];
				final double im = datapoints[i * 2 + 1];
				traces[i] = new Complex(re, im);
			}
		}
		return traces;
	}

	@Override
	public List<CorrectionFilter> getHeaderEntries() {
		final boolean rp_lp = Boolean.valueOf(
				settings.getExtraParams().get("agilent.fid.data.import.phasing"));
		
		// VNMR import and auto-phasing exclude each other; this is enforced here at read time.
		if (rp_lp && settings.isPhaseAdjusted()) {
			throw new IllegalStateException("cannot import VNMR phasing and do auto phasing!");
		}

		final List<CorrectionFilter> entries = Lists.newArrayList();

		// With import on, the stored rp/lp become one phasing filter; otherwise the list is empty.
		if (rp_lp) {
			entries.add(new Phasing(getRpRadians(), getLpRadians()));
		}
		return entries;
	}

}
