/*
 * Overlay options that may also carry an in-memory CnxFile under the cnxmodel key. A supplied
 * model must come with a document location and no opened file. Its presence makes the options
 * neither untitled nor due to delete the opened file. getCnxModel is only usable after hasCnxModel
 * returns true.
 */
package bratenia.ccma.application.options;

import bratenia.ccma.cnxfile.CnxFile;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;

public class CnxModelOptions extends OverlayOptions
{
    private final CnxFile cnxModel;

    public CnxModelOptions()
    {
        this((Map<String, Object>) null);
    }

    public CnxModelOptions(Path file)
    {
        // ImmutableMap.of rejects null values, so a null path becomes a null map and therefore all
        // defaults.
        this(file == null ? null : ImmutableMap.of("opened.file", (Object) file));
    }

    public CnxModelOptions(Map<String, Object> params)
    {
        super(params);

        CnxFile model = null;
        if( params != null )
        {
            if( params.containsKey("cnxmodel") )
            {
                model = (CnxFile) params.get("cnxmodel");
            }
        }

        // Example: cnxmodel together with opened.file fails checkArgument with
        // IllegalArgumentException, and cnxmodel without document.file fails checkNotNull with
        // NullPointerException.
        if( model != null )
        {
            Preconditions.checkNotNull(getDocumentFile());
            Preconditions.checkArgument(getOpenedFile() == null);
        }

        cnxModel = model;
    }

    @Override
    public boolean isUntitled()
    {
        return super.isUntitled() && cnxModel == null;
    }

    @Override
    public boolean shouldDeleteOpenedFile()
    {
        return super.shouldDeleteOpenedFile() && cnxModel == null;
    }

    public boolean hasNoCnxModel()
    {
        return cnxModel == null;
    }

    public boolean hasCnxModel()
    {
        return !hasNoCnxModel();
    }

    public CnxFile getCnxModel()
    {
        // Throws NullPointerException when no model was supplied.
        Preconditions.checkNotNull(cnxModel);
        return cnxModel;
    }
}
