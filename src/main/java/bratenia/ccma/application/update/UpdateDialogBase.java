package bratenia.ccma.application.update;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchableModule;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.controls.FitScrollPane;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

/**
 * Base class for minor and major update dialogs Build the dialog box layout and basic elements from a given {@link UpdateInfo}
 */

public abstract class UpdateDialogBase extends ButtonDialog<Object>
{
	/**
	 * This one scaled width is used as the preferred width of both text flows. Eighty percent of
	 * it is also used as the height limit for the release notes.
	 */
	private static final double info = UiScale.scale( 30 );
	/**
	 * With a scaled width of 30 units, the cap is 24 units. Release notes taller than this go into
	 * a scroll pane instead of growing the dialog.
	 */
	private static final double maxFlowHeight = info * 0.8;

	private final UpdateInfo updateInfo;

	protected UpdateDialogBase(
			final Window owner,
			final String title,
			final UpdateInfo updateInfo )
	{
		// The owner is resolved before the super constructor runs, because it cannot be set
		// afterwards. A null owner is replaced by a module window when one exists.
		super( UpdateDialogBase.resolveOwner( owner ), title, null, false, true );

		Preconditions.checkNotNull( updateInfo );
		this.updateInfo = updateInfo;
	}

	@Override
	protected Region buildContent()
	{
		// These dialogs lay out their own buttons, so the inherited button bar is hidden.
		// Subclasses can still hide or add single buttons.
		getButtonBar().setVisible( false );

		VBox vbox = new VBox( UiScale.scale( 0.5 ) );

		/*
		 * Two main sections. The top one has the main text.
		 */
		String text = buildMessage( updateInfo );
		// A subclass must return visible message text. A blank message fails here instead of
		// showing an empty dialog.
		Preconditions.checkState( !StringUtils2.isBlank( text ) );

		TextFlow textFlow = MarkupText.toTextFlow( text );
		textFlow.setPadding( new Insets( 0, 0, UiScale.scale( 0.5 ), 0 ) );
		textFlow.setPrefWidth( info );
		vbox.getChildren().add( textFlow );

		/*
		 * Lower section: release notes.
		 */
		String releaseNotes = updateInfo.getReleaseNotes();
		// getReleaseNotes never returns null, so an empty string is the only case that leaves out
		// the lower section.
		if ( !releaseNotes.isEmpty() ) {

			/*
			 * Build the text and adjust container to scroll or expand, based on size.
			 */
			TextFlow releaseNotesFlow = MarkupText.toTextFlow( releaseNotes );
			releaseNotesFlow.setPrefWidth( info );

			// The height has to be measured with the final width already set. Otherwise the text
			// wraps differently and the measured height is wrong.
			double height = measureTextHeight( releaseNotesFlow );
			if ( height > maxFlowHeight ) {

				/*
				 * Long text goes into a scroll pane.
				 */
				ScrollPane scrollPane = new FitScrollPane( releaseNotesFlow );
				scrollPane.setHbarPolicy( ScrollPane.ScrollBarPolicy.NEVER );
				scrollPane.setPrefHeight( maxFlowHeight );
				// A negative-infinity maximum is the JavaFX USE_PREF_SIZE sentinel. It stops the
				// VBox from stretching the scroll pane past its preferred height.
				scrollPane.setMaxHeight( Double.NEGATIVE_INFINITY );
				vbox.getChildren().add( scrollPane );

			} else {

				/*
				 * Short text just gets added to the dialog box.
				 */
				vbox.getChildren().add( releaseNotesFlow );
			}

		}

		/*
		 * Load the icon and add it to the dialog.
		 */
		Image image = loadImage();
		// An empty ImageView holds the icon column's place when the subclass returns no image.
		VBox imageBox = new VBox( image == null ? new ImageView() : new ImageView( image ) );
		imageBox.setAlignment( Pos.TOP_CENTER );			// put it at top, above any bottom
		imageBox.setPadding( new Insets( UiScale.scale( 0.25 ), UiScale.scale( 1.25 ), 0, UiScale.scale( 0.5 ) ) );

		HBox hbox = new HBox( imageBox, vbox );
		hbox.setPadding( new Insets( UiScale.scale( 1 ), UiScale.scale( 3 ), 0, UiScale.scale( 1 ) ) );

		return hbox;

	}

	/**
	 * Adds a given text flow to a node that belongs to no scene and lays it out so we measure its height. The text flow is removed from the temporary
	 * node afterwards.
	 */
	private double measureTextHeight(
			final TextFlow textFlow )
	{
		StackPane stack = new StackPane( textFlow );
		// An unmanaged pane keeps the measuring layout apart from any parent layout pass.
		stack.setManaged( false );

		// CSS has to be applied before layout so that fonts and padding are known. Without it the
		// measured height may be zero or too small.
		stack.applyCss();
		stack.autosize();
		stack.layout();

		double height = textFlow.getHeight();
		// The text flow is detached here so that it can be added to the dialog. A JavaFX node may
		// have only one parent.
		stack.getChildren().clear();

		return height;
	}

	/**
	 * Resolves a window that can be used as the dialog's parent when no window is passed to the constructor. We use the parameter or try to find the window
	 * of the active module. If no active module, use the first one in the module list as the parent.
	 */
	private static final Window resolveOwner(
			final Window owner )
	{
		Window result = owner;

		if ( result == null ) {
			LauncherService service = LauncherService.getInstance();

			// This repeats the null check above and is always true at this point.
			if ( owner == null ) {

				/*
				 * Try the active module.
				 */
				LaunchableModule activeModule = service.findFocusedModule();
				if ( activeModule == null ) {
					/*
					 * Take any module if no focused one is found.
					 */
					List<LaunchableModule> modules = service.getModules( ( ModuleId )null );
					// Getting modules with a null ModuleId is expected to return every module. If
					// there are none, the result stays null and the dialog has no owner.
					if ( !modules.isEmpty() ) {
						activeModule = modules.get( 0 );
					}
				}
				result = activeModule == null ? null : activeModule.getWindow();
			}
		}
		return result;
	}

	@Override
	protected double getSpacing()
	{
		// Zero spacing lets the paddings set in buildContent control all gaps.
		return 0;
	}

	/**
	 * Subclass's job is to load the proper image for the icon
	 */
	protected abstract Image loadImage();

	/**
	 * Subclass's job is to built and return the limited-markup capable message
	 */
	protected abstract String buildMessage( final UpdateInfo updateInfo );
}
