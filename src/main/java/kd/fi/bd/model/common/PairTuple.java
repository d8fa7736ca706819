/*
 * Key-value pair whose two fields are set once in the constructor and never reassigned; null is
 * accepted for either.
 */
package kd.fi.bd.model.common;

/**
 * 键值对
 */
public class PairTuple<K, V> {

    private final K key;

    private final V value;

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
