package bratenia.ccma.experiment;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The transform that a cluster is held at when compounds are fitted: its shift, in ppm, whether
 * it is fixed, and the window, in ppm, that fits may move it within. Transforms are written to
 * and read from tab-separated files, one cluster a line: compound UUID, compound serial, compound
 * name, cluster index, shift, fixed flag, lower and upper end of the window.
 */
public final class LockedCompounds {

    private static final String SEPARATOR = "\t";

    private final Factor transform;
    private final DoubleRange window;

    /**
     * @param transform the cluster's transform
     * @param window the window, in ppm, that fits may move the cluster within
     */
    public LockedCompounds(Factor transform, DoubleRange window) {
        this.transform = Preconditions.checkNotNull(transform);
        this.window = Preconditions.checkNotNull(window);
    }

    public Factor getTransform() {
        return transform;
    }

    public DoubleRange getWindow() {
        return window;
    }

    /**
     * Collects the transforms of a profile, each with a window of the given tolerance around it.
     *
     * @param spectrum the spectrum the profile was fitted to
     * @param profile the profile
     * @param fixedOnly whether to collect only the fixed transforms
     * @param tolerance half the width, in ppm, of each window
     * @return the transforms by cluster
     */
    public static SortedMap<ClusterKey, LockedCompounds> fromProfile(Spectrum2 spectrum, MetaProfile profile, boolean fixedOnly,
        double tolerance) {
        Preconditions.checkNotNull(spectrum);
        final SortedMap<ClusterKey, LockedCompounds> result = new TreeMap<>();
        for (Map.Entry<ClusterKey, Factor> entry : profile.copyXforms().entrySet()) {
            final Factor factor = entry.getValue();
            if (!fixedOnly || factor.isFixed()) {
                final double shift = factor.getAmount();
                result.put(entry.getKey(), new LockedCompounds(factor, new DoubleRange(shift - tolerance, shift + tolerance)));
            }
        }
        return result;
    }

    /**
     * Collects every transform of a profile, each with a window around it: in half-window mode
     * the window is the given minimum half width around the shift; otherwise it is wide enough
     * to reach back to no shift, and at least the minimum half width.
     *
     * @param spectrum the spectrum the profile was fitted to
     * @param profile the profile
     * @param halfWindowMode whether all windows have the minimum half width
     * @param halfWindowMin the minimum half width, in ppm, of a window
     * @return the transforms by cluster
     */
    public static SortedMap<ClusterKey, LockedCompounds> buildTransforms(Spectrum2 spectrum, MetaProfile profile, boolean halfWindowMode,
        double halfWindowMin) {
        Preconditions.checkNotNull(spectrum);
        final SortedMap<ClusterKey, LockedCompounds> result = new TreeMap<>();
        for (Map.Entry<ClusterKey, Factor> entry : profile.copyXforms().entrySet()) {
            final Factor factor = entry.getValue();
            final double shift = factor.getAmount();
            final double half = halfWindowMode ? halfWindowMin : Math.max(halfWindowMin, Math.abs(shift));
            result.put(entry.getKey(), new LockedCompounds(factor, new DoubleRange(shift - half, shift + half)));
        }
        return result;
    }

    /**
     * Writes transforms to a tab-separated file.
     *
     * @param path the file
     * @param transforms the transforms by cluster
     * @return true if the file was written
     */
    public static boolean write(Path path, SortedMap<ClusterKey, LockedCompounds> transforms) {
        try (BufferedWriter out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            for (Map.Entry<ClusterKey, LockedCompounds> entry : transforms.entrySet()) {
                final ClusterKey key = entry.getKey();
                final LockedCompounds value = entry.getValue();
                out.write(String.join(SEPARATOR, key.getUuid().toString(), Long.toString(key.getSerial()), key.getCluster().getName(),
                    Integer.toString(key.getIndex()), Double.toString(value.transform.getAmount()), Boolean.toString(value.transform.isFixed()),
                    value.window.lowerValue().toString(), value.window.upperValue().toString()));
                out.newLine();
            }
            return true;
        } catch (IOException e) {
            Log.logObject("Could not write transforms to " + path + ": " + e);
            return false;
        }
    }

    /**
     * Reads transforms from a tab-separated file written by {@link #write}.
     *
     * @param path the file
     * @param compounds the compounds to read the transforms of, or null for all
     * @param tolerance a half width, in ppm, to give every window instead of the one read, or null
     * @return the transforms by cluster, or null if the file holds none or cannot be read
     */
    public static SortedMap<ClusterKey, LockedCompounds> fromFile(Path path, Set<Compound> compounds, Double tolerance) {
        final List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.logObject("Could not read transforms from " + path + ": " + e);
            return null;
        }
        final Set<CompoundKey> keys = (compounds == null) ? null : CompoundKey.keysOf(compounds);
        final SortedMap<ClusterKey, LockedCompounds> result = new TreeMap<>();
        for (String line : lines) {
            final String[] fields = line.split(SEPARATOR);
            if (fields.length != 8) {
                continue;
            }
            try {
                final CompoundKey compound = new CompoundKey(UUID.fromString(fields[0]), Long.parseLong(fields[1]), fields[2]);
                if (keys != null && !keys.contains(compound)) {
                    continue;
                }
                final double shift = Double.parseDouble(fields[4]);
                final Factor factor = Factor.of(shift, Boolean.parseBoolean(fields[5]));
                final DoubleRange window = (tolerance == null)
                    ? new DoubleRange(Double.parseDouble(fields[6]), Double.parseDouble(fields[7]))
                    : new DoubleRange(shift - tolerance, shift + tolerance);
                result.put(new ClusterKey(compound, Integer.parseInt(fields[3])), new LockedCompounds(factor, window));
            } catch (IllegalArgumentException e) {
                Log.logObject("Skipped bad transform line: " + line);
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof LockedCompounds) && transform.equals(((LockedCompounds) o).transform)
            && window.equals(((LockedCompounds) o).window);
    }

    @Override
    public int hashCode() {
        return transform.hashCode() * 31 + window.hashCode();
    }

    @Override
    public String toString() {
        return transform + " in " + window;
    }
}
