package bratenia.ccma.compound.file;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.overlay.PathFilter;

/**
 * Creates the writer used to store a customizer's compound document.
 */
public final class CompoundTaskFactory extends AutosaveCommand {

    /**
     * Create command around a customizer context.
     * @param editor compound editor context information
     */
    public CompoundTaskFactory(CustomizerController editor) {
        super(editor);
    }

    /**
     * The module passed in is cast without a check, so this factory works only with a customizer
     * context.
     */
    @Override
    protected CacheWriter createSaveCommand(AutosaveModule module) {
        // Create the compound writer
        return new PathFilter((CustomizerController)module);
    }
    
}
