package bratenia.ccma.application.update;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.AppVersion;
import bratenia.ccma.model.math.ImageUtils;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Shows a new modal dialog informing that a new full update is available and where the user can download it.
 */
public final class MajorUpdateDialog extends UpdateDialogBase
{
	/**
	 * Private constructor. Use {@link #show(Window, UpdateInfo)} to display it.
	 */
	private MajorUpdateDialog(
			final Window owner,
			final UpdateInfo updateInfo )
	{
		super( owner, ApplicationMessages.pendingMajorUpdateDialogTitle$, updateInfo );
		// This runs only after the base constructor has run. A minor UpdateInfo is rejected here,
		// before the dialog can be shown.
		Preconditions.checkArgument( updateInfo.isMajor() );
	}

	/**
	 * Shows the dialog.
	 */
	public static final void show(
			final Window source,
			final UpdateInfo updateInfo )
	{
		(new MajorUpdateDialog( source, updateInfo )).show();
	}

	@Override
	protected Region buildContent()
	{
		// The cancel button is hidden before the base layout is built. Only the OK button is left
		// to close this dialog.
		getCancelButton().setVisible( false );
		return super.buildContent();
	}

	@Override
	protected Image loadImage()
	{
		return ImageUtils.loadImage( "/graphics/icons/nmrSuite/48x48/nmr.suite.png" );
	}

	@Override
	protected String buildMessage(
			final UpdateInfo updateInfo )
	{
		// The sales email is passed twice because the message template uses it in two places. The
		// argument order must match the template.
		return ApplicationMessages.printf( ApplicationMessages.pendingMajorUpdateTopText$, AppVersion.getMarketingName(), AppVersion.getSalesEmail(), AppVersion
				.getSalesEmail(), updateInfo.getDownloadUri(), AppVersion.getCompanyName() );
	}
}
