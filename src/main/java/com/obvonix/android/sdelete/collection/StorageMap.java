/*
 * A LinkedHashMap whose keyList copies the keys in insertion order, so MainActivity can index
 * volumes by list position.
 */
package com.obvonix.android.sdelete.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Storage label to path, kept in the order the volumes were added.
 */
public class StorageMap<K, V> extends LinkedHashMap<K, V> {

    public List<K> keyList() {
        return new ArrayList<>(keySet());
    }
}
