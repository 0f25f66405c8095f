package bratenia.ccma.conversion;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.filechooser.FileType;
import bratenia.utils.extension.FileUtils;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Suggests the file name and the location of a converted Cnx file, based on the type and the directory layout of the
 * native source data.
 */
public final class ConversionPaths
{
   /**
    * The fallback file name is the untitled name plus the Cnx extension. It is relative and is
    * always paired with a directory as the second array element.
    */
   protected final static Path defaultPath = Paths.get(CommonMessages.cnxPathSuggesterUntitledFilename$ +
      FileType.CNX.getExtension());

   /**
    * Gets the suggested file name and location for the given source. Falls back to an 'untitled' file name in the
    * source's directory if the source type is not recognized.
    * 
    * @param source where to begin searching for path information
    * 
    * @return A two-element array of {@link Path} instances where the first element is a filename and the second
    *         element is a path.
    */
   public static Path[] getSearchPaths(Path source)
   {
      Preconditions.checkNotNull(source);

      // The path is made absolute so that getParent walks real directories. On a bare relative
      // name such as "fid", getParent would return null.
      source = source.toAbsolutePath();

      // This final path fallback assumes that we're dealing with a file
      Path[] searchPaths =
         { defaultPath, source.getParent() == null ? source : source.getParent() };

      // Reconstruct a filetype from the specified source
      bratenia.ccma.converter.base.FileType fileType = bratenia.ccma.converter.base.FileType.detect(source);
      // An undetected type keeps the untitled fallback. So does a detected type with no case
      // below.
      if (fileType != null)
      {
         switch (fileType)
         {
            case AGILENT_FID:
               searchPaths = getAgilentFidPaths(source);
               break;
            case AGILENT_PHASEFILE:
               searchPaths = getAgilentPhasefilePaths(source);
               break;
            case BRUKER_1R:
               searchPaths = getBruker1rPaths(source);
               break;
            case BRUKER_FID:
               searchPaths = getBrukerFidPaths(source);
               break;
            case JCAMP:
            case JCAMP_FID:
               searchPaths = getJcampPaths(source);
               break;
            case JEOL_FID:
            case JEOL_PROC:
               searchPaths = getJeolPaths(source);
               break;
            case NMRPIPE_FID:
               searchPaths = getNmrPipeFidPaths(source);
               break;
            case NMRPIPE_FT2:
               searchPaths = getNmrPipeFt2Paths(source);
               break;
            case MNOVA:
               searchPaths = getMnovaPaths(source);
               break;
            default:
               break;
         }
      }
      return searchPaths;
   }

   /**
    * Returns the suggested file name.
    * 
    * @param source the beginning source of interest
    * @return A single path. See {@link #getSearchPaths(Path)} for more information.
    * 
    * @see #getSearchPaths(Path)
    */
   public static Path getPrimaryPath(Path source)
   {
      return getSearchPaths(source)[0];
   }

   /**
    * Gets the name of the cnx file for an Agilent FID and the location at which it should reside. If the parent
    * directory is not a <tt>.fid</tt> directory, the default file name in the source's directory is returned.
    * 
    * @param source file in which to search for path information
    * 
    * @return a two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getAgilentFidPaths(Path source)
   {
      Preconditions.checkNotNull(source);

      Path[] agilentFidInfResults = { defaultPath, source.getParent() };
      // Search the parent of fid
      Path workingPath = source.getParent();
      // The directory name must end exactly in ".fid". A null parent means the source is at the
      // root and no fid directory exists.
      boolean inFid = (workingPath == null) ? false : FileUtils.getExtension(workingPath).equals(".fid");
      // Update the result
      if (inFid)
      {
         Path filePath = FileUtils.findFile(workingPath, FileType.CNX.getExtension(), ".fid");
         agilentFidInfResults = new Path[]
            { FileUtils.getFileName(filePath), workingPath.getParent() };
      }
      return agilentFidInfResults;
   }

   /**
    * Gets the name of the cnx file for an Agilent phasefile and the location at which it should reside. The parent
    * and then the grandparent are searched for a <tt>.fid</tt> directory.
    * 
    * @param source file in which to search for information
    * @return a two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getAgilentPhasefilePaths(Path source)
   {
      Preconditions.checkNotNull(source);
      Path[] agilentPhasefileInfResults = { defaultPath, source.getParent() };

      // Search the parent
      Path workingPath = source.getParent();
      boolean inFid = (workingPath == null) ? false : FileUtils.getExtension(workingPath).equals(".fid");
      // Search the grandparent
      if (!inFid && (workingPath != null))
      {
         workingPath = workingPath.getParent();
         inFid = (workingPath == null) ? false : FileUtils.getExtension(workingPath).equals(".fid");
      }
      // Update the result
      if (inFid)
      {
         Path filePath = FileUtils.findFile(workingPath, FileType.CNX.getExtension(), ".fid");
         agilentPhasefileInfResults = new Path[]
            { FileUtils.getFileName(filePath), workingPath.getParent() };
      }
      return agilentPhasefileInfResults;
   }

   /**
    * Gets the name of the cnx file for a Bruker processed (1r) file and the location at which it should reside.
    * <p/>
    * The source is expected in a <tt>$EXPNO/pdata/$PROCNO</tt> structure.
    * 
    * @param source the 1r file
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getBruker1rPaths(Path source)
   {
      Preconditions.checkNotNull(source);

      Path[] resolvedResult = { defaultPath, source.getParent() };
      // Derive resource paths
      Path rParent = source.getParent();
      boolean inPData;
      Path workingPath;
      // Search the /$EXPNO/pdata/$PROCNO structure
      workingPath = (rParent == null) ? null : rParent.getParent();
      // The check is case-insensitive, so "PDATA" also matches. pdata must also have a parent (the
      // $EXPNO directory), or resolvePaths would have nothing to name the file from.
      inPData =
         (workingPath != null) && FileUtils.getFileName(workingPath).toString().toLowerCase().equals("pdata") &&
            (workingPath.getParent() != null);
      // Update the result
      if (inPData)
      {
         // The processed name carries the $PROCNO directory name. For example,
         // .../sample/10/pdata/1/1r gives the prefix + "1" + the Cnx extension, and resolvePaths
         // then adds the sample and experiment parts.
         resolvedResult =
            resolvePaths(workingPath, ConverterMessages.conversionResultsProcessedPrefix$ +
               FileUtils.getFileName(rParent).toString() + FileType.CNX.getExtension());
      }
      return resolvedResult;
   }

   /**
    * Gets the name of the cnx file for a Bruker FID and the location at which it should reside.
    * <p/>
    * The source is expected as the "fid" file in its <tt>$EXPNO</tt> directory.
    * 
    * @param source the initial resource on which to base searches
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getBrukerFidPaths(Path source)
   {
      Preconditions.checkNotNull(source);
      Path[] brukerFidInfResults = { defaultPath, source.getParent() };
      // Derive filename from $EXPNO
      Path resolvedPath = (source.getParent() == null) ? null : source.getParent().resolve("pdata");
      // Update the result
      if (resolvedPath != null)
      {
         brukerFidInfResults = resolvePaths(resolvedPath, FileType.CNX.getExtension());
      }
      return brukerFidInfResults;
   }

   /**
    * Generates a file name and a location from the Bruker folder structure.
    * <p/>
    * The given source is the <tt>pdata</tt> directory inside an <tt>$EXPNO</tt> directory. If that directory's name is
    * a number, the file name is built from its parent's name and the experiment number; otherwise from its own name.
    * 
    * @param source path to the pdata directory, &lt;source&gt;/.../$EXPNO/pdata
    * @param fileExt suffix appended to the file name (optional)
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   private static Path[] resolvePaths(Path source, String fileExt)
   {
      Preconditions.checkNotNull(source);
      String fileName = null;
      String expName = null;
      Path filePath = null;
      // Update the metadata elements based on the expected directory structure
      Path workingPath = source.getParent();
      if (workingPath != null)
      {
         // Investigate possible experiment number directory
         boolean expNoValid;
         try
         {
            String expNo = FileUtils.getFileName(workingPath).toString();
            // The round trip rejects names that parse but are not canonical. For example, "007"
            // parses to 7 but "7" does not equal "007", so it is not treated as an experiment
            // number. Negative names such as "-5" do pass.
            expNoValid = Integer.valueOf(expNo).toString().equals(expNo);
         }
         catch (@SuppressWarnings("unused") NumberFormatException e)
         {
            expNoValid = false;
         }
         Path expParent = workingPath.getParent();
         // Update using the structural hierarchy
         if (!expNoValid)
         {
            fileName = FileUtils.getFileName(workingPath).toString();
            // If the $EXPNO directory is not numeric, its own name becomes the file name, and the
            // output goes into its parent directory.
            filePath = expParent;
         }
         else
         {
            expName = FileUtils.getFileName(workingPath).toString();
            // A numeric $EXPNO at the root has no parent to name the file after. fileName then
            // stays null and the default is used.
            if (expParent != null)
            {
               fileName = FileUtils.getFileName(expParent).toString();
               // For a numeric experiment the output goes two levels above pdata. For example,
               // /d/sample/10/pdata gives the name "sample" + exp prefix + "10" + ext, placed in
               // /d.
               filePath = expParent.getParent();
            }
         }
      }

      // Construct a resource name from metadata elements or return the default output path if no info has been found
      Path[] resolvedResults;
      if (fileName == null)
      {
         resolvedResults = new Path[]
            { defaultPath, source.getParent() };
      }
      else
      {
         Path resourcePath = Paths.get(fileName + ((expName == null) ? "" : ConverterMessages.conversionResultsExpPrefix$ + expName) +
            ((fileExt == null) ? "" : fileExt));
         resolvedResults = new Path[]
            { resourcePath, filePath };
      }

      return resolvedResults;
   }

   /**
    * Resolves the output path of a JCAMP file.
    * 
    * @param source Location of the JCAMP file
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getJcampPaths(Path source)
   {
      Preconditions.checkNotNull(source);
      // The Cnx file name is built from the source name by matching these extensions. The output
      // directory is always the source's parent.
      Path filePath = FileUtils.findFile(source, FileType.CNX.getExtension(), ".jdx", ".jcm", ".dx", ".dx1");
      Path[] jcampResults =
         { FileUtils.getFileName(filePath), source.getParent() };
      return jcampResults;
   }

   /**
    * Resolves the output path of a JEOL file.
    * 
    * @param source Location of the JEOL file
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getJeolPaths(Path source)
   {
      Preconditions.checkNotNull(source);
      Path filePath = FileUtils.findFile(source, FileType.CNX.getExtension(), ".jdf");
      Path[] jeolFileResults =
         { FileUtils.getFileName(filePath), source.getParent() };
      return jeolFileResults;
   }

   /**
    * Resolves the output path of a NMRPipe FID.
    * 
    * @param source Location of the NMRPipe FID
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getNmrPipeFidPaths(Path source)
   {
      Preconditions.checkNotNull(source);
      Path filePath = FileUtils.findFile(source, FileType.CNX.getExtension(), ".fid");
      Path[] nmrpipeFidResults =
         { FileUtils.getFileName(filePath), source.getParent() };
      return nmrpipeFidResults;
   }

   /**
    * Resolves the output path of a NMRPipe ft2 file.
    * 
    * @param source Location of the ft2 file
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getNmrPipeFt2Paths(Path source)
   {
      Preconditions.checkNotNull(source);

      Path filePath = FileUtils.findFile(source, FileType.CNX.getExtension(), ".ft2");
      Path[] nmrPipeFt2Results =
         { FileUtils.getFileName(filePath), source.getParent() };
      return nmrPipeFt2Results;
   }

   /**
    * Resolves the output path of a Mnova file.
    * 
    * @param source Location of the Mnova file
    * @return A two-element array where the first element is a filename and the second element is a path.
    */
   protected static Path[] getMnovaPaths(Path source)
   {
      Preconditions.checkNotNull(source);
      Path filePath = FileUtils.findFile(source, FileType.CNX.getExtension(), ".mnova");
      Path[] mnovaResults =
         { FileUtils.getFileName(filePath), source.getParent() };
      return mnovaResults;
   }

}
