/*
 * Logs the current spectrum's CSI calibration values, standard width, intensity and area, point
 * densities and spectral width, then selects the meta-profile at index 0. The log lines are
 * written from the background run. The selection is handed to the FX thread through
 * FxThread.runNowOrWait after every line is written.
 */
package bratenia.ccma.ui.action.tasks;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;

public final class LogCsiInfo extends BackgroundTask
{

    private final ProfilerWindow controller;

    public LogCsiInfo( ProfilerWindow controller )
    {
        super( false, false );

        if( controller == null )
        {
            throw new IllegalArgumentException();
        }

        this.controller = controller;
    }

    @Override
    public void run()
    {
        super.run();

        OverlaySettings overlaySettings = controller.getModel();

        Spectrum2 spectrum = overlaySettings.getSpectrum();

        Log.logObject( "==================================" );
        Log.logObject( "information about CSI:" );
        Log.logObject( "CalibPeak origine Pts: " + spectrum.getCsi().getOriginPts() );
        Log.logObject( "wCalibPeak idth Pts: " + spectrum.getCsi().getWidthPts() );
        Log.logObject( "CalibPeak height Pts: " + spectrum.getCsi().getHeightPts() );
        Log.logObject( "concentration (mM): " + spectrum.getCsi().getConcentration().getValue() );
        Log.logObject( "getStandardWidth: " + spectrum.getStandardWidth() );
        Log.logObject( "getStandardIntensity: " + spectrum.getStandardIntensity() );
        Log.logObject( "getStandardArea: " + spectrum.getStandardArea() );
        Log.logObject( "getPtsPerHz: " + spectrum.getPtsPerHz() );
        Log.logObject( "getPtsPerNi: " + spectrum.getPtsPerNi() );
        Log.logObject( "getPtsPerSi: " + spectrum.getPtsPerSi() );
        Log.logObject( "getSpectralWidthHz: " + spectrum.getSpectralWidthHz() );
        Log.logObject( "CSI name: " + spectrum.getCsi().getRefCsi().getName() );
        Log.logObject( "==================================" );

        // Selecting meta-profile 0 is the only change this task makes to the model, and it comes
        // after all logging.
        FxThread.runNowOrWait( () -> overlaySettings.selectMetaProfile( 0 ) );
    }
}
