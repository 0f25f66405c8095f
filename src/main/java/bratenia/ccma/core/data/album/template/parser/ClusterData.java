/*
 * Holds one cluster's peak parameters read from a pH data block, each settable either as a number
 * or as text, with text parsed by Integer.valueOf or Double.valueOf. Text that fails to parse is
 * logged and leaves the field at its previous value, while null text throws. AlbumLoader checks
 * isValid and then copies the fields into template or snapshot peak records.
 */
package bratenia.ccma.core.data.album.template.parser;

import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ClusterData
{
   public int getClusterID ()
   {
      return clusterID;
   }

   public void setClusterID (int id)
   {
      this.clusterID = id;
   }

   /**
    * Integer.valueOf accepts only an optional sign and digits, so text such as "4.0" or " 4" is
    * logged and leaves the ID at -1 unless it was set earlier.
    */
   public void setClusterID (String id)
   {
      if (id == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setClusterID (Integer.valueOf (id));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad id string: " + id);
      }
   }
   
   /**
    * The proton number is copied into template peaks only; snapshot peak records do not receive
    * it.
    */
   public int getProtonNumber ()
   {
      return protonNumber;
   }

   public void setProtonNumber (int number)
   {
      this.protonNumber = number;
   }

   public void setProtonNumber (String number)
   {
      if (number == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setProtonNumber (Integer.valueOf (number));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad number string: " + number);
      }
   }
 
   public double getCenterPPM ()
   {
      return centerPPM;
   }

   public void setCenterPPM (double centerPPM)
   {
      this.centerPPM = centerPPM;
   }

   /**
    * Double.valueOf trims surrounding whitespace, so " 4.5 " sets 4.5, while "4,5" is logged and
    * leaves the center unchanged.
    */
   public void setCenterPPM (String ppm)
   {
      if (ppm == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setCenterPPM (Double.valueOf (ppm));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad center string: " + ppm);
      }
   }

   public double getHeightSi ()
   {
      return heightSi;
   }

   public void setHeightSi (double height)
   {
      this.heightSi = height;
   }

   public void setHeightSi (String height)
   {
      if (height == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setHeightSi (Double.valueOf (height));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad height string: " + height);
      }
   }
   
   public double getWidthSw ()
   {
      return widthSw;
   }

   public void setWidthSw (double width)
   {
      this.widthSw = width;
   }

   public void setWidthSw (String width)
   {
      if (width == null)
      {
         throw new IllegalArgumentException ();
      }
         
      try
      {
         setWidthSw (Double.valueOf (width));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad width string: " + width);
      }
   }
   
   public double getExchangeFactor ()
   {
      return exchangeFactor;
   }

   public void setExchangeFactor (double rx)
   {
      this.exchangeFactor = rx;
   }

   public void setExchangeFactor (String rx)
   {
      if (rx == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setExchangeFactor (Double.valueOf (rx));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad rx string: " + rx);
      }
   }
   
   public double getAFactor ()
   {
      return aFactor;
   }

   public void setAFactor (double afactor)
   {
      this.aFactor = afactor;
   }

   public void setAFactor (String afactor)
   {
      if (afactor == null)
      {
         throw new IllegalArgumentException ();
      }
      
      try
      {
         setAFactor (Double.valueOf (afactor));
      }
      catch (NumberFormatException e)
      {
         Log.logObject ("Bad afactor string: " + afactor);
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
         Log.logObject ("Bad afactor string: " + t2);
      }
   }
   
   /**
    * A clusterID of -1 and a centerPPM of 0.0 are what isValid rejects; the other defaults are
    * simply kept when the block gives no value for them.
    */
   private int clusterID = -1;
   private int protonNumber = 0;
   private double centerPPM = 0.0;
   private double heightSi = 1.0;
   private double widthSw = 1.0;
   private double exchangeFactor = 0.0;
   private double aFactor = 1.0;
   private double t2 = 0.10000000149011612;

   /**
    * Valid only once a cluster ID other than -1 and a nonzero center have been set, so a peak read
    * as centered at exactly 0.0 ppm is rejected as well. The other fields are not checked.
    */
   public boolean isValid ()
   {
      if (clusterID == -1)
      {
         return false;
      }
      if (centerPPM == 0.0)
      {
         return false;
      }
      
      return true;
   }
}
