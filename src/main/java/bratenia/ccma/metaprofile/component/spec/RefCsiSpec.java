/*
 * Collects the fields of a reference compound entry from text and builds a RefCsi through
 * RefCsiFactory. Each setter stores a parsed value or leaves its field null. isValid reports every
 * missing field, and build asserts it before creating the entry.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.experiment.RefCsiFactory;
import bratenia.utils.expression.Expression;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class RefCsiSpec
{
    /**
     * These null constants mark unset fields; each check in isValid compares against one of them.
     */
    private static final String nullName = null;
    private static final Concentration nullConcentration = null;
    private static final Expression nullPeakLocation = null;
    private static final Expression nullPeakHeight = null;
    private static final Expression nullPeakWidth = null;

    private String name;
    private Concentration definingConcentration;
    private Expression peakLocation;
    private Expression peakHeight;
    private Expression peakWidth;
    private boolean imaginary;

    public RefCsiSpec()
    {
        name = nullName;
        definingConcentration = nullConcentration;
        peakLocation = nullPeakLocation;
        peakHeight = nullPeakHeight;
        peakWidth = nullPeakWidth;
        imaginary = false;
    }

    public boolean isValid()
    {
        boolean valid = true;

        // Checks run without early exit so the log names each missing field.
        if (name == nullName)
        {
            Log.logObject(" * missing refcsi name");
            valid = false;
        }

        if (definingConcentration == nullConcentration)
        {
            Log.logObject(" * bad refcsi defining conc");
            valid = false;
        }

        if (peakLocation == nullPeakLocation)
        {
            Log.logObject(" * bad refcsi peak location");
            valid = false;
        }

        if (peakHeight == nullPeakHeight)
        {
            Log.logObject(" * bad refcsi peak height");
            valid = false;
        }

        if (peakWidth == nullPeakWidth)
        {
            Log.logObject(" * bad refcsi peak width");
            valid = false;
        }

        return valid;
    }

    /**
     * A null name is accepted here and caught by isValid.
     */
    public final void setName(String s)
    {
        name = s;
    }

    /**
     * Parses a millimolar amount; a zero or undefined result, or any error while parsing, such as
     * null or non-numeric text, leaves the field unset so validation fails.
     */
    public final void setDefiningConcentrationMM(String s)
    {
        try
        {
            definingConcentration = Concentration.ofMmol(Double.parseDouble(s));
            if(definingConcentration.isZero() || definingConcentration.isUndefined())
            {
                definingConcentration = nullConcentration;
            }
        }
        catch (Throwable e)
        {
            definingConcentration = nullConcentration;
        }
    }

    public final void setMainPeakPPMLocation(String s)
    {
        // The parse result is stored as is; a null result fails validation.
        peakLocation = Expression.parse(s);

        if (peakLocation == null)
        {
            peakLocation = nullPeakLocation;
        }
    }

    public final void setMainPeakHeightSi(String s)
    {
        peakHeight = Expression.parse(s);

        if (peakHeight == null)
        {
            peakHeight = nullPeakHeight;
        }
    }

    public final void setMainPeakWidthSw(String s)
    {
        peakWidth = Expression.parse(s);

        if (peakWidth == null)
        {
            peakWidth = nullPeakWidth;
        }
    }

    /**
     * Sets the flag one way only; no method clears it, so a spec stays imaginary once this runs.
     */
    public final void setImaginary()
    {
        imaginary = true;
    }

    RefCsi build()
    {
        assert (isValid());
        // Passes the five checked values and the imaginary flag straight to the factory.
        return RefCsiFactory.create(this.name, this.definingConcentration, this.peakLocation, this.peakHeight, this.peakWidth, this.imaginary);
    }
}
