package bratenia.ccma.overlay.stack;

import bratenia.ccma.overlay.Component;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Action for toggling the visibility of the stack slider.
 */
public final class ToggleStackSliderAction extends BackgroundTask
{
	// Private members
	private final Component context;
	
	
	/**
	 * Constructs a ToggleStackSliderAction instance.
	 *
	 * @param context on which the action will apply.
	 */
	public ToggleStackSliderAction(Component context)
	{
		super(true, false);

		Preconditions.checkNotNull(context);
		
		this.context = context;		
	}
	

	@Override
	public void run()
	{
		super.run();

		// The slider flag must be changed on the FX thread because its listeners refresh scene
		// nodes.
		FxThread.assertThread(true);

		boolean visible = !context.getOverlayCommand().isStackSliderShown();
		context.getOverlayCommand().setStackSlider(visible);
	}
}
