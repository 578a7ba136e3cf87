package com.lanvino.common.uiframework.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that can be looked up from either side. Each pair is stored once and reached through its
 * first item ({@link #get}) or its second item ({@link #getByValue}).
 */
public class BiMap<K, V> {

    /** one stored pair */
    public static class Entry<K, V> {
        public final K mItem1;
        public final V mItem2;

        Entry(K item1, V item2) {
            mItem1 = item1;
            mItem2 = item2;
        }
    }

    private final Map<K, Entry<K, V>> mByKey = new HashMap<K, Entry<K, V>>();
    private final Map<V, Entry<K, V>> mByValue = new HashMap<V, Entry<K, V>>();

    /** Stores the pair, replacing any pair that held the same key or the same value. */
    public void put(K key, V value) {
        Entry<K, V> old = mByKey.remove(key);
        if (old != null) {
            mByValue.remove(old.mItem2);
        }
        old = mByValue.remove(value);
        if (old != null) {
            mByKey.remove(old.mItem1);
        }
        Entry<K, V> entry = new Entry<K, V>(key, value);
        mByKey.put(key, entry);
        mByValue.put(value, entry);
    }

    /** the pair whose first item is key, or null */
    public Entry<K, V> get(K key) {
        return mByKey.get(key);
    }

    /** the pair whose second item is value, or null */
    public Entry<K, V> getByValue(V value) {
        return mByValue.get(value);
    }

    public boolean contains(K key) {
        return mByKey.containsKey(key);
    }

    public int size() {
        return mByKey.size();
    }
}
