package bratenia.ccma.f.batchexport;

import bratenia.ccma.ui.wizard.WizardModelBase;
import bratenia.ccma.batch.ExportOptions.AxisUnit;
import bratenia.ccma.batch.ExportOptions.ExportFormat;
import bratenia.ccma.batch.ExportOptions.IntensityMode;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Contains recall state and model data for the Batch Export Wizard.
 * Shared between the JCAMP and trace export wizards.
 * 
 */
public final class BatchExportModel extends WizardModelBase
{

   /**
    * The models various properties.
    */
   public enum ExportProperty
   {
      /** Files specified in chosenFiles field */
      CHOSEN_FILES,
      /** the valid cnx files found in the chosen files */
      CNX_FILES,
      /** Flag for using output next to source location */
      OUTPUT_NEXT_TO_SRC,
      /** Target directory of written files */
      OUTPUT_DIR,
      /** Filename of the cnx found with the most characters */
      MAX_FILENAME_FOUND,
      /** Flags describing overwrite (or save to scratch) of target cnx files */
      OVERWRITE_STATE,
      /** indicates the type of export */
      EXPORT_TYPE,
      /** The format of the trace export. */
      TRACE_TYPE,
      /** The x-axis unit for traces. */
      XAXIS_TYPE,
      /** The y-axis intensity mode for traces. */
      YAXIS_TYPE
   }
   
   /**
    * Never null: the setter swaps a null for an empty array, and the getter hands out copies.
    */
   private Path[] chosenFiles = new Path[0];
   /**
    * Never null; the setter stores an immutable copy, so the returned set can be shared.
    */
   private Set<Path>  cnxFiles = Collections.emptySet();
   private boolean outputNextToSrc = true;
   private Path outputDir = null;
   private ExportFlags overwriteState = null;
   
   /**
    * enumerates the current export type 
    */
   public enum ExportType
   {
      /** Choice is to export NMR spectrum lists in JCAMP-DX format */
      JCAMP,
   /** Choice is to export NMR traces in chosen format */
      TRACE,
   }

   /**
    * Defaults to JCAMP; each wizard sets its own type in its constructor.
    */
   private ExportType exportType  = ExportType.JCAMP;
   private ExportFormat traceType = ExportFormat.BINARY;
   private AxisUnit xAxisType = AxisUnit.PPM;
   private IntensityMode yAxisType = IntensityMode.STD;
   
   /**
    * Retrieves the export type field (outputs jcamp or traces)
    * @return jcamp or trace 
    */
   public ExportType getExportType()
   {
      return exportType;
   }
   
   /**
    * Sets the export type field.
    * @param type export type to set
    */
   public void setExportType(final ExportType type)
   {
      // Null is rejected on the calling thread, before any switch to the FX thread.
      Preconditions.checkNotNull(type);
      // The write runs on the FX thread, and listeners are told only when the value really
      // changes, so setting the same type again fires nothing.
      FxThread.runNowOrWait(() -> 
      {
         if (exportType != type) {
            exportType = type;
            firePropertyChanged(ExportProperty.EXPORT_TYPE);
         }
      });
   }
   
   /**
    * Gets the traceType field
    * @return the traceType. 
    */
   public ExportFormat getTraceType()
   {
      return traceType;
   }
   /**
    * Sets the traceType field
    * @param format the new trace export format
    */
   public void setTraceType(final ExportFormat format)
   {
      Preconditions.checkNotNull(format);
      FxThread.runNowOrWait(() -> {
         // An unchanged format fires no TRACE_TYPE event, which keeps listeners that call refresh
         // from running over and over.
         if (traceType != format) {
            traceType = format;
            firePropertyChanged(ExportProperty.TRACE_TYPE);
         }
      });
   }
   
   /**
    * Gets the xAxisType field
    * @return the xAxisType field
    */
   public AxisUnit getXAxisType()
   {
      return xAxisType;
   }
   /**
    * Sets the xAxisType field
    * @param unit the new Axis Unit
    */
   public void setXAxisType(final AxisUnit unit)
   {
      Preconditions.checkNotNull(unit);
      FxThread.runNowOrWait(() -> {
         if (xAxisType != unit) {
            xAxisType = unit;
            firePropertyChanged(ExportProperty.XAXIS_TYPE);
         }
      });
   }
   
   /**
    * Gets the yAxisType field
    * @return the yAxisType field
    */
   public IntensityMode getYAxisType()
   {
      return yAxisType;
   }
   /**
    * Sets the yAxisType field
    * @param mode the new IntensityMode
    */
   public void setYAxisType(final IntensityMode mode)
   {
      Preconditions.checkNotNull(mode);
      FxThread.runNowOrWait(() -> {
         if (yAxisType != mode) {
            yAxisType = mode;
            firePropertyChanged(ExportProperty.YAXIS_TYPE);
         }
      });
   }
   
   /**
    * Constructor (package private)
    */
   BatchExportModel()
   {
      super();
   }
   



   /**
    * Resets the model.
    */
   @Override
   public void dispose()
   {
      super.dispose();
   }

   /**
    * 
    * @return summary txt
    */
   @Override
   public String getDetails()
   {
      final int cnxCount = cnxFiles.size();

      // The output line shows either the "next to source" flag or the output directory, never
      // both. outputDir may print as "null" when it was never set.
      final String summary = 
             "   Chosen Files:                  " + getChosenFiles().length + "\n" +
             "   Source Spectra:                " + cnxCount + "\n" +
              ( outputNextToSrc ? 
                    "   Output Next to Src:            " + outputNextToSrc :
                    "   Output Dir:                    " + outputDir             
              );

      return summary;
   }

      



   /**
    * @return whether the exported files are written next to their sources
    */
   public boolean isOutputNextToSrc()
   {
      return outputNextToSrc;
   }

   /**
    * @param nextToSrc whether the exported files are written next to their sources
    */
   void setOutputNextToSrc(final boolean nextToSrc)
   {
      FxThread.runNowOrWait(() -> {
         if (nextToSrc != outputNextToSrc) {
            outputNextToSrc = nextToSrc;
            firePropertyChanged(ExportProperty.OUTPUT_NEXT_TO_SRC);
         }
      });
   }

   /**
    * @return the folder the exported files are written into, null if none was chosen
    */
   public Path getOutputDir()
   {
      return outputDir;
   }

   /**
    * @param dir the folder the exported files are written into
    */
   void setOutputDir(final Path dir)
   {
      FxThread.runNowOrWait(() -> {
         if (!Objects.equals(dir, outputDir)) {
            outputDir = dir;
            firePropertyChanged(ExportProperty.OUTPUT_DIR);
         }
      });
   }

   /**
    * @return chosenFiles
    */
   Path[] getChosenFiles()
   {
      assert(chosenFiles != null);
      // A copy is returned so callers cannot change the model's array without a change event.
      return chosenFiles.clone();
   }

   /**
    * @param newFiles set new chosenFiles
    */
   void setChosenFiles(final Path[] newFiles)
   {
      
      //note must _copy_ array even if pass null. client may mutate said array
      final Path[] files = newFiles == null ? new Path[0] : newFiles.clone();
      
      FxThread.runNowOrWait(() -> {
         // The arrays are compared in order and element by element, so the same paths in a
         // different order still count as a change.
         if (!Arrays.equals(files, chosenFiles)) {
            chosenFiles = files;
            firePropertyChanged(ExportProperty.CHOSEN_FILES);
         }
      });
   }

   /**
    * @return resultingCnxFiles
    */
   public Set<Path> getCnxFiles()
   {
      return cnxFiles;
   }
   
   /**
    * @param newCnxFiles set new cnxFiles
    */
   void setCnxFiles(Set<Path> newCnxFiles)
   {
      if (newCnxFiles == null) {
         newCnxFiles = new HashSet<>();
      }
      
      //important to copy in case client mutates passed set
      final Set<Path> copy = ImmutableSet.copyOf(newCnxFiles);
      
      FxThread.runNowOrWait(() -> {
         // Set equality ignores order, so a rescan that finds the same files fires no CNX_FILES
         // event.
         if (!copy.equals(cnxFiles)) {
            cnxFiles = copy;
            firePropertyChanged(ExportProperty.CNX_FILES);
         }
      });
   }




   /**
    * Small struct to group boolean fields.
    */

   public static class ExportFlags {
      private boolean firstFlag;
      private boolean secondFlag;
      
      @SuppressWarnings("javadoc")
      @Override
      public boolean equals(final Object object)
      {
         boolean result = false;
         if (object instanceof ExportFlags)
         {
            ExportFlags other = (ExportFlags) object;
            result = (firstFlag == other.firstFlag) && (secondFlag == other.secondFlag);
         }
         return result;
      }
      @SuppressWarnings("javadoc")
      @Override
      public int hashCode()
      {
         // This matches equals: two equal flag pairs give the same sum.
         return Boolean.valueOf(firstFlag).hashCode() +
               Boolean.valueOf(secondFlag).hashCode();
      }
   }

}
