/*
 * Maps file extensions to types and optional 16x16 icons, and classifies a path as one of those
 * types. Icon-bearing constants load their images when the enum is first initialised. detect
 * accepts only regular, non-hidden files and tries every extension-based type through matchesFile.
 * CONVERTIBLE is a fallback consulted only when none of them match.
 */
package bratenia.ccma.filechooser;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javafx.scene.image.Image;

public enum FileType
{
   CNX(".cnx",ImageUtils.loadImage("/graphics/icons/filechooser/16x16/cnxfile.png")),
   XCPD(".xcpd",ImageUtils.loadImage("/graphics/icons/filechooser/16x16/xcpdfile.png")),
   XSS(".xss",ImageUtils.loadImage("/graphics/icons/filechooser/16x16/xssfile.png")),
   PACK(".pack",ImageUtils.loadImage("/graphics/icons/filechooser/16x16/packfile.png")),
   CCA(".cca",ImageUtils.loadImage("/graphics/icons/filechooser/16x16/xcpdfile.png")),
   CNXLIC(".cnxlic",null),
   CNXLIB(".cnxlib",null),
   XMC(".xmc",null),
   XML(".xml",null),
   SVG(".svg",null),
   ZIP(".zip",null),
   CSV(".csv",null),
   TSV(".tsv",null),
   TXT(".txt",null),
   GIF(".gif",null),
   PNG(".png",null),
   JPG(".jpg",null),
   CONVERTIBLE("",ImageUtils.loadImage("/graphics/icons/filechooser/16x16/convertiblefile.png")),
   XLSX(".xlsx",null),
   UNKNOWN("",null);

   /**
    * Blank extensions are allowed and mark the types that are matched by content rather than by
    * extension; a null extension fails enum initialisation.
    */
   private FileType(String extension, Image icon)
   {
      Preconditions.checkNotNull(extension);
      this.extension = extension;
      this.icon = icon;
   }

   private final String extension;
   private final Image icon;

   public String getExtension()
   {
      return extension;
   }

   public Image getIcon()
   {
      return icon;
   }

   /**
    * @return the extensions of this type, for filters that take several; empty for the types
    *         without an extension
    */
   public String[] getExtensions()
   {
      // CONVERTIBLE and UNKNOWN have blank extensions, so they yield an empty array.
      return StringUtils2.isBlank(extension) ? new String[0] : new String[] { extension };
   }

   /** @see #matchesFile(Path) */
   public boolean matches(Path file)
   {
      return matchesFile(file);
   }

   /**
    * Static detection.
    */
   public static FileType detect(Path file)
   {
      FileType result = FileType.UNKNOWN;

      if (Files.isRegularFile(file) && !FileUtils.isHidden(file))
      {
         // EnumSet iterates in declaration order and the first match wins, so "a.cnx" ends as CNX
         // without testing the later types.
         for (FileType t : EnumSet.complementOf(EnumSet.of(FileType.CONVERTIBLE, FileType.UNKNOWN)))
         {
            if (t.matchesFile(file))
            {
               result = t;
               break;
            }
         }

         // special case for convertible spectrum files
         if ((result == FileType.UNKNOWN) && (CONVERTIBLE.matchesFile(file)))
         {
            result = CONVERTIBLE;
         }
      }
      return result;
   }

   /**
    * Instance detection
    */
   public boolean matchesFile(Path file)
   {
      if (StringUtils2.isBlank(extension))
      {
         // && binds tighter than ||, so UNKNOWN matches any path without calling isRecognized,
         // while CONVERTIBLE needs the converter to recognise the file.
         if (bratenia.ccma.converter.base.FileType.isRecognized(file) && this == FileType.CONVERTIBLE || this == FileType.UNKNOWN)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         return FileUtils.hasExtension(file, extension);
      }
   }
}
