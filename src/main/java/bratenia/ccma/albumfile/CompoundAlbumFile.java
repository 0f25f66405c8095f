package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.LegacyTemplateFormat;
import bratenia.ccma.album.template.PhSnapshot;
import bratenia.ccma.multistream.MultiStreamFile;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;

/**
 * A compound album file (.cal): a multi-stream file with a "version" stream, a "profile"
 * stream, a "template" stream and one pH snapshot stream per pH level, named by the snapshot's
 * decimal id. Each stream holds one XML block.
 */
public final class CompoundAlbumFile implements AutoCloseable
{
    /** The album format version written by this program (rule set 2). */
    public static final Double DEFAULT_SCALE = 2.0;

    private static final String VERSION = "version";
    private static final String PROFILE = "profile";
    private static final String TEMPLATE = "template";

    private final MultiStreamFile file;

    /**
     * Opens the album.
     *
     * @return The album, or null if the file cannot be opened. The caller closes it.
     */
    public static CompoundAlbumFile open(final Path path)
    {
        Preconditions.checkNotNull(path);
        final MultiStreamFile file = MultiStreamFile.open(path);
        return file == null ? null : new CompoundAlbumFile(file);
    }

    /**
     * Lists the pH snapshots of the album file, for choosing one.
     *
     * @return Pairs of entries, the snapshot id (Integer) then its label (String), one pair per
     *         pH snapshot; null if the album cannot be read.
     */
    public static List<Object> describeSnapshots(final Path path)
    {
        List<Object> result = null;
        try (CompoundAlbumFile album = open(path))
        {
            if (album != null)
            {
                final List<Object> objects = LegacyTemplateFormat.readTemplate(album);
                if (objects != null)
                {
                    result = Lists.newArrayList();
                    // The header, the profile and the template come first; the pH snapshots follow.
                    for (int i = 3; i < objects.size(); i++)
                    {
                        if (objects.get(i) instanceof List && !((List<?>) objects.get(i)).isEmpty()
                            && ((List<?>) objects.get(i)).get(0) instanceof PhSnapshot)
                        {
                            final PhSnapshot snapshot = (PhSnapshot) ((List<?>) objects.get(i)).get(0);
                            result.add(Integer.valueOf(snapshot.getPHSnapShotID()));
                            result.add(String.format(Locale.ROOT, "pH %.2f", snapshot.getPH()));
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.logObjectWithThrowable("Couldn't close album " + path, e);
        }
        return result;
    }

    private CompoundAlbumFile(final MultiStreamFile file)
    {
        this.file = file;
    }

    public boolean hasFormatVersion()
    {
        return file.contains(VERSION);
    }

    public boolean readFormatVersion(final StringBuffer buffer)
    {
        return file.read(VERSION, buffer);
    }

    public boolean hasProfile()
    {
        return file.contains(PROFILE);
    }

    public boolean readProfile(final StringBuffer buffer)
    {
        return file.read(PROFILE, buffer);
    }

    public boolean hasTemplate()
    {
        return file.contains(TEMPLATE);
    }

    public boolean readTemplate(final StringBuffer buffer)
    {
        return file.read(TEMPLATE, buffer);
    }

    /** The ids of the pH snapshot streams, in increasing order. */
    public Set<Integer> snapshotIds()
    {
        final SortedSet<Integer> result = Sets.newTreeSet();
        for (final String name : file.entryNames())
        {
            try
            {
                result.add(Integer.valueOf(name));
            }
            catch (NumberFormatException e)
            {
                // the version, profile and template streams are not snapshots
            }
        }
        return result;
    }

    public boolean readSnapshot(final int id, final StringBuffer buffer)
    {
        return file.read(Integer.toString(id), buffer);
    }

    @Override
    public void close() throws IOException
    {
        file.close2();
    }
}
