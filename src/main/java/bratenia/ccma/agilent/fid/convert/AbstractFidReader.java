package bratenia.ccma.agilent.fid.convert;

import bratenia.ccma.model.math.ConverterBase;
import bratenia.ccma.converter.base.SpectrumFile;
import bratenia.utils.DateUtils;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class that reads the datapoints etc from a varian fid.
 */
public abstract class AbstractFidReader extends SpectrumFile {
	/**
	 * Reads procpar eagerly and keeps it; the text file is optional, so a missing file gives an
	 * empty title.
	 */
	protected AbstractFidReader(Path procpar, Path text) {
		// Must not run on the FX thread, since it reads files.
		FxThread.assertThread(false);
		Preconditions.checkNotNull(procpar);
		procparText = readText(procpar);

		if (FileUtils.exists(text)) {
			textContent = readText(text).trim();
		} else {
			textContent = "";
		}
		assert procparText != null;
		assert textContent != null;
	}

	@Override
	public long getAcquisitionDate() {
		// Returns -1 when procpar has no "date" entry or the value does not parse.
		long result = -1;
		final String var = findProcparValue("date", procparText);
		Long parsedDate = null;
		if (var != null) {
			parsedDate = DateUtils.parseTimeMillis(var);
		}
		if (parsedDate != null) {
			result = parsedDate;
		}
		return result;
	}

	@Override
	public double getFirstDelay() {
		final Double dFid1Pos = parseProcparDouble("d1", procparText);
		return dFid1Pos == null ? -1 : dFid1Pos;
	}

	@Override
	public double getObservationFrequency() {
		final Double dSF = parseProcparDouble("sfrq", procparText);
		return dSF == null ? -1 : dSF;
	}

	@Override
	public int getTransients() {
		final Double nTraces = parseProcparDouble("nt", procparText);
		return nTraces == null ? -1 : nTraces.intValue();
	}

	@Override
	public String getPulseSequence() {
		String result = findProcparValue("seqfil", procparText);
		if (result == null) {
			result = PLACEHOLDER;
		}
		return result;
	}

	@Override
	public double getSweepWidth() {
		final Double dSw = parseProcparDouble("sw", procparText);
		return dSw == null ? -1 : dSw;
	}

	@Override
	public String getTitle() {
		assert textContent != null;
		return textContent;
	}
	
	@Override
	public double getScale() {
		Double rfp = parseProcparDouble("rfp", procparText);
		Double rfl = parseProcparDouble("rfl",  procparText);
		
		// Double.MAX_VALUE is returned when either rfl or rfp is missing.
		Double scale = Double.MAX_VALUE;
		if (rfl != null && rfp != null) {
			// Offset (rfl - rfp) as a fraction of the sweep width, subtracted from 1; e.g. rfl
			// 4000, rfp 2000, sw 8000 gives 1 - 2000/8000 = 0.75.
			scale = 1.0 - Double.valueOf(rfl - rfp) / getSweepWidth();
		}
		return scale;
	}

	@Override
	public double getAcquisitionTemp() {
		final Double dTemp = parseProcparDouble("temp", procparText);
		// Converts degrees Celsius to kelvin, e.g. 25 gives 298.15; -1 when missing.
		return dTemp == null ? -1 : dTemp + 273.15;
	}

	/**
	 * A missing rp gives no phase correction, not an error; degrees are converted to radians.
	 */
	protected double getRpRadians() {
		Double rp = parseProcparDouble("rp", procparText);
		if (rp == null) {
			return 0.0;
		}
		return rp * Math.PI / 180;
	}
	
	/**
	 * Same as getRpRadians: a missing lp gives 0 radians.
	 */
	protected double getLpRadians() {
		Double lp = parseProcparDouble("lp", procparText);
		if (lp == null) {
			return 0.0;
		}
		return lp * Math.PI / 180;
	}
	
	/**
	 * List of datapoint values as read from the raw file.
	 * 
	 * @param fid
	 *            the file to read from.
	 * @param readTraces
	 *            if true, read fid, if false, read spec
	 * @return an array of datapoints or null if error
	 */
	protected final double[] readDatapoints(Path fid, boolean readTraces) {
		// Every other failure below is logged and returns null; only a null path throws.
		if (fid == null) {
			throw new IllegalArgumentException();
		}
		double[] datapoints = null;
		boolean hasErrors = false;
		try (FileChannel roChannel = FileChannel.open(fid, StandardOpenOption.READ)) {
			// open the file readonly
			if (roChannel == null) {
				hasErrors = true;
			}
			ByteBuffer buffer = null;

			if (!hasErrors) {
				buffer = roChannel.map(FileChannel.MapMode.READ_ONLY, 0, roChannel.size());
				if (buffer == null) {
					hasErrors = true;
				}
			}

			// try to set the correct endian. really simple assume that we won't
			// have any more than 1000 buffers.
			if (!hasErrors) {
				int nbrBuffers = buffer.getInt(0);
				if (nbrBuffers > 1000 || nbrBuffers < 0) {
					Log.logObject("File endianness is wrong. Flipping.");
					buffer.order(ByteOrder.LITTLE_ENDIAN);
				}
			}

			int nbrTraces = -1;
			int nbrDatapoints = -1;
			int bytesPerTrace = -1;
			int nbrBuffers = -1;
			int nbrHeaders = -1;
			short dataStatus = -1;
			int dataStart = -1;
			int dataEnd = -1;

			// read the file header data.
			if (!hasErrors) {
				nbrBuffers = buffer.getInt(0);
				nbrTraces = buffer.getInt(4);
				nbrDatapoints = buffer.getInt(8);
				bytesPerTrace = buffer.getInt(12);
				nbrHeaders = buffer.getInt(28);

				if (nbrBuffers <= 0) {
					Log.logObject("Can't get datapoints. No datablocks!");
					hasErrors = true;
				} else if (nbrTraces <= 0) {
					Log.logObject("Can't get datapoints. No traces!");
					hasErrors = true;
				}
			}

			if (!hasErrors) {
				dataStatus = buffer.getShort(34);
				// The data offset depends on the header count; any count other than 1 or 2 is
				// rejected.
				if (nbrHeaders == 1) {
					dataStart = 32 + 28;
				} else if (nbrHeaders == 2) {
					dataStart = 32 + 28 + 28;
				} else {
					Log.logObject("Can't get datapoints. Too many headers!");
					hasErrors = true;
				}
				// Uses datapoint count times bytes per trace; int multiplication can overflow for
				// very large headers.
				dataEnd = dataStart + nbrDatapoints * bytesPerTrace;
			}

			// check some flags in the datablock
			if (!hasErrors) {
				// Bit 0 must be set; bit 1 must be clear when reading traces and set when reading
				// spec.
				if ((dataStatus & 1) == 0) {
					Log.logObject("Can't get datablock. Invalid data status bit");
					hasErrors = true;
				} else if (((dataStatus & 2) == 0) != readTraces) {
					Log.logObject("ERROR: unexpected SPEC bit");
					hasErrors = true;
				}
			}

			// check the filesize is consistent with the header info
			if (!hasErrors) {
				long expectedDataSize = dataEnd - dataStart;
				// Checks against the mapped size before narrowing the limit, so a truncated file
				// fails here rather than in decoding.
				buffer.position(dataStart);
				if (buffer.remaining() < expectedDataSize) {
					Log.logObject("Error: filesize is wrong, file may be corrupt.");
					hasErrors = true;
				} else {
					buffer.limit(dataEnd);
					datapoints = decodeDatapoints(dataStatus, buffer.slice().order(buffer.order()));
					if ((datapoints == null) || (datapoints.length <= 0)) {
						Log.logObject("Error reading datapoints from file.");
						datapoints = null;
						hasErrors = true;
					}
				}
			}
		} catch (IOException e) {
			Log.logObjectWithThrowable("Error while reading file.", e);
		}

		assert ((!hasErrors && datapoints != null) || (hasErrors && datapoints == null));
		return datapoints;
	}

	/**
	 * read datapoints from the ByteBuffer Put them into a double array.
	 * 
	 * @param dataStatus
	 *            the block status flags, telling the stored number type.
	 * @param inBuffer
	 *            the raw data.
	 * @return a double[] with one entry per stored number.
	 */
	private double[] decodeDatapoints(short dataStatus, ByteBuffer inBuffer) {
		double datapoints[] = null;

		if ((inBuffer == null) || (inBuffer.remaining() == 0)) {
			throw new IllegalArgumentException("bad bytebuffer received");
		}

		if ((dataStatus & 8) != 0) { // if it's a float
			// Any trailing bytes that do not fill a whole value are left unread by the typed view.
			datapoints = new double[inBuffer.remaining() / (Float.SIZE / 8)];
			FloatBuffer floatBuffer = inBuffer.asFloatBuffer();
			int index = 0;
			while (floatBuffer.hasRemaining()) {
				datapoints[index++] = floatBuffer.get();
			}
		} else if ((dataStatus & 4) != 0) { // it's an int
			datapoints = new double[inBuffer.remaining() / (Integer.SIZE / 8)];
			IntBuffer intBuffer = inBuffer.asIntBuffer();
			int index = 0;
			while (intBuffer.hasRemaining()) {
				datapoints[index++] = intBuffer.get();
			}
		} else { // it's a short
			datapoints = new double[inBuffer.remaining() / (Short.SIZE / 8)];
			ShortBuffer shortBuffer = inBuffer.asShortBuffer();
			int index = 0;
			while (shortBuffer.hasRemaining()) {
				datapoints[index++] = shortBuffer.get();
			}
		}
		return datapoints;
	}

	/**
	 * Returns null when the token is missing or not numeric, and logs it; callers map null to
	 * their own default.
	 */
	private Double parseProcparDouble(final String token, final String procParContents) {
		Double result = null;
		final String var = findProcparValue(token, procParContents);
		if (var != null) {
			try {
				result = Double.valueOf(var);
			} catch (NumberFormatException e) {
				Log.logObject("Couldn't parse a number out of : " + e);
			}
		}
		return result;
	}

	/**
	 * Try to parse the contents of the procpar file given and find the value
	 * that corresponds to the token that given.
	 * 
	 * @param token
	 *            the procpar parameter name.
	 * @param procparContents
	 *            the contents of the procparContents file.
	 * @return the String form of the value, or null if none found or invalid
	 *         results.
	 */
	private String findProcparValue(String token, String procparContents) {
		String result = null;
		// An empty or null token never matches, which still logs "not found".
		if (token != null && !"".equals(token) && procparContents != null) {
			Pattern p = Pattern.compile(
					ConverterBase.printf(".*\n%s [^\n]*\n(\\d)+ \"?([^\n\"]*)\"?.*", token.trim()), Pattern.DOTALL);
			Matcher matcher = p.matcher(procparContents);
			if (matcher.matches()) {
				String count = matcher.group(1);
				if ("1".equals(count)) {
					result = matcher.group(2).trim();
				} else {
					Log.logObject("Error while parsing token " + token + ":");
					Log.logObject("  Can't parse multi valued variables in procpar!");
				}
			}
		}
		if (result == null || "".equals(result)) {
			Log.logObject("Couldn't find value for token: " + token);
		}
		return result;
	}


	/** Contents of the procpar for the parameter object. */
	private final String procparText;
	private final String textContent;
}
