/*
 * Holds the batch processing wizard's summary texts as public static String fields. The static
 * initializer has NLS fill them from a bundle when the class is first loaded. The private
 * constructor keeps the class from being instantiated.
 */
package bratenia.ccma.processor;

import org.eclipse.osgi.util.NLS;

import bratenia.ccma.core.nls.BaseMessages;
import proguard.annotation.KeepPublicClassMembers;

/**
 * This class contains the english message strings of the batch processing wizard.
 */
@KeepPublicClassMembers
public final class BatchWizardMessages extends BaseMessages {

    // Filled by NLS from the bundle entry with the same key (the trailing $ included).
    public static String batchProcessWizSummaryAndTxt$;
    public static String batchProcessWizSummaryBCTxt$;
    public static String batchProcessWizSummaryBCTypeTxt$;
    public static String batchProcessWizSummaryCSIAreaTxt$;
    public static String batchProcessWizSummaryCSIAutoTxt$;
    public static String batchProcessWizSummaryCSIConcTxt$;
    public static String batchProcessWizSummaryCSIHeightTxt$;
    public static String batchProcessWizSummaryCSILocationTxt$;
    public static String batchProcessWizSummaryCSITypeTxt$;
    public static String batchProcessWizSummaryCSIWidthTxt$;
    public static String batchProcessWizSummaryClearTxt$;
    public static String batchProcessWizSummaryFilesLine$;
    public static String batchProcessWizSummaryLBTxt$;
    public static String batchProcessWizSummaryMainText$;
    public static String batchProcessWizSummaryPhAndErrorTxt$;
    public static String batchProcessWizSummaryPhAutoTxt$;
    public static String batchProcessWizSummaryPhErrorTxt$;
    public static String batchProcessWizSummaryPhTxt$;
    public static String batchProcessWizSummaryPhasingTxt$;
    public static String batchProcessWizSummaryRDTxt$;
    public static String batchProcessWizSummaryReverseTxt$;
    public static String batchProcessWizSummarySCLinewidthTxt$;
    public static String batchProcessWizSummarySCTxt$;
    public static String batchProcessWizSummaryStepLine$;
    public static String batchProcessWizSummarySummary$;

    static {
        // NLS finds the bundle by this base name and assigns each public static field the value
        // stored under its field name.
        NLS.initializeMessages("messages.en_US.batchwizard-messages", BatchWizardMessages.class);
    }

    /** Disable default constructor. */
    private BatchWizardMessages() {
    }
}
