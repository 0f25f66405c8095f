/*
 * Holds the display and log strings for data conversion as public static String fields that
 * Eclipse NLS fills in once, when the class is first loaded. The static block hands the class to
 * NLS.initializeMessages with the bundle name "messages.en_US.converter-messages". NLS then
 * matches each field name to a key in that properties bundle and assigns the value by reflection.
 * That is why the fields are public and non-final, and why a renamed field must be renamed in the
 * bundle too. The private constructor means the class is only ever read through its static fields.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.model.math.ConverterBase;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Class for all converter strings.
 */

@KeepPublicClassMembers
public final class ConverterMessages extends ConverterBase {

    // Public non-final static Strings
    public static String conversionResultsExpPrefix$;
    /**
     * NLS matches keys to the exact field name, trailing $ included, so each key in the bundle
     * must end in $ as well. A field with no matching key gets an NLS "missing message" text
     * instead of staying null.
     */
    public static String conversionResultsProcessedPrefix$;

    /**
     * Labels for each source file type the converter can recognise, plus a fallback label for
     * unrecognised input.
     */
    public static String fileTypeBruker1r$;
    public static String fileTypeBrukerFID$;
    public static String fileTypeJCAMP$;
    public static String fileTypeJCAMPFID$;
    public static String fileTypeJEOLFID$;
    public static String fileTypeJEOLProc$;
    public static String fileTypeNMRPipeFID$;
    public static String fileTypeNMRPipeFT2$;
    public static String fileTypeMnova$;
    public static String fileTypeUnrecognized$;
    public static String fileTypeAgilentFID$;
    public static String fileTypeAgilentPhaseFile$;

    public static String jeolDataDefaultDescription$;

    /**
     * Display strings for the automatic baseline correction choices, one per option offered to the
     * user.
     */
    public static String convBCTypeNoneDisplayString$;
    public static String convBCTypeLinearDisplayString$;
    public static String convBCTypeBrateniaDisplayString$;
    public static String convBCTypeWhittakerDisplayString$;
    public static String convBCTypeBxrDisplayString$;
    public static String convBCTypePreviousDisplayString$;
    public static String convBCTypeFromFileDisplayString$;

    /**
     * Descriptions of conversion failures: shim, pH and CSI detection, an invalid source,
     * unexpected errors, the field-strength limit and compressed Mnova input.
     */
    public static String convErrorShimFailedDesc$;
    public static String convErrorPhFailedDesc$;
    public static String convErrorCsiFailedDesc$;
    public static String convErrorInvalidSourceDesc$;
    public static String convErrorUnexpectedErrorDesc$;
    public static String convErrorMhzLimitationErrorDesc$;
    public static String convErrorMnovaCompressedDesc$;

    /**
     * Texts and tooltips for the processing and calibration controls of the conversion view,
     * including the zero-fill size choices further down.
     */
    public static String convViewProcessingTitle$;
    public static String convViewAutoBCText$;
    public static String convViewAutoBCToolTip$;
    public static String convViewAutoPhaseText$;
    public static String convViewAutoPhaseTooltip$;
    public static String convViewCsiConcText$;
    public static String convViewCsiConcToolTip$;
    public static String convViewCsiComboBoxToolTip$;
    public static String convViewCsiPresentText$;
    public static String convViewCsiPresentToolTip$;
    public static String convViewNoCsiStatusText$;
    public static String convViewPhIndPresentText$;
    public static String convViewPhIndPresentToolTip$;
    public static String convViewLineBroadeningText$;
    public static String convViewLineBroadeningToolTip$;
    public static String convViewShimCorrText$;
    public static String convViewShimCorrToolTip$;
    public static String convViewShimCorrTargetText$;
    public static String convViewShimCorrTargetToolTip$;
    public static String convViewCalibrationTitle$;
    public static String convViewSamplePhText$;
    public static String convViewSamplePhAutoText$;
    public static String convViewSamplePhUncertText$;
    public static String convViewSamplePhUncertToolTip$;
    public static String convViewResetButtonText$;
    public static String convViewResetButtonTooltip$;
    public static String convViewSetPhChoiceTooltip$;
    public static String convViewWaterDeleteText$;
    public static String convViewWaterDeleteToolTip$;
    public static String convViewZeroFill128K$;
    public static String convViewZeroFill16K$;
    public static String convViewZeroFill256K$;
    public static String convViewZeroFill32K$;
    public static String convViewZeroFill64K$;
    public static String convViewZeroFillAuto$;
    public static String convViewZeroFillText$;
    public static String convViewZeroFillToolTip$;

    public static String brukerFIDConvViewReverseText$;
    public static String brukerFIDConvViewReverseToolTip$;

    public static String agilentFIDConvViewAutoPhasingText$;
    public static String agilentFIDConvViewAutoPhasingTooltip$;
    public static String agilentFIDConvViewImportPhasingText$;
    public static String agilentFIDConvViewAutoPhasingZeroText$;
    public static String agilentFIDConvViewImportPhasingTooltip$;
    public static String agilentFIDConvViewPhasingText$;
    public static String agilentFIDConvViewPhasingToolTip$;

    /**
     * Window titles for the conversion dialog, one per supported source format.
     */
    public static String brukerFIDConverterDialogTitle$;
    public static String bruker1rdConverterDialogTitle$;
    public static String jcampConverterDialogTitle$;
    public static String jcampFIDConverterDialogTitle$;
    public static String jeolFIDConverterDialogTitle$;
    public static String jeolProcConverterDialogTitle$;
    public static String mnovaConverterDialogTitle$;
    public static String nmrPipeFIDConverterDialogTitle$;
    public static String nmrPipeFTConverterDialogTitle$;
    public static String agilentFIDConverterDialogTitle$;
    public static String agilentPDConverterDialogTitle$;

    /**
     * Loaded from the same bundle as every other field, so a test can check that initialisation
     * filled it.
     */
    public static String unitTestString$;

    // Static calls to load messages
    static {
        // Runs once, when the class is initialised, so the fields hold their text only after the
        // first access to ConverterMessages.
        NLS.initializeMessages("messages.en_US.converter-messages", ConverterMessages.class);
    }

    /**
     * Private constructor.
     */
    private ConverterMessages() {}
}
