/*
 * Thin Java front for two native shape-cost routines. Each public method unpacks an IntegerRange
 * into its lower and upper bounds and passes them, with both arrays, to the matching native
 * function.
 */
package bratenia.ccma.application.research;

import bratenia.utils.jni.NativeMath;
import bratenia.utils.range.IntegerRange;

public class JniFastMath {

    public static boolean libraryLoaded   = NativeMath.isSparseCapable();
    public static boolean fallbackEnabled = false;

    /**
     * Native methods fail with UnsatisfiedLinkError on call if no loaded library supplies them.
     */
    private static native double costOfShape( double[] x, double[] y, int n0, int n1 );

    private static native double costOfShapeCos( double[] x, double[] y, int n0, int n1 );

    public static double shapeCost( double[] x, double[] y, IntegerRange range ) {
        return costOfShape( x, y, range.getLower(), range.getUpper() );
    }

    public static double shapeCostCos( double[] x, double[] y, IntegerRange range ) {
        return costOfShapeCos( x, y, range.getLower(), range.getUpper() );
    }
}
