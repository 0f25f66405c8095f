/*
 * Writes the simulator model's spin systems to a file for the cache layer. The constructor wraps
 * the model's spin system in a new BoundedSpinSystemCollection, and each write call hands that
 * collection and the path to a new SpectrumReader.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.simulation.reader.SpectrumReader;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class ModelPathFilter implements CacheWriter {

  private final BoundedSpinSystemCollection spinSystems;

  public ModelPathFilter(Simulator sim)
  {
    Preconditions.checkNotNull(sim);
    SimulationOverlay simOl = sim.getModel();
    // A model with no file or no spectrum is rejected here, so any built filter always comes from
    // a model that had both.
    if ((simOl.getFile() == null) || (simOl.getSpectrum() == null))
      throw new IllegalStateException();
    
    spinSystems = new BoundedSpinSystemCollection(simOl.getSpinSystem());
  }

  @Override
  public boolean write(Path path)
  {
    SpectrumReader reader = new SpectrumReader();
    return reader.writeFile(spinSystems, path);
  }
}
