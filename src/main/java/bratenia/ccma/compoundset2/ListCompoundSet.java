package bratenia.ccma.compoundset2;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.math.ImageUtils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javafx.scene.image.Image;

/**
 * A compound set implemented on a list of compounds.
 * 
 */

public final class ListCompoundSet extends CompoundSet
{
   /**
    * Constructs and returns a {@code ListCompoundSet} instance with the given membership.
    * 
    * @param uuid the compound set's UUID.
    * @param name the compound set's name.
    * @param keys set of keys to accompany the list; may be null for empty membership.
    * @throws IllegalArgumentException if the UUID or the name is null.
    */
   public ListCompoundSet(UUID uuid, String name, Set<Compound> keys)
   {
      // List sets are always built with negated set to true, so the CompoundSet placeholder logic
      // never applies to them; getIcon is overridden anyway.
      super(uuid, name, true);

      // iterate over the keys
      Map<UUID, Compound> map = new HashMap<UUID, Compound>();
      if (keys != null)
      {
         for (Compound key: keys)
         {
            // members are stored with the serial 1337
            if (key.getSerial() != 1337)
               key = new Compound(key.getUuid(), 1337L, key.getName());

            // Members are keyed by UUID. When the input holds duplicate UUIDs, the last one
            // iterated wins.
            map.put(key.getUuid(), key);
         }
      }

      // convert to immutable map
      _members = ImmutableMap.copyOf(map);
   }

   /**
    * Copy constructor which copies the members of the specified instance.
    * 
    * @param original instance to copy.
    * @param newName for the copy.
    */
   public ListCompoundSet(ListCompoundSet original, String newName)
   {
      // The copy keeps the original UUID, so it differs from the original only by name. It is
      // equal to it only if the new name is the same.
      this(original.getUuid(), newName, Sets.newHashSet(original._members.values()));
   }

   @Override
   public boolean matches(Compound key)
   {
      boolean result = false;
      if (key != null)
      {
         UUID uuid = key.getUuid();
         // Matching goes by UUID alone, so a compound with any serial or name matches if its UUID
         // is a member.
         result = _members.containsKey(uuid);
      }

      return result;
   }

   @Override
   public Image getIcon(boolean large)
   {
      return large ? largeIcon : smallIcon;
   }
   
   /**
    * @return the {@link bratenia.ccma.compound.Compound}s in this compound set.
    */
   @Override
   public Set<Compound> getMembers()
   {
      // A fresh mutable copy is returned each time, so callers can change it without affecting
      // this set.
      return Sets.newHashSet(_members.values());
   }

   @Override
   public boolean equals(Object object)
   {
      boolean result = false;
      if (this == object)
         result = true;
      else if (object instanceof ListCompoundSet)
      {
         ListCompoundSet that = (ListCompoundSet)object;
         result = super.equals(that)
         && (this._members.size() == that._members.size())
         &&  this._members.equals(that._members);
      }

      return result;
   }

   @Override
   public int hashCode()
   {
      return super.hashCode()
      + _members.hashCode();
   }

   private final ImmutableMap<UUID, Compound> _members;
   
   /**
    * Subclass'ed icons.
    */
   private final static Image smallIcon = ImageUtils.loadImage("/graphics/icons/common/cslist/16x16/list.compoundset.png");
   private final static Image largeIcon = ImageUtils.loadImage("/graphics/icons/common/cslist/24x24/list.compoundset.png");
   
   /**
    * Subclass which implements a sorted set of keys w/ a
    * Comparator based on UUIDs.
    */
   public static class SortedKeySet extends TreeSet<Compound>
   {
      /**
       * A representation of a nil UUID.
       */
      private final static UUID NIL_UUID = new UUID(0, 0);
      
      /**
       * For Compound comparisons.
       */
      private static class UuidComparator implements Comparator<Compound>
      {
         @Override
         public int compare(Compound key1, Compound key2)
         {
            // A null key sorts as the all-zero UUID, which lets the comparator order nulls without
            // throwing.
            UUID uuid1 = (key1 == null) ? NIL_UUID : key1.getUuid();
            UUID uuid2 = (key2 == null) ? NIL_UUID : key2.getUuid();
            return uuid1.compareTo(uuid2);
         }
      }
      
      /**
       * Constructs the instance using the specified list of keys.
       * 
       * @param keys to insert into the set.
       */
      public SortedKeySet(Collection<Compound> keys)
      {
         super(new UuidComparator());
         // The comparator uses only the UUID, so keys sharing a UUID collapse to the first one
         // added.
         addAll(keys);
      }
   }
}
