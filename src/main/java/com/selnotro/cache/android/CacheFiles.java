/*
 * Defines the cache_content table that maps a request (URL, post and extra hashes, locale) to a
 * file on disk, with its handle mode, expiry, and update and access times. createTable builds the
 * schema when the database is first made. filterValues cleans incoming ContentValues before the
 * provider inserts or updates a row: it keeps only known columns and stamps both times with the
 * current clock. Locales are stored only as names the platform reports as available, and fall back
 * to English otherwise.
 */
package com.selnotro.cache.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

/**
 * TABLE Column
 */
public class CacheFiles implements BaseColumns {
    private static final String LOG_TAG = "Cache.CacheFiles";

    public static final String CONTENT_NAME = "cache_content";
    /**
     * The table name equals the Uri path segment CONTENT_NAME; the provider's matcher uses
     * CONTENT_NAME, and SQL uses this name.
     */
    static final String TABLE_NAME = "cache_content";

    public static final String URL = "URL";
    public static final String FILE_PATH = "file_path";

    public static final String UPDATE_TIME = "update_time";

    public static final String HANDLE_MODE = "handle_mode";
    public static final String EXPIRES = "expires";

    public static final String LOCALE = "locale";

    /**
     * Last visit time
     */
    public static final String ACCESS_TIME = "access_time";

    /**
     * Hash code of Post content.
     */
    public static final String POST_HASH = "post_hash";

    /**
     * Hash code of UserExtra data content.
     */
    public static final String EXTRA_HASH = "extra_hash";


    // Content Uri instance.
    private static Uri sContentUri = null;

    /**
     * Built once from the provider's authority and then reused; the first call throws if the
     * provider is not declared in the manifest.
     */
    public static Uri getContentUri(Context c) {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(CacheProvider.getContentUri(c), CONTENT_NAME);
        }
        return sContentUri;
    }

    /**
     * Names of all available locales
     */
    private static final HashSet<String> sLocalSet = new HashSet<String>();

    static {
        // Filled once at class load, so getValidLocale is a set lookup against Locale.toString()
        // forms such as en_US.
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            sLocalSet.add(locale.toString());
        }
    }


    /**
     * SYSTEM METHODS---------
     */

    static final void createTable(Context context, SQLiteDatabase db) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buffer.append(URL).append(" TEXT NOT NULL, ");

        buffer.append(POST_HASH).append(" INTEGER NOT NULL DEFAULT 0, ");
        buffer.append(EXTRA_HASH).append(" INTEGER NOT NULL DEFAULT 0, ");
        buffer.append(LOCALE).append(" TEXT NOT NULL, ");

        buffer.append(FILE_PATH).append(" TEXT NOT NULL, ");

        // Default 1 matches CacheParams.MODE_DEFAULT, the expired-first flag.
        buffer.append(HANDLE_MODE).append(" INTEGER NOT NULL DEFAULT 1, ");

        buffer.append(EXPIRES).append(" LONG NOT NULL, ");
        buffer.append(UPDATE_TIME).append(" LONG NOT NULL, ");
        buffer.append(ACCESS_TIME).append(" LONG NOT NULL");
        SQLUtility.createTable(db, TABLE_NAME, buffer.toString());
    }

    /**
     * With ignoreFile false (insert), the row is rejected by returning null unless FILE_PATH names
     * an existing file; a null path makes the File constructor throw, and that exception is
     * rethrown. With ignoreFile true (update), a missing or bad path just leaves FILE_PATH out, so
     * other columns can still be changed.
     */
    static final ContentValues filterValues(ContentValues values, boolean ignoreFile) {

        // Get every value.
        String url = values.getAsString(URL);
        Integer post_hash = values.getAsInteger(POST_HASH);
        Integer extra_hash = values.getAsInteger(EXTRA_HASH);

        String locale = values.getAsString(LOCALE);

        String filePath = values.getAsString(FILE_PATH);

        Integer handleMode = values.getAsInteger(HANDLE_MODE);

        Long expire = values.getAsLong(EXPIRES);

        // Output for FILE_PATH
        ContentValues out = null;
        try {
            if (new File(filePath).exists()) {
                out = new ContentValues();
                out.put(FILE_PATH, filePath);
            }
        } catch (RuntimeException e) {
            if (ignoreFile) {
                out = null;
            } else {
                Log.e(LOG_TAG, "Cached File path meet some error. path=\"" + filePath + "\".", e);
                throw e;
            }
        }
        if (out == null) {
            if (ignoreFile) {
                out = new ContentValues();
            } else {
                return null;
            }
        }
        // Without FILE_PATH
        if (url != null) {
            out.put(URL, url);
        }

        if (post_hash != null) {
            out.put(POST_HASH, post_hash);
        }
        if (extra_hash != null) {
            out.put(EXTRA_HASH, extra_hash);
        }
        if (locale != null) {
            out.put(LOCALE, getValidLocale(locale));
        }

        if (expire != null) {
            out.put(EXPIRES, expire);
        }
        if (handleMode != null) {
            out.put(HANDLE_MODE, handleMode);
        }
        // Both timestamps are set on every call, even when the caller supplied neither.
        out.put(UPDATE_TIME, System.currentTimeMillis());

        out.put(ACCESS_TIME, System.currentTimeMillis());

        return out;
    }

    public static final String getValidLocale(Locale locale) {
        return getValidLocale(locale == null ? null : locale.toString());
    }

    /**
     * A null or unknown name such as "xx_YY" is replaced by "en", so filterValues only stores
     * locale names the platform lists.
     */
    static final String getValidLocale(String locale) {
        String out = null;
        if (sLocalSet.contains(locale)) {
            out = locale;
        } else {
            out = Locale.ENGLISH.toString();
        }
        return out;
    }
}
