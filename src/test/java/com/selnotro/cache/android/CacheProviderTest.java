/*
 * Exercises the cache content provider through a Robolectric ContentResolver, checking that rows
 * and the files they point to stay in step. Each test builds rows with row(), backs them with temp
 * files from newFile(), and reads the row count back through count() with a full-table query. The
 * tests cover refusing a row whose file is missing, replacing a row's file on update, deleting
 * rows and files together, a query not notifying its own cursor's observers, and rejecting an
 * unknown path.
 */
package com.selnotro.cache.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CacheProviderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    private final Uri mUri = CacheFiles.getContentUri(mContext);

    private ContentValues row(String url, File file) {
        ContentValues values = new ContentValues();
        values.put(CacheFiles.URL, url);
        values.put(CacheFiles.LOCALE, "en");
        values.put(CacheFiles.FILE_PATH, file.getAbsolutePath());
        // Every row gets the same locale and a zero expiry, so only the URL and file path differ
        // between rows.
        values.put(CacheFiles.EXPIRES, 0L);
        return values;
    }

    private File newFile() throws IOException {
        // The file is created on disk in the app cache directory before any insert, and a null
        // suffix gives the default ".tmp" suffix.
        return File.createTempFile("row", null, mContext.getCacheDir());
    }

    private int count() {
        // A null projection and null selection return every row, and try-with-resources closes the
        // cursor before the count is used.
        try (Cursor c = mResolver.query(mUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertOfMissingFileIsRefused() {
        // The path names a file that is never created, so insert is expected to return null and
        // leave the table empty.
        assertNull(mResolver.insert(mUri, row("http://a/", new File(mContext.getCacheDir(), "none"))));
        assertEquals(0, count());
    }

    @Test
    public void updateWithNewFileDeletesOldFile() throws IOException {
        File oldFile = newFile();
        File newFile = newFile();
        assertNotNull(mResolver.insert(mUri, row("http://a/", oldFile)));

        // The selection matches the single row by URL, so exactly one row should change, and its
        // old file should be gone from disk.
        assertEquals(1, mResolver.update(mUri, row("http://a/", newFile), CacheFiles.URL + "=?", new String[]{"http://a/"}));
        assertFalse(oldFile.exists());
        assertTrue(newFile.exists());
        try (Cursor c = mResolver.query(mUri, new String[]{CacheFiles.FILE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(newFile.getAbsolutePath(), c.getString(0));
        }
    }

    @Test
    public void queryDoesNotNotifyTheObserversOfItsCursors() throws IOException {
        mResolver.insert(mUri, row("http://a/", newFile()));
        // A one-element array lets the anonymous observer set a flag while the local reference
        // stays effectively final.
        boolean[] changed = {false};
        try (Cursor c = mResolver.query(mUri, null, null, null, null)) {
            // With a null Handler, onChange runs on the notifying thread, so any notification
            // would already have set the flag by the check below.
            c.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            // What an observer does on a change: query again.
            assertEquals(1, count());
        }
        assertFalse(changed[0]);
    }

    @Test
    public void deleteRemovesRowsAndFiles() throws IOException {
        File first = newFile();
        File second = newFile();
        mResolver.insert(mUri, row("http://a/", first));
        mResolver.insert(mUri, row("http://b/", second));

        // A null selection deletes every row, so the expected count is the two inserts above.
        assertEquals(2, mResolver.delete(mUri, null, null));
        assertEquals(0, count());
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriThrows() {
        // A path appended to the content URI is expected to match no route and make the query
        // throw.
        mResolver.query(Uri.withAppendedPath(CacheProvider.getContentUri(mContext), "other"), null, null, null, null);
    }
}
