/*
 * Holds one J-coupling entry from a pH data block: level index, splitting factor and coupling in
 * hertz, each settable as a number or as text. Text that fails to parse is logged and leaves the
 * value unchanged, while null text throws.
 */
package bratenia.ccma.core.data.album.template.parser;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class JCouplingData
{
   /**
    * Values meaning unset; the constructor assigns them so isValid can tell whether the level and
    * coupling were ever given.
    */
   public static final int ILLEGAL_J_LEVEL = -1;
   public static final int ILLEGAL_SPLITTING_FACTOR = 0;
   public static final double ILLEGAL_JCOUPLING = -1.0;
   
   private int jLevelIndex = ILLEGAL_J_LEVEL;
   private int splittingFactor;
   private double jCouplingHz;
   
   public JCouplingData ()
   {
      jLevelIndex = ILLEGAL_J_LEVEL;
      splittingFactor = ILLEGAL_SPLITTING_FACTOR;
      jCouplingHz = ILLEGAL_JCOUPLING;
   }
   
   public int getJLevelIndex ()
   {
      return jLevelIndex;
   }

   public void setJLevelIndex (int index)
   {
      jLevelIndex = index;
   }

   /**
    * Integer.valueOf rejects text such as "2.0", so it leaves the index at -1 and isValid then
    * fails.
    */
   public void setJLevelIndex (String index)
   {
      if (index == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setJLevelIndex (Integer.valueOf (index));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad index: " + index);
      }
   }
      
   public int getSplittingFactor ()
   {
      return splittingFactor;
   }
   
   public void setSplittingFactor (int factor)
   {
      splittingFactor = factor;
   }
   
   public void setSplittingFactor (String factor)
   {
      if (factor == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setSplittingFactor (Integer.valueOf (factor));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad factor string: " + factor);
      }
   }

   public double getJCouplingHz ()
   {
      return jCouplingHz;
   }

   public void setJCouplingHz (double hz)
   {
      jCouplingHz = hz;
   }
   
   public void setJCouplingHz (String hz)
   {
      if (hz == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setJCouplingHz (Double.valueOf (hz));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad Hz string: " + hz);
      }
   }
   
   /**
    * Requires both the level index and the coupling to differ from their unset values; the
    * splitting factor is not checked, and a coupling read as exactly -1.0 counts as unset.
    */
   public boolean isValid ()
   {
      if (jCouplingHz == ILLEGAL_JCOUPLING)
      {
         return false;
      }
      if (jLevelIndex == ILLEGAL_J_LEVEL)
      {
         return false;
      }
      
      return true;
   }
}
