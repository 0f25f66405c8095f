/*
 * Wraps one cluster's lower or upper transform expression, chosen by widthVsHeight, as a pH
 * function.
 */
package bratenia.ccma.sensitivity;

import bratenia.ccma.compound.Compound;

class NonFinitePoint extends FormulaPhFunction
{
    public NonFinitePoint(Compound m, int clustNum, boolean widthVsHeight)
    {
        super(widthVsHeight ? m.getUpperXformExpn(clustNum) : m.getLowerXformExpn(clustNum), m.getVariables());
    }

    public boolean isNonFinite()
    {
        boolean nonFinite = false;
        // Only constant formulas are evaluated; any formula with variables counts as finite.
        if(!formula.hasVariables()) {
            double val = formula.evaluate();
            nonFinite = Double.isNaN(val) || Double.isInfinite(val);
        }
        return nonFinite;
    }
}
