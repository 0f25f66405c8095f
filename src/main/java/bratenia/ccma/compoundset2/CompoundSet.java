package bratenia.ccma.compoundset2;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.SetLibrary;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.search.rule.FilterRule;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Represents a compound set.
 * 
 */

public abstract class CompoundSet
{
   /**
    * Constructs and returns a new instance with given UUID, type and name.
    * 
    * @param uuid the compound set's UUID.
    * @param name the compound set's name.
    * @param negated indicates whether the set is the negated version or not.
    * @throws IllegalArgumentException if the name or the UUID is null.
    */
   protected CompoundSet(UUID uuid, String name, boolean negated)
   {
      if ((name == null) || (uuid == null))
         throw new IllegalArgumentException("received null params!");
      // Names are cut to at most 1000 characters and interned. A longer name is therefore stored,
      // and compared in equals, in its shortened form.
      _name = StringUtils2.truncate(name, 1000, false).intern();
      _uuid = uuid;
      _negated = negated;
   }

   /**
    * A hard-coded compound set that matches everything.
    */
   public static final CompoundSet ALL = new SmartCompoundSet(
      UUID.fromString("85844300-6851-4c00-8e6c-f0e81f047a91"), CommonMessages.compoundSetAllSetName$,
      false, Double.NEGATIVE_INFINITY, false, (FilterRule[])null);
   
   /**
    * @return the implementer's icon.
    */
   public Image getIcon(boolean large)
   {
      if (large)
         return !_negated ? largeIcon : largePlaceholder;

      return !_negated ? smallIcon : smallPlaceholder;
   }
   
   /**
    * The default implementation returns {@code null}.
    * 
    * @return a new String containing a human-readable description of the implementing class.
    */
   public String getDescription()
   {
      return null;
   }
   
   /**
    * @return the set of members.
    * <p>
    * Subclasses of {@code CompoundSet} may override the
    * implementation. The default implementation returns an empty set.
    */
   public Set<Compound> getMembers()
   {
      return Collections.emptySet();
   }
   
   /**
    * Adds the contents of <code>sourceCS</code> into <code>destinationKeys</code>
    * but only if the contents of <code>destinationKeys</code> does not already contain
    * the Compound with the UUID as contained in <code>sourceCS</code>.
    * <p>
    * Note: this method <b>requires</b> the FX thread.
    */
   public static void mergeInto(Set<Compound> destinationKeys, CompoundSet sourceCS)
   {
      // This fails when called off the FX thread, because getMembers of some sets may rely on
      // FX-bound state.
      FxThread.assertThread(true);
      
      // Matching is by UUID and not by Compound equality, so a source member with a different
      // serial or name never replaces an entry already in the destination.
      Set<UUID> existingUUIDs = new HashSet<UUID>();
      // grab the uuids from 'destinationKeys'
      for (Compound key: destinationKeys)
         existingUUIDs.add(key.getUuid());
      
      // at this point, we want to keep the 'winning' entry from
      // 'destinationKeys' if the uuid is already present in that set
      for (Compound key: sourceCS.getMembers())
         if (existingUUIDs.contains(key.getUuid()) == false)
            destinationKeys.add(key);
   }
   
   /**
    * @return {@code true} if the implementing instance allows the specified compound;
    * otherwise, {@code false}.
    */
   public abstract boolean matches(Compound key);
      
   /**
    * @return a String representation of the compound set.
    */
   @Override
   public String toString()
   {
      return "[CompoundSet" + ":" + getName() + "]";
   }

   /**
    * @return the compound set's name.
    */
   public final String getName()
   {
      return _name;
   }
   
   /**
    * @return the compound set's uuid.
    */
   public final UUID getUuid()
   {
      return _uuid;
   }
   
   /**
    * @return {@code true} if the instance is a negated version of the compound set.
    */
   public final boolean isNegated()
   {
      return _negated;
   }   

   @Override
   public boolean equals(Object object)
   {
      boolean result = false;
      // Comparing by name as well as UUID means a renamed copy with the same UUID is not equal to
      // the original.
      if (this == object)
         result = true;
      else if (object instanceof CompoundSet)
      {
         CompoundSet that = (CompoundSet)object;
         result = (this._name.equals(that._name))
             && (this._uuid.equals(that._uuid))
             && (this._negated == that._negated);
      }
         
      return result;
   }

   @Override
   public int hashCode()
   {
      // Negation shifts the hash by plus or minus 1337, so a set and its negated twin usually land
      // in different buckets.
      return _uuid.hashCode() + _name.hashCode() + (_negated ? 1337 : -1337);
   }
   
   /**
    * @return the default {@link bratenia.ccma.device.ItemLibrary} to use if a unit test has not
    * specified which one should be used. By default, this is the one from
    * {@link LibraryDatabase}. Note that this factory is for
    * compounds! 
    */
   static ItemLibrary getFactory()
   {
      // A null test factory means the library database is used. Setting the field lets tests run
      // without a database.
      return (_defaultFactory == null) ? LibraryDatabase.getCompounds() : _defaultFactory;
   }
   
   /**
    * @return the default {@link bratenia.ccma.device.SetLibrary} to use if a unit test has not
    * specified which one should be used. By default, this is the one from
    * {@link LibraryDatabase}.
    */
   static SetLibrary getStore()
   {
      return (_defaultStore == null) ? LibraryDatabase.getCompoundSets() : _defaultStore;
   }

   /**
    * @return the {@link MetaCompound} whose ID is given. Note: when test meta compounds are set,
    * returns {@link MetaCompound#UNKNOWN} if none of them has the ID.
    */
   public static MetaCompound findById(long ID)
   {
      MetaCompound result = null;
      // When test meta compounds are present, an unknown ID yields UNKNOWN rather than null. This
      // keeps the assertion below true in tests.
      if (_globalSets != null)
      {
         MetaCompound foundComp = null;
         
         for (MetaCompound mc: _globalSets)
         {
            if (mc.getId() == ID)
            {
               foundComp = mc;
               break;
            }
         }
         if (foundComp == null)
            result = MetaCompound.UNKNOWN;
         else
            result = foundComp;
      }
      else
         result = MetaCompoundManager.getById(ID);
      
      assert result != null;
      return result;
  }

   /**
    * The default factory for compounds. For unit testing!
    */
   private static ItemLibrary _defaultFactory = null;
   
   /**
    * The default store for compound sets. For unit testing!
    */
   private static SetLibrary _defaultStore = null;

   /**
    * Set where all the test meta compounds will be placed so we don't waste
    * cycles hitting the database in these tests.
    */
   private static Set<MetaCompound> _globalSets = null;

   /**
    * Icons; the placeholders are blank images of the same size.
    */
   private final static Image smallIcon = ImageUtils.loadImage("/graphics/icons/common/cslist/16x16/special.compoundset.png");
   private final static Image largeIcon = ImageUtils.loadImage("/graphics/icons/common/cslist/24x24/special.compoundset.png");
   /**
    * The placeholders are sized from the loaded icons, so they must be declared after smallIcon
    * and largeIcon; otherwise class initialisation would read null images.
    */
   private final static Image smallPlaceholder = new WritableImage((int)smallIcon.getWidth(), (int)smallIcon.getHeight());
   private final static Image largePlaceholder = new WritableImage((int)largeIcon.getWidth(), (int)largeIcon.getHeight());
   
   private final String _name;
   private final UUID _uuid;
   private final boolean _negated;
}
