package bratenia.ccma.application.update;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.AppVersion;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.model.math.DesktopUtils;
import bratenia.ccma.model.math.ImageUtils;

import com.google.common.base.Preconditions;

import javafx.scene.control.ButtonBase;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Shows a new modal dialog informing that a new build is available, with a button that opens its download link in the browser. Based on whether the dialog
 * was opened without an owner window we either show:
 * <ul>
 * <li>without owner: [Download, Ignore, Remind]</li>
 * <li>otherwise: [Download, Later]</li>
 * </ul>
 */
public final class MinorUpdateDialog extends UpdateDialogBase
{
	/**
	 * This keeps its own copy because the base class's updateInfo is private. It is needed for the
	 * download link when a button is pressed.
	 */
	private final UpdateInfo info;				// stored for later reference
	private MnemonicButton ignoreButton;
	private MnemonicButton downloadButton;

	private final boolean standalone;

	private MinorUpdateDialog(
			final Window owner,
			final UpdateInfo updateInfo )
	{
		super( owner, ApplicationMessages.pendingMinorUpdateDialogTitle$, updateInfo );
		Preconditions.checkArgument( !updateInfo.isMajor() );

		// A null owner means an automatic check. Only that case offers Ignore, because ignoring
		// only affects automatic checks.
		this.standalone = owner == null;
		this.info = updateInfo;
	}

	@Override
	protected Region buildContent()
	{
		// Buttons are added before super.buildContent runs, so they exist before the base layout
		// is built.
		getOkButton().setVisible( false );
		getCancelButton().setVisible( false );

		if ( standalone ) {
			downloadButton = addButton( ApplicationMessages.pendingMinorUpdateDownloadButtonText$, null, ButtonType.CUSTOM_RIGHT );
			ignoreButton = addButton( ApplicationMessages.pendingMinorUpdateIgnoreButtonText$, null, ButtonType.CUSTOM_RIGHT );
			addButton( ApplicationMessages.pendingMinorUpdateRemindButtonText$, null, ButtonType.CUSTOM_RIGHT );

		} else {
			downloadButton = addButton( ApplicationMessages.pendingMinorUpdateDownloadButtonText$, null, ButtonType.CUSTOM_RIGHT );
			// With no ignore button, the comparison in onButtonPressed is never true, so the
			// result is always false.
			ignoreButton = null;
			addButton( ApplicationMessages.pendingMinorUpdateLaterButtonText$, null, ButtonType.CUSTOM_RIGHT );
		}
		return super.buildContent();
	}

	/**
	 * Shows the dialog and tells whether the user pressed the ignore button or not. In that case the update must be saved in the list of ignored UUIDs.
	 */
	public static final boolean showDialog(
			final Window owner,
			final UpdateInfo updateInfo )
	{
		MinorUpdateDialog dialog = new MinorUpdateDialog( owner, updateInfo );
		// The unboxing assumes that setResult ran. If the dialog closes without any button being
		// pressed, a null result would throw on return.
		return ( Boolean )dialog.show().getResult();
	}

	@Override
	protected void onButtonPressed(
			final ButtonBase source )
	{
		/*
		 * Tell the caller whether user wants to explicitly ignore automatic updates. If download was pressed, launch the hyperlink in the regular browser.
		 */
		setResult( source == ignoreButton );
		if ( source == downloadButton ) {
			DesktopUtils.browse( info.getDownloadUri() );
		}
		super.close( false );
	}

	@Override
	protected Image loadImage()
	{
		return ImageUtils.loadImage( "/graphics/icons/common/48x48/update.png" );
	}

	@Override
	protected String buildMessage(
			final UpdateInfo updateInfo )
	{
		return ApplicationMessages.printf( ApplicationMessages.pendingMinorUpdateTopText$, AppVersion.getMarketingName() + " " + AppVersion
				.getVersionString(), AppVersion.getWebsiteUrl(), AppVersion.getCompanyName() );
	}
}
