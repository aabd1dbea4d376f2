/*
 * Serves the cache_content table through a single content Uri, backed by a SQLite database that is
 * dropped and rebuilt when its version does not match. The authority is learned in attachInfo, or
 * from the package's provider list when another class asks for the Uri first. Queries stamp
 * ACCESS_TIME on the rows they return. Inserts and updates pass values through
 * CacheFiles.filterValues, and updates and deletes also remove from disk the cached files of rows
 * they replace or drop. Each successful change notifies observers of the content Uri.
 */
package com.selnotro.cache.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public final class CacheProvider extends ContentProvider {
    private static final String LOG_TAG = "Cache.CacheProvider";

    /**
     * * Database details * *
     */
    private static final String DATABASE_NAME = "cache.db";
    /**
     * Raising this without adding a matching step in onUpgrade makes the upgrade drop and recreate
     * the table.
     */
    private static final int DATABASE_VERSION = 1;

    private String mAuthority;
    private SQLiteOpenHelper mOpenHelper;
    private UriMatcher mURIMatcher;


    /**
     * URI Support
     */
    private static final int BASE = 0;
    /**
     * This is the only match code; any other Uri makes each Uri-taking method throw
     * IllegalArgumentException.
     */
    private static final int CACHE = BASE + 0;


    private static Uri sContentUri;

    static Uri getContentUri(Context c) {
        if (sContentUri == null) {
            ProviderInfo info = null;
            ProviderInfo infos[] = null;
            try {
                infos = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "Failed get Package info.", e);
            }

            if (infos != null) {
                String clsName = CacheProvider.class.getName();
                for (int index = 0; index < infos.length; index++) {
                    if (clsName.equals(infos[index].name)) {
                        info = infos[index];
                        break;
                    }
                }
            }

            if (info == null) {
                throw new IllegalArgumentException("Not found the definition for this Provider in AndroidManifest.xml.");
            }

            sContentUri = Uri.parse("content://" + info.authority);
        }
        return sContentUri;
    }

    /**
     * The authority is saved before super.attachInfo, which calls onCreate, so the matcher built
     * there already has it. The static Uri is also filled, so getContentUri needs no package
     * lookup.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Save info's Authority.
        if (mAuthority == null) {
            mAuthority = info.authority;
            sContentUri = Uri.parse("content://" + mAuthority);
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        if (mURIMatcher == null) {
            mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mURIMatcher.addURI(this.mAuthority, CacheFiles.CONTENT_NAME, CACHE);
        }

        // The helper opens the database lazily, so schema creation or upgrade runs on the first
        // getWritableDatabase call, not here.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        int code = mURIMatcher.match(uri);
        String out = null;
        switch (code) {
            case CACHE:
                // For example, authority a.b gives vnd.android.cursor.dir/a.b.
                out = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + this.mAuthority;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = mURIMatcher.match(uri);

        Cursor out = null;
        switch (code) {
            case CACHE:
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(CacheFiles.TABLE_NAME);

                // A writable handle is needed because the query also updates the matched rows.
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                out = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                out.setNotificationUri(getContext().getContentResolver(), uri);

                // Access data: only ACCESS_TIME changes, and no change is notified, since the
                // cursor's observers would query again.
                if (out != null && out.getCount() >= 1) {
                    long now = System.currentTimeMillis();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(CacheFiles.ACCESS_TIME, now);
                    // Uses the same selection as the query, so the touched rows are those just
                    // read; for example, a URL match returning two rows sets both ACCESS_TIME
                    // values to now.
                    db.update(CacheFiles.TABLE_NAME, contentValues, selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int code = mURIMatcher.match(uri);

        Uri out = null;
        switch (code) {
            case CACHE:
                // Passing false makes filterValues return null when the file does not exist, so
                // this path only adds a row for an existing file.
                ContentValues filteredValues = CacheFiles.filterValues(values, false);
                if (filteredValues == null) {
                    Log.e(LOG_TAG, "Values is not valid. Can't be insert to DB.");
                } else {
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                    long rowID = db.insert(CacheFiles.TABLE_NAME, null, filteredValues);
                    // SQLiteDatabase.insert returns -1 on failure, so only a real row id yields a
                    // Uri and a notification.
                    if (rowID > 0) {
                        out = ContentUris.withAppendedId(uri, rowID);
                        getContext().getContentResolver().notifyChange(out, null);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return out;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int code = mURIMatcher.match(uri);

        int out = 0;
        switch (code) {
            case CACHE:
                // Computed up front with ignoreFile true; if FILE_PATH names no file, this is not
                // used, because doModify stays false and nothing changes.
                ContentValues modifyValues = CacheFiles.filterValues(values, true);
                String filePath = values.getAsString(CacheFiles.FILE_PATH);
                String[] oldFilePaths = null;
                boolean doModify = false;
                // There are three cases: no FILE_PATH updates directly; an existing file first
                // records the old paths; a missing file skips the update and returns 0.
                if (filePath != null) {
                    boolean pathExist = false;
                    try {
                        pathExist = new File(filePath).exists();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "File path error or file not exist.", t);
                    }
                    if (pathExist) {
                        // Remember the files of the rows about to be replaced
                        Cursor c = query(uri, null, selection, selectionArgs, null);
                        if (c != null) {
                            int fidx = c.getColumnIndex(CacheFiles.FILE_PATH);
                            oldFilePaths = new String[c.getCount()];
                            int index = 0;
                            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                                oldFilePaths[index++] = c.getString(fidx);
                            }
                            c.close();
                        }
                        doModify = true;
                    }
                } else {
                    doModify = true;
                }
                if (doModify) {
                    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                    out = db.update(CacheFiles.TABLE_NAME, modifyValues, selection, selectionArgs);
                    // Old files are deleted only after the rows point at the new path, and a file
                    // still used as the new path is kept; for example, rows at a and b updated to
                    // b delete only a.
                    if (oldFilePaths != null && filePath != null) {
                        for (int index = 0; index < oldFilePaths.length; index++) {
                            try {
                                if (!filePath.equals(oldFilePaths[index])) {
                                    new File(oldFilePaths[index]).delete();
                                }
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Meet some error when delete expired file.", e);
                            }
                        }
                    }
                }
                if (out > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return out;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = mURIMatcher.match(uri);

        int out = 0;
        switch (code) {
            case CACHE:
                Cursor c = null;
                String[] oldFilePaths = null;
                try {
                    // Paths must be read before the rows are deleted, because afterwards no row
                    // records them; a failed read is logged and the delete still proceeds, with no
                    // files removed.
                    c = query(uri, null, selection, selectionArgs, null);
                    if (c != null) {
                        int idx = c.getColumnIndex(CacheFiles.FILE_PATH);
                        oldFilePaths = new String[c.getCount()];
                        int index = 0;
                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            oldFilePaths[index++] = c.getString(idx);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unknow error:", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                out = db.delete(CacheFiles.TABLE_NAME, selection, selectionArgs);

                // Each file is deleted separately, so one failure does not stop the rest.
                if (oldFilePaths != null) {
                    for (int index = 0; index < oldFilePaths.length; index++) {
                        try {
                            new File(oldFilePaths[index]).delete();
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Meet some error when delete expired file.", e);
                        }
                    }
                }
                if (out > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return out;
    }


    /**
     * Releases the database helper when this object is finalized, then lets the superclass finish.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
        super.finalize();
    }

    /**
     * Creates the table through CacheFiles on first open and handles schema version changes.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            CacheFiles.createTable(mContext, db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each if block upgrades one version from oldVersion; the step to version 1 creates
            // nothing and only marks the version.
            int version = oldVersion;

            // version 1's upgrade
            if (version < 1) {
                db.beginTransaction();
                try {
                    db.setTransactionSuccessful();
                    version = 1;
                } catch (SQLException e) {
                    Log.e(LOG_TAG, "Update DB failed.", e);
                } finally {
                    db.endTransaction();
                }
            }

            // Any version the steps could not reach drops the table and rebuilds it empty,
            // discarding all cached rows.
            if (version != DATABASE_VERSION) {
                Log.w(LOG_TAG, "Destroying all old data.");
                db.execSQL("DROP TABLE IF EXISTS " + CacheFiles.TABLE_NAME);
                onCreate(db);
            }

        }

    }
}
