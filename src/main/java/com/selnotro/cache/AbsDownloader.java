package com.selnotro.cache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selnotro.cache.network.FileInfo;

import java.io.File;

public abstract class AbsDownloader {
    protected static final String LOG_TAG = "Cache.Downloader";

    protected final Context mContext;
    protected final AbsConfiguration mConfig;

    public AbsDownloader(Context context, AbsConfiguration config) {
        this.mContext = context;
        this.mConfig = config;
    }

    /**
     * download file to temp path
     *
     * @param path
     * @return FileInfo included detail info of file returned from Network
     */
    public FileInfo downloadFile(NetworkPath path) {
        // Stays null if the URL yields no last segment or parsing throws; generateTempFile then
        // receives null as the name.
        String name = null;
        try {
            // We presume that url is correct.
            name = Uri.parse(path.url).getLastPathSegment();
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Meet error when get file name from NetworkPath:" + path.toString(), t);
        }
        File file = mConfig.getFileUtils().generateTempFile(name, 0);
        return downloadFile(path, file);
    }

    /**
     * Download file to assigned path
     *
     * @param path
     * @param target File object
     * @return FileInfo
     */
    public FileInfo downloadFile(NetworkPath path, File target) {
        // Subclasses must override this overload; the one-argument downloadFile always ends here
        // and throws otherwise.
        throw new UnsupportedOperationException("The #downloadFile(NetworkPath) not be override correct.");
    }
}
