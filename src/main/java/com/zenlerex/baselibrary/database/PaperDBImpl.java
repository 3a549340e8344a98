/*
 * Implements the DBImpl key-value contract on a Paper book. The constructor sets up Paper and
 * opens the named book, and every method then hands its work straight to that book.
 */
package com.zenlerex.baselibrary.database;

import android.content.Context;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.List;

public class PaperDBImpl implements DBImpl {
    private Book book;

    public PaperDBImpl(Context context, String bookName) {
        // Paper is set up with the context before the book is opened, because every later call
        // goes through that book.
        Paper.init(context);
        book = Paper.book(bookName);
    }

    @Override
    public <T> void set(String key, T value) {
        book.write(key, value);
    }

    @Override
    public <T> T get(String key) {
        return book.read(key);
    }

    @Override
    public <T> T get(String key, T defaultValue) {
        return book.read(key, defaultValue);
    }

    @Override
    public void remove(String key) {
        book.delete(key);
    }

    @Override
    public void clear() {
        // Destroys the whole book, so clear wipes every key, not just their values.
        book.destroy();
    }

    @Override
    public List<String> allKeys() {
        return book.getAllKeys();
    }

    @Override
    public boolean contains(String key) {
        return book.exist(key);
    }

}
