package bratenia.ccma.help;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.ActivationTask;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.ui.splash.BannerImage;
import bratenia.ccma.module.ModuleBase;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.jni.NativeMath;
import bratenia.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * A dialog for displaying the app's version information.
 *
 */
public class AboutPane extends ButtonDialog<Object> {
	private TextFlow versionText;
	private TextFlow buildText;
	private TextFlow jvmText;
	private Hyperlink websiteLink;
	private TextFlow accelText;
	private Button eulaButton;
	private Button activationButton;

	private final ModuleBase context;
	private EventHandler<KeyEvent> keyHandler;

	/* In case we can't find or read the EULA file, here's some last-ditch text to display. */
	private static final String fallbackEulaText = CommonMessages.aboutPaneNoEULADialogText$;

	/**
	 * Create a dialog.
	 *
	 * @param context the source context for this dialog
	 */
	AboutPane(ModuleBase context) {
		// A null context gives a dialog with no owner window.
		super(context == null ? null : context.getWindow(), null, null, false, false);
		this.context = context;
	}

	@Override
	protected void cleanup() {
		removeListeners();

		super.cleanup();
	}

	@Override
	protected double getSpacing() {
		return 0;
	}

	@Override
	protected Region buildContent() {
		versionText = MarkupText.toTextFlow("");
		buildText = MarkupText.toTextFlow("");
		websiteLink = new Hyperlink(BuildInfo.getWebsiteUrl());
		jvmText = MarkupText.toTextFlow("");
		accelText = MarkupText.toTextFlow("");

		addButton(CommonMessages.aboutPaneOKButtonText$, null, ButtonType.OK);
		eulaButton = addButton(CommonMessages.aboutPaneEULAButtonText$, null, ButtonType.CUSTOM_LEFT);
		activationButton = addButton(ApplicationMessages.activationShowDialogActionName$, null, ButtonType.CUSTOM_LEFT);

		VBox vbox = new VBox();

		Image banner = BannerImage.getBanner();
		if (banner == null) {
			//If the banner wasn't drawn (or cached), create an empty image to insert into the banner block.
			banner = new WritableImage(436, 280);
		}
		//use the banner image, but crop off the border so that the border looks even (since the dialog has an outline)
		final Image finalBanner = banner;
		// Crops one pixel from each edge, so the banner must be at least 3 pixels in each
		// dimension.
		ImageView bannerImageView = new ImageView(new WritableImage(finalBanner.getPixelReader(), 1, 1, (int) finalBanner.getWidth() - 2, (int) finalBanner.getHeight() - 2));
		StackPane bannerPane = new StackPane(bannerImageView);
		bannerImageView.setPreserveRatio(true);

		//set the image to fit width when the pane is wider than the banner image
		bannerPane.widthProperty().addListener((observable, oldValue, newValue) -> {
			// Grows the banner only; a narrower pane leaves the fit width as it was.
			if (finalBanner.getWidth() < bannerPane.getWidth()) {
				bannerImageView.setFitWidth(bannerPane.getWidth());//if this results in the dialog growing, size to scene
				if (getStage() != null) {
					getStage().sizeToScene();
				}
			}
		});
		bannerPane.setStyle("-fx-border-color: derive(black, 25%);-fx-border-width: 0 0 1px 0;");

		GridPane gridPane = new GridPane();
		// Negative-infinity max size is the USE_PREF_SIZE value, so texts keep their preferred
		// size and stay centred.
		versionText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		GridPane.setConstraints(versionText, 0, 0, 1, 1, HPos.CENTER, VPos.CENTER);
		GridPane.setMargin(versionText, new Insets(0, 0, UiScale.scale(0.8), UiScale.scale(1.0)));
		buildText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		GridPane.setConstraints(buildText, 1, 0, 1, 1, HPos.CENTER, VPos.CENTER);
		GridPane.setMargin(buildText, new Insets(0, 0, UiScale.scale(0.8), 0));
		jvmText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		GridPane.setConstraints(jvmText, 0, 1, 1, 1, HPos.CENTER, VPos.CENTER);
		GridPane.setConstraints(websiteLink, 1, 1, 1, 1, HPos.CENTER, VPos.CENTER);
		accelText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);//make sure the text doesn't fill the space and get center aligned.
		GridPane.setConstraints(accelText, 0, 2, 2, 1, HPos.CENTER, VPos.CENTER);
		ColumnConstraints cc1 = new ColumnConstraints();
		cc1.setPercentWidth(50);
		ColumnConstraints cc2 = new ColumnConstraints();
		cc2.setPercentWidth(50);
		gridPane.getColumnConstraints().addAll(cc1, cc2);

		// accelText is given constraints but never added to the grid here, so it is not shown.
		gridPane.getChildren().addAll(versionText, buildText, jvmText, websiteLink);

		//add 1.5em between the bottom of the banner and the top of the gridpane
		VBox.setMargin(gridPane, new Insets(UiScale.scale(1.5), UiScale.scale(0.5), 0, UiScale.scale(0.5)));

		vbox.getChildren().addAll(bannerPane, gridPane);

		//hide the button bar
		getButtonBar().setVisible(false);
		// This runs before the vbox is returned, so the stage must already exist.
		getStage().setContent(bannerPane);

		addListeners();
		updateInfo(false);

		return vbox;
	}

	@Override
	protected void onButtonPressed(ButtonBase pressedButton) {

		if (pressedButton == eulaButton) {

			//show the EULA
			showEula();

		} else if (pressedButton == activationButton) {
			// With a context, activation runs in that context, as its Help > License Activation
			// does; otherwise the launcher runs it.
			close(false); // close the about pane dialog before activation

			// Build the activation task and run it now
			ActivationTask activationTask = ActivationTask.forDocument(context);

			if (context != null) {
				context.getLifecycleRegistry().invokeLater(activationTask);
			} else {
				LauncherService.postTask(activationTask, false);
			}
		}

		// Called for every button, so the default handling also runs after the EULA and activation
		// branches.
		super.onButtonPressed(pressedButton);
	}

	private void addListeners() {

		// Holding CONTROL shows the detailed version information
		keyHandler = event -> {
			if (event.getCode() == KeyCode.CONTROL) {
				if (event.getEventType() == KeyEvent.KEY_PRESSED) {
					updateInfo(true);
				} else if (event.getEventType() == KeyEvent.KEY_RELEASED) {
					updateInfo(false);
				}
			}
		};
		getStage().addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
		getStage().addEventHandler(KeyEvent.KEY_RELEASED, keyHandler);

		websiteLink.setOnAction(actionEvent -> {
			DesktopUtils.browse(URI.create(websiteLink.getText()));

			//after visiting in browser, return focus to OK button in our alert, so its border can be seen again.
			getOkButton().requestFocus();
		});
	}

	private void removeListeners() {
		// Only the KEY_PRESSED handler is removed; the KEY_RELEASED handler stays on the stage.
		getStage().removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
		websiteLink.setOnAction(null);
	}

	/**
	 * In shifted mode the website link is hidden and the JVM text spans both columns.
	 */
	private void updateInfo(boolean shiftedMode) {
		BuildInfo.ReleaseType releaseType = BuildInfo.getTarget();

		String versionNumber;
		if (shiftedMode) {
			// Release candidates show the version name; other builds show the marketing number.
			if (releaseType == BuildInfo.ReleaseType.RELEASE_CANDIDATE) {
				versionNumber = BuildInfo.getVersionName(false);
			} else {
				versionNumber = BuildInfo.getMarketingNumber(false);
			}

			versionText.getChildren().clear();
			versionText.getChildren().addAll(MarkupText.toTexts(CommonMessages.printf(CommonMessages.aboutPaneVersionText$, versionNumber)));
		} else {
			versionText.getChildren().clear();
			versionText.getChildren().addAll(MarkupText.toTexts(CommonMessages.printf(CommonMessages.aboutPaneVersionText$, BuildInfo.getVersionString())));
		}

		if (shiftedMode) {
			buildText.getChildren().clear();
			buildText.getChildren().addAll(MarkupText.toTexts(CommonMessages.printf(CommonMessages.plural(CommonMessages.aboutPaneBuildNumberText$), BuildInfo.getBuildNumber())));
		} else {
			buildText.getChildren().clear();
			buildText.getChildren().addAll(MarkupText.toTexts(CommonMessages.printf(CommonMessages.singular(CommonMessages.aboutPaneBuildNumberText$), BuildInfo.getBuildDate())));
		}

		if (shiftedMode) {
			websiteLink.setVisible(false);
			GridPane.setConstraints(jvmText, 0, 1, 2, 1, HPos.CENTER, VPos.CENTER);
		} else {
			websiteLink.setVisible(true);
			GridPane.setConstraints(jvmText, 0, 1, 1, 1, HPos.CENTER, VPos.CENTER);
			GridPane.setConstraints(websiteLink, 1, 1, 1, 1, HPos.CENTER, VPos.CENTER);
		}

		String javaVer = System.getProperty("java.version");
		String jvmVerString = System.getProperty("java.runtime.version");
		String jvmArch = System.getProperty("os.arch");
		boolean isJreFolder = !BuildInfo.isRunningFromJavaHome();
		String jvmFolderString = CommonMessages.pluralize(CommonMessages.aboutPaneJVMLocationText$, isJreFolder);

		String jvmDescription = System.getProperty("java.vendor") + " " + jvmVerString + " " + jvmFolderString;

		String jvmText = shiftedMode ? jvmDescription : javaVer + " (" + jvmArch + ")";

		this.jvmText.getChildren().clear();
		this.jvmText.getChildren().addAll(MarkupText.toTexts(CommonMessages.printf(CommonMessages.aboutPaneJVMDetailsText$, jvmText)));

		accelText.getChildren().clear();
		String fftAccelDescription = "";
		if (NativeMath.isLoaded()) {
			fftAccelDescription += NativeMath.getLibraryDescription();
			accelText.getChildren().addAll(MarkupText.toTexts(CommonMessages.printf(CommonMessages.aboutPaneAccelLibText$, fftAccelDescription)));
		} else {
			accelText.getChildren().addAll(MarkupText.toTexts(CommonMessages.aboutPaneNoAccelLibText$));
		}
	}

	/**
	 * kick off separate displayer thread.
	 */
	private void showEula() {
		// File reading runs off the FX thread so the dialog stays responsive.
		new NamedThread("EULA-displayer") {
			@Override
			public void run() {
				String theEula = null;

				/* Try to find and read the real EULA. If we fail, theEula will be null. */
				try (final BufferedReader stream = FileUtils.openReader(AppPaths.getProgramDir().resolve("eula.txt"), StandardCharsets.UTF_8)) {
					// ready() can be false for an empty or not yet buffered file, leaving the text
					// null, so the fallback is shown.
					if (stream.ready()) {
						//copy the data to a string
						StringBuffer temp = new StringBuffer();
						String line;
						while ((line = stream.readLine()) != null) {
							temp.append(line);
							temp.append('\n');
						}
						theEula = temp.toString();
					}
				} catch (IOException e) {
					theEula = null;
					Log.logObjectWithThrowable("Problem reading EULA: ", e);
				}

				//if we were not able to find or read the EULA, display some fallback text
				if (theEula == null) {
					theEula = fallbackEulaText;
					Log.logObject("Couldn't find a EULA to display");
				}

				//make the dialog to display the EULA
				TextViewerDialog.showText(getStage(), theEula, CommonMessages.aboutPaneEULADialogTitle$, false, false);
			}
		}.start();
	}

}
