/*
 * Lists the spectrum file formats the converter recognizes and classifies a file on disk as one of
 * them. detectKnown offers the path to each format reader's validity check in a fixed order and
 * takes the first match. detect then hands JEOL and JCAMP files to their reader's detectType to
 * pick the exact variant. Each constant carries a localized description, a numeric code that
 * getCode and fromCode convert to and from a string, and a processed flag. UNKNOWN covers every
 * path that no reader accepts.
 */
package bratenia.ccma.converter.base;

import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.agilent.fid.convert.AgilentFidReader;
import bratenia.ccma.core.converter.conversion.base.agilent.AgilentPhaseFileReader;
import bratenia.ccma.core.converter.conversion.base.bruker.Bruker1rReader;
import bratenia.ccma.importer.brukerfid.BrukerFidImporter;
import bratenia.ccma.core.converter.conversion.base.jcamp.JcampReader;
import bratenia.ccma.core.converter.conversion.base.jeol.JeolReader;
import bratenia.ccma.mnova.MnovaReader;
import bratenia.ccma.core.converter.conversion.base.nmrpipe.NmrPipeFidReader;
import bratenia.ccma.core.converter.conversion.base.nmrpipe.NmrPipeFt2Reader;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FileType {

    /**
     * The codes run from 1000 for UNKNOWN to 1011, not in declaration order. fromCode returns the
     * first constant whose code matches, so each code must be unique.
     */
    AGILENT_FID(ConverterMessages.fileTypeAgilentFID$, 1004, false),
    AGILENT_PHASEFILE(ConverterMessages.fileTypeAgilentPhaseFile$, 1003, true),
    BRUKER_FID(ConverterMessages.fileTypeBrukerFID$, 1002, false),
    BRUKER_1R(ConverterMessages.fileTypeBruker1r$, 1001, true),
    JCAMP(ConverterMessages.fileTypeJCAMP$, 1005, true),
    JCAMP_FID(ConverterMessages.fileTypeJCAMPFID$, 1010, false),
    JEOL_FID(ConverterMessages.fileTypeJEOLFID$, 1006, false),
    JEOL_PROC(ConverterMessages.fileTypeJEOLProc$, 1007, true),
    NMRPIPE_FID(ConverterMessages.fileTypeNMRPipeFID$, 1008, false),
    NMRPIPE_FT2(ConverterMessages.fileTypeNMRPipeFT2$, 1009, true),
    MNOVA(ConverterMessages.fileTypeMnova$, 1011, true),
    UNKNOWN(ConverterMessages.fileTypeUnrecognized$, 1000, true);

    //----------------------------------------------------------------------------------------------
    // Static API
    //----------------------------------------------------------------------------------------------

    /** Whether the file at the given path is of a recognized type. */
    public static final boolean isRecognized(Path filePath) {
        // Uses detectKnown without the JEOL or JCAMP step, so a file can count as recognized here
        // even when detect's detectType step yields UNKNOWN.
        final FileType fileType = detectKnown(filePath);
        return fileType != UNKNOWN;
    }

    //----------------------------------------------------------------------------------------------

    /** Classify the file, telling the JEOL and JCAMP variants apart. */
    public static final FileType detect(Path path) {
        // Checks the calling thread with FxThread.assertThread(false), as the two detectType
        // helpers and SpectrumFile.open also do.
        FxThread.assertThread(false);
        final FileType knownType = detectKnown(path);
        // detectKnown returns only JEOL_FID for JEOL files and only JCAMP for JCAMP files, so the
        // reader's detectType chooses between each pair of variants.
        if (knownType == FileType.JEOL_FID || knownType == FileType.JEOL_PROC) {
            return detectJeol(path);
        } else if (knownType == FileType.JCAMP || knownType == FileType.JCAMP_FID) {
            return detectJcamp(path);
        } else {
            return knownType;
        }
    }

    //----------------------------------------------------------------------------------------------

    public static final FileType fromCode(String code) {
        // -1 means not parsed and stays -1 when parsing fails. For example, "1002" gives
        // BRUKER_FID. "abc" or null logs a warning and gives UNKNOWN, and "2000" finds no match
        // and gives UNKNOWN.
        int codeInt = -1;
        try {
            codeInt = Integer.parseInt(code);
        } catch(NumberFormatException e) {
            Log.logObjectWithThrowable("WARNING: encountered an unparseable FileType: ", e);
        }

        final FileType[] values = FileType.values();
        // Negative codes such as "-5" return UNKNOWN without scanning the constants.
        if (codeInt < 0) return UNKNOWN;
        for (int i = 0; i < values.length; i += 1) {
           if (codeInt == values[i].code) return values[i];
        }

       return UNKNOWN;
    }

    //----------------------------------------------------------------------------------------------

    private static final FileType detectKnown(Path filePath) {
        // null means no decision yet. Each probe below runs only while fileType is still null, so
        // the first reader to accept the path decides.
        FileType fileType = null;

        // The || short-circuits, so a null path never reaches Files.exists. The empty path needs
        // its own test because Paths.get("") has one name element, not zero.
        if (filePath == null ||
            !Files.exists(filePath) ||
            filePath.getNameCount() == 0 || filePath.equals(emptyPath)) {
            fileType = UNKNOWN;
        }
        // Order matters when several readers accept a file. For example, a file that JcampReader
        // and Bruker1rReader both accept becomes JCAMP.
        if (fileType == null && AgilentFidReader.isValidFid(filePath)) {
            fileType = AGILENT_FID;
        }
        if (fileType == null && AgilentPhaseFileReader.isValid(filePath)) {
            fileType = AGILENT_PHASEFILE;
        }
        // This covers both JCAMP variants until detect refines the result.
        if (fileType == null && JcampReader.isValid(filePath)) {
            fileType = JCAMP;
        }
        if (fileType == null && Bruker1rReader.isValid(filePath)) {
            fileType = BRUKER_1R;
        }
        if (fileType == null && BrukerFidImporter.isSupported(filePath)) {
            fileType = BRUKER_FID;
        }
        // This stands for both JEOL variants until detect refines the result.
        if (fileType == null && JeolReader.isValid(filePath)) {
            fileType = JEOL_FID;
        }
        if (fileType == null && NmrPipeFidReader.isValid(filePath)) {
            fileType = NMRPIPE_FID;
        }
        if (fileType == null && NmrPipeFt2Reader.isValid(filePath)) {
            fileType = NMRPIPE_FT2;
        }
        if (fileType == null && MnovaReader.isMnovaFile(filePath)) {
            fileType = MNOVA;
        }

        // No reader accepted the path.
        if (fileType == null) {
            fileType = UNKNOWN;
        }
        assert fileType != null;

        return fileType;
    }

    //----------------------------------------------------------------------------------------------

    private static final FileType detectJeol(Path filePath) {
        FxThread.assertThread(false);
        // A null result from the reader becomes UNKNOWN, so detect never returns null.
        final FileType result = JeolReader.detectType(filePath);
        return (result != null) ? result : FileType.UNKNOWN;
    }

    //----------------------------------------------------------------------------------------------

    private static final FileType detectJcamp(Path filePath) {
        FxThread.assertThread(false);
        final FileType result = JcampReader.detectType(filePath);
        return (result != null) ? result : FileType.UNKNOWN;
    }

    //----------------------------------------------------------------------------------------------
    // Static implementation
    //----------------------------------------------------------------------------------------------

    private static final Path emptyPath = Paths.get("");

    //----------------------------------------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------------------------------------

    private FileType(String description, int code, boolean processed) {
        this.description = description;
        this.code = code;
        this.processed = processed;
    }

    //----------------------------------------------------------------------------------------------
    // Public API
    //----------------------------------------------------------------------------------------------

    public String getDescription() {
        return description;
    }

    //----------------------------------------------------------------------------------------------

    public String getCode() {
        // Returns the decimal form that fromCode parses. For example, BRUKER_1R gives "1001".
        return String.valueOf(code);
    }

    //----------------------------------------------------------------------------------------------

    public boolean isProcessed() {
        return processed;
    }

    //----------------------------------------------------------------------------------------------

    public boolean isKnown() {
        // Only the UNKNOWN constant is not known.
        return this != UNKNOWN;
    }

    //----------------------------------------------------------------------------------------------
    // Private implementation
    //----------------------------------------------------------------------------------------------

    private final String description;
    private final int code;
    private final boolean processed;

    //----------------------------------------------------------------------------------------------

}
