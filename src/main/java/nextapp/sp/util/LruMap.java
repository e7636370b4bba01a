/*
 * Bounds a HashMap to maxSize entries by keeping its keys in a list, oldest first. put and
 * getAndTouch move a key to the end of that list; after a put, evictExcess removes keys from the
 * front until the map is back at maxSize. Plain get does not change the order.
 */
package nextapp.sp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map with a maximum number of entries, evicting the least recently
 * used entries as needed.
 */
public class LruMap<K, V> implements Map<K, V> {

    private final Map<K, V> map;
    private final int maxSize;
    /**
     * Oldest key sits at index 0; remove(Object) scans the list, so each put or touch costs time
     * linear in its length.
     */
    private final List<K> recentKeys;

    public LruMap(final int maxSize) {
        this.recentKeys = new ArrayList<K>();
        this.map = new HashMap<K, V>();
        this.maxSize = maxSize;
    }

    /**
     * Example: with maxSize 2, putting a, b, c leaves recentKeys [a, b, c] and size 3, so one pass
     * evicts a. The loop also stops once the list is empty.
     */
    private void evictExcess() {
        int evict = map.size() - maxSize;
        while (evict > 0 && recentKeys.size() > 0) {
            K key = recentKeys.remove(0);
            map.remove(key);
            evict--;
        }
    }

    public V getAndTouch(K key) {
        recentKeys.remove(key);
        recentKeys.add(key);
        return map.get(key);
    }

    @Override
    public void clear() {
        map.clear();
        recentKeys.clear();
    }

    @Override
    public boolean containsKey(Object arg0) {
        return map.containsKey(arg0);
    }

    @Override
    public boolean containsValue(Object arg0) {
        return map.containsValue(arg0);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public V get(Object arg0) {
        return map.get(arg0);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public V put(K key, V object) {
        recentKeys.remove(key);
        recentKeys.add(key);
        V p = map.put(key, object);
        evictExcess();
        return p;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> arg0) {
        map.putAll(arg0);
        evictExcess();
    }

    @Override
    public V remove(Object arg0) {
        // Drops the key from both structures so a later eviction pass does not count it by
        // position.
        V v = map.remove(arg0);
        recentKeys.remove(arg0);
        return v;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }
}
