package com.selnotro.cache;

import org.apache.http.util.LangUtils;

public class CacheParams {

    /* Priority const */
    public static final int PRIORITY_HIGHEST = 0;

    public static final int PRIORITY_NORMAL = 10;

    public static final int PRIORITY_LOWEST = 100;


    /* flag for the handleMode which return from server */
    public static final int MODE_FLAG_EXPIRED_FIRST = 1;

    public static final int MODE_FLAG_FORCE_CALLBACK = 2;

    public static final int MODE_FLAG_FORCE_REFRESH = 4;

    public static final int MODE_FLAG_FORCE_IGNORE_LOCAL = 16;

    public static final int MODE_FLAG_REF_SERV_FIRST = 64;

    public static final int MODE_FLAG_INVALID = 128;

    /* default HandleMode */
    public static final int MODE_DEFAULT = MODE_FLAG_EXPIRED_FIRST;


    /**
     * ATTRIBUTES
     */

    /* DB ID - priority of this request */
    public final int priority;

    /* Data required URL. */
    public final NetworkPath path;

    /* DB ID - local handle behavior flag. */
    public final int handleMode;

    /**
     * Construct CacheParams
     *
     * @param path NetworkPath
     */
    public CacheParams(NetworkPath path) {
        // Defaults to normal priority and MODE_FLAG_INVALID rather than MODE_DEFAULT.
        this(PRIORITY_NORMAL, path, MODE_FLAG_INVALID);
    }

    /**
     * Construct CacheParams
     *
     * @param priority
     * @param path
     * @param handleMode
     */
    public CacheParams(int priority, NetworkPath path, int handleMode) {
        if (path == null) {
            throw new IllegalArgumentException("NetworkPath can't be null.");
        }

        // Clamps priority into 0..100; for example -5 becomes 0 and 250 becomes 100.
        this.priority = Math.min(PRIORITY_LOWEST, Math.max(PRIORITY_HIGHEST, priority));
        this.path = path;

        this.handleMode = handleMode;
    }


    /**
     * Only for testing case.<br>
     * UseCache or ForceNetwork (ignore local data)
     *
     * @param path
     * @param useCache
     */
    public CacheParams(NetworkPath path, boolean useCache) {
        if (path == null) {
            throw new IllegalArgumentException("NetworkPath can't be null.");
        }
        this.priority = Math.min(PRIORITY_LOWEST, Math.max(PRIORITY_HIGHEST, PRIORITY_NORMAL));
        this.path = path;

        // useCache=true gives MODE_FLAG_INVALID; false forces a network load ignoring local data.
        this.handleMode = (useCache ? MODE_FLAG_INVALID : MODE_FLAG_FORCE_IGNORE_LOCAL);
    }

    /**
     * Overrides hashCode without equals, so two equal-looking CacheParams are still distinct map
     * keys unless they are the same object.
     */
    @Override
    public int hashCode() {
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, this.priority);
        hash = LangUtils.hashCode(hash, this.path);

        hash = LangUtils.hashCode(hash, this.handleMode);
        return hash;
    }
}
