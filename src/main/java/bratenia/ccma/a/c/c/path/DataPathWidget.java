/*
 * Draws the values of the current spectrum as a path line. The widget owns one ArrayProfile, which
 * it fills from the event bus spectrum when it is built and again whenever either of its two
 * listeners fires. Each refill requests a refresh, so the base class rebuilds the path from this
 * profile. The listeners are created in addListeners and kept in fields, so removeListeners can
 * later remove those same instances.
 */
package bratenia.ccma.a.c.c.path;

import bratenia.ccma.core.view.graph.plot.SpectrumWidget;
import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.ccma.peak.model.ArrayProfile;
import bratenia.ccma.peak.model.LineView;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.DataSpectrum;
import bratenia.ccma.model.config.Spectrum;
import bratenia.utils.range.DoubleRange;

//******************************************************************
/**
 * Widget drawing the data of the current spectrum as a path.<br>
 */
//******************************************************************
public class DataPathWidget extends AbstractPathWidget implements SpectrumWidget
{
    /** data model for this line view */
    private final ArrayProfile dataModel;
    /** the event bus state listener */
    private StateListener modeListener;
    /** spectrum data change listener */
    private Spectrum.Listener freqListener;

    //****************************************************************
    /**
     * Constructor for DataPathWidget
     *
     * @param context
     */
    /*
     ****************************************************************/
    public DataPathWidget(ChartContext context)
    {
        super(context, false);
        // The profile starts with no data; updateData fills it once the listeners are in place.
        dataModel = new ArrayProfile(null);
        setActive(true);
        // These listeners are removed in removeListeners, which dispose calls before the base class
        // dispose.
        addListeners();
        // Loads the spectrum that is already current, because the listeners only react to later
        // changes.
        updateData();
    }

    //****************************************************************
    /**
     * Handler for dispose
     */
    /*
     ****************************************************************/
    @Override
    public void dispose()
    {
        removeListeners();
        super.dispose();
    }

    //****************************************************************
    /**
     * Installs listeners
     */
    /*
     ****************************************************************/
    private void addListeners()
    {
        final GraphSettings settings = getEventBus();
        final SpectrumController graphModel = settings.getGraphModel();

        // Registered for SPECTRUM only, so the kind check just repeats that filter; any other kind
        // is ignored.
        modeListener = (kind) ->
            {
                if (kind.equals(GraphSettings.ChangeKind.SPECTRUM))
                {
                    updateData();
                }
            };
        settings.addStateListener(modeListener, GraphSettings.ChangeKind.SPECTRUM);

        // Reloads only when the changed data type is FREQ_DATA; other data types leave the profile
        // as it is.
        freqListener = (source, newValue) ->
            {
                if (DataSpectrum.DataType.FREQ_DATA.equals(newValue))
                {
                    updateData();
                }
            };
        graphModel.addListener(freqListener, DataSpectrum.DataType.FREQ_DATA);
    }

    //****************************************************************
    /**
     * Removes listeners
     */
    /*
     ****************************************************************/
    private void removeListeners()
    {
        final GraphSettings settings = getEventBus();
        final SpectrumController graphModel = settings.getGraphModel();
        // Removal needs the same listener instances that were added, which is why they are kept in
        // fields.
        settings.removeStateListener(modeListener);
        graphModel.removeListener(freqListener);
    }

    //****************************************************************
    /**
     * Update the data in the data model
     */
    /*
     ****************************************************************/
    private void updateData()
    {
        final Spectrum spectrum = getEventBus().getSpectrum();
        // With no spectrum, the profile gets null data and the refresh still runs.
        dataModel.setData(spectrum == null ? null : spectrum.getValues());
        requestRefresh();
    }

    //****************************************************************
    /**
     * {@inheritDoc}
     */
    /*
     ****************************************************************/
    @Override
    public final LineView getModel(DoubleRange widgetXRange)
    {
        // The range is ignored: every caller gets the same whole profile, including the INFINITE
        // range used by isNear and toDataRange.
        assert(dataModel != null);
        return dataModel;
    }
}
