/*
 * Holds a read-only set of named numeric parameters that the model's expressions are evaluated
 * against. The parameters are built either from defaults or from a Spectrum. Both constructors put
 * the same thirteen keys into a sorted map and wrap it as unmodifiable. The keys si and dssh
 * repeat ppsi, sw and dssw repeat ppsw, and true and false hold the constants 1.0 and 0.0. The raw
 * Map interface delegates to that map, so reads work while put, putAll, clear and remove all throw
 * UnsupportedOperationException.
 */
package bratenia.ccma.compound;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.experiment.PhValue;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public final class ModelParams implements Map {
   /**
    * The assert at the end of each constructor checks that the built map has exactly these keys. A
    * new parameter therefore needs a put in both constructors and an entry here.
    */
   public static final Set<String> KNOWN_KEYS =
           ImmutableSet.of("ph", "ppsw", "ppsi", "pphz", "ppppm", "true", "false", "phdelta", "minxform", "dssh",
                   "dssw", "sw", "si");
   /**
    * Sorted by key, so iteration, entrySet and hashCode follow key order regardless of the order
    * of the puts.
    */
   private final SortedMap<String, Number> backing;

   public ModelParams() {
      SortedMap<String, Number> pars = Maps.newTreeMap();
      pars.put("ph", PhValue.DEFAULT.getValue());
      pars.put("ppsw", 10.0);
      pars.put("ppsi", 20.0);
      pars.put("pphz", 1.0);
      pars.put("ppppm", 600.0);
      pars.put("true", 1.0);
      pars.put("false", 0.0);
      pars.put("phdelta", 0.5);
      pars.put("minxform", Ranges.XFORM_HALFWINDOW_MIN);
      // These aliases read entries that were already put, so they must come after the ppsi and
      // ppsw puts. With defaults, si and dssh become 20.0 and sw and dssw become 10.0.
      pars.put("si", pars.get("ppsi"));
      pars.put("sw", pars.get("ppsw"));
      pars.put("dssh", pars.get("ppsi"));
      pars.put("dssw", pars.get("ppsw"));
      this.backing = Collections.unmodifiableSortedMap(pars);

      assert this.backing.keySet().equals(KNOWN_KEYS);
   }

   public ModelParams(Spectrum source) {
      // A null spectrum fails here with NullPointerException; PageModel.setParams passes null only
      // to the no-argument constructor.
      Preconditions.checkNotNull(source);
      SortedMap<String, Number> spars = Maps.newTreeMap();
      spars.put("ph", source.getPh().getValue());
      spars.put("ppsw", source.getPpsw());
      spars.put("ppsi", source.getPpsi());
      spars.put("pphz", source.getPphz());
      spars.put("ppppm", source.getPpppm());
      spars.put("true", 1.0);
      spars.put("false", 0.0);
      spars.put("phdelta", source.getPhDelta());
      spars.put("minxform", source.getMinXform());
      spars.put("si", spars.get("ppsi"));
      spars.put("sw", spars.get("ppsw"));
      spars.put("dssh", spars.get("ppsi"));
      spars.put("dssw", spars.get("ppsw"));
      this.backing = Collections.unmodifiableSortedMap(spars);

      assert this.backing.keySet().equals(KNOWN_KEYS);
   }

   public int size() {
      return this.backing.size();
   }

   public boolean isEmpty() {
      return this.backing.isEmpty();
   }

   public boolean containsKey(Object key) {
      return this.backing.containsKey(key);
   }

   public boolean containsValue(Object value) {
      return this.backing.containsValue(value);
   }

   public Number lookup(Object key) {
      return this.backing.get(key);
   }

   /**
    * The backing map is unmodifiable, so this throws UnsupportedOperationException instead of
    * storing.
    */
   public Number store(String key, Number value) {
      return this.backing.put(key, value);
   }

   public Set<String> keySet() {
      return this.backing.keySet();
   }

   public Number rejectRemove(Object key) {
      throw new UnsupportedOperationException();
   }

   public Collection<Number> values() {
      return this.backing.values();
   }

   public Set<Entry<String, Number>> entrySet() {
      return this.backing.entrySet();
   }

   public void putAll(Map m) {
      this.backing.putAll(m);
   }

   public void clear() {
      this.backing.clear();
   }

   /**
    * Compares entries only, so two instances built from spectra with equal values are equal.
    * PageModel.setParams relies on this to skip invalidating its caches.
    */
   public boolean equals(Object obj) {
      boolean eq = false;
      if (obj instanceof ModelParams) {
         eq = this.backing.equals(((ModelParams) obj).backing);
      }

      return eq;
   }

   public int hashCode() {
      return this.backing.hashCode();
   }

   public Object remove(Object key) {
      return rejectRemove(key);
   }

   public Object put(Object key, Object value) {
      return store((String) key, (Number) value);
   }

   public Object get(Object key) {
      return lookup(key);
   }
}
