package bratenia.ccma.application.options;

import bratenia.ccma.spin.system.BoundedSpinSystemCollection;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;

/**
 * Overlay options that may carry an in-memory BoundedSpinSystemCollection under simulation.model.
 * No check ties the model to a document location or an opened file. A present model makes the
 * options titled and stops deletion of the opened file. getSimulationModel needs
 * hasNoSimulationModel to be false.
 */
public final class SimulationOptions extends OverlayOptions
{
    private final BoundedSpinSystemCollection simulationModel;

    public SimulationOptions()
    {
        this((Map<String, Object>) null);
    }

    public SimulationOptions(Path file)
    {
        this(file == null ? null : ImmutableMap.of("opened.file", (Object) file));
    }

    public SimulationOptions(Map<String, Object> params)
    {
        super(params);

        BoundedSpinSystemCollection model = null;

        if( params != null )
        {
            if( params.containsKey("simulation.model") )
            {
                // Direct cast: a wrong type throws ClassCastException, and a null value means no
                // model.
                model = (BoundedSpinSystemCollection) params.get("simulation.model");
            }
        }

        simulationModel = model;
    }

    @Override
    public boolean isUntitled()
    {
        return simulationModel == null && super.isUntitled();
    }

    @Override
    public boolean shouldDeleteOpenedFile()
    {
        return simulationModel == null && super.shouldDeleteOpenedFile();
    }

    public boolean hasNoSimulationModel()
    {
        return simulationModel == null;
    }

    public BoundedSpinSystemCollection getSimulationModel()
    {
        // Throws NullPointerException when no model was supplied.
        Preconditions.checkNotNull(simulationModel);
        return simulationModel;
    }
}
