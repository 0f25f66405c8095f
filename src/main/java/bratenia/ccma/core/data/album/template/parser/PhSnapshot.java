/*
 * Holds the sample conditions of one pH snapshot as read from a data block: ID, pH,
 * concentrations, T2 and acquisition time, each settable as a number or as text. Text that fails
 * to parse is logged and leaves the value as it was, while null text throws. AlbumLoader uses this
 * pH to pick the template snapshot and copies the fields, passing this T2 on to the peaks that
 * follow it.
 */
package bratenia.ccma.core.data.album.template.parser;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class PhSnapshot
{
   /**
    * An ID of -1 means none was read and is what isValid rejects; the other defaults stay in place
    * for any value the block omits, with pH taken from DEFAULT_PH of the album template PhSnapshot
    * class.
    */
   private int phSnapShotID = -1;
   private double ph = bratenia.ccma.album.template.PhSnapshot.DEFAULT_PH;
   private double concentration = 1.0;
   private double calciumConcentration = 0.0;
   private double t2 = 0.10000000149011612;
   private double acquisitionTime = 3.0;

   public int getPHSnapShotID ()
   {
      return phSnapShotID;
   }

   public void setPHSnapShotID (int id)
   {
      this.phSnapShotID = id;
   }

   public void setPHSnapShotID (String id)
   {
      if (id == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setPHSnapShotID (Integer.valueOf (id));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad id string: " + id);
      }
   }
   
   public double getPH ()
   {
      return ph;
   }

   public void setPH (double ph)
   {
      this.ph = ph;
   }

   /**
    * Double.valueOf accepts forms such as " 7.2 " or "7e0"; "7,2" is logged, and the pH keeps its
    * earlier value, which is the default when nothing was set before.
    */
   public void setPH (String ph)
   {
      if (ph == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setPH (Double.valueOf (ph));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad pH string: " + ph);
      }
   }
   
   public double getConcentration ()
   {
      return concentration;
   }
   
   public void setConcentration (double concentration)
   {
      this.concentration = concentration;
   }
   
   public void setConcentration (String concentration)
   {
      if (concentration == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setConcentration (Double.valueOf (concentration));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad concentration string: " + concentration);
      }
   }

   public double getCalciumConcentration ()
   {
      return calciumConcentration;
   }

   public void setCalciumConcentration (double calciumConcentration)
   {
      this.calciumConcentration = calciumConcentration;
   }
   
   public void setCalciumConcentration (String calciumConcentration)
   {
      if (calciumConcentration == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setCalciumConcentration (Double.valueOf (calciumConcentration));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad concentration string: " + calciumConcentration);
      }
   }
   
   public double getT2 ()
   {
      return t2;
   }

   public void setT2 (double t2)
   {
      this.t2 = t2;
   }
   
   public void setT2 (String t2)
   {
      if (t2 == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setT2 (Double.valueOf (t2));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad t2 string: " + t2);
      }
   }
   
   public double getAcquisitionTime ()
   {
      return acquisitionTime;
   }
   
   public void setAcquisitionTime (double time)
   {
      acquisitionTime = time;
   }
   
   public void setAcquisitionTime (String time)
   {
      if (time == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setAcquisitionTime (Double.valueOf (time));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad AT string: " + time);
      }
   }
   
   /**
    * Only the ID decides validity, so a snapshot with an ID but no pH passes and keeps the default
    * pH when AlbumLoader ranks snapshots by closeness to 7.0.
    */
   public boolean isValid ()
   {
      if (phSnapShotID == -1)
      {
         return false;
      }
      
      return true;
   }
}
