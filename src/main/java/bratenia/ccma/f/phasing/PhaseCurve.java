package bratenia.ccma.f.phasing;

import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.math.Complex;

/**
 * Class to encapsulate a copy of data used to display the PhaseCurve
 */
final class PhaseCurve
{
   // Shared instance without any data
   public static final PhaseCurve EMPTY = new PhaseCurve();


   /**
    * Parallel to yValues; both always have the same length, so the index check in valueAt only
    * tests xValues.
    */
   private final double [] xValues;
   private final double [] yValues;
   private final Phasing phase;


   /**
    * Creates the empty instance.
    */
   private PhaseCurve ()
   {
      xValues = new double[ 0 ];
      // The empty instance shares one zero-length array for both axes, so size() is 0 and valueAt
      // always returns 0.0.
      yValues = xValues;
      phase   = new Phasing ();
   }


   /**
    * @param input         complex data points of the curve; must not be null or empty
    * @param phase         the phasing applied to each point for display (a default phasing is
    *                      used when null)
    */
   public PhaseCurve (
         final Complex [] input,
         Phasing phase
   )
   {
      if ( input != null && input.length != 0 )
      {
         if ( phase == null )
         {
            phase = new Phasing();
         }

         // Splitting copies the whole input, so this constructor is expected to run off the FX
         // thread.
         FxThread.assertThread ( false );

         xValues = new double [ input.length ] ;
         yValues = new double [ input.length ] ;

         FidUtils.splitComplex ( input, false, xValues, yValues );

         this.phase = phase;
      }
      else
      {
         // A null or empty input is rejected; use EMPTY when there is no data.
         throw new IllegalArgumentException ();
      }
   }


   /**
    * Creates a curve that shares the data arrays of another curve but uses a different phasing.
    *
    * @param dataToUse     curve whose data arrays are shared
    * @param phase         the phasing to use this time (usually a trial phase from the GUI)
    */
   public PhaseCurve (
         final PhaseCurve dataToUse,
         Phasing phase
   )
   {
      if ( dataToUse != null )
      {
         // The arrays are shared, not copied, so curves built from one another must never write
         // into them.
         this.xValues = dataToUse.xValues;
         this.yValues = dataToUse.yValues;

         // Unlike the other constructor, a null phase is stored as given here.
         this.phase = phase;
      }
      else
      {
         throw new IllegalArgumentException ();
      }
   }


   /** @return the phased value at index i, or 0.0 when i is outside the data */
   public double valueAt ( final int i )
   {
      // Out-of-range indices, including negative ones, give 0.0 instead of an exception.
      return (( xValues != null && i >= 0 && i < xValues.length )
         ?   FidUtils.phaseRampAt ( phase, xValues, yValues, i )
         :   0.0
      );
   }


   /** @return the size of the data array (this is a convenience method) */
   public int size ()
   {
      return xValues.length;
   }
}
