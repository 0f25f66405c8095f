/*
 * Collects CNX file details as strings, parsing numbers and file-type codes in its setters, and
 * builds a CnxDetails only when every collected value passes validation. An unparseable number is
 * stored as -1, which validation then rejects. Each failed check is logged before getCNXDetails
 * logs the overall error and returns null.
 */
package bratenia.ccma.a.a.c.cnx;

import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class CnxDetailsBuilder {
	private static final FileType UNKNOWN_SOURCE = null;
	private int cnxVersion = -1;
	private String cnxCreator = "";
	private long creationDateMs = -1;
	private FileType nmrFileType = FileType.UNKNOWN;
	private String conversionLog = "";

        public CnxDetailsBuilder() {
	}

	private boolean isValid() {
		boolean valid = true;

		// The version must be 7 or higher; for example "6" fails here, and "abc" is stored as -1
		// and fails too.
		if (cnxVersion == -1 || cnxVersion < 7) {
			Log.logObject(" * bad cnx version");
			valid = false;
		}

		// The empty default means a creator has to be set explicitly to pass.
		if (cnxCreator == null || cnxCreator.isEmpty()) {
			Log.logObject(" * bad creator");
			valid = false;
		}

		// Only -1 counts as missing; it is both the default and the value stored for an
		// unparseable string, so other negative values pass.
		if (creationDateMs == -1) {
			Log.logObject(" * bad creation date");
			valid = false;
		}

		// UNKNOWN_SOURCE is null, so only a null type fails here; the FileType.UNKNOWN default
		// passes.
		if (nmrFileType == UNKNOWN_SOURCE) {
			Log.logObject(" * bad fid source");
			valid = false;
		}

		// The empty default passes; only an explicitly set null fails.
		if (conversionLog == null) {
			Log.logObject(" * bad converter log");
			valid = false;
		}
		
		return valid;
	}

        public final void setCNXVersion(String cnxVersion) {
		try {
			this.cnxVersion = Integer.parseInt(cnxVersion);
		} catch (NumberFormatException e) {
			this.cnxVersion = -1;
		}
	}

        public final void setCNXCreator(String cnxCreator) {
		this.cnxCreator = cnxCreator;
	}

        public final void setCreationDateMs(String creationDateMs) {
		try {
			this.creationDateMs = Long.parseLong(creationDateMs);
		} catch (NumberFormatException e) {
			this.creationDateMs = -1;
		}
	}

        public final void setNMRFiletype(String nmrFileTypeCode) {
		nmrFileType = FileType.fromCode(nmrFileTypeCode);
	}

        public final void setConversionLog(String conversionLog) {
		this.conversionLog = conversionLog;
	}

        /**
         * @return the details, or null when the collected values are invalid
         */
        public CnxDetails getCNXDetails() {
		CnxDetails cnxDetails = null;

		if (isValid()) {
			cnxDetails = new CnxDetails(cnxVersion, cnxCreator, creationDateMs, nmrFileType, conversionLog);
		}

		if (cnxDetails == null) {
			Log.logObject("ERROR: invalid spectrum data");
		}

		return cnxDetails;
	}
}
