/*
 * Describes one export setting as three choices: an output format, an x-axis unit and an intensity
 * mode. Each choice is a labeled enum whose constants pair a display label with a short suffix. An
 * instance cannot change once built, since only getters follow the constructors. The no-argument
 * constructor gives binary output in ppm with standard intensity, and toString prints each
 * choice's label on its own line.
 */
package bratenia.ccma.batch;

import bratenia.ccma.dualist.Labeled;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

public class ExportOptions
{
    public static enum ExportFormat implements Labeled
   {
       BINARY("Binary", "binary"),   
       CSV("Text (CSV)", "text-csv"),
       TSV("Text (TSV)", "text-tsv");

       private final String label;
       private final String suffix;

       /**
        * A null label or a blank suffix throws while the enum class initialises, which leaves none
        * of its constants usable. The single-quote check on the suffix runs only when assertions
        * are enabled.
        */
       ExportFormat(final String label, final String suffix)
       {
           Preconditions.checkNotNull(label);
           Preconditions.checkArgument(!StringUtils2.isBlank(suffix));

           this.label = label;
           this.suffix = suffix;

           assert !this.suffix.contains("'");
       }

      @Override
       public String getLabel()
       {
          return this.label;
       }
   }
   
   public static enum AxisUnit implements Labeled
   {
       PPM("PPM", "ppm"),
       HZ("Hz", "hz"),
       PTS("PTS", "pts");

       private final String label;
       private final String suffix;

       AxisUnit(final String label, final String suffix)
       {
           Preconditions.checkNotNull(label);
           Preconditions.checkArgument(!StringUtils2.isBlank(suffix));

           this.label = label;
           this.suffix = suffix;

           assert !this.suffix.contains("'");
       }

      @Override
       public String getLabel()
       {
          return this.label;
       }
   }
   
   public static enum IntensityMode implements Labeled
   {
       RAW("Raw", "raw"),   
       STD("Standard Intensity", "std");

       private final String label;
       private final String suffix;

       IntensityMode(final String label, final String suffix)
       {
           Preconditions.checkNotNull(label);
           Preconditions.checkArgument(!StringUtils2.isBlank(suffix));

           this.label = label;
           this.suffix = suffix;

           assert !this.suffix.contains("'");
       }
       
      @Override
       public String getLabel()
       {
          return this.label;
       }
   }
   
   /**
    * These fields belong to each instance, so each constructor sets only the values of the
    * instance it creates.
    */
   private ExportFormat format;
   private AxisUnit axisUnit;
   private IntensityMode intensityMode;
   
   /**
    * The arguments are stored unchecked; a null one is accepted here but makes toString throw
    * NullPointerException when it asks for that label.
    */
   public ExportOptions(ExportFormat format, AxisUnit axis, IntensityMode intensityMode)
   {
       this.format = format;
       this.axisUnit = axis;
       this.intensityMode = intensityMode;
   }
   
   public ExportOptions()
   {
       this.format = ExportFormat.BINARY;
       this.axisUnit = AxisUnit.PPM;
       this.intensityMode = IntensityMode.STD;
   }
   
   public ExportFormat getFormat() 
   {
        return format;
   }

   public AxisUnit getAxisUnit()
   {
        return axisUnit;
   }
   
   public IntensityMode getIntensityMode()
   {
       return intensityMode;
   }
   
    /**
     * With the defaults this gives three lines, export format: Binary, x axis format: PPM and y
     * axis format: Standard Intensity, each ended by a newline.
     */
    @Override
    public String toString()
    {
        String description = "export format: " + getFormat().getLabel() + "\n";
        description +=       "x axis format: " + getAxisUnit().getLabel() + "\n";
        description +=       "y axis format: " + getIntensityMode().getLabel() + "\n";
        return description;
    }
}
