/*
 * Reads an album container block by block and turns each block into parsed objects through rule
 * sets: the version header first, then the profile, the template, and one list per pH snapshot.
 * readAlbum drives that order and hands each raw block to a parse method, which delegates to
 * LegacyTemplateFormat with a fresh rule set; snapshot lists are also checked record by record. A
 * single failing block makes readAlbum return null instead of a partial list, so callers get every
 * block or nothing.
 */
package bratenia.ccma.album.rules;

import bratenia.ccma.albumfile.ClusterSnapShot.JCouplingData;
import bratenia.ccma.albumfile.CompoundAlbumFile;
import bratenia.ccma.album.template.AlbumHeader;
import bratenia.ccma.album.template.ClusterLink;
import bratenia.ccma.album.template.CompoundProfile;
import bratenia.ccma.album.template.JIndexRecord;
import bratenia.ccma.album.template.LegacyTemplateFormat;
import bratenia.ccma.album.template.PeakRecord;
import bratenia.ccma.album.template.PhSnapshotRecord;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Digester-based parser for album files.
 */
public class AlbumParser {

  public static List<Object> readAlbum(CompoundAlbumFile file) {
    if (file == null) {
      throw new IllegalArgumentException();
    }

    // Gates every later block: once false, no further block is read and the collected result is
    // discarded at the end.
    boolean valid = true;
    List<Object> objects = Lists.newArrayList();

    if (file != null) {
      if (file.hasFormatVersion()) {
        StringBuffer buff = new StringBuffer();
        valid = file.readFormatVersion(buff);
        if (!valid) {
          Log.logObject("Problem getting album version block");
        } else {
          // A null header means the block did not parse under the header rule set, and it is
          // treated like a read failure.
          AlbumHeader header = AlbumParser.parseVersion(buff);
          if (header != null) {
            objects.add(header);
          } else {
            valid = false;
            Log.logObject("Version is not rule set 2");
          }
        }
      } else {
        Log.logObject("No version information... using default");
        // default
        AlbumHeader header = new AlbumHeader();
        header.setAlbumFormatVersion(AlbumHeader.UNKNOWN_ALBUM_FORMAT_VERSION);
        header.setSoftwareBuild(AlbumHeader.UNKNOWN_SOFTWARE_BUILD);
        objects.add(header);
      }

      // Profile and template are optional: a missing block is skipped without failing, but a
      // present block that cannot be read or parsed fails the whole album.
      if (valid && file.hasProfile()) {
        StringBuffer buff = new StringBuffer();
        valid = file.readProfile(buff);
        if (!valid) {
          Log.logObject("Problem getting profile block");
        } else {
          CompoundProfile profile = AlbumParser.parseProfile(buff);
          if (profile != null) {
            objects.add(profile);
          } else {
            valid = false;
            Log.logObject("Profile is not rule set 2");
          }
        }
      }

      if (valid && file.hasTemplate()) {
        StringBuffer buff = new StringBuffer();
        valid = file.readTemplate(buff);
        if (!valid) {
          Log.logObject("Problem getting template block");
        } else {
          List<Object> template = AlbumParser.parseTemplate(buff);
          if (template != null) {
            // The template list is added as one element, so the result nests it instead of
            // flattening its entries.
            objects.add(template);
          } else {
            Log.logObject("Template is not rule set 2");
            valid = false;
          }
        }
      }

      if (valid) {
        Set<Integer> ids = file.snapshotIds();
        if (ids.size() > 0) {
          Iterator<Integer> it = ids.iterator();
          // Snapshots are read in the set's iteration order, and the loop stops at the first block
          // that fails.
          while (it.hasNext() && valid) {
            int id = it.next();
            StringBuffer buff = new StringBuffer();
            valid = file.readSnapshot(id, buff);
            if (!valid) {
              Log.logObject("Problem getting pH data block");
            } else {
              List<Object> list = AlbumParser.parseSnapShot(buff);
              // An empty snapshot list is rejected just like a null one.
              if (list == null || list.isEmpty()) {
                Log.logObject("PHSnapShot is not rule set 2");
                valid = false;
              } else {
                objects.add(list);
              }
            }
          }
        }
      }
    }

    // Clearing and returning null keeps the result all-or-nothing: callers never see the header of
    // an album whose later block failed.
    if (!valid) {
      objects.clear();
      objects = null;
    }
    return objects;
  }

  public static final AlbumHeader parseVersion(Object src) {
    if (src == null) {
      throw new IllegalArgumentException();
    }

    return LegacyTemplateFormat.readHeader(src, new HeaderRuleSet());
  }

  protected static final CompoundProfile parseProfile(Object src) {
    if (src == null) {
      throw new IllegalArgumentException();
    }

    return LegacyTemplateFormat.readCompoundProfile(src, new ProfileRuleSet());
  }

  protected static final List<Object> parseSnapShot(Object src) {
    if (src == null) {
      throw new IllegalArgumentException();
    }

    // AlbumRuleSet yields a flat list of pH, cluster, split, peak and link records, and one
    // invalid record rejects the whole snapshot.
    List<Object> list = LegacyTemplateFormat.readList(src, new AlbumRuleSet());
    if (!validateEntries(list)) {
      list.clear();
      list = null;
    }
    return list;
  }

  /**
   * Returns false at the first record whose isValid() is false, checking only the five known
   * record types; other objects are logged and do not change the result.
   */
  private static boolean validateEntries(List<Object> objects) {
    boolean valid = true;
    Iterator<Object> it = objects.iterator();
    while (it.hasNext() && valid) {
      Object current = it.next();
      if (current instanceof PhSnapshotRecord) {
        PhSnapshotRecord obj = (PhSnapshotRecord) current;
        if (!obj.isValid()) {
          Log.logObject("invalid pH");
          valid = false;
        }
      } else if (current instanceof JCouplingData) {
        JCouplingData obj = (JCouplingData) current;
        if (!obj.isValid()) {
          Log.logObject("invalid jlevel");
          valid = false;
        }
      } else if (current instanceof JIndexRecord) {
        JIndexRecord obj = (JIndexRecord) current;
        if (!obj.isValid()) {
          Log.logObject("invalid peak");
          valid = false;
        }
      } else if (current instanceof PeakRecord) {
        PeakRecord obj = (PeakRecord) current;
        if (!obj.isValid()) {
          Log.logObject("invalid cluster");
          valid = false;
        }
      } else if (current instanceof ClusterLink) {
        ClusterLink obj = (ClusterLink) current;
        if (!obj.isValid()) {
          Log.logObject("invalid link");
          valid = false;
        }
      } else {
        Log.logObject("Unrecognized list type");
      }
    }
    return valid;
  }

  protected static final List<Object> parseTemplate(Object src) {
    if (src == null) {
      throw new IllegalArgumentException();
    }

    // Unlike snapshots, the template goes through readValidated with its own serializer, so no
    // per-entry check is done here.
    return LegacyTemplateFormat.readValidated(src, new TemplateSnapShotSerializer());
  }
}
