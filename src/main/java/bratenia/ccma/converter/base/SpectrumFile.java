/*
 * Abstract base for a spectrum loaded by one of the format readers. The static open method
 * classifies the path with FileType.detect and runs the matching reader's validity check again. It
 * then calls that reader's factory to get the concrete subclass, or returns null. open also resets
 * one static ConversionError that is shared by every open call and exposed through
 * currentReader(). Subclasses supply the acquisition parameters and trace data through the
 * abstract getters, and they can use readText to load a file as a UTF-8 string.
 */
package bratenia.ccma.converter.base;

import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.agilent.fid.convert.AgilentFidReader;
import bratenia.ccma.core.converter.conversion.base.agilent.AgilentPhaseFileReader;
import bratenia.ccma.core.converter.conversion.base.bruker.Bruker1rReader;
import bratenia.ccma.importer.brukerfid.BrukerFidImporter;
import bratenia.ccma.core.converter.conversion.base.jcamp.JcampReader;
import bratenia.ccma.core.converter.conversion.base.jeol.JeolReader;
import bratenia.ccma.mnova.MnovaReader;
import bratenia.ccma.core.converter.conversion.base.nmrpipe.NmrPipeFidReader;
import bratenia.ccma.core.converter.conversion.base.nmrpipe.NmrPipeFt2Reader;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.Complex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/** A spectrum file loaded by one of the format readers.
 *
 *  See {@link FileType} for the data formats currently supported.
 */
abstract public class SpectrumFile {

    public static final String PLACEHOLDER = null;

    //----------------------------------------------------------------------------------------------

    /** The state recorded for the most recent {@link #open} call; may be null. */
    public static ConversionError currentReader() { return currentReader; }

    /** Open the file as a {@link SpectrumFile}. Returns null if the file's type is not recognized
     *  or its reader rejects it.
     */
    public static final SpectrumFile open(Path path, ConversionSettings options) {
        // open, the constructor and FileType.detect all check the calling thread the same way.
        FxThread.assertThread(false);
        SpectrumFile answer = null;
        final FileType fileType = FileType.detect(path);   assert fileType != null;
        // Cleared before dispatch so a value left by an earlier open does not carry over to this
        // one.
        currentReader = null;

        // Each case checks validity again before creating the reader, so a type that was detected
        // but then rejected still gives null. Only the Agilent FID and Bruker FID readers receive
        // the options.
        switch(fileType) {
        case AGILENT_FID:
            if (AgilentFidReader.isValidFid(path)) {
                answer = AgilentFidReader.tryCreate(path, options);
            }
            break;

        case AGILENT_PHASEFILE:
            if (AgilentPhaseFileReader.isValid(path)) {
                answer = AgilentPhaseFileReader.create(path);
            }
            break;

        // Both JCAMP variants go through the same JcampReader.create call. The JEOL pair below
        // does the same with JeolReader.
        case JCAMP:
        case JCAMP_FID:
            if (JcampReader.isValid(path)) {
                answer = JcampReader.create(path);
            }
            break;

        case BRUKER_1R:
            if (Bruker1rReader.isValid(path)) {
                answer = Bruker1rReader.create(path);
            }
            break;

        case BRUKER_FID:
            if (BrukerFidImporter.isSupported(path)) {
                answer = BrukerFidImporter.createImporter(path, options);
            }
            break;

        case JEOL_FID:
        case JEOL_PROC:
            if (JeolReader.isValid(path)) {
                answer = JeolReader.create(path);
            }
            break;

        case NMRPIPE_FID:
            if (NmrPipeFidReader.isValid(path)) {
                answer = NmrPipeFidReader.create(path);
            }
            break;

        case NMRPIPE_FT2:
            if (NmrPipeFt2Reader.isValid(path)) {
                answer = NmrPipeFt2Reader.create(path);
            }
            break;

        case MNOVA:
            if (MnovaReader.isMnovaFile(path)) {
                answer = MnovaReader.open(path);
            }
            break;

        // An unrecognized file leaves answer null.
        case UNKNOWN:
            break;

        default:
            break;
        }

        return answer;
    }

    //----------------------------------------------------------------------------------------------

    protected SpectrumFile() {
        FxThread.assertThread(false);
    }

    //----------------------------------------------------------------------------------------------

    protected final String readText(Path path) {
        // A null path skips reading and returns this empty string.
        String text = "";
        try {
            if (path != null) {
                text = FileUtils.readString(path, StandardCharsets.UTF_8, 1048576L);
            }
        } catch (IOException e) {
            // A read failure is logged and also yields "", so callers see the same result for an
            // unreadable file as for an empty one.
            Log.logObjectWithThrowable("Couldn't read file into string: " + path, e);
            text = "";
        }
        return text;
    }


    //----------------------------------------------------------------------------------------------
    // Abstract API
    //----------------------------------------------------------------------------------------------

    abstract public double getSweepWidth();

    abstract public double getObservationFrequency();

    abstract public long getAcquisitionDate();

    abstract public String getPulseSequence();

    abstract public int getTransients();

    abstract public double getAcquisitionTemp();

    abstract public double getFirstDelay();

    abstract public String getTitle();

    abstract public Complex[] getTraces();

    abstract public boolean isComplex();

    abstract public double getScale();

    abstract public List<CorrectionFilter> getHeaderEntries();

    //----------------------------------------------------------------------------------------------

    protected static ConversionError currentReader = null;

    //----------------------------------------------------------------------------------------------

}
