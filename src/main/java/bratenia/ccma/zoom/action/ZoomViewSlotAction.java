package bratenia.ccma.zoom.action;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.application.preferences.PlatformPrefs;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.animation.PhSample;
import bratenia.ccma.graph.animation.ZoomController;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.lang.reflect.Field;

/**
 * Saves the current view to a numbered slot, or restores the view stored in that slot.
 */
public final class ZoomViewSlotAction extends BackgroundTask {
	/**
	 * The ChartContext for this operation.
	 */
	protected final ChartContext context;
	
	/**
	 * Reference to the zoom slot.
	 */
	final int slot;
    /**
     * A null value would throw on unboxing in run().
     */
    Boolean saveView;

	/**
	 * Create an instance.
	 */
	public ZoomViewSlotAction(final ChartContext context, final int slot, Boolean save) {
		super(false, false);

		// Sanity checks
		Preconditions.checkArgument(context != null);

		// Cache copies
		this.context = context;
		this.slot = slot;
        this.saveView = save;
	}

	@Override
	public void run() {
		super.run();

        ZoomController zoomController = this.context.getCanvas().getZoomModel();
        Spectrum2 spectrum = this.context.getSettings().getSpectrum();
        if (spectrum == null) {
            return;
        }

        // Point 0 maps to the larger ppm and the last point to the smaller, so the zoom fraction
        // runs opposite to ppm.
        DoubleRange ppmRange = new DoubleRange(spectrum.getPpm(spectrum.getPointCount()-1),spectrum.getPpm(0.0));

        double fullWidthPPM = ppmRange.length();

        // if this was meant to store the current view
        if (saveView) {

            // Fractions are flipped into ppm. Example: full range 0..10 ppm and an x extent of
            // 0.2..0.6 gives 4 - 8 ppm.
            double xMin_ppm = (1.0 - zoomController.getZoom().getXTo()) * fullWidthPPM + ppmRange.lowerValue();
            double xMax_ppm = (1.0 - zoomController.getZoom().getXFrom()) * fullWidthPPM + ppmRange.lowerValue();

            // save it to the properties file using the range slot number
            Prefs.setValue("platform.graphs.view."+slot, xMin_ppm+" - "+xMax_ppm);
            Prefs.save();

            // tell the user what happened
            context.getMessageBar().showMessage("The view was saved in postiion "+slot);

            return;
        }

        // if we get here, we are going to load and set the view

        // load the related preference
        String viewPreferenceName = "GRAPHS_VIEW_"+slot+"_PPM";

        // Used only if reflection fails; it is then passed as a preference key to Prefs.getString.
        String fromPlatform = "-1 - 12"; // default range, to use if the field can't be read

        // Java Reflection - Find PlatformPrefs field by name
        Field field = null;
        try {
            // The constant name is built from the slot, so a slot with no matching field logs an
            // error and falls back.
            field = PlatformPrefs.class.getDeclaredField(viewPreferenceName);
            field.setAccessible(true);

            try {

                // Grab the field value from PlatformPrefs
                fromPlatform = (String)field.get(null);

            } catch (IllegalArgumentException e) {
                Log.printThrowable(e);
            } catch (IllegalAccessException e) {
                Log.printThrowable(e);
            }
        } catch (NoSuchFieldException e) {
            Log.printThrowable(e);
        } catch (SecurityException e) {
            Log.printThrowable(e);
        }

        // tokenize it
        DoubleRange[] viewPpmValues = StringUtils2.tokenize(Prefs.getString(fromPlatform));

        // Only the first tokenized range is used.
        if (viewPpmValues != null) {

            // ppm values of position in window
            double A_ppm = viewPpmValues[0].lowerValue();
            double B_ppm = viewPpmValues[0].upperValue().doubleValue();

            // convert A and B to i (0-1 range)
            double A_i = Math.max(0.0,1.0-(B_ppm-ppmRange.lowerValue().doubleValue())/fullWidthPPM);
            double B_i = Math.min(1.0,1.0-(A_ppm-ppmRange.lowerValue().doubleValue())/fullWidthPPM);

            // Keep the current vertical range
            double f = zoomController.getZoom().getYFrom();
            double g = zoomController.getZoom().getYTo();

            PhSample zoomRange = new PhSample(A_i, B_i, f, g);

            // Prevent firing zoom callbacks
            GraphSettings settings = this.context.getSettings();
            String zoomControllerName = this.getClass().getName();
            // Listeners are suspended under this class's name, and the finally block resumes them
            // even if setting the zoom throws.
            try {
                settings.requestLock(zoomControllerName);
                // Blocks until the zoom is applied on the FX thread, so listeners are resumed only
                // after it.
                FxThread.runNowOrWait(() -> zoomController.zoomTo(zoomRange, ZoomController.ZoomMode.SINGLE, true));
            } finally {
                settings.releaseLock(zoomControllerName);
            }
        }

	}
}
