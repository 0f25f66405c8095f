/*
 * Opens a document for an overlay editor in one of three ways: from a CNX model the options
 * already hold, by converting a recognised non-CNX NMR file with settings chosen in a dialog, or
 * by reading a .cnx file from disk. checkPath asks for and stores the conversion settings, and
 * openFile takes the conversion branch only when those settings are present. A successful result
 * is passed to the subclass through loadCnxFile. setupDocument then copies the converted file's
 * location and save-needed flag into the document state.
 */
package bratenia.ccma.a.a.c.profile;

import bratenia.ccma.application.options.BaseOptions;
import bratenia.ccma.application.options.CnxModelOptions;
import bratenia.ccma.application.options.OverlayOptions;
import bratenia.ccma.application.options.ZoomOptions;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionPaths;
import bratenia.ccma.conversion.ConversionResult;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.StandardConversionError;
import bratenia.ccma.converter.base.ConverterDialogPane;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.DocumentWindowTitle;
import bratenia.ccma.document.command.OpenResult;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.OverlayPathEditor;
import bratenia.utils.log.Log;

import java.nio.file.Files;
import java.nio.file.Path;

public abstract class CnxFileLoader extends OverlayPathEditor {

    /**
     * Conversion settings from the dialog; null means no conversion is requested.
     */
    private ConversionSettings convertedFile = null;
    private boolean converted = false;
    private DocumentState.DocumentLocation convertedFileInfo = null;
    private ConversionError firstError = null;
    /**
     * Calls the base getEditor explicitly; getEditor is overridden below to return this method's
     * result, so calling it unqualified here would recurse.
     */
    protected CnxModelOptions getDetails() { return (CnxModelOptions)super.getEditor(); }

    public CnxFileLoader(Component id, CnxModelOptions details) {
        super(id, details);
        // With an existing model, the document location and pending-save flag are taken from the
        // options rather than derived from the opened path.
        if (details.hasCnxModel()) {
            convertedFileInfo = details.getDocumentFile();
            converted = details.isSaveNeeded();
        }
    }

    @Override
    protected final Path resolvePath() {
        if (getDetails().hasNoCnxModel()) {
            return super.resolvePath();
        }
        // With a model but no stored location, no path is resolved and null is returned.
        return (convertedFileInfo == null) ? null : convertedFileInfo.getPath();
    }

    @Override protected void setupDocument(final Path path) {
                if (getDetails().hasCnxModel() || (convertedFile != null)) {
                    DocumentState docState = getContext().getDocumentState();
                    docState.setSaveNeeded(converted);
                    docState.setFile(convertedFileInfo);
                    // The document is read-only only when the stored file exists and is not
                    // writable; with no stored location it stays writable.
                    docState.setReadOnly(convertedFileInfo == null ? false : Files.exists(convertedFileInfo.getPath()) && !Files.isWritable(convertedFileInfo.getPath()));
                } else {
                    super.setupDocument(path);
                }
            }

        protected abstract OpenResult loadCnxFile(CnxFile file);

        // Asks for conversion settings when the path is a known non-cnx NMR file
        @Override
        protected void checkPath(Path path) {
            super.checkPath(path);
            
            if (getDetails().hasNoCnxModel()) {
                DocumentWindowTitle dwt = getModule().getDocumentWindow();
                FileType fType = FileType.detect(path);
                // An unrecognised type leaves convertedFile untouched, so openFile falls through
                // to reading the path as a .cnx file.
                if (fType.isKnown()) {
                    ConverterDialogPane cdp = new ConverterDialogPane(dwt, fType);
                    convertedFile = cdp.show().getResult();

                    // A null dialog result cancels the open.
                    if (convertedFile == null) {
                        setCancelled(true);
                    }
                }
            }
        }

        @Override
        protected final OpenResult openFile(Path path) {
            OpenResult error = OpenResult.SUCCESS;
            CnxFile cnxl = null;
            if (getDetails().hasCnxModel()) {
                cnxl = getDetails().getCnxModel();
            } else if (convertedFile != null) {
                Log.logObject(" not dealing with a converted CNXFile");
                ConversionResult result = NmrConverter.convert(path, convertedFile);
                cnxl = result.getSpectrum();
                // The magnet-frequency error is checked first, so it wins even when the result
                // would otherwise be convertible.
                if (result.getErrors().contains(StandardConversionError.MHZ_EXCEEDED)) {
                    Log.logObject("the converted file exceeds the magnet frequency allowed");
                    error = OpenResult.MHZ_NOT_ALLOWED;
                } else if (isConvertible(result) && cnxl != null) {
                    // The converted document points at the primary path derived from the source,
                    // and converted marks it as needing a save in setupDocument.
                    Path filePath = ConversionPaths.getPrimaryPath(path);
                    convertedFileInfo = new DocumentState.DocumentLocation(filePath, false);
                    converted = true;
                } else {
                    error = OpenResult.FAILURE;
                    setCancelled(true);
                    // Keeps the first fatal error that is not a StandardConversionError, or null
                    // when there is none.
                    firstError = result.getErrors().stream()
                            .filter(error2 -> { return !(error2 instanceof StandardConversionError) && error2.isFatal();})
                            .findFirst().orElse(null);
                }
            } else {
                // These two checks return their codes directly without marking the loader
                // cancelled.
                if (!path.toFile().exists()) {
                    Log.logObject("file does not exists");
                    return OpenResult.NON_EXISTING_FILE;
                }

                if (!path.toFile().canRead()) {
                    return OpenResult.CANT_READ;
                }
                
                // Load the .cnx file
                cnxl = CnxFiles.readCnx(path);
                if (cnxl == null) {
                    Log.logObject("setting error code to failure");
                    error = OpenResult.FAILURE;
                    setCancelled(true);
                }
            }

            // Any non-success code cancels; if cancellation was already set elsewhere, such as by
            // checkPath, the SUCCESS code is returned without loading.
            if (error != OpenResult.SUCCESS) {
                setCancelled(true);
            } else {
                assert(cnxl != null);
            }

            if(isCancelled()) {
                return error;
            }

            return loadCnxFile(cnxl); // Delegate
        }

        /**
         * Subclasses can override this to change which conversion results are accepted; by default
         * any fatal error rejects the result.
         */
        protected boolean isConvertible(ConversionResult result) {
            return StandardConversionError.noFatalErrors(result.getErrors());
        }

    /**
     * All three accessors return the same CnxModelOptions instance.
     */
    @Override
        protected OverlayOptions getEditor() {
            return getDetails();
    }

    @Override
        protected ZoomOptions getFileDocument() {
            return getDetails();
    }

    @Override
        protected BaseOptions getFileSource() {
            return getDetails();
    }

}
