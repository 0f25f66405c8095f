/*
 * Immutable description of how data is binned. It is one of three kinds: STANDARD, with a bin
 * size, a by-number flag and a range; TARGETED, with a UUID; or CUSTOM, with a file path. Dark
 * regions, a target line and a normalization are common to all kinds. Instances come only from the
 * three factory methods, which pass null for the fields the kind does not use. The constructor
 * checks that the kind's own fields are present. The accessors for kind-specific fields throw
 * IllegalStateException on other kinds. equals, hashCode and toString read only the fields that
 * the kind sets.
 */
package bratenia.ccma.binning;

import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.utils.ObjectUtils;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

public final class BinningMethod {
    
    ////////////////////////////////////////////////////////////////////////////////
    /// Class Fields
    
    private final BinningConfig.BinningMethod type;
    private final Double size;
    private final Boolean byNumber;
    private final DoubleRange range;
    private final UUID uuid;
    private final Path path;
    private final DoubleRange[] darkRegions;
    private final BinningConfig.TargetLine target;
    private final BinningConfig.Normalization normalization;
    
    ////////////////////////////////////////////////////////////////////////////////
    /// Constructor
    
    private BinningMethod(BinningConfig.BinningMethod type, Double size, Boolean byNumber, DoubleRange range,
            UUID uuid, Path path, DoubleRange[] darkRegions, BinningConfig.TargetLine target,
            BinningConfig.Normalization normalization) {
        // make sure sensible arguments are given:
        Preconditions.checkArgument((type != BinningConfig.BinningMethod.STANDARD) ||
            (size != null && size > 0d && byNumber != null && range != null));
        // Each kind check is an implication that applies only when type equals that kind. For
        // example, TARGETED with a null uuid throws IllegalArgumentException, while a null uuid
        // for STANDARD passes.
        Preconditions.checkArgument((type != BinningConfig.BinningMethod.TARGETED) || (uuid != null));
        Preconditions.checkArgument((type != BinningConfig.BinningMethod.CUSTOM) || (path != null));
        Preconditions.checkNotNull(target);
        Preconditions.checkNotNull(normalization);
        
        this.type = type;
        this.size = size;
        this.byNumber = byNumber;
        this.range = range;
        this.uuid = uuid;
        // Paths are stored in absolute form, resolved against the working directory at
        // construction, so equals and hashCode compare absolute paths.
        this.path = (path == null) ? null : path.toAbsolutePath();
        // A null dark-region array becomes an empty one, so equals, hashCode, toString and
        // getDarkRegions never see null.
        this.darkRegions = (darkRegions == null) ? new DoubleRange[0] : darkRegions;
        this.target = target;
        this.normalization = normalization;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    /// Factory Methods
    
    public static BinningMethod createStandard(double size, boolean byNumber, DoubleRange range,
            DoubleRange[] darkRegions, BinningConfig.TargetLine target,
            BinningConfig.Normalization normalization) {
        // The primitive size and byNumber are boxed here, so for STANDARD they are never null.
        // Size must still be positive and range non-null.
        return new BinningMethod(BinningConfig.BinningMethod.STANDARD, size, byNumber, range, null, null,
            darkRegions, target, normalization
        );
    }
    
    public static BinningMethod createTargeted(UUID uuid, DoubleRange[] darkRegions,
            BinningConfig.TargetLine target, BinningConfig.Normalization normalization) {
        return new BinningMethod(BinningConfig.BinningMethod.TARGETED, null, null, null, uuid, null,
            darkRegions, target, normalization
        );
    }
    
    public static BinningMethod createCustom(Path path, DoubleRange[] darkRegions,
            BinningConfig.TargetLine target, BinningConfig.Normalization normalization) {
        return new BinningMethod(BinningConfig.BinningMethod.CUSTOM, null, null, null, null, path,
            darkRegions, target, normalization
        );
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    /// Accessors
    
    public BinningConfig.BinningMethod getType() { return type; }
    
    public Double getSize() {
        // Calling this on a TARGETED or CUSTOM method throws IllegalStateException instead of
        // returning the unused null field.
        Preconditions.checkState(type == BinningConfig.BinningMethod.STANDARD);
        return size;
    }
    
    public Boolean getByNumber() {
        Preconditions.checkState(type == BinningConfig.BinningMethod.STANDARD);
        return byNumber;
    }
    
    public DoubleRange getRange() {
        Preconditions.checkState(type == BinningConfig.BinningMethod.STANDARD);
        return range;
    }
    
    public UUID getUuid() {
        Preconditions.checkState(type == BinningConfig.BinningMethod.TARGETED);
        return uuid;
    }
    
    public Path getPath() {
        Preconditions.checkState(type == BinningConfig.BinningMethod.CUSTOM);
        return this.path;
    }
    
    /**
     * Returns a copy of the array, so replacing its elements does not change this method's stored
     * regions.
     */
    public DoubleRange[] getDarkRegions() { return darkRegions.clone(); }
    
    public BinningConfig.TargetLine getTarget() { return target; }
    
    public BinningConfig.Normalization getNormalization() { return normalization; }
    
    ////////////////////////////////////////////////////////////////////////////////
    /// Object Overrides
    
    @Override
    public boolean equals(Object that) {
        boolean same = false;
        if (that instanceof BinningMethod) {
            BinningMethod bm = (BinningMethod) that;
            // Dark regions are compared element by element through Arrays.deepEquals, not by array
            // identity.
            same = type == bm.type
                && ObjectUtils.equal(size, bm.size)
                && byNumber == bm.byNumber
                && ObjectUtils.equal(range, bm.range)
                && Arrays.deepEquals(this.darkRegions, bm.darkRegions)
                && ObjectUtils.equal(uuid, bm.uuid)
                && ObjectUtils.equal(path, bm.path)
                && target == bm.target
                && normalization == bm.normalization;
        }
        return same;
    }

    @Override
    public int hashCode() {
        int code = target.hashCode()*3 + normalization.hashCode()*7 +
            Arrays.hashCode(darkRegions);

        // Adds a hash of the kind-specific fields; the switch keeps their nulls out of the hash on
        // other kinds. For STANDARD, the sum is computed as a double and then truncated to int.
        // For example, size 0.5, a range hash of 0 and byNumber true give 5.5 + 0 + 73 = 78.5,
        // which becomes 78.
        switch (type) {
            case STANDARD:
                code += (int) ((size*11) + range.hashCode()*13 + (byNumber ? 73 : 37));
                break;
            case TARGETED:
                code += uuid.hashCode();
                break;
            case CUSTOM:
                code += path.hashCode();
                break;
        }

        return code;
    }
    
    @Override
    public String toString() {
        String methSpecificStr = null;
        switch (type) {
            case STANDARD:
                methSpecificStr = "[ size: " + size + " ], " + range.toString() +
                    ", [ byNumber: " + byNumber + " ]";
                break;
            case TARGETED:
                methSpecificStr = "[ csetUUID: " + uuid + " ]"; 
                break;
            case CUSTOM:
                methSpecificStr = "[ binDefFile: " + path + " ]"; 
                break;
        }
        
        return "[ " + type + ": " + methSpecificStr +
            ", darkRegions: " + Arrays.toString(darkRegions) +
            ", target: " + target +
            ", norm: " + normalization + " ]";
    }

}
