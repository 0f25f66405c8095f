package bratenia.ccma.overlay.stack;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.zoom.action.AutoZoomAction;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Action for stacking/grouping overlays.
 */
public class StackOverlaysAction extends BackgroundTask
{
	// Private members
	private final Component context;
	
	
	/**
	 * Constructs a StackOverlaysAction instance to operate on the given view port.
	 * 
	 * @param context on which to operate.
	 */
	public StackOverlaysAction(Component context)
	{
		super(false, false);		

		Preconditions.checkNotNull(context);

		this.context = context;
	}
	
	
	@Override
	public void run()
	{
		super.run();

		final Spectrum2 s = context.getOverlayCommand().getSpectrum();
		final OverlayStackModel stackModel = context.getOverlayCommand().getStackModel();
		final OverlayStore overlays = context.getOverlayCommand().getOverlayStore();
		final OverlayCommand osc = context.getOverlayCommand();

		// Nothing can be stacked without a loaded spectrum and at least one overlay, so the task
		// is cancelled.
		if (s == null || overlays.size() <= 0)
		{
			setCancelled(true);
		}
		else
		{
			try
			{
				// Begin and end are paired by the finally block, so the operation is closed even
				// if the dialog throws.
				osc.requestLock(getClass().getSimpleName());

				// Create the dialog
				StackOverlaysDialog dialog = new StackOverlaysDialog(context);

				// Show the dialog
				dialog.show();

				// Cancelled?
				if (dialog.isCancelled())
				{
					setCancelled(true);
				}
				else
				{
					// The dialog value, in SI, is turned into points before it becomes
					// the model's stack amount; the model and the zoom must be changed on the FX
					// thread.
					FxThread.runNowOrWait(() ->
					{
						// Perform the stacking/grouping on the FX thread
						stackModel.setStackAmount(dialog.getResult() * s.getPtsPerSi());
						// Zooming after stacking keeps the shifted overlays in view.
						AutoZoomAction zoomAction = new AutoZoomAction(context, null);
						context.execute(zoomAction);		
					});
				}
			}
			finally
			{
				osc.releaseLock(getClass().getSimpleName());
			}
		}
	}
}
