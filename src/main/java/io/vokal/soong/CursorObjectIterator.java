/*
 * Lets an Android Cursor be walked with a for-each loop, each row turned into a T by the given
 * Soong's fromCursor; the object is its own Iterator, so it iterates only once.
 */
package io.vokal.soong;

import android.database.Cursor;

import java.io.Closeable;
import java.util.Iterator;

public class CursorObjectIterator<T> implements Iterable<T>, Iterator<T>, Closeable {
    Soong mDB;
    Cursor mCursor;
    Class<T> mClazz;

    public CursorObjectIterator(Soong db, Cursor cursor, Class<T> clazz) {
        mDB = db;
        mCursor = cursor;
        mClazz = clazz;
    }

    public void close() {
        try {
            mCursor.close();
        } catch (Exception ignored) {}
    }

    /**
     * A fresh cursor sits at position -1, so with 3 rows this is true at -1, 0 and 1, then false
     * at 2.
     */
    public boolean hasNext() {
        return mCursor != null && !mCursor.isClosed() &&  mCursor.getPosition() + 1 < mCursor.getCount();
    }

    public T next() {
        mCursor.moveToNext();
        return mDB.fromCursor(mCursor, mClazz);
    }

    public void remove() {
        throw new UnsupportedOperationException("Cannot delete from a Soong CursorObjectIterator");
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
