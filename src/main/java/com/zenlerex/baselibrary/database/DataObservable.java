/*
 * Declares the subject side of an observer pattern: registering observers and announcing added,
 * removed or updated objects.
 */
package com.zenlerex.baselibrary.database;

public interface DataObservable<T> {
    void register(DataObserver<T> obs);

    void unregister(DataObserver<T> obs);

    void notifyDataAdded(T object);

    void notifyDataRemove(T object);

    void notifyDataUpdated(T object);
}
