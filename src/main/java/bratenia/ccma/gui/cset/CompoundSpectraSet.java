/*
 * Builds a read-only membership set for one kind of compound grouping (all, fit, starred, locked,
 * pinned, peak-annotated or colored) from a MetaProfile, and answers membership, size and icon
 * queries against it. The constructor picks a predicate for the CompoundType, applies it to the
 * profile's compounds and stores the result in members. matches, getSize, getMembers, equals and
 * hashCode all read that one field. Filtered sets therefore hold a copy taken at construction,
 * while ALL holds a view of the profile's set. Each CompoundType supplies the UUID and label
 * passed to the CompoundSet superclass.
 */
package bratenia.ccma.gui.cset;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * A holder of spectra used for a set of compounds. This isn't the set of compounds itself but
 * rather a group of things like a set of fit compounds or a set of starred compounds.
 * 
 */
public final class CompoundSpectraSet extends CompoundSet {
   
    /** 
     * The kinds of compound lists. If you add a new one here you may need to change the
     * {@link CompoundSpectraSet#getIcon(boolean)} method.
     */
    enum CompoundType {
        /**
         * Each constant pairs a fixed UUID with a message label, and both are handed to the
         * superclass as the set's id and name, so changing a UUID changes the id this set carries.
         */
        ALL(
            UUID.fromString("26e7d65f-5fe0-5751-ab40-7dc32c123456"), ProfilerMessages.cslistMPCompoundAllSetName$
        ),
        FIT(
            UUID.fromString("a503f538-535e-4d25-a178-2b30d69d4328"), ProfilerMessages.cslistMPCompoundSetFitName$
        ),
        STARRED(
            UUID.fromString("6349df4a-3ac0-4132-b9ba-be710a5c59ab"), ProfilerMessages.cslistMPCompoundSetStarredName$
        ),
        LOCKED(
            UUID.fromString("1349df4a-3ac0-4132-b9ba-be710a5c59ab"), ProfilerMessages.cslistMPCompoundSetLockedName$
        ),
        PINNED(
            UUID.fromString("5df16add-9903-437e-a877-f1a93e5a86ec"), ProfilerMessages.cslistMPCompoundSetPinnedName$
        ),
        PEAKANNOTATED(
            UUID.fromString("8889df4a-3ac0-4132-b9ba-be710a5c59ab"), ProfilerMessages.cslistMPCompoundSetPeakAnnotatedName$
        ),
        COLORED(
            UUID.fromString("abe4148f-29c4-478a-85a7-16597bdbdb91"), ProfilerMessages.cslistMPCompoundSetColoredName$
        );

        /**
         * These checks run once per constant when the enum is first initialized, so a blank label
         * or a null id makes the enum itself fail to initialize.
         */
        private CompoundType(UUID id, String label) {
            Preconditions.checkArgument(!StringUtils2.isBlank(label));
            Preconditions.checkNotNull(id);
            
            this.id = id;
            this.label = label;
        }

        public UUID getId() {
            return id;
        }
        
        public String getLabel() {
            return label;
        }
        
        private final UUID id;
        private final String label;
    }

    /**
     * Construct the member list. 
     * @param profile The source for compound data. This is the GUI rep of a compound mapping.
     *        If this is null an empty list will result
     * @param type The type of the compound set
     */
    CompoundSpectraSet(MetaProfile profile, CompoundType type) {
        // Id and display name come straight from the type, so two instances of the same type share
        // the same id.
        super(type.getId(), type.getLabel(), false);
        
        this.type = type;

        // A null profile yields an empty set for every type, so matches returns false and getSize
        // returns 0.
        if (null == profile) {
            members = Collections.emptySet();
        }
        else {
            // A filter left null means every compound is kept; that is the ALL case and also any
            // type that falls to default.
            Predicate<Compound> filter = null;
            switch (type) {
                case ALL:
                    filter = null;
                    break;
                case FIT:
                    // A compound counts as fit when the profile reports it as either fitted or
                    // fixed.
                    filter = (given) -> profile.isFitted(given) || profile.isFixed(given);
                    break;
                case STARRED:
                    filter =(given) -> profile.getFlags(given).isStarred();
                    break;
                case LOCKED:
                    filter = (given) -> profile.getFlags(given).isLocked();
                    break;
                case PINNED:
                    filter = (given) -> profile.getFlags(given).isPinned();
                    break;
                case PEAKANNOTATED:
                    filter =(given) -> profile.getFlags(given).isPeakAnnotated();
                    break;
                case COLORED:
                    filter =(given) -> profile.getFlags(given).hasColor();
                    break;
                default:
                    break;
            }

            // Without a filter, members is an unmodifiable view of the set getConcs returns, so it
            // follows later changes to that set but cannot be modified through this object.
            if (null == filter) {
                members = Collections.unmodifiableSet(profile.getConcs());
            }
            else {
                // Sets.filter gives a lazy view, and ImmutableSet.copyOf runs the predicate over
                // every compound now and freezes the result; e.g. if 3 of 10 compounds are
                // starred, a STARRED set keeps exactly those 3 even if flags change later.
                members = ImmutableSet.copyOf(
                    Sets.filter(profile.getConcs(), filter)
                );
            }
        }
    }

    /**
     * @return the size of the set
     */
    int getSize() {
        return members.size();
    }
    
    /**
     * @return The type of this compound type
     */
    CompoundType getType() {
        return type;
    }

    @Override
    public boolean matches(Compound given) {
        // Membership is tested against the set fixed at construction, not against the profile's
        // current flags.
        return members.contains(given);
    }

    @Override
    public Image getIcon(boolean filled) {
        // Filled icons are type-specific images loaded from the classpath, except ALL, which uses
        // the superclass icon; unfilled icons come from the superclass for every type.
        if (filled) {

            Image image = null;

            switch (type) {
                case ALL:
                    image = super.getIcon(filled);
                    break;
                case FIT:
                    image = ImageUtils.loadImage("/graphics/icons/profiler/cslist/24x24/fit.set.png");
                    break;
                case STARRED:
                    image = ImageUtils.loadImage("/graphics/icons/profiler/cslist/24x24/starred.set.png");
                    break;
                case LOCKED:
                    image = ImageUtils.loadImage("/graphics/icons/profiler/cslist/24x24/lock.set.png");
                    break;
                case PINNED:
                    image = ImageUtils.loadImage("/graphics/icons/profiler/cslist/24x24/pinned.set.png");
                    break;

                case PEAKANNOTATED:
                    image = ImageUtils.loadImage("/graphics/icons/profiler/cslist/24x24/peakannotated.set.png");
                    break;
                case COLORED:
                    image = ImageUtils.loadImage("/graphics/icons/profiler/cslist/24x24/colored.set.png");
                    break;
                default:
                    break;
                }

                // Every enum constant has a case above, so image is set; a constant added without
                // a case would leave it null, which the assert reports when assertions are
                // enabled.
                assert null != image;
                return image;

        }
        else {
            return super.getIcon(filled);
        }
    }
    
    @Override
    public boolean equals(Object given) {
        boolean result = false;

        // Only another CompoundSpectraSet can be equal, and it must match on the superclass state,
        // the member set and the type.
        if (given instanceof CompoundSpectraSet) {
            CompoundSpectraSet that = (CompoundSpectraSet) given;
            
            result = super.equals(given) &&
                      this.members.equals(that.members) && this.type == that.type;
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        // Combines the same three parts that equals compares, so equal instances get equal hash
        // codes; members are weighted by 3 and type by 7.
        return super.hashCode() + members.hashCode() * 3 + type.hashCode() * 7;
    }

    @Override
    public Set<Compound> getMembers() {
        // Returns the stored set itself; callers cannot modify it, since it is either the empty
        // set, an unmodifiable view or an immutable copy.
        return members;
    }

    /*+------------------+
      | Member Variables |
      +------------------+*/
    
    private final Set<Compound> members;
    /**
     * Kept next to members so getIcon can choose the image and equals can tell apart sets of
     * different types that happen to have the same members.
     */
    private final CompoundType type;
}
