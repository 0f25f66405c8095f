/*
 * Carries what ClusterCenterLimitsDialog hands to ExportAutofitTask: the key of the selected
 * cluster, the PPM limits and the file to append to.
 */
package bratenia.ccma.profiler.autofit.limits;

import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.utils.range.DoubleRange;

import java.nio.file.Path;

public class ExportTarget {
    public ExportTarget(ClusterKey clusterKey, DoubleRange limits, Path file) {
        this.limits = limits;
        this.file = file;
        this.clusterKey = clusterKey;
    }

    @Override
    public String toString() {
        // Lists only the limits and the file, not the cluster key, and throws NullPointerException
        // if either of those is null.
        StringBuilder build = new StringBuilder();
        build.append("transform limits = ").append(limits.format()).append("\n");
        build.append("associated file= ").append(file.toString()).append("\n");
        return build.toString();
    }

    public DoubleRange getLimits() {
        return limits;
    }

    public Path getFile() {
        return file;
    }

    public ClusterKey getClusterKey() {
		return clusterKey;
	}

	private DoubleRange limits;
    private Path file;
    private ClusterKey clusterKey;
}
