/*
 * Holds the application's translatable text as public static String fields that the Eclipse NLS
 * loader fills from a properties bundle when the class is first initialized. NLS matches each
 * field to the bundle key with exactly the same name, including the trailing $, so renaming a
 * field means renaming its key as well. The ProGuard keep annotation preserves the public field
 * names that this lookup depends on. AppVersion reads the build* fields for its names, contact
 * details and date text, and each field is an ordinary read once loading has finished.
 */
package bratenia.ccma.application;

import bratenia.ccma.core.nls.BaseMessages;

import org.eclipse.osgi.util.NLS;

import proguard.annotation.KeepPublicClassMembers;

/**
 * This class holds all of the translatable text for the bratenia.ccma.application package and subpackages.
 *
 */
@KeepPublicClassMembers
public final class ApplicationMessages extends BaseMessages {

    /**
     * Like every field below, this one stays non-final so that the reflective loader can assign
     * it, and code should read it rather than write it.
     */
    public static String unitTestString$;

    /**
     * The activation* fields belong to one key family in the bundle, and each name here needs a
     * matching key in the properties file.
     */
    public static String activationUnlicensedEditionString$;
    public static String activationEvalActivateDialogText$;
    public static String activationEvalActivateDialogEvaluateButtonText$;
    public static String activationEvalActivateDialogTitle$;
    public static String activationInstallCancelledDialogSummary$;
    public static String activationInstallCancelledDialogText$;
    public static String activationInstallDelayDialogText$;
    public static String activationInstallFailedDialogText$;
    public static String activationInstallFailedDialogTitle$;
    public static String activationContactServerSoonWarning$;
    public static String activationCantContactServerError$;
    public static String activationContactServerErrorTitle$;
    public static String activationConnectToInternet$;
    public static String activationContactBratenia$;
    public static String activationLicenseExpirationDateString$;
    public static String activationExpiredVersionTitle$;
    public static String activationExpiredVersion$;
    public static String activationLicenseNotValidatedWithServer$;
    public static String activationLicenseValidationPeriodErrorTitle$;
    public static String activationShowDialogActionName$;

    public static String activationDialogBadLicenseLabelText$;
    public static String activationDialogBrowseButtonText$;
    public static String activationDialogEmailButtonText$;
    public static String activationDialogCantSysLicenseWarningText$;
    public static String activationDialogCancelButtonText$;
    public static String activationDialogDelayDialogText$;
    public static String activationDialogEmailText$;
    public static String activationDialogEmailTooltipText$;
    public static String activationDialogExpiredLabelText$;
    public static String activationDialogExpiredTopText$;
    public static String activationDialogFileChooserTitle$;
    public static String activationDialogMailToLinkExpiredText$;
    public static String activationDialogMailToServerUnreachableText$;
    public static String activationDialogMailToLinkOutdatedText$;
    public static String activationDialogMailToLinkText$;
    public static String activationDialogMainTextContactText$;
    public static String activationDialogMainTextTemplate$;
    public static String activationDialogNoLicenseBottomText$;
    public static String activationDialogNoLicenseTopText$;
    public static String activationDialogOKButtonText$;
    public static String activationDialogOKToolTipText$;
    public static String activationDialogOKLabelText$;
    public static String activationDialogOKTopText$;
    public static String activationDialogExpiryDateNeverText$;
    public static String activationDialogExpiryDateFormat$;
    public static String activationDialogSelectedExpiredLabelText$;
    public static String activationDialogSelectedBadActKeyLabelText$;
    public static String activationDialogSelectedBadLicenceKeyLabelText$;
    public static String activationDialogSelectedInvalidLabelText$;
    public static String activationDialogSelectedOKLabelText$;
    public static String activationDialogSysLicensingCheckboxText$;
    public static String activationDialogSelectedBadBottomText$;
    public static String activationDialogSelectedBadTopText$;
    public static String activationDialogSelectedOKTopText$;
    public static String activationDialogSelectedOKStartupBottomText$;
    public static String activationDialogSelectedOKRunningBottomText$;
    public static String activationDialogStartupCancelToolTipText$;
    public static String activationDialogRunningCancelToolTipText$;
    public static String activationDialogActivationLabelText$;
    public static String activationDialogServerUnreachableText$;

    /**
     * AppVersion passes these two values straight to SimpleDateFormat, so each must be a valid
     * date or time pattern, or the getter throws IllegalArgumentException.
     */
    public static String buildBuildDateFormatString$;
    public static String buildBuildTimeFormatString$;
    public static String buildCompanyName$;
    /**
     * AppVersion.getFullDescription formats this template with two arguments, the marketing name
     * and then getVersionString(), which is null when no release type was loaded.
     */
    public static String buildFullDescription$;
    /**
     * AppVersion.getMarketingName formats this template through printf with the product name as
     * its only argument.
     */
    public static String buildMarketingName$;
    public static String buildProductName$;
    public static String buildShortProductName$;
    /**
     * The email, website, company and product name fields are returned unchanged by their matching
     * AppVersion getters.
     */
    public static String buildSalesEmail$;
    public static String buildSupportEmail$;
    /**
     * getBuildDate and getBuildTime fall back to these two values when the build number is not
     * positive, for example when buildnumber.txt is missing or unparsable and the number stays at
     * -1.
     */
    public static String buildUnknownBuildDate$;
    public static String buildUnknownBuildTime$;
    public static String buildWebsiteUrl$;

    /**
     * The remaining groups are loaded the same way, one bundle key per field, with prefixes that
     * only group related keys in the bundle.
     */
    public static String checkUpdatesCommandDelayDialogText$;
    public static String checkUpdatesCommandNoUpdatesDialogText$;
    public static String checkUpdatesCommandNoUpdatesDialogTitle$;

    public static String graphicsCrashDialogMessageText$;
    public static String graphicsCrashDialogTitleText$;
    public static String graphicsCrashDialogOkButtonText$;
    public static String graphicsCrashDialogCancelButtonText$;

    public static String helpCommandDelayDialogText$;
    public static String helpCommandHelpActionName$;
    public static String helpCommandHelpActionToolTip$;
    public static String helpCommandHelpActionHotKey$;

    public static String javaFXInitFailedDialogCloseButton$;
    public static String javaFXInitFailedDialogLine1$;
    public static String javaFXInitFailedDialogLine2$;
    public static String javaFXInitFailedDialogTitle$;

    public static String launchModuleCantLaunchDialogTitle$;
    public static String launchModuleTooManyInstancesText$;

    /**
     * These module names are plain strings read from the bundle, and nothing in this class links
     * them to the start* action names that follow.
     */
    public static String moduleCustomizerName$;
    public static String moduleLauncherName$;
    public static String moduleLibManName$;
    public static String modulePrefManName$;
    public static String moduleProcessorName$;
    public static String moduleProfilerName$;
    public static String moduleRefEditorName$;
    public static String moduleSpinSimName$;

    public static String pendingMinorUpdateTopText$;
    public static String pendingMinorUpdateDialogTitle$;
    public static String pendingMinorUpdateDownloadButtonText$;
    public static String pendingMinorUpdateLaterButtonText$;
    public static String pendingMinorUpdateRemindButtonText$;
    public static String pendingMinorUpdateIgnoreButtonText$;
    public static String pendingMajorUpdateDialogTitle$;
    public static String pendingMajorUpdateTopText$;

    public static String platformPrefsRefCardOverrideFolder$;

    public static String quitOddjobDelayDialogText$;

    /**
     * Each start*ActionName$ has a paired ToolTip$ key, except startLauncherActionName$, which has
     * none.
     */
    public static String startCustomizerActionName$;
    public static String startCustomizerActionToolTip$;
    public static String startLibManActionName$;
    public static String startLibManActionToolTip$;
    public static String startPrefManActionName$;
    public static String startPrefManActionToolTip$;
    public static String startProcessorActionName$;
    public static String startProcessorActionToolTip$;
    public static String startProfilerActionName$;
    public static String startProfilerActionToolTip$;
    public static String startRefEditorActionName$;
    public static String startRefEditorActionToolTip$;
    public static String startLauncherActionName$;
    public static String startSimulatorActionName$;
    public static String startSimulatorActionToolTip$;

    /**
     * Title and Text keys come in pairs here, so a dialog that uses one of them normally needs the
     * other to be present in the bundle.
     */
    public static String startupAppFilesCorruptText$;
    public static String startupAppFilesCorruptTitle$;
    public static String startupCantStartPortServText$;
    public static String startupCantStartPortServTitle$;
    public static String startupCustomizerCMDLineText$;
    public static String startupInvalidCMDLineText$;
    public static String startupLibManCMDLineText$;
    public static String startupProcessorCMDLineText$;
    public static String startupProfilerCMDLineText$;
    public static String startupLauncherCMDLineText$;
    public static String startupSimulatorCMDLineText$;
    public static String startupWrongCMDLineTitle$;
    public static String startupWrongJavaVersionText$;
    public static String startupWrongJavaVersionTitle$;
    public static String startupUserProfileErrorMsg$;
    public static String startupUserProfileErrorTitle$;
    public static String startupRestoreSessionTitle$;
    public static String startupRestoreSessionText$;

    static {
        // The first access to any field or method of this class runs this initializer, so even a
        // call such as AppVersion.getProductName() triggers loading the whole bundle. The bundle's
        // base name is fixed to the en_US bundle rather than being chosen from the JVM locale.
        NLS.initializeMessages("messages.en_US.application-messages", ApplicationMessages.class);
    }

    /**
     * The private constructor together with the final class keeps this type a pure holder of
     * static fields, with no instances.
     */
    private ApplicationMessages() {
        //utility constructor
    }
}
