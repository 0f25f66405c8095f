package bratenia.ccma.albumfile;

import bratenia.ccma.album.template.LegacyTemplateFormat;
import bratenia.ccma.album.template.PhSnapshot;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.multistream.MultiStreamFile;
import bratenia.utils.expression.Expression;
import bratenia.utils.range.DoubleRange;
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

    /**
     * Fixed stream names; snapshot streams are named by decimal id, and snapshotIds leaves these
     * out because they do not parse as integers.
     */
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
        // A file that cannot be opened gives null here, and open passes that null on.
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
        // A null resource is allowed in try-with-resources and is not closed, so a failed open
        // just leaves result null.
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
                        // Only lists whose first entry is a PhSnapshot count, so the result may be
                        // empty. Example: id 3 at pH 7.4 adds 3 then "pH 7.40"; Locale.ROOT keeps
                        // the decimal point whatever the default locale.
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
            // Only the failure to close is caught here; a read problem shows as a null template
            // instead.
            Log.logObjectWithThrowable("Couldn't close album " + path, e);
        }
        return result;
    }

    /**
     * Loads one level of the album as a compound: each cluster of the level becomes a cluster of
     * the compound with its transform window, and each of its peaks a peak at the cluster center
     * plus the peak's distance from it (in Hz, converted to ppm at the given spectrometer
     * frequency), with the peak's height and width.
     *
     * @param snapshot     the id of a pH snapshot, or -1 for the album's template
     * @param frequencyMHz the spectrometer frequency that the couplings are converted at
     * @return the compound, or null if the album or the level cannot be read
     */
    public static Compound loadSnapshot(final Path path, final Integer snapshot, final Double frequencyMHz)
    {
        Preconditions.checkNotNull(snapshot);
        // The frequency divides the peak offsets below, so it must be set and positive.
        Preconditions.checkArgument(frequencyMHz != null && frequencyMHz > 0);
        Compound result = null;
        try (CompoundAlbumFile album = open(path))
        {
            final List<Object> objects = album == null ? null : LegacyTemplateFormat.readTemplate(album);
            final Profile profile = objects == null ? null : Profile.fromList(objects);
            ClusterSet level = null;
            if (profile != null)
            {
                // -1 picks the template level; any other id picks the last pH level with that id,
                // and level stays null if none has it.
                level = snapshot == -1 ? profile.getTitration() : null;
                for (final PHSnapShot candidate : profile.getPhLevels())
                {
                    if (snapshot != -1 && candidate.getId() == snapshot)
                    {
                        level = candidate;
                    }
                }
            }
            if (level != null)
            {
                result = new Compound();
                result.setScore(frequencyMHz);
                result.setName(profile.getName());
                // The index follows addCluster, so it always names the cluster just added.
                int clusterIndex = 0;
                for (final Spectrum cluster : level)
                {
                    result.addCluster();
                    final DoubleRange window = cluster.copyState().getTransformWindowPPM();
                    // A cluster without a window keeps the compound's default bounds.
                    if (window != null)
                    {
                        result.setLowerTransformBound(clusterIndex, Expression.fromNumber(window.lowerValue()));
                        result.setUpperTransformBound(clusterIndex, Expression.fromNumber(window.upperValue()));
                    }
                    final double centerPpm = cluster.copyState().getCenterPPM();
                    for (final Peak peak : cluster)
                    {
                        // The peak's distance from the center in Hz, divided by the given MHz,
                        // gives ppm. Example: center 2.00 ppm at 1200 Hz on the album's scale,
                        // peak at 1207 Hz, 600 MHz: 2.00 + 7 / 600 = about 2.0117 ppm.
                        final double peakPpm = centerPpm + (peak.getCouplingCenter(Unit.HZ)
                            - profile.getFrequency().convert(Unit.PPM, Unit.HZ, centerPpm)) / frequencyMHz;
                        result.addPeak(clusterIndex, Expression.fromNumber(peakPpm),
                                       Expression.fromNumber(peak.getHeight()), Expression.fromNumber(peak.getWidth()));
                    }
                    clusterIndex++;
                }
            }
            else
            {
                // Also reached when the album or its template cannot be read.
                Log.logObject("No level " + snapshot + " in album " + path);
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
        // A sorted set, so the ids come out in increasing order.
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
        // Streams are named by the decimal id, the same form snapshotIds parses.
        return file.read(Integer.toString(id), buffer);
    }

    @Override
    public void close() throws IOException
    {
        // Closes the underlying file; the caller of open owns this and must call it.
        file.close();
    }
}
