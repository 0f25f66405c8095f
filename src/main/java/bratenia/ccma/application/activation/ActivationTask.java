package bratenia.ccma.application.activation;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.core.Dialogs;
import bratenia.ccma.license.License;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.module.ModuleStage;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.ui.splash.Splash;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

/**
 * Task that shows the activation dialog and installs the selected license.
 * 
 */
public final class ActivationTask extends BackgroundTask
{
	// The document that requested the activation.
	private final ModuleBase document;
	// Whether this is an evaluation task.
	private final boolean evaluation;


	/*******************************************************************************************************************
	 *
	 * Returns the new activation task for the given document.
	 *
	 * @param document
	 * 		The document.
	 *
	 * @return The task.
	 *
	 ******************************************************************************************************************/
	public static ActivationTask forDocument(final ModuleBase document) {
		return new ActivationTask(document, false);
	}



	/*******************************************************************************************************************
	 *
	 * Initializes the activation and shows the activation dialog if no valid license exists.
	 *
	 ******************************************************************************************************************/
	public static void showActivation() {
		// initialize() throws on a second call, so showActivation may run only once per process.
		Activation.initialize();

		if (!Activation.getInstance().isActivated()) {
			new ActivationTask(null, true).run();
		}
		else {
			Log.logObject(StringUtils2.centerWithDashes(" Activation Licence Details "));
			Log.logObject(Activation.getInstance().describe());
			Log.logObject(StringUtils2.centerWithDashes(""));
		}
	}

	/*******************************************************************************************************************
	 *
	 * Create the new activation task for the UI.
	 *
	 * @param document
	 * 		The document, to allow logging and state components.
	 * @param evaluation
	 * 		Whether the activation task is for an evaluation version.
	 *
	 ******************************************************************************************************************/
	private ActivationTask(final ModuleBase document, final boolean evaluation) {
		super(false, false);
		this.document = document;
		this.evaluation = evaluation;
	}



	/*******************************************************************************************************************
	 *
	 * Run the activation and install the chosen license.
	 *
	 ******************************************************************************************************************/
	@Override
	public void run() {
		// Runs the base task behaviour before the thread check and dialogs.
		super.run();
		FxThread.assertThread(false);

		final ModuleStage stage = (document == null ? null : document.getWindow());

		if (document != null) {
			document.getState().requestLock(getClass().getSimpleName());
		}

		ProgressHandle progress = ProgressHandle.EMPTY;

		try {
			License license = null;
			boolean installOnUser = true;

			// offer evaluation mode on startup
			if (evaluation) {
				Log.logObject(Activation.getInstance().getStatus());
				final String[] buttons = {
					ApplicationMessages.activationDialogOKButtonText$,
					ApplicationMessages.activationEvalActivateDialogEvaluateButtonText$
				};

				// The returned button is compared by identity with the array element, so the same
				// String instances must be passed in and compared.
				if (MessageDialog.showDialog(
					stage,
					ApplicationMessages.printf(
						ApplicationMessages.activationEvalActivateDialogText$,
						BuildInfo.getMarketingName(),
						ApplicationMessages.activationDialogOKButtonText$
					),
					ApplicationMessages.printf(
						ApplicationMessages.activationEvalActivateDialogTitle$,
						BuildInfo.getMarketingName() + " " + BuildInfo.getMarketingNumber(true)
					),
					MessageDialog.infoIcon,
					false,
					buttons
				) == buttons[1]) {
					license = Activation.UNLICENSED;
				}
			}

			// ask the user for a license
			if (license == null) {
				if (evaluation) {
					Splash.dismiss();
				}
				final ActivationDialog dialog = new ActivationDialog(stage, evaluation);
				license = dialog.show().getResult();
				// The choice in the dialog decides between the user and system install locations.
				installOnUser = dialog.isSysLicenseUnselected();
			}

			if (license != null) {
				Activation act = Activation.getInstance();

				// show progress while a real license is installed; the unlicensed license is only validated
				if (license != Activation.UNLICENSED) {
					if (document != null) {
						progress = ProgressHandle.create(ApplicationMessages.activationInstallDelayDialogText$, stage);
					}
					else {
						progress = ProgressHandle.create(ApplicationMessages.activationInstallDelayDialogText$);
					}
				}

				Boolean installResult = act.installLicense(license, installOnUser);

				// a null result means the user cancelled the elevated install
				if ( installResult == null ) {
					MessageDialog.showMessage(
							stage,
							ApplicationMessages.pluralize(
									ApplicationMessages.activationInstallCancelledDialogText$,
									evaluation),
							ApplicationMessages.activationInstallCancelledDialogSummary$,
							MessageDialog.warningIcon,
							false);
				}
				else if (!installResult) {
					Dialogs.showInstallFailed(document);
				}
			}

			// still not activated: exit during startup, otherwise fall back to the unlicensed license
			if (evaluation && !Activation.getInstance().isActivated()) {
				// Closed explicitly because System.exit does not run the finally block.
				progress.close();
				System.exit(0);
			}
			else if (!Activation.getInstance().isActivated()) {
				Activation.getInstance().installLicense(Activation.UNLICENSED, true);
			}
		}
		finally {
			if (document != null) {
				document.getState().releaseLock(getClass().getSimpleName());
			}
			// The progress handle is always closed. When no install ran, it is
			// ProgressHandle.EMPTY.
			progress.close();
		}
	}
}
