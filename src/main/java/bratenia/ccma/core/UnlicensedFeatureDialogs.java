package bratenia.ccma.core;

import bratenia.ccma.application.AppVersion;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.license.LicenseFeature;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.processor.Messages;

/**
 * Utility class with methods that display dialogs of various sorts when the user tries to do something that's not
 * allowed
 *
 */
public final class UnlicensedFeatureDialogs {

    /**
     * Pops up a dialog indicating that the user is trying to use some form of restricted feature that they don't have
     * a current license for.
     *
     * @param aParent The parent of the dialog
     */
    public static final void showUnlicensedFeatureDialog( final ManagedStage aParent ) {
        showUnlicensedFeatureDialog(aParent, null);
    }

    /**
     * Displays the Unlicensed feature dialog with the appropriate text for the provided feature
     *
     * @param aParent The parent of the dialog
     * @param aFeature The feature in question
     */
    public static final void showUnlicensedFeatureDialog( final ManagedStage aParent, final LicenseFeature aFeature ) {

        final boolean isLicensed = !Activation.getInstance().isUnlicensed();
        // The message is pluralized on whether the installation is licensed, so licensed and
        // unlicensed users get different base texts.
        String msg = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.unlicensedFeatureDialogText$, isLicensed),
                                           AppVersion.getMarketingName(),
                                           "https://www.vendor.example/products");

        // A null feature keeps the generic message; features without a case below also add
        // nothing.
        if (aFeature != null) {
            switch (aFeature) {
                case PROCESSOR_SAVE:
                    // Save from the processor appends extra text naming the profiler module and
                    // the action that sends data to it.
                    msg += CommonMessages.printf(CommonMessages.processorSaveFeatureAddlDialogText$,
                                                 ModuleId.PROFILER.getModuleName(),
                                                 CommonMessages.printf(Messages.sendToProfilerActionName$,
                                                                       ModuleId.PROFILER.getModuleName()));
                    break;
                // Restricted fitting replaces the message entirely rather than appending to it.
                case PROFILER_RESTRICTED_FITTING:
                    if (isLicensed) {
                        // The licensed and unlicensed texts take the same arguments in a different
                        // order, so the name and the count 3 are swapped between the two branches
                        // to match their format strings.
                        msg = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.evalFittingFeatureDialogText$,
                                                                             isLicensed),
                                                    AppVersion.getMarketingName(),
                                                    3,
                                                    "https://www.vendor.example/products");
                    } else {
                        msg = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.evalFittingFeatureDialogText$,
                                                                             isLicensed),
                                                    3,
                                                    AppVersion.getMarketingName(),
                                                    "https://www.vendor.example/products");
                    }
                    break;
                default:
                    break;
            }
        }

        // Show the dialog with the appropriate message
        MessageDialog.showMessage(aParent,
                                  msg,
                                  CommonMessages.pluralize(CommonMessages.unlicensedFeatureDialogTitle$,
                                                           isLicensed),
                                  MessageDialog.infoIcon,
                                  true);

    }

}
