/*
 * Executes cache load requests on a thread pool whose priority queue orders LoadTask objects.
 * Downloaded or inserted files are kept as rows of the CacheFiles content provider, keyed by URL,
 * post hash, extra hash and locale. load lists a task in mTasks and hands it to the executor. The
 * worker's run looks up the row for the default locale and uses the handle mode to choose between
 * answering from the cached file, downloading, or both, then reports through the task's callback.
 * cancel, remove and the clean methods drop tasks or rows.
 */
package com.selnotro.cache.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selnotro.cache.AbsConfiguration;
import com.selnotro.cache.CacheManager;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.android.CacheFiles;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.utility.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the requests of CacheManager on a thread pool and keeps their results through CacheProvider.
 */
public final class CacheControler {
    private static final String LOG_TAG = "Cache.CacheControler";

    /* Selection of a path's rows in every locale; LOCALE is added for one entry. */
    private static final String PATH_SELECTION = CacheFiles.URL + "=? AND " + CacheFiles.POST_HASH + "=? AND "
            + CacheFiles.EXTRA_HASH + "=?";
    /**
     * Adding LOCALE narrows a path to the single row of one locale; store and run use it, while
     * remove uses PATH_SELECTION to drop the path in every locale.
     */
    private static final String ENTRY_SELECTION = PATH_SELECTION + " AND " + CacheFiles.LOCALE + "=?";

    private final Context mContext;
    private final AbsConfiguration mConfig;
    private final ThreadPoolExecutor mExecutor;

    /* Requests queued or running, for cancel. */
    private final ArrayList<LoadTask> mTasks = new ArrayList<LoadTask>();
    private final AtomicLong mNextSequence = new AtomicLong();

    public CacheControler(Context context, AbsConfiguration config) {
        this.mContext = context;
        this.mConfig = config;
        // With an unbounded queue, ThreadPoolExecutor never starts threads beyond the core size,
        // so at most getMinCoreThreadSize workers run; while fewer are running, execute starts a
        // new thread with the task instead of queuing it.
        this.mExecutor = new ThreadPoolExecutor(config.getMinCoreThreadSize(), config.getMaxThreadPoolSize(),
                config.getKeepAliveTime(), TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
    }

    public void load(int priority, CacheParams params, CacheManager.Callback callback) {
        LoadTask task = new LoadTask(priority, params, callback);
        // The task is listed before it is queued, so a cancel made right after load can find it.
        synchronized (mTasks) {
            mTasks.add(task);
        }
        mExecutor.execute(task);
    }

    public void cancel(CacheManager.Callback callback) {
        cancel(null, null, callback);
    }

    public void cancel(CacheParams params) {
        cancel(null, params, null);
    }

    public void cancel(int priority, CacheParams params, CacheManager.Callback callback) {
        cancel(Integer.valueOf(priority), params, callback);
    }

    /* A null argument matches every request. */
    private void cancel(Integer priority, CacheParams params, CacheManager.Callback callback) {
        synchronized (mTasks) {
            // Walking from the end lets remove(index) run without skipping the next entry; params
            // and callback are matched by identity, not by equals.
            for (int index = mTasks.size() - 1; index >= 0; index--) {
                LoadTask task = mTasks.get(index);
                if ((priority == null || priority.intValue() == task.mPriority)
                        && (params == null || params == task.mParams)
                        && (callback == null || callback == task.mCallback)) {
                    // The flag silences the callbacks of a task that is already running, while the
                    // executor's remove only takes out a task still waiting in the queue.
                    task.mCancelled = true;
                    mTasks.remove(index);
                    mExecutor.remove(task);
                }
            }
        }
    }

    public void clean() {
        delete(null, null);
    }

    public void cleanInternal() {
        cleanDir(mConfig.getFileUtils().getInternalCacheDir());
    }

    public void cleanExternal() {
        cleanDir(mConfig.getFileUtils().getExternalCacheDir());
    }

    public void insert(NetworkPath path, Locale locale, InputStream content) {
        // The temp file is made with size 0, so the free-space check never pushes it off external
        // storage; the content stream is read to its end but left open for the caller.
        File file = mConfig.getFileUtils().generateTempFile(null, 0);
        try {
            FileUtils.copy(content, file);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed insert cache of " + path, e);
            file.delete();
            return;
        }
        store(path, CacheFiles.getValidLocale(locale), file);
    }

    public void remove(NetworkPath path) {
        delete(PATH_SELECTION, pathArgs(path));
    }

    private void cleanDir(File dir) {
        if (dir != null) {
            String prefix = dir.getAbsolutePath() + File.separator;
            // SQL substr is 1-based, so this compares the first prefix-length characters of the
            // file path with the prefix: for a dir /data/cache the prefix /data/cache/ has length
            // 12 and matches /data/cache/cache1.tmp, and the trailing separator keeps
            // /data/cache2/x from matching.
            delete("substr(" + CacheFiles.FILE_PATH + ", 1, ?)=?",
                    new String[]{String.valueOf(prefix.length()), prefix});
        }
    }

    private void delete(String selection, String[] selectionArgs) {
        int count = mContext.getContentResolver().delete(CacheFiles.getContentUri(mContext), selection, selectionArgs);
        if (mConfig.isDebug()) {
            Log.d(LOG_TAG, "Deleted " + count + " cache rows.");
        }
    }

    private static String[] pathArgs(NetworkPath path) {
        return new String[]{path.url, String.valueOf(path.getPostHash()), String.valueOf(path.getExtraHash())};
    }

    private static String[] entryArgs(NetworkPath path, String locale) {
        String[] args = pathArgs(path);
        return new String[]{args[0], args[1], args[2], locale};
    }

    /**
     * Keep the file as the entry of path when its info is correct data, else delete it.
     *
     * @return the info of the file
     */
    private ICacheInfo store(NetworkPath path, String locale, File file) {
        ICacheInfo info = mConfig.getCacheInfoGenerator().getCacheInfo(path, file);
        // Data that is not correct is never kept, yet its info is still returned, so the requester
        // receives it while the next load goes to the network again.
        if (!info.isCorrectData()) {
            file.delete();
            return info;
        }
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = CacheFiles.getContentUri(mContext);
        ContentValues values = new ContentValues();
        values.put(CacheFiles.FILE_PATH, file.getAbsolutePath());
        values.put(CacheFiles.EXPIRES, info.getExpiry());
        values.put(CacheFiles.HANDLE_MODE, info.getHandleMode());
        // The row is updated first and inserted only when no row of this path and locale matched,
        // so a repeated store replaces the file and expiry instead of adding a row; the key
        // columns are needed only for the insert.
        if (resolver.update(uri, values, ENTRY_SELECTION, entryArgs(path, locale)) == 0) {
            values.put(CacheFiles.URL, path.url);
            values.put(CacheFiles.POST_HASH, path.getPostHash());
            values.put(CacheFiles.EXTRA_HASH, path.getExtraHash());
            values.put(CacheFiles.LOCALE, locale);
            resolver.insert(uri, values);
        }
        return info;
    }

    /**
     * @return the info of the downloaded data, or null when the download failed
     */
    private ICacheInfo download(NetworkPath path, String locale) {
        FileInfo fileInfo = mConfig.getDownloader().downloadFile(path);
        if (fileInfo == null) {
            Log.w(LOG_TAG, "Failed download " + path);
            return null;
        }
        return store(path, locale, fileInfo.file);
    }

    private void run(LoadTask task) {
        NetworkPath path = task.mParams.path;
        // Rows are looked up under the current default locale, so data stored under another locale
        // is not used by a load.
        String locale = CacheFiles.getValidLocale(Locale.getDefault());

        // The cached row: its file and when it expires.
        File cachedFile = null;
        long expires = 0;
        int mode = task.mParams.handleMode;
        Cursor c = mContext.getContentResolver().query(CacheFiles.getContentUri(mContext),
                new String[]{CacheFiles.FILE_PATH, CacheFiles.EXPIRES, CacheFiles.HANDLE_MODE},
                ENTRY_SELECTION, entryArgs(path, locale), null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    cachedFile = new File(c.getString(0));
                    expires = c.getLong(1);
                    // An invalid mode in the params defers to the handle mode kept in the row; if
                    // that one is invalid too, or no row exists, MODE_DEFAULT is used below.
                    if ((mode & CacheParams.MODE_FLAG_INVALID) != 0) {
                        mode = c.getInt(2);
                    }
                }
            } finally {
                c.close();
            }
        }
        if ((mode & CacheParams.MODE_FLAG_INVALID) != 0) {
            mode = CacheParams.MODE_DEFAULT;
        }

        ICacheInfo cached = null;
        // A row whose file is gone counts as absent, and FORCE_IGNORE_LOCAL skips the cache even
        // when it is fresh.
        if ((mode & CacheParams.MODE_FLAG_FORCE_IGNORE_LOCAL) == 0 && cachedFile != null && cachedFile.exists()) {
            cached = mConfig.getCacheInfoGenerator().getCacheInfo(path, cachedFile);
            // Freshness comes from the EXPIRES column saved at store time, not from the info just
            // built.
            if (expires > System.currentTimeMillis() && (mode & CacheParams.MODE_FLAG_FORCE_REFRESH) == 0) {
                if (mConfig.isDebug()) {
                    Log.d(LOG_TAG, "Load " + path + " from cache.");
                }
                task.callback(cached);
                return;
            }
            // With EXPIRED_FIRST the stale data is delivered at once and then refreshed; the
            // refreshed result, possibly null, is reported only when FORCE_CALLBACK is also set.
            if ((mode & CacheParams.MODE_FLAG_EXPIRED_FIRST) != 0) {
                task.callback(cached);
                ICacheInfo info = download(path, locale);
                if ((mode & CacheParams.MODE_FLAG_FORCE_CALLBACK) != 0) {
                    task.callback(info);
                }
                return;
            }
        }

        if (mConfig.isDebug()) {
            Log.d(LOG_TAG, "Load " + path + " from network.");
        }
        ICacheInfo info = download(path, locale);
        // With REF_SERV_FIRST a failed download falls back to the cached info even if it has
        // expired; cached is still null when no file existed or local data was ignored, and then
        // null is reported.
        if (info == null && (mode & CacheParams.MODE_FLAG_REF_SERV_FIRST) != 0) {
            info = cached;
        }
        task.callback(info);
    }

    /**
     * A request in the pool's queue: a lower load priority first, then a lower params priority,
     * then the older request.
     */
    private final class LoadTask implements Runnable, Comparable<LoadTask> {
        final int mPriority;
        final CacheParams mParams;
        final CacheManager.Callback mCallback;
        final long mSequence;
        /**
         * Volatile because cancel sets it on the caller's thread while the worker reads it in
         * callback.
         */
        volatile boolean mCancelled;

        LoadTask(int priority, CacheParams params, CacheManager.Callback callback) {
            this.mPriority = priority;
            this.mParams = params;
            this.mCallback = callback;
            this.mSequence = mNextSequence.getAndIncrement();
        }

        void callback(ICacheInfo info) {
            if (!mCancelled) {
                mCallback.dataLoaded(mPriority, mParams, info);
            }
        }

        @Override
        public void run() {
            // A RuntimeException from run is logged and the requester gets no callback; finally
            // takes the task out of mTasks whether it finished, failed or returned early.
            try {
                CacheControler.this.run(this);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Failed load " + mParams.path, e);
            } finally {
                synchronized (mTasks) {
                    mTasks.remove(this);
                }
            }
        }

        @Override
        public int compareTo(LoadTask other) {
            // PriorityBlockingQueue hands out the least element first, so loads at priority 5, at
            // 1 with params priority 50, and at 1 with params priority 10 leave the queue as
            // (1,10), (1,50), then 5.
            if (mPriority != other.mPriority) {
                return mPriority < other.mPriority ? -1 : 1;
            }
            if (mParams.priority != other.mParams.priority) {
                return mParams.priority < other.mParams.priority ? -1 : 1;
            }
            // Sequences are compared rather than subtracted, so the result cannot overflow; equal
            // priorities run oldest first.
            return mSequence < other.mSequence ? -1 : (mSequence == other.mSequence ? 0 : 1);
        }
    }
}
