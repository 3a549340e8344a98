/*
 * Declares a string-keyed store with typed reads, optional defaults, key listing and whole-store
 * clearing.
 */
package com.zenlerex.baselibrary.database;

import java.util.List;

public interface DBImpl {
    <T> void set(String key, T value);

    <T> T get(String key);

    <T> T get(String key, T defaultValue);

    void remove(String key);

    void clear();

    List<String> allKeys();

    boolean contains(String key);
}
