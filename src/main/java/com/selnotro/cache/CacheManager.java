package com.selnotro.cache;

import android.content.Context;
import android.util.Log;

import com.selnotro.cache.internal.CacheControler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public final class CacheManager {
    /**
     * Keyed by the configuration object, so each distinct AbsConfiguration gets its own
     * CacheManager and CacheControler; the map is not synchronized.
     */
    private static final HashMap<AbsConfiguration, CacheManager> instances = new HashMap<AbsConfiguration, CacheManager>();

    public static CacheManager getInstance(Context context, AbsConfiguration config) {
        if (context == null || config == null) {
            throw new NullPointerException("Cache Configration and Context could not be NULL.");
        }

        // Lookup uses AbsConfiguration's equals/hashCode, which are not overridden here, so only
        // the same instance reuses a manager.
        CacheManager instance = instances.get(config);
        if (instance == null) {
            Log.e("CacheManager", "getInstance");
            // Instances are never removed, so the manager and the Context it was built with live
            // as long as the class.
            instance = new CacheManager(context, config);
            instances.put(config, instance);
        }
        return instance;
    }

    /* cache controler */
    private final CacheControler mControler;


    /**
     * Constructor
     *
     * @param context
     * @param config
     */
    private CacheManager(Context context, AbsConfiguration config) {
        mControler = new CacheControler(context, config);
    }


    /**
     * METHOD
     */

    /**
     * Load data whatever data exsit or not.<br>
     * If not exsit, Load from internet.<br>
     * If exists, load from database.
     *
     * @param priority default 0 means highest.
     * @param params   request data location
     * @param callback
     */
    public void load(int priority, CacheParams params, Callback callback) {
        // Lower priority numbers run first; 0 is highest.
        mControler.load(priority, params, callback);
    }

    /**
     * cancel load request without callback
     *
     * @param callback
     */
    public void cancel(Callback callback) {
        // The callback is not called for a cancelled request.
        mControler.cancel(callback);
    }

    /**
     * cancel load request without callback
     *
     * @param params
     */
    public void cancel(CacheParams params) {
        mControler.cancel(params);
    }

    /**
     * cancel load request without callback
     *
     * @param priority
     * @param params
     * @param callback
     */
    public void cancel(int priority, CacheParams params, Callback callback) {
        mControler.cancel(priority, params, callback);
    }


    /**
     * Clean up all cache.<br>
     * Contains sqlite and disk file.
     */
    public void clean() {
        mControler.clean();
    }

    /**
     * Clean up all cache in internal directory.<br>
     * Contains sqlite and disk file.
     */
    public void cleanInternal() {
        mControler.cleanInternal();
    }

    /**
     * Clean up all cache in sdcard.<br>
     * Contains sqlite and disk file.
     */
    public void cleanExternal() {
        mControler.cleanExternal();
    }

    /**
     * insert data into cache
     *
     * @param path
     * @param locale
     * @param content
     */
    public void insert(NetworkPath path, Locale locale, InputStream content) {
        mControler.insert(path, locale, content);
    }

    /**
     * remove cache
     *
     * @param path
     */
    public void remove(NetworkPath path) {
        mControler.remove(path);
    }

    /**
     * CLASS - Callback
     */
    public static interface Callback {
        /**
         * All of data return from cache
         * <p>
         * Notice: when call this method, must check if null at first.
         * Probable, request has been canceled or meet the errors.
         *
         * @param priority
         * @param params
         * @param info
         */
        public void dataLoaded(int priority, CacheParams params, ICacheInfo info);
    }
}
