package com.selnotro.cache;

import android.content.Context;

import com.selnotro.cache.utility.FileUtils;
import com.lenovo.sdimobileclient.network.SimpleDownloader;

public abstract class AbsConfiguration {
    protected static final String LOG_TAG = "Cache.Configration";

    protected final Context mContext;
    private final FileUtils mFileUtils;

    private AbsDownloader mDownloader;

    /**
     * The FileUtils is built once here and shared by every caller of getFileUtils() for this
     * configuration.
     */
    public AbsConfiguration(Context context) {
        this.mContext = context;
        this.mFileUtils = new FileUtils(context);
    }

    /**
     * Return if in debug model for log output
     *
     * @return if it's true, it log output
     */
    public boolean isDebug() {
        return false;
    }

    /**
     * Version of configuration<br>
     * If unique identity is need within use storage config and Received Empty-config or modify configuration.<br>
     * We used config version to affirm it.
     *
     * @return
     */
    public final int getVersion() {
        // Final and fixed at 1, so subclasses cannot bump the version to mark a configuration
        // change.
        return 1;
    }

    public final FileUtils getFileUtils() {
        return mFileUtils;
    }

    /**
     * Return CacheInfoGenerator instance <br>
     * It's used to define inner attribute of data. <br>
     * It's necessary with file data.
     *
     * @return CacheInfoGenerator
     */
    public abstract CacheInfoGenerator getCacheInfoGenerator();

    /**
     * Return default AbsDownloader instance with SimpleDownloader<br>
     * Override this method to support more custom downloader such as EasyHTTPS downloader.<br>
     * Notice: if override this method, don't call super.getDownloader()!!
     *
     * @return Downloader instance
     */
    public AbsDownloader getDownloader() {
        // Created lazily on first call and reused afterwards; not synchronized, so two threads
        // racing the first call may each build a SimpleDownloader.
        if (mDownloader == null) {
            mDownloader = new SimpleDownloader(mContext, this);
        }
        return mDownloader;
    }

    /**
     * Minimum size of core thread<br>
     * <b>Note: Should't be 0, recommend 5.</b>
     *
     * @return number of threads
     */
    private static final int MIN_CORE_POOL_SIZE = 5;

    /**
     * Minimum size of core thread
     *
     * @return number of threads
     */
    public int getMinCoreThreadSize() {
        // Returns 5; overrides should keep this above 0 and not above getMaxThreadPoolSize().
        return MIN_CORE_POOL_SIZE;
    }

    /**
     * Max size of thread pool<br>
     * <b>Note: Should't be less than core</b>
     *
     * @return number of max thread
     */
    private static final int MAX_POOL_SIZE = 1024;

    /**
     * Max size of thread pool
     *
     * @return number of max thread
     */
    public int getMaxThreadPoolSize() {
        return MAX_POOL_SIZE;
    }

    /**
     * Keep alive time in thread pool
     */
    private static final int KEEP_ALIVE_TIME = 60;

    /**
     * Keep alive time in thread pool<br>
     * <b>Note: Default seconds</b>
     *
     * @return
     */
    public int getKeepAliveTime() {
        // Value is in seconds, so 60 means idle non-core threads last one minute.
        return KEEP_ALIVE_TIME;
    }

    /**
     * Threads ratio of thread pool <br>
     * If we know that (core + max * scale) larger than CPU core number, we will assume that maximum concurrency is too large. <br>
     * And some threads will be canceled If we know (unfinished Task + core + max * scale) larger than CPU Core number * 2.
     */
    private static final int POOL_SCALE = 4;

    /**
     * Threads ratio of thread pool <br>
     * If we know that (core + max * scale) larger than CPU core number, we will assume that maximum concurrency is too large. <br>
     * And some threads will be canceled If we know (unfinished Task + core + max * scale) larger than CPU Core number * 2.
     *
     * @return number
     */
    public int getThreadPoolScale() {
        // Multiplier used with core and max sizes when judging whether concurrency exceeds the CPU
        // core count.
        return POOL_SCALE;
    }
}
