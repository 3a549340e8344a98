package com.zenlerex.baselibrary.database;

import android.content.Context;

/**
 * The app's key-value store.
 */
public class NoSQL {

    private static DBImpl db;

    /**
     * Opens the store on the book of that name.
     */
    public static void init(Context context, String name) {
        db = new PaperDBImpl(context, name);
    }
}
