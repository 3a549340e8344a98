/*
 * Callbacks an observer implements to hear of added, removed or updated data.
 */
package com.zenlerex.baselibrary.database;

public interface DataObserver<T> {
    void onDataAdded(T data);
    void onDataRemoved(T data);
    void onDataUpdated(T data);
}
