/*
 * Mutable generic pair that stands for one JSON property: Key becomes the name and Value the
 * value.
 */
package com.c3d.androidjavaplugin;

public class KeyValuePair<K, V> {
    public K Key;
    public V Value;

    public KeyValuePair(K key, V value) {
        Key = key;
        Value = value;
    }
}
