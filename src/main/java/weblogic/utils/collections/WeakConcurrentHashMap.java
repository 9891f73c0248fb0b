package weblogic.utils.collections;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map that several threads may use at once and that holds its keys
 * weakly.  Values are held softly, so that a value referring to its own key
 * does not keep the key alive.
 */
public class WeakConcurrentHashMap {
  private final Map map = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Returns the value for the key, or null.
   */
  public Object get(Object key) {
    Reference ref = (Reference) map.get(key);
    return ref == null ? null : ref.get();
  }

  /**
   * Maps the key to the value and returns the previous value, or null.
   */
  public Object put(Object key, Object value) {
    Reference ref = (Reference) map.put(key, new SoftReference(value));
    return ref == null ? null : ref.get();
  }
}
