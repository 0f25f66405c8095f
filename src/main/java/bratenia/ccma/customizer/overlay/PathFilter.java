package bratenia.ccma.customizer.overlay;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.compound.format.CompoundFormat;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.customizer.CustomizerController;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * {@code PathFilter} is a {@code CacheWriter} that writes a copy of the customizer's compound to the given path.
 */
public final class PathFilter implements CacheWriter {
    private final Compound dataset;

    /**
     * Creates a new instance with the specified owner module.
     *
     * @param customizer Customizer module
     * @throws NullPointerException  if {@code customizer} is null
     * @throws IllegalStateException if the document has no Minuend or Subtrahend sample
     */
    public PathFilter(CustomizerController customizer) {
        Preconditions.checkNotNull(customizer);
        OverlayLinesCustomizer doc = customizer.getDocumentStore();
        if (doc.getMinuend() == null || doc.getSubtrahend() == null) {
            throw new IllegalStateException();
        }
        // The copy is taken once here, so later edits to the customizer's dataset are not seen by
        // this filter.
        dataset = new Compound(doc.getDataset());
    }

    @Override
    public boolean write(Path path) {
        // A new format object is built on every call, so no state is kept between paths.
        CompoundFormat compoundFormat = new CompoundFormat();

        return compoundFormat.writeFile(dataset, path);
    }
}
