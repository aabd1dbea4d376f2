package com.selnotro.cache.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String LOG_TAG = "Cache.FileUtils";

    private final Context mContext;

    public FileUtils(Context context) {
        this.mContext = context;
    }

    public File getInternalCacheDir() {
        return mContext.getCacheDir();
    }

    public File getExternalCacheDir() {
        return mContext.getExternalCacheDir();
    }

    /**
     * Make a new, uniquely named file for cached data.<br>
     * It lies in the external cache directory when external storage is mounted and has room for
     * size bytes, else in the internal one.
     *
     * @param name end of the file name, may be null
     * @param size bytes the file needs, 0 when unknown
     * @return the new file, or null when none could be made
     */
    public File generateTempFile(String name, long size) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = getExternalCacheDir();
        }
        // A null external directory, or one with fewer usable bytes than size, falls back to
        // internal storage.
        if (dir == null || dir.getUsableSpace() < size) {
            dir = getInternalCacheDir();
        }
        try {
            // The name is "cache", a unique part, then "_name"; a null suffix gives the ".tmp"
            // ending of createTempFile.
            return File.createTempFile("cache", name == null ? null : "_" + name, dir);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed create file in " + dir + " for " + name, e);
            return null;
        }
    }

    /**
     * Copy the stream into the file; the stream stays open.
     */
    public static void copy(InputStream in, File target) throws IOException {
        // An existing target is truncated.
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even on a failed read; closing in is left to the caller.
            out.close();
        }
    }
}
