/*
 * Reads a compound album file into a flat list of typed records: a header, the profile, a template
 * built from one pH snapshot, then each snapshot that lines up with that template. loadAlbum pulls
 * the version, profile and snapshot blocks as text, hands each to a LegacyTemplateFormat reader
 * with a matching parser, and collects the parsed objects in order, stopping at the first failure.
 * validateAll then checks the parsed objects, and assembleRecords turns the raw snapshot lists
 * into template and snapshot entries, keeping only those that matchesTemplate accepts. A failed
 * read, parse or validation yields null rather than a partial list.
 */
package bratenia.ccma.core.data.album.template.parser;

import bratenia.ccma.albumfile.CompoundAlbumFile;
import bratenia.ccma.albumfile.Profile;
import bratenia.ccma.albumfile.TemplatePHSnapShot;
import bratenia.ccma.core.data.album.snapshot.JCouplingRecord;
import bratenia.ccma.album.template.AlbumHeader;
import bratenia.ccma.album.template.ClusterLink;
import bratenia.ccma.album.template.CompoundProfile;
import bratenia.ccma.album.template.Coupling;
import bratenia.ccma.album.template.CouplingOffset;
import bratenia.ccma.album.template.CouplingOffsetData;
import bratenia.ccma.album.template.JIndexRecord;
import bratenia.ccma.album.template.LegacyTemplateFormat;
import bratenia.ccma.album.template.PeakRecord;
import bratenia.ccma.album.template.PhSnapshotRecord;
import bratenia.ccma.album.template.ResonancePeak;
import bratenia.ccma.album.template.SampleConditions;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlbumLoader
{
   /**
    * Returns null when a block that is present fails to read or parse, when there is no profile
    * block, when a snapshot parses to null or an empty list, or when validation fails; a null
    * album throws. On success the list holds the header, the profile, the template list and the
    * matching snapshot lists, in that order.
    */
   public static List<Object> loadAlbum (CompoundAlbumFile album)
   {
      if (album == null)
      {
         throw new IllegalArgumentException ();
      }

      // ok carries failure forward: each later stage runs only while it is still true, so the
      // first failure ends the load.
      boolean ok = true;

      List<Object> result = Lists.newArrayList ();
      if ((album != null))
      {
         // A missing version block is not fatal, but a block that is present and then fails to
         // read or parse is.
         if (album.hasFormatVersion ())
         {
            StringBuffer version = new StringBuffer ();
            ok = album.readFormatVersion (version);
            if (!ok)
            {
               Log.logObject ("Problem getting album version block");
            }
            else
            {
               AlbumHeader versionHeader = parseVersion (version);
               if (versionHeader != null)
               {
                  result.add (versionHeader);
               }
               else
               {
                  ok = false;
               }
            }
         }
         else
         {
            Log.logObject ("No version information");
            // A header holding the unknown format version and build keeps index 0 filled, which
            // assembleRecords reads as the header.
            AlbumHeader versionHeader = new AlbumHeader ();
            versionHeader.setAlbumFormatVersion (AlbumHeader.UNKNOWN_ALBUM_FORMAT_VERSION);
            versionHeader.setSoftwareBuild (AlbumHeader.UNKNOWN_SOFTWARE_BUILD);
            result.add (versionHeader);
         }

         // With no profile block there is nothing to put at index 1, so the load fails rather than
         // let the first snapshot land there.
         if (ok && album.hasProfile ())
         {
            StringBuffer profile = new StringBuffer ();
            ok = album.readProfile (profile);
            if (!ok)
            {
               Log.logObject ("Problem getting profile block");
            }
            else
            {
               CompoundProfile parsedProfile = parseProfile (profile);
               if (parsedProfile != null)
               {
                  result.add (parsedProfile);
               }
               else
               {
                  ok = false;
               }
            }
         }
         else if (ok)
         {
            Log.logObject ("No profile block");
            ok = false;
         }

         if (ok)
         {
            // Snapshots are appended from index 2 on, in the set's iteration order; because the
            // loop condition also tests ok, a failed read or a null or empty parse stops the loop
            // at once.
            Set<Integer> keys = album.snapshotIds ();
            if (keys.size () > 0)
            {
               for (Iterator<Integer> i = keys.iterator () ; i.hasNext () && ok ;)
               {
                  Integer key = i.next ();
                  StringBuffer buffer = new StringBuffer ();
                  ok = album.readSnapshot (key, buffer);
                  if (!ok)
                  {
                     Log.logObject ("Problem getting pH data block");
                  }
                  else
                  {
                     List<Object> snapshot = parsePhData (buffer);
                     if ((snapshot == null) || (snapshot.isEmpty ()))
                     {
                        ok = false;
                     }
                     else
                     {
                        result.add(snapshot);
                     }
                  }
               }
            }
         }
      }
      
      // Stays null unless both validation and assembly run, so each failure above returns null.
      List<Object> typedRecords = null;
      if (ok)
      {
         ok = validateAll(result);
      }
      // This guard means assembleRecords is never called on an empty result. When ok holds, the
      // header and profile are both present, so it always gets at least two elements.
      if (ok && (result != null) && (result.size () > 0))
      {
         typedRecords = assembleRecords(result);
      }
      return typedRecords;
   }

   /**
    * Each parse helper wraps one LegacyTemplateFormat reader with a fresh parser and throws on a
    * null buffer; a null result from the reader is how loadAlbum detects a parse failure.
    */
   private final static AlbumHeader parseVersion (Object obj)
   {
      if (obj == null)
      {
         throw new IllegalArgumentException ();
      }

      VersionParser vp = new VersionParser ();
      return LegacyTemplateFormat.readHeader (obj, vp);
   }
   
   private final static CompoundProfile parseProfile (Object obj)
   {
      if (obj == null)
      {
         throw new IllegalArgumentException ();
      }

      ProfileParser pp =  new ProfileParser ();
      return LegacyTemplateFormat.readCompoundProfile (obj, pp);
   }
   
   /**
    * Returns one snapshot block as a list of parsed objects; assembleRecords expects the first
    * element of that list to be a PhSnapshot.
    */
   private final static List<Object> parsePhData (Object obj)
   {
      if (obj == null)
      {
         throw new IllegalArgumentException ();
      }

      PhDataParser php = new PhDataParser ();
      return LegacyTemplateFormat.readList (obj, php);
   }
   
   /**
    * Builds header, profile, template list, then the converted snapshots that match the template.
    * Index 2 is first filled with an empty SampleConditions so that the set calls below have a
    * slot to overwrite. Needs at least the header and profile, else it throws.
    */
   private static List<Object> assembleRecords (List<Object> incoming)
   {
      if (incoming == null)
      {
         throw new IllegalArgumentException ();
      }
      
      if (incoming.size () < 2)
      {
         throw new IllegalArgumentException ("not enough elements");
      }
      
      List<Object> result = Lists.newArrayList ();
      result.add (incoming.get (0));
      result.add (incoming.get (1));
      result.add (new SampleConditions ());
      
      // The snapshot whose pH is closest to neutral becomes the template
      double center = 7.0;
      // Strict less-than keeps the first snapshot on ties. Example: pH 6.5, 7.4 and 7.5 give
      // deltas 0.5, about 0.4 and 0.5, so the 7.4 snapshot is chosen; with only 6.5 and 7.5, both
      // are 0.5 away and the 6.5 one wins.
      double delta = Double.MAX_VALUE;
      int chosen = -1;
      for (int i = 2 ; i < incoming.size () ; i++)
      {
         double value;
         List<Object> dataElements = (List<Object>) incoming.get (i);
         // Casts the first entry of each snapshot list to PhSnapshot; loadAlbum has already
         // rejected empty lists, so get(0) exists.
         value = ((PhSnapshot)(dataElements.get (0))).getPH ();
         if (Math.abs (center - value) < delta)
         {
            delta = (Math.abs (center - value));
            chosen = i;
         }
      }
      if (chosen != -1)
      {
         @SuppressWarnings("unchecked")
         List<Object> templateData = toTemplateEntries ((List<Object>)incoming.get (chosen));
         if (templateData != null)
         {
            result.set (2, templateData);
         }
         else
         {
            Log.logObject ("Failed to convert to template");
         }
      }
      else
      {
         // With no snapshots, chosen stays -1 and the template comes from a TemplatePHSnapShot
         // built on a new Profile; a null list from it makes the whole assembly return null.
         Profile dummyProfile = new Profile ();
         List<Object> templateData = new TemplatePHSnapShot (dummyProfile).toList ();
         if (templateData == null)
         {
            Log.logObject ("Failed to create default template list");
            return null;
         }

         result.set (2, templateData);
      }
      
      @SuppressWarnings("unchecked")
      List<Object> template = (List<Object>) result.get (2);
      // Every snapshot, the one picked as template included, is converted again into snapshot
      // entries and kept only if matchesTemplate accepts it; a mismatch is dropped without a log
      // entry or failure.
      for (int i = 2 ; i < incoming.size () ; i++)
      {
         List<Object> snapshot = toSnapshotEntries ((List<Object>)incoming.get (i));
         if (snapshot != null)
         {
            if (matchesTemplate (template, snapshot))
            {
               result.add (snapshot);
            }
         }
         else
         {
            // i - 1 numbers snapshots from 1, since the first snapshot sits at index 2.
            Log.logObject ("Could not convert snapshot " + (i - 1));
         }
      }
      
      return result;
   }
   
   /**
    * Converts one parsed snapshot list into template entries, element by element and in the same
    * order: PhSnapshot becomes SampleConditions, ClusterData becomes ResonancePeak, JCouplingData
    * becomes Coupling, offset data is wrapped in CouplingOffset, and ClusterLink passes through.
    * Unknown types are logged and left out, so the result can be shorter than the input.
    */
   private static List<Object> toTemplateEntries (List<Object> list)
   {
      if (list == null)
      {
         throw new IllegalArgumentException ();
      }
      
      List<Object> result = Lists.newArrayList ();
      
      // Peaks take T2 from the most recent PhSnapshot earlier in the list, not from
      // ClusterData.getT2; a peak that comes before any PhSnapshot gets 0.0.
      double t2 = 0.0;
      for (Iterator<Object> i = list.iterator () ; i.hasNext () ;)
      {
         Object data = i.next ();
         if (data instanceof PhSnapshot)
         {
            PhSnapshot source = (PhSnapshot)data;
            SampleConditions converted = new SampleConditions ();
            converted.setPH (source.getPH ());
            converted.setConcentration (source.getConcentration ());
            converted.setCalciumConcentration (source.getCalciumConcentration ());
            converted.setAcquisitionTime (source.getAcquisitionTime ());
            t2 = source.getT2 ();
            result.add (converted);
         }
         else if (data instanceof ClusterData)
         {
            ClusterData source = (ClusterData)data;
            ResonancePeak converted = new ResonancePeak ();
            converted.setClusterID (source.getClusterID ());
            converted.setProtonNumber (source.getProtonNumber ());
            converted.setCenterPPM (source.getCenterPPM ());
            converted.setHeightSi (source.getHeightSi ());
            converted.setWidthSw (source.getWidthSw ());
            converted.setExchangeFactor (source.getExchangeFactor ());
            converted.setAFactor (source.getAFactor ());
            converted.setT2 (t2);
            result.add (converted);
         }
         else if (data instanceof JCouplingData)
         {
            JCouplingData source = (JCouplingData)data;
            Coupling converted = new Coupling ();
            converted.setJLevelIndex (source.getJLevelIndex ());
            converted.setJCouplingHz (source.getJCouplingHz ());
            converted.setSplittingFactor (source.getSplittingFactor ());
            result.add (converted);
         }
         else if (data instanceof CouplingOffsetData)
         {
            CouplingOffsetData source = (CouplingOffsetData)data;
            CouplingOffset converted = new CouplingOffset (source);
            result.add (converted);
         }
         else if (data instanceof ClusterLink)
         {
            result.add (data);
         }
         else
         {
            Log.logObject ("Unrecognized " + data.getClass ().getName ());
         }
      }
      
      return result;
   }
   
   /**
    * Mirrors toTemplateEntries with snapshot record types, so a list converted here lines up
    * position by position with a template built from a list of the same shape. ClusterLink and
    * CouplingOffsetData are added as they are, and the proton number and splitting factor are not
    * carried over.
    */
   private static List<Object> toSnapshotEntries (List<Object> list)
   {
      if (list == null)
      {
         throw new IllegalArgumentException ();
      }

      List<Object> result = Lists.newArrayList ();

      // Same T2 carry as in toTemplateEntries: each PeakRecord gets the T2 of the last PhSnapshot
      // before it, or 0.0.
      double t2 = 0.0;
      for (Iterator<Object> i = list.iterator () ; i.hasNext () ;)
      {
         Object data = i.next ();
         if (data instanceof PhSnapshot)
         {
            PhSnapshot source = (PhSnapshot)data;
            PhSnapshotRecord converted = new PhSnapshotRecord ();
            converted.setPHSnapShotID (source.getPHSnapShotID ());
            converted.setPH (source.getPH ());
            converted.setConcentration (source.getConcentration ());
            converted.setCalciumConcentration (source.getCalciumConcentration ());
            converted.setAcquisitionTime (source.getAcquisitionTime ());
            t2 = source.getT2 ();
            result.add (converted);
         }
         else if (data instanceof ClusterData)
         {
            ClusterData source = (ClusterData)data;
            PeakRecord converted = new PeakRecord ();
            converted.setClusterID (source.getClusterID ());
            converted.setCenterPPM (source.getCenterPPM ());
            converted.setHeightSi (source.getHeightSi ());
            converted.setWidthSw (source.getWidthSw ());
            converted.setExchangeFactor (source.getExchangeFactor ());
            converted.setAFactor (source.getAFactor ());
            converted.setT2 (t2);
            result.add (converted);
         }
         else if (data instanceof JCouplingData)
         {
            JCouplingData source = (JCouplingData)data;
            JCouplingRecord converted = new JCouplingRecord ();
            converted.setJLevelIndex (source.getJLevelIndex ());
            converted.setJCouplingHz (source.getJCouplingHz ());
            result.add (converted);
         }
         else if (data instanceof ClusterLink)
         {
            result.add (data);
         }
         else if (data instanceof CouplingOffsetData)
         {
            result.add (data);
         }
         else
         {
            Log.logObject ("Unrecognized " + data.getClass ().getName ());
         }
      }

      return result;
   }
   
   /**
    * Compares by position: lists of different length never match, and each template element
    * requires the item at the same index to have the paired type and, where the pair has one, the
    * same ID. Checking stops at the first mismatch.
    */
   private static boolean matchesTemplate (List<Object> template, List<Object> item)
   {
      if ((template==null) || (item ==null))
      {
         throw new IllegalArgumentException ();
      }
      
      boolean result = true;
      if (template.size () != item.size ())
      {
         result = false;
      }
      else
      {
         for (int i = 0 ; (i < template.size ()) && result ; i++)
         {
            Object templateElement = template.get (i);
            Object itemElement = item.get (i);
            if (templateElement instanceof SampleConditions)
            {
               if (!(itemElement instanceof PhSnapshotRecord))
               {
                  result = false;
               }
            }
            else if (templateElement instanceof ResonancePeak)
            {
               if (itemElement instanceof PeakRecord)
               {
                  ResonancePeak templatePeak = (ResonancePeak)templateElement;
                  PeakRecord itemPeak = (PeakRecord)itemElement;
                  if (templatePeak.getClusterID () != itemPeak.getClusterID ())
                  {
                     result = false;
                  }
               }
               else
               {
                  result = false;
               }
            }
            else if (templateElement instanceof Coupling)
            {
               if (itemElement instanceof JCouplingRecord)
               {
                  Coupling templateCoupling = (Coupling)templateElement;
                  JCouplingRecord itemCoupling = (JCouplingRecord)itemElement;
                  if (templateCoupling.getJLevelIndex () != itemCoupling.getJLevelIndex ())
                  {
                     result = false;
                  }
               }
               else
               {
                  result = false;
               }
            }
            else if (templateElement instanceof CouplingOffset)
            {
               if (itemElement instanceof JIndexRecord)
               {
                  CouplingOffset templateOffset = (CouplingOffset)templateElement;
                  JIndexRecord itemOffset = (JIndexRecord)itemElement;
                  if ( templateOffset.getJIndexID () != itemOffset.getJIndexID ())
                  {
                     result = false;
                  }
               }
               else
               {
                  result = false;
               }
            }
            else if (templateElement instanceof ClusterLink)
            {
               if (itemElement instanceof ClusterLink)
               {
                  ClusterLink templateLink = (ClusterLink)templateElement;
                  ClusterLink itemLink = (ClusterLink)itemElement;
                  // Example: a template link of clusters (3, 5) matches an item link (3, 5) or (5,
                  // 3), but not (3, 6).
                  int t1 = templateLink.getCluster1ID ();
                  int t2 = templateLink.getCluster2ID ();
                  int a1 = itemLink.getCluster1ID ();
                  int a2 = itemLink.getCluster2ID ();
                  // Links match in either cluster order
                  if (t1 == a1)
                  {
                     if (t2 != a2)
                     {
                        result = false;
                     }
                  }
                  else if (t1 == a2)
                  {
                     if (t2 != a1)
                     {
                        result = false;
                     }
                  }
                  else
                  {
                     result = false;
                  }
               }
               else
               {
                  result = false;
               }
            }
            else
            {
               // An unknown template element is logged but does not make the lists mismatch.
               Log.logObject ("Unrecognized object " + templateElement.getClass ().getName ());
            }
         }
      }
      
      return result;
   }
   
   /**
    * Walks the list and any nested lists, calling isValid on PhSnapshot, ClusterData,
    * JCouplingData and JIndexRecord entries; other types such as the header, profile or
    * ClusterLink pass unchecked. A null or empty list, at top level or nested, counts as invalid,
    * and the walk stops at the first failure.
    */
   private static boolean validateAll (List<Object> list)
   {
      if ((list == null) || (list.isEmpty ()))
      {
         return false;
      }
      
      boolean result = true;
      for (Iterator<Object> i = list.iterator () ; i.hasNext () && result ;)
      {
         Object entry = i.next ();
         if (entry instanceof PhSnapshot)
         {
            PhSnapshot value = (PhSnapshot)entry;
            if (!value.isValid ())
            {
               Log.logObject ("Invalid snapshot data");
               result = false;
            }
         }
         else if (entry instanceof ClusterData)
         {
            ClusterData value = (ClusterData)entry;
            if (!value.isValid ())
            {
               Log.logObject ("Invalid cluster data");
               result = false;
            }
         }
         else if (entry instanceof JCouplingData)
         {
            JCouplingData value = (JCouplingData)entry;
            if (!value.isValid ())
            {
               Log.logObject ("Invalid j-coupling data");
               result = false;
            }
         }
         else if (entry instanceof JIndexRecord)
         {
            JIndexRecord value = (JIndexRecord)entry;
            if (!value.isValid ())
            {
               Log.logObject ("Invalid peak data");
               result = false;
            }
         }
         else if (entry instanceof List)
         {
            // Each snapshot is a nested list, so this recursion is what reaches the per-snapshot
            // data.
            @SuppressWarnings("unchecked")
            List<Object> sublist = (List<Object>)entry;
            if (!validateAll (sublist))
            {
               result = false;
            }
         }
      }    
      
      return result;
   }
}
