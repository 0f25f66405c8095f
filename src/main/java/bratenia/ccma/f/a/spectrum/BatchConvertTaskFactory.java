/*
 * An autosave command for the processor module whose save step writes the document through a
 * DocumentPathFilter built on the host.
 */
package bratenia.ccma.f.a.spectrum;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.document.command.AutosaveCommand;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.action.DocumentPathFilter;

public final class BatchConvertTaskFactory extends AutosaveCommand
{
    public BatchConvertTaskFactory(final ProcessorModule host)
    {
        super(host);
    }

    @Override
    protected CacheWriter createSaveCommand(final AutosaveModule host)
    {
        return new DocumentPathFilter((ProcessorModule)host);
    }
}
