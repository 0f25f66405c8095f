package bratenia.ccma.phcurve;

import bratenia.utils.expression.Expression;
import bratenia.utils.range.DoubleRange;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Represents the results of a PHC optimization on a data set. This class
 * mostly consists of three series of expressions, all of which describe the PH
 * curves for the clusters found in a data set.  There is one set
 * of expressions per cluster; the i-th expression of each series corresponds
 * to the i-th cluster in the data set that was optimized to produce this object.
 * Therefore, if there is a <code>PhcResult</code> object with three clusters
 * in it (clusters 0, 1 and 2), the three centering expressions will be at indices
 * 0, 1, 2 of the series.
 *
 * <p><b>NOTE:</b> this class has a package-private constructor.
 * Use classes in this package to create instances of this class.
 */
public final class PhcResult
{
    private final DoubleRange phRange;
    
    /**
     * The three lists are always the same length because add appends to all of them together, and
     * index i is cluster i.
     */
    private final List<Expression>  centerExpressions = Lists.newLinkedList(),
                                    xformExpressions = Lists.newLinkedList(),
                                    boundExpressions = Lists.newLinkedList();
    
    
    PhcResult(DoubleRange phRange)
    {
        this.phRange = phRange;
    }
    
    
    void add(final Expression centerExpn, final Expression xformExpn, final Expression boundExpn)
    {
        // Rejecting null before any append keeps the three lists the same length.
        if (centerExpn == null || xformExpn == null || boundExpn == null)
            throw new IllegalArgumentException();
        centerExpressions.add(centerExpn);
        xformExpressions.add(xformExpn);
        boundExpressions.add(boundExpn);
        
        assert centerExpressions.size() == xformExpressions.size();
        assert centerExpressions.size() == boundExpressions.size();
    }
    
    
    /**
     * Returns the number of clusters found for the data set that was optimized to
     * generate this object.
     */
    public int getClusterCount()
    {
        assert centerExpressions.size() == xformExpressions.size();
        assert centerExpressions.size() == boundExpressions.size();
        // After a complete run this equals the data set's cluster count.
        return centerExpressions.size();
    }
    
    
    /**
     * Returns the cluster center expression found optimized for the given <i>i</i>th
     * cluster in the data set.
     */
    public Expression getCenterExpression(int clusterInd)
    { return this.centerExpressions.get(clusterInd); }
    
    
    /**
     * Returns the cluster transformation expression found optimized for the given
     * <i>i</i>th cluster in the data set.
     */
    public Expression getXformExpression(int clusterInd)
    { return this.xformExpressions.get(clusterInd); }
    
    
    /**
     * Returns the cluster bound expression found optimized for the given <i>i</i>th
     * cluster in the data set.
     */
    public Expression getBoundExpression(int clusterInd)
    { return this.boundExpressions.get(clusterInd); }
    
    
    /**
     * Returns the range of the pH values in the data set that was optimized.
     */
    public DoubleRange getPhRange()
    {
        return this.phRange;
    }
}
