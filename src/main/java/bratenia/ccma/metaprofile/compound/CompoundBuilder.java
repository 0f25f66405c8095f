/*
 * Accumulates compound entries into a MetaProfile as its methods are called one XML element at a
 * time. Per-compound setters fill the pending fields, and commitCompound copies a complete,
 * non-empty compound into the profile and clears those fields. getMetaProfile hands the profile
 * out and starts a fresh one. Any rejected value clears the shared valid flag, which stays cleared
 * across later compounds until getMetaProfile, which then returns null.
 */
package bratenia.ccma.metaprofile.compound;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.Factor;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.compound.Compound;
import bratenia.utils.ColorUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class CompoundBuilder
{
    private MetaProfile metaProfile;
    private UUID uuid;
    private long lastSaveDateMs;
    private String backupName;
    private FitStyle fitStyle;
    private Concentration concentration;
    private Annotations annotations;
    private Double matchFactor;
    private String description;
    private final Map<Integer, Factor> transforms;
    /**
     * Cleared by any rejected value or incomplete compound and set back to true only in
     * getMetaProfile.
     */
    private boolean valid;

    /**
     * Null constants mark a missing uuid or fit style; commitCompound compares against them.
     */
    private static final UUID emptyUuid = null;
    private static final FitStyle unsetFitStyle = null;
    private static final FitStyle defaultFitStyle = FitStyle.PEAK_BASED;

    public CompoundBuilder()
    {
        metaProfile = new MetaProfile();
        uuid = emptyUuid;
        lastSaveDateMs = -1L;
        backupName = "Unknown Compound";
        fitStyle = defaultFitStyle;
        concentration = Concentration.UNDEFINED;
        annotations = Annotations.DEFAULT;
        matchFactor = 0.0;
        description = "";
        transforms = Maps.newHashMap();
        valid = true;
    }

    public MetaProfile getMetaProfile()
    {
        // so the builder is refreshed even during errors
        uuid = emptyUuid;
        lastSaveDateMs = -1L;
        backupName = "Unknown Compound";
        fitStyle = defaultFitStyle;
        concentration = Concentration.UNDEFINED;
        annotations = Annotations.DEFAULT;
        transforms.clear();
        matchFactor = 0.0;
        description = "";

        // A profile with any rejected value is dropped entirely and the caller gets null; either
        // way a new empty profile replaces it.
        MetaProfile profile = (valid) ? metaProfile : null;

        metaProfile = new MetaProfile();
        valid = true;

        return profile;
    }

    public void commitCompound()
    {
        // A compound with undefined concentration, no transforms and default annotations carries
        // nothing worth storing; its uuid, name and fit style alone do not count.
        boolean empty = (concentration.isUndefined() &&
                         transforms.size() == 0 &&
                         annotations.isDefault());

        // Incompleteness is checked before emptiness, so even an empty compound missing its uuid
        // or save time marks the whole profile invalid.
        if (uuid == emptyUuid ||
            lastSaveDateMs == -1L ||
            fitStyle == unsetFitStyle)
        {
            Log.logObject("Warning: metaprofile compound seems to be invalid");
            valid = false;
        }
        else if (!empty) // silently drop empty compounds
        {
            Compound compound = new CompoundKey(this.uuid, this.lastSaveDateMs, this.backupName);

            metaProfile.setConcentration(compound, concentration);

            // Each cluster index becomes a ClusterKey on this compound, e.g. index 3 stores its
            // factor under ClusterKey(compound, 3).
            for (int index : transforms.keySet())
            {
                ClusterKey key = new ClusterKey(compound, index);
                Factor t = transforms.get(index);

                metaProfile.setTransform(key, t);
            }

            metaProfile.setAnnotations(compound, annotations);

            metaProfile.setFitStyle(compound, this.fitStyle);
        }

        uuid = emptyUuid;
        lastSaveDateMs = -1L;
        backupName = "Unknown Compound";
        fitStyle = defaultFitStyle;
        concentration = Concentration.UNDEFINED;
        annotations = Annotations.DEFAULT;
        transforms.clear();
        matchFactor = 0.0;
    }

    public void setDescription(String name)
    {
        metaProfile.setLabel(name);
    }

    public void setUUID(String uuid)
    {
        // UUID.fromString throws IllegalArgumentException on malformed text, so such input leaves
        // this method with that exception.
        UUID u = UUID.fromString(uuid);

        if (u != null)
        {
            this.uuid = u;
        }
        else
        {
            valid = false;
        }
    }

    public void setMatchFactor(String mf)
    {
        try
        {
            matchFactor = Double.parseDouble(mf);
        }
        catch (Exception e)
        {
            valid = false;
        }
    }

    public void setLastSaveDateMs(String timeString)
    {
        // Non-numeric text makes Long.parseLong throw out of this method; a negative number is
        // rejected, while zero is accepted.
        long ms = Long.parseLong(timeString);

        if (ms >= 0)
        {
            lastSaveDateMs = ms;
        }
        else
        {
            valid = false;
        }
    }

    public void setBackupName(String name)
    {
        // Blank names are ignored, keeping the previous name or the default.
        if (!StringUtils2.isBlank(name))
        {
            backupName = name;
        }
    }

    public void setFitStyle(String name)
    {
        fitStyle = FitStyle.fromName(name);

    }

    public void setConcentrationMM(String cString, String estString, String lockedString)
    {
        double amt = Double.parseDouble(cString);
        // Blank flags count as false, so a missing attribute means not estimated or not locked.
        boolean estimated = (StringUtils2.isBlank(estString)) ? false : Boolean.parseBoolean(estString);
        boolean locked = (StringUtils2.isBlank(lockedString)) ? false : Boolean.parseBoolean(lockedString);
        // NaN, infinite and negative amounts are rejected and zero passes; for example ("1.5", "",
        // "true") stores 1.5 mM, not estimated, locked.
        boolean ok = (!Double.isNaN(amt) && !Double.isInfinite(amt) && amt >= 0);

        if (ok)
        {
            concentration = Concentration.ofMmol(amt, estimated, locked);
        }
        else
        {
            valid = false;
        }
    }

    public void addTransformPPM(String xfString, String clusterString, String estString, String lockedString)
    {
        double xf = Double.parseDouble(xfString);
        int clusterIndex = Integer.parseInt(clusterString);
        boolean estimated = (StringUtils2.isBlank(estString)) ? false : Boolean.parseBoolean(estString);
        boolean locked = (StringUtils2.isBlank(lockedString)) ? false : Boolean.parseBoolean(lockedString);
        // The shift may be any finite value, negative included, but the cluster index must not be
        // negative.
        boolean ok = (!Double.isNaN(xf) && !Double.isInfinite(xf) && clusterIndex >= 0);


        if (ok)
        {
            // A repeated cluster index replaces the earlier factor.
            transforms.put(clusterIndex, Factor.of(xf, estimated, locked));
        }
        else
        {
            valid = false;
        }
    }

    public void addStarAnnotation()
    {
        annotations = annotations.withStarred(true);
    }

    public void addPinnedAnnotation()
    {
        annotations = annotations.withPinned(true);
    }

    public void addPeakAnnotation()
    {
        annotations = annotations.withPeakAnnotated(true);
    }

    public void addLockedAnnotation()
    {
        annotations = annotations.withLocked(true);
        // Locking also marks the pending concentration as locked, keeping its value and estimated
        // flag; a concentrationMM handled after this replaces the concentration and takes its lock
        // from its own attribute.
        concentration = Concentration.ofMmol(concentration.getValue(), concentration.isEstimated(), true);
    }

    public void addDisplayColor(String rgbString)
    {
        // The text is a decimal integer handed to ColorUtils.fromRgb.
        annotations = annotations.withColor(ColorUtils.fromRgb(Integer.parseInt(rgbString)));
    }
}
