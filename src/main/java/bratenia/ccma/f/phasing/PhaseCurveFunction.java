package bratenia.ccma.f.phasing;

import bratenia.ccma.peak.model.LineView;

/**
 * A LineView over a PhaseCurve; points outside the curve data have the value 0.0 and values
 * between points are interpolated linearly.
 */
final class PhaseCurveFunction implements LineView
{
   private PhaseCurve curve;



   /**
    * @param curve   the curve to show; must not be null
    */
   public PhaseCurveFunction ( final PhaseCurve curve )
   {
      if ( curve != null )
      {
         this.curve = curve;
      }
      else
      {
         throw new IllegalArgumentException ();
      }
   }


   /**
    * Return information about the function in the given range.
    * <p>
    * The points at the minimum and maximum y positions in the range are returned, sorted by x.
    * Ranges outside the curve data (including negative ones) are allowed; the value there is 0.0.
    *
    * @param xStart    starting x position of range
    * @param xEnd      ending x postion of range
    * @param xOut      returns x points in r=2 vector
    * @param yOut      returns corresponding y points in r=2 vector
    */
   @Override
   public final void getExtremes (
         double xStart,
         double xEnd,
         double [] xOut,
         double [] yOut
   )
   {
      // make sure data are consistent
      assert xOut.length == 2 && yOut.length == 2: "assertion 1";
      assert xStart <= xEnd : "assertion 2";

      double xLow = xStart;
      double xHigh = xEnd;

      // zero is returned if there's no curve data
      if ( curve.size() == 0 )
      {
         // With no data both output points are 0.0, but the scan below still runs and then
         // overwrites these values.
         xOut[ 0 ] = xLow;
         yOut[ 0 ] = 0.0;
         xOut[ 1 ] = xHigh;
         yOut[ 1 ] = 0.0;
      }

      double yLower = getY( xStart );
      double yHigher = getY( xEnd );
      double yLowPos = xStart;
      double yHighPos = xEnd;

      // Samples at whole steps from xStart; xEnd itself is only included when it lies a whole
      // number of steps away, which is why getY(xEnd) seeds yHigher.
      for ( double i = xStart ; i <= xEnd ; i+=1.0 )
      {
         double data = getY( i );
         if ( data > yHigher )
         {
            yHighPos = i;
            yHigher = getY( yHighPos );
         }

         if ( data < yLower )
         {
            yLowPos = i;
            yLower = getY( yLowPos );
         }
      }

      // Sort the bounds:
      xLow = Math.min(yLowPos, yHighPos);
      xHigh = Math.max(yLowPos, yHighPos);
      xOut[0] = xLow;
      xOut[1] = xHigh;
      yOut[0] = getY (  xLow );
      yOut[1] = getY (  xHigh );
   }

   /**
    * Indicates whether this curve has any data
    *
    * @return true when the curve has no data to contribute to a function, otherwise false
    */
   @Override
   public final boolean isEmpty ()
   {
      // A curve counts as empty either by identity with the shared EMPTY instance or by having
      // zero points.
      return curve == PhaseCurve.EMPTY || curve.size() == 0;
   }

   /**
    * Return the y value of the function at x
    *
    * @param x
    * @return y value of the curve at x
    */
   @Override
   public final double getY ( double x )
   {
      double y;

      int xIdxLow = (int)Math.floor ( x );
      int xIdxHigh = (int)Math.ceil ( x );
      int ptCnt = curve.size();

      // An integral x needs no interpolation and also avoids dividing by a zero index difference.
      if ( xIdxLow == xIdxHigh )
      {
         y =  ( xIdxLow >= 0 && xIdxLow <  ptCnt ) ?   curve.valueAt ( xIdxLow )  :  0.0;
      }
      else
      {
         double yLow =   ( xIdxLow >= 0 && xIdxLow < ptCnt ) ?  curve.valueAt ( xIdxLow )  : 0.0;
         double yHigh =  ( xIdxHigh >= 0 && xIdxHigh <  ptCnt ) ?  curve.valueAt ( xIdxHigh ) : 0.0;
         // Linear interpolation between the two neighbours; e.g. x = 2.25 with values 4.0 at 2 and
         // 8.0 at 3 gives 0.25 * 4.0 + 4.0 = 5.0. A neighbour outside the data counts as 0.0, so
         // the curve fades to zero over the last interval.
         y =  ( x - xIdxLow ) * ( ( yHigh - yLow ) / ( xIdxHigh - xIdxLow ) ) + yLow;
      }

      return y;
   }


}
