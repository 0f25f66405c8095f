package bratenia.ccma.application.options;

import bratenia.ccma.compound.Compound;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.Map;

/**
 * Overlay options that may carry an in-memory Compound and a flag marking it as new. The
 * constructor enforces that a new compound has a model and was not opened from a file. With a
 * model present, the options are not untitled and never ask to delete the opened file.
 * getCompoundModel requires hasNoCompoundModel to be false.
 */
public final class CompoundOptions extends OverlayOptions
{
    private final Compound compoundModel;
    private final boolean  compoundNew;

    public CompoundOptions()
    {
        this((Map<String, Object>) null);
    }

    public CompoundOptions(Path file)
    {
        this(file == null ? null : ImmutableMap.of("opened.file", (Object) file));
    }

    public CompoundOptions(Map<String, Object> params)
    {
        super(params);

        Compound model = null;
        // Boxed so that a null value under compound.new is caught by checkNotNull rather than
        // failing while unboxing.
        Boolean newCpd = false;
        if( params != null )
        {
            if( params.containsKey("compound.model") )
            {
                model = (Compound) params.get("compound.model");
            }

            if( params.containsKey("compound.new") )
            {
                // Unlike the other flags, this value is cast directly, so a non-Boolean value
                // throws ClassCastException.
                newCpd = (Boolean) params.get("compound.new");
                Preconditions.checkNotNull(newCpd);
            }
        }

        // Example: {compound.new: true} without compound.model fails here with
        // IllegalArgumentException.
        if(model == null)
        {
            Preconditions.checkArgument(!newCpd);
        }

        // A new compound also cannot come with opened.file; both checks pass whenever the flag is
        // false.
        if(getOpenedFile() != null)
        {
            Preconditions.checkArgument(!newCpd);
        }

        compoundModel = model;
        compoundNew   = newCpd;
    }

    @Override
    public boolean isUntitled()
    {
        return compoundModel == null && super.isUntitled();
    }

    @Override
    public boolean shouldDeleteOpenedFile()
    {
        return compoundModel == null && super.shouldDeleteOpenedFile();
    }

    public boolean hasNoCompoundModel()
    {
        return compoundModel == null;
    }

    public boolean isNewCompound()
    {
        return compoundNew;
    }

    public Compound getCompoundModel()
    {
        // Throws NullPointerException when no model was given.
        Preconditions.checkNotNull(compoundModel);
        return compoundModel;
    }
}
