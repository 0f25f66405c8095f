/*
 * Modal dialog that shows this machine's activation key and lets the user pick a license file,
 * through a file chooser or by dropping it on the window, and returns that license as its result
 * when OK is pressed. buildContent builds the banner, status panel, message text and input grid,
 * wires the handlers, then calls refreshStatus. refreshStatus redraws the messages, holder and
 * expiry fields and button states from three shared fields. selectedLicense and activationState
 * are written by the background license load, and profileWritable by a probe thread started each
 * time the stage is shown. The load, the probe and the checkbox each finish by calling
 * refreshStatus.
 */
package bratenia.ccma.application.activation;

import static bratenia.ccma.application.ApplicationMessages.printf;
import static bratenia.ccma.ui.input.UiScale.SCALE;
import static bratenia.ccma.ui.input.UiScale.scale;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.Activation.ActivationStatus;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.ui.window.ManagedStage;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileLocation;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.license.binding.LicenseBinding;
import bratenia.ccma.license.License;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.model.math.DragDropHandler;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.OperatingSystem;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;

final class ActivationDialog extends ButtonDialog<License> {
    // Globals
    /** The key chooser location */
    private static final FileLocation fileChooserSettings = FileLocation.createDefault();
    /** The expiry date formatter */
    private static final DateFormat expiryDateFormat = new SimpleDateFormat(ApplicationMessages.activationDialogExpiryDateFormat$);

    // UI
    /** The status message */
    private StatusPanel statusPanel = new StatusPanel();
    /** The main explanatory message */
    private TextFlow messageText;
    /** The generated key text field */
    private StringField licenseKeyField;
    /** The license holder text field */
    private StringField ownerField;
    /** The expiration text field */
    private StringField expiryField;
    /** The activation key label */
    private Label keyLabel;
    /** The file chooser button */
    private Button browseButton;
    /** The email button */
    private Button emailButton;
    /** The system licensing checkbox */
    private CheckBox sysLicenseCheckBox;

    // Data
    private final boolean startup;
    // The user chosen/loaded license info
    private License selectedLicense;
    /**
     * Validation result of the license the user loaded; it stays null until a load completes, and
     * refreshStatus uses null to tell "nothing loaded yet" from "a license was loaded".
     */
    private ActivationStatus activationState;
    // User has write access to system profile
    private boolean profileWritable = false;

    // Constructors
    ActivationDialog(ManagedStage owner, boolean startup) {
        // The startup flag changes the Cancel tooltip, the OK-case bottom text and whether the
        // current license is shown in the fields.
        super(owner, null, null, false, false);
        this.startup = startup;
    }

    // Accessors
    /**
     * @return true if the system licensing checkbox is not selected, false otherwise
     */
    boolean isSysLicenseUnselected() {
        // Reports the inverse of the checkbox state, so true means the user did not ask for a
        // system-wide license.
        return !sysLicenseCheckBox.isSelected();
    }

    // Overrides
    @Override
    protected void cleanup() {
        // Detaches the button handlers set in updateResizeFilter before the base dialog cleans up.
        unbindHandlers();
        super.cleanup();
    }

    /**
     * The dialog's own spacing is zero; buildContent reads super.getSpacing() instead and applies
     * that gap as side margins on the message and input panes.
     */
    @Override
    protected double getSpacing() {
        return 0.0;
    }

    /**
     * Order matters here: controls are created first, because addListeners, updateResizeFilter and
     * refreshStatus all use these fields, and the stage content is set before updateResizeFilter
     * reaches for the stage's scene.
     */
    @Override
    protected Region buildContent() {
        // create controls
        messageText = new StyledTextFlow();
        licenseKeyField = new StringField();
        ownerField = new StringField("", true);
        expiryField = new StringField("", true);
        browseButton = new MnemonicButton(ApplicationMessages.activationDialogBrowseButtonText$);
        emailButton = new MnemonicButton(ApplicationMessages.activationDialogEmailButtonText$);
        keyLabel = new Label(ApplicationMessages.activationDialogActivationLabelText$);
        sysLicenseCheckBox = new CheckBox(ApplicationMessages.activationDialogSysLicensingCheckboxText$);

        // The OK tooltip names the product; Cancel gets a different tooltip depending on whether
        // the dialog is shown at startup or while running.
        addButton(ApplicationMessages.activationDialogOKButtonText$, printf(ApplicationMessages.activationDialogOKToolTipText$, BuildInfo.getMarketingName()), ButtonType.OK);
        // refreshStatus enables OK once a valid license is selected.
        addButton(ApplicationMessages.activationDialogCancelButtonText$, startup
            ? printf(ApplicationMessages.activationDialogStartupCancelToolTipText$, BuildInfo.getMarketingName())
            : ApplicationMessages.activationDialogRunningCancelToolTipText$, ButtonType.CANCEL);


        // Set properties
        final double gap = super.getSpacing();
        messageText.setPrefHeight(scale(12.0) * SCALE);
        messageText.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(messageText, Priority.ALWAYS); // allow the message text area to grow/shrink as necessary

        // *** BUILD AND ADD CHILDREN ***
        final VBox messagePane = new VBox(scale(1.0), statusPanel, messageText);
        messagePane.setAlignment(Pos.CENTER);
        VBox.setVgrow(messagePane, Priority.ALWAYS); // allow the message text area to grow/shrink as necessary

        // Builds the grid holding the key row, the holder and expiry fields, the browse and email
        // buttons and the system licensing checkbox.
        final Region inputPanel = addListeners();

        // Set inset gaps - everything but image at top
        VBox.setMargin(messagePane, new Insets(0.0, gap, 0.0, gap));
        VBox.setMargin(inputPanel, new Insets(scale(0.5), gap, 0.0, gap));

        // Banner at the top
        final Region mainPane = buildDialog();
        getStage().setContent(mainPane);
        // Keeps the message text as wide as the banner minus the left and right margins, so it
        // wraps within the content area.
        messageText.prefWidthProperty().bind(mainPane.widthProperty().subtract(gap * 2));

        final VBox controlPane = new VBox(scale(1.5), mainPane, messagePane, inputPanel);
        controlPane.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(controlPane, Priority.ALWAYS); // allow the content to grow/shrink as necessary

        // Wires the browse, email, checkbox and drag-and-drop handlers; it calls getScene() on the
        // stage, so the scene must already exist.
        updateResizeFilter();

        // Update the generated key
        licenseKeyField.setValue(Activation.getInstance().getActivationKey().getValue());
        refreshStatus();
        // Check writability of system profile
        getStage().showingProperty().addListener((obs, old, now) -> {
            if (now) {
                new NamedThread("ActDialogSysProfileTester", () -> {
                    Path p = Activation.getInstance().getLicensePath(false);
                    if (Files.exists(p)) {
                        profileWritable = Files.isWritable(p);
                    } else {
                        // walk up to the nearest existing ancestor directory
                        Path tmp = p.getParent();
                        // For example, if only the license file's grandparent exists, writability
                        // is judged on that grandparent.
                        while (tmp != null && !Files.exists(tmp)) {
                            tmp = tmp.getParent();
                        }
                        profileWritable = Files.isWritable(tmp);

                        if (!profileWritable) {
                            Log.logObject("WARNING: System profile unusable, cannot write to: " + tmp);
                        }
                    }

                    // profile not writable, user may be able to using pkexec
                    if (!profileWritable && OperatingSystem.isLinux()) {
                        try {
                            // check whether pkexec is installed
                            final Process pkIsInstalled = Runtime.getRuntime().exec(new String[] {"which", "pkexec"});
                            pkIsInstalled.waitFor();
                            profileWritable = pkIsInstalled.exitValue() == 0;
                        } catch (Throwable t) {
                            profileWritable = false;
                            Log.logObject("WARNING: issue finding pkexec");
                        }
                    } else if (!profileWritable && OperatingSystem.isMac()) {
                        // assumed writable on macOS
                        profileWritable = true;
                    }

                    // profileWritable was changed on this worker thread, so the display is
                    // refreshed back on the FX thread.
                    FxThread.runLater(this::refreshStatus);
                }).start();
            }
        });
        return controlPane;
    }

    @Override
    protected void onButtonPressed(ButtonBase button) {
        if (button == getOkButton()) {
            // OK is only enabled when activationState is OK, which is set right after
            // selectedLicense in loadLicense.
            Preconditions.checkState(selectedLicense != null, "user hasn't selected a license!");
            setResult(selectedLicense);
            close(false);
        } else if (button == getCancelButton()) {
            // Cancel returns no license.
            setResult(null);
            close(true);
        }
    }

    // Private methods
    private Region buildDialog() {
        // Create banner
        final Image image = ImageUtils.addTextOverlay(
            ImageUtils.loadImage("/graphics/activation/banner.png"),
            210 * SCALE, // banner width
            52 * SCALE, // banner height
            26 * SCALE, // text height
            false,
            "V", new Color(30.0 / 255.0, 65.0 / 255.0, 59.0 / 255.0, 1.0)
        );
        // Banner image with a text overlay, sized by the UI scale factor.
        final ImageView imageView = new ImageView(image);
        imageView.setPreserveRatio(true);
        final StackPane drawer = new StackPane(imageView);
        drawer.setStyle("-fx-border-color: #1796d3;"
            + "-fx-border-width: 0 0 1px 0;"
            + "-fx-background-color: #95cfe9;");
        // Binding the fit width to the pane while keeping the ratio makes the banner scale with
        // the dialog width.
        imageView.fitWidthProperty().bind(drawer.widthProperty());

        return drawer;
    }

    /**
     * Builds the input grid: column 0 holds the right-aligned key label, column 1 the fields,
     * column 2 the buttons, and the checkbox in row 3 spans columns 1 and 2.
     */
    private Region addListeners() {
        final GridPane inputPane = new GridPane();

        inputPane.setAlignment(Pos.BASELINE_CENTER);
        inputPane.setHgap(scale(0.5));
        inputPane.setVgap(scale(0.5));

        final ColumnConstraints targetCC = new ColumnConstraints();
        targetCC.setHalignment(HPos.RIGHT);
        inputPane.getColumnConstraints().add(targetCC);

        inputPane.add(keyLabel, 0, 0);

        licenseKeyField.setEditable(false);
        // Monospace font at the scaled default size, with a minimum width so the whole key can be
        // seen.
        licenseKeyField.setFont(Font.font("monospace", Font.getDefault().getSize() * SCALE));
        licenseKeyField.setMinWidth(scale(19.0));
        GridPane.setHgrow(licenseKeyField, Priority.ALWAYS);
        inputPane.add(licenseKeyField, 1, 0);

        emailButton.setTooltip(new WrappingTooltip(ApplicationMessages.activationDialogEmailTooltipText$));
        inputPane.add(emailButton, 2, 0);

        // the chosen license's holder and expiry, the file chooser and the system licensing choice
        ownerField.setEditable(false);
        expiryField.setEditable(false);
        inputPane.add(ownerField, 1, 1);
        inputPane.add(browseButton, 2, 1);
        inputPane.add(expiryField, 1, 2);
        inputPane.add(sysLicenseCheckBox, 1, 3, 2, 1);

        return inputPane;
    }

    /**
     * Opens a file chooser restricted to the license file filter, starting in initialDir; a null
     * result is treated by the caller as no choice.
     */
    private Path chooseLicenseFile(Path initialDir) {
        final FileDialog keyChooser = new FileDialog(fileChooserSettings, initialDir);
        keyChooser.setTitle(ApplicationMessages.activationDialogFileChooserTitle$);
        keyChooser.getFilters().add(FileDialog.cnxLicFilter);
        keyChooser.setSelectedFilter(FileDialog.cnxLicFilter);

        return keyChooser.chooseOpenFile(getStage());
    }

    /**
     * Reads and validates the license on a background task while a progress handle is shown; the
     * finally block closes the progress handle even when reading or validation throws.
     */
    private void loadLicense(Path licensePath) {
        new BackgroundTask<ActivationStatus>() {

            @Override
            public ActivationStatus compute() {
                final ProgressHandle progress = ProgressHandle.create(ApplicationMessages.activationDialogDelayDialogText$, getStage());
                try {
                    selectedLicense = new LicenseBinding().readFile(licensePath);
                    activationState = Activation.validateLicense(selectedLicense);
                    return activationState;
                } finally {
                    progress.close();
                }
            }

            // The passed status is not used; refreshStatus reads the activationState field set in
            // compute.
            @Override
            public void onResult(ActivationStatus isActive) {
                // If software can't be licensed to system profile and it was
                // designated, turn off
                if (!profileWritable && sysLicenseCheckBox.isSelected()) {
                    sysLicenseCheckBox.setSelected(false);
                }
                refreshStatus();
            }
        }.start();
    }

    /**
     * Opens the mail client with a message built from the current activation status.
     */
    private void removeListeners() {
        DesktopUtils.mailTo(URI.create(buildMailtoLink(Activation.getInstance().getStatus())));
    }

    private void updateResizeFilter() {
        // File chooser button
        browseButton.setOnAction(new ActionHandler() {

            // Holds the last chosen file across clicks and is passed back to the chooser as its
            // starting location.
            Path initialDir;

            @Override
            public void handle(ActionEvent event) {
                initialDir = chooseLicenseFile(initialDir);

                // A null means the chooser returned no file, so nothing is loaded.
                if (initialDir != null) {
                    loadLicense(initialDir);
                }
            }
        });
        // Email button
        emailButton.setOnAction(event -> {
            removeListeners();
        });
        // System licensing checkbox
        sysLicenseCheckBox.setOnAction(event -> {
            refreshStatus();
        });
        // Add drag and drop handler
        final DragDropHandler dropHandler = new DragDropHandler(false, FileType.CNXLIC.getExtension()) {
            @Override
            protected void onFilesDropped(List<Path> droppedFiles) {
                // Only the first matching file is loaded; any other dropped files are ignored.
                droppedFiles.stream().filter(FileType.CNXLIC::matchesFile).findFirst().ifPresent(ActivationDialog.this::loadLicense);
            }
        };
        getStage().getScene().setOnDragOver(dropHandler);
        getStage().getScene().setOnDragDropped(dropHandler);
    }

    private void unbindHandlers() {
        // release the handlers
        browseButton.setOnAction(null);
        emailButton.setOnAction(null);
        sysLicenseCheckBox.setOnAction(null);
    }

    /**
     * Rebuilds the status line, main message, holder and expiry fields and button states. Status
     * comes from the loaded license if there is one; otherwise it is INVALID when unlicensed, or
     * else the current activation status.
     */
    private void refreshStatus() {
        final Activation activation = Activation.getInstance();
        final boolean isSelectedExists = activationState != null;
        // grab the activation status or the activation state
        final ActivationStatus status = isSelectedExists
            ? activationState
            : (activation.isUnlicensed() ? ActivationStatus.INVALID : activation.getStatus());
        final String mailtoLink = buildMailtoLink(activation.getStatus());
        StatusMessage statusMsg = null;
        String mainTop = "";
        String mainBottom = "";
        if (!isSelectedExists) {
            if (status == ActivationStatus.OK) {
                statusMsg = new StatusMessage(printf(ApplicationMessages.activationDialogOKLabelText$, BuildInfo.getMarketingName()), MessageLevel.OK);
                final String okPart1 = printf(ApplicationMessages.activationDialogOKTopText$, BuildInfo.getMarketingName());
                final Date exp = new Date(Activation.getInstance().getExpiration());
                final SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
                final String expDate = sdf.format(exp.getTime());
                if (Activation.isServerContacted()) {
                    mainTop = okPart1 + "\n" + ApplicationMessages.activationLicenseExpirationDateString$ + " " + expDate;
                } else {
                    // Hours left until expiry: for example 7,200,000 ms remaining divided by
                    // 3,600,000 gives 2.
                    int timeLeft = (int) ((Activation.getInstance().getExpiration() - System.currentTimeMillis()) / 3.6e6);
                    mainTop = okPart1 + "\n\n" + ApplicationMessages.activationCantContactServerError$ + "\n"
                        + printf(ApplicationMessages.activationContactServerSoonWarning$, timeLeft);
                }
            } else if (status == ActivationStatus.SERVER_NOT_REACHABLE) {
                statusMsg = new StatusMessage(ApplicationMessages.activationContactServerErrorTitle$, MessageLevel.ERR);
                mainTop = "\n" + ApplicationMessages.activationCantContactServerError$;
                mainBottom = ApplicationMessages.activationLicenseNotValidatedWithServer$;
            } else if (status == ActivationStatus.EXPIRED) {
                statusMsg = new StatusMessage(ApplicationMessages.activationDialogExpiredLabelText$, MessageLevel.ERR);
                mainTop = printf(ApplicationMessages.activationDialogExpiredTopText$, BuildInfo.getMarketingName());
                mainBottom = printf(ApplicationMessages.activationDialogNoLicenseBottomText$,
                    ApplicationMessages.activationDialogBrowseButtonText$);
            } else {
                statusMsg = new StatusMessage(printf(ApplicationMessages.activationDialogBadLicenseLabelText$, BuildInfo.getMarketingName()), MessageLevel.INFO);
                mainTop = printf(ApplicationMessages.activationDialogNoLicenseTopText$, BuildInfo.getMarketingName());
                mainBottom = printf(ApplicationMessages.activationDialogNoLicenseBottomText$,
                    ApplicationMessages.activationDialogBrowseButtonText$);
            }
        } else { // there is a selected license
            switch (status) {
                case OK:
                    statusMsg = new StatusMessage(printf(ApplicationMessages.activationDialogSelectedOKLabelText$, BuildInfo.getMarketingName()), MessageLevel.OK);
                    mainTop = printf(ApplicationMessages.activationDialogSelectedOKTopText$, BuildInfo.getMarketingName(), mailtoLink, BuildInfo.getSalesEmail());
                    mainBottom = startup
                        ? printf(ApplicationMessages.activationDialogSelectedOKStartupBottomText$,
                            ApplicationMessages.activationDialogOKButtonText$,
                            BuildInfo.getMarketingName(),
                            ApplicationMessages.activationShowDialogActionName$
                        )
                        : printf(ApplicationMessages.activationDialogSelectedOKRunningBottomText$,
                            ApplicationMessages.activationDialogOKButtonText$
                        );
                    break;
                case BAD_LICENSE_KEY:
                    statusMsg = new StatusMessage(printf(ApplicationMessages.activationDialogSelectedBadLicenceKeyLabelText$, BuildInfo.getMarketingName()), MessageLevel.ERR);
                    break;
                case BAD_ACTIVATION_KEY:
                    statusMsg = new StatusMessage(ApplicationMessages.activationDialogSelectedBadActKeyLabelText$, MessageLevel.ERR);
                    break;
                case INVALID:
                    statusMsg = new StatusMessage(ApplicationMessages.activationDialogSelectedInvalidLabelText$, MessageLevel.ERR);
                    break;
                case EXPIRED:
                    statusMsg = new StatusMessage(ApplicationMessages.activationDialogSelectedExpiredLabelText$, MessageLevel.ERR);
                    break;
            }
            // bad
            if (status != ActivationStatus.OK) {
                mainTop = printf(ApplicationMessages.activationDialogSelectedBadTopText$, BuildInfo.getMarketingName());
                mainBottom = printf(ApplicationMessages.activationDialogSelectedBadBottomText$,
                    ApplicationMessages.activationDialogBrowseButtonText$);
            }
        }
        String mainMessage;
        // The template takes three parts; when the server is unreachable the connect and email
        // instructions take the last slot, otherwise the email button hint goes in the middle and
        // mainBottom goes last.
        if (status == ActivationStatus.SERVER_NOT_REACHABLE) {
            String instructions = ApplicationMessages.activationConnectToInternet$
                + ApplicationMessages.activationContactBratenia$
                + printf(ApplicationMessages.activationDialogEmailText$, mailtoLink, BuildInfo.getSalesEmail());
            mainMessage = printf(ApplicationMessages.activationDialogMainTextTemplate$, mainTop, mainBottom, instructions);
        } else {
            mainMessage = printf(ApplicationMessages.activationDialogMainTextTemplate$,
                mainTop,
                printf(ApplicationMessages.activationDialogMainTextContactText$, ApplicationMessages.activationDialogEmailButtonText$),
                mainBottom
            );
        }
        statusPanel.setMessage(statusMsg);
        messageText.getChildren().setAll(MarkupText.toTexts(mainMessage));

        String name;
        Long expiry;
        if (isSelectedExists) {
            // has license key
            name = selectedLicense == null
                ? ""
                : selectedLicense.getHolderName();
            expiry = selectedLicense == null
                ? null
                : selectedLicense.getExpirationDate();
        } else {
            // does not have license
            final ActivationStatus tmpStatus = activation.getStatus();

            // With no license loaded, the current license is shown when running, but at startup
            // only if its status is OK or EXPIRED.
            if (!startup || tmpStatus == ActivationStatus.OK || tmpStatus == ActivationStatus.EXPIRED) {
                // Places the current license key string in the holder field.
                name = activation.isUnlicensed() ? "" : activation.getLicenseKey();
                expiry = activation.isUnlicensed() ? null : activation.getExpiration();
            } else {
                name = "";
                expiry = null;
            }
        }

        ownerField.setValue(name);
        final String expiryDate;
        if (expiry == null) {
            expiryDate = "";
        } else if (expiry != Long.MAX_VALUE) {
            expiryDate = expiryDateFormat.format(new Date(expiry));
        } else {
            expiryDate = ApplicationMessages.activationDialogExpiryDateNeverText$;
        }
        expiryField.setValue(expiryDate);
        final boolean okEnabled = activationState == ActivationStatus.OK;
        // For example status OK, profile not writable and checkbox selected gives OK disabled and
        // the warning below; clearing the checkbox enables OK again.
        final boolean diagOKEnabled = okEnabled && (profileWritable || !sysLicenseCheckBox.isSelected());
        // The checkbox can only be changed once a loaded license has validated as OK.
        sysLicenseCheckBox.setDisable(!okEnabled);

        // system profile could not be written to, but the user
        // checked the sysLicenseCheckBox so warn that it's
        // unusable
        if (!profileWritable && sysLicenseCheckBox.isSelected() && okEnabled) {
            getButtonBar().showMessage(ApplicationMessages.activationDialogCantSysLicenseWarningText$, MessageLevel.ERR);
        } else {
            getButtonBar().clearMessage();
        }

        getOkButton().setDisable(!diagOKEnabled);
        // Nothing in this class makes these three controls visible again once they are hidden.
        if (status == ActivationStatus.SERVER_NOT_REACHABLE) {
            licenseKeyField.setVisible(false);
            emailButton.setVisible(false);
            keyLabel.setVisible(false);
        }
    }

    /**
     * Builds a mailto link carrying the product, version, activation key and a status-specific
     * note.
     */
    private static String buildMailtoLink(ActivationStatus status) {
        String extraInfo = "";
        // Statuses not listed leave extraInfo empty.
        switch (status) {
            case BAD_LICENSE_KEY:
                extraInfo = ApplicationMessages.activationDialogMailToLinkOutdatedText$;
                break;
            case EXPIRED:
                extraInfo = ApplicationMessages.activationDialogMailToLinkExpiredText$;
                break;
            case SERVER_NOT_REACHABLE:
                extraInfo = ApplicationMessages.activationDialogMailToServerUnreachableText$;
                break;
        }
        // An unreachable server sends the mail to the support address; every other status uses the
        // sales address.
        String temp = status == ActivationStatus.SERVER_NOT_REACHABLE
            ? printf(ApplicationMessages.activationDialogServerUnreachableText$,
                BuildInfo.getSupportEmail(),
                BuildInfo.getMarketingName(),
                BuildInfo.getVersionString(),
                Activation.getInstance().getActivationKey().getValue(),
                extraInfo)
            : printf(ApplicationMessages.activationDialogMailToLinkText$,
                BuildInfo.getSalesEmail(),
                BuildInfo.getMarketingName(),
                BuildInfo.getVersionString(),
                Activation.getInstance().getActivationKey().getValue(),
                extraInfo);
        // Encodes spaces and newlines for the link, for example "Hi there\nX" becomes
        // "Hi%20there%0D%0AX".
        return temp.replaceAll(" ", "%20").replaceAll("\n", "%0D%0A");
    }
}
