/*
 * Keeps decoded images in a small in-memory cache keyed by URL and fetches missing ones through a
 * CacheManager, calling registered handlers back when a fetch finishes. getImage returns the
 * cached drawable or a default, and for a valid URL records the handler in two maps (URL to
 * waiting handlers, handler to URLs). It asks the network manager for a load only when it is the
 * first to wait on that URL. dataLoaded decodes the returned file, caches it and hands it to
 * notifyHandler, which clears both maps for that URL. Failed loads are remembered for three
 * minutes so that getImage skips those URLs meanwhile.
 */
package com.selnotro.cache.utility;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import com.selnotro.cache.CacheManager;
import com.selnotro.cache.CacheParams;
import com.selnotro.cache.ICacheInfo;
import com.selnotro.cache.network.Netpath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

public class ImageCacheManager implements CacheManager.Callback {
    private static final String LOG_TAG = "ImageCacheManager";

    /**
     * Goes inside the CacheParams; the load call itself is given CacheParams.PRIORITY_HIGHEST as
     * its own priority argument.
     */
    private final int PRIORITY = 50;

    private final CacheManager mNetworkCacheManager;

    private final HashMap<String, Drawable> mDefaultMap;

    private final ImageCache mCache;

    /**
     * A URL is a key here only while a load for it is in flight. Handlers are weak keys, so a
     * handler with no other references can drop out without calling cancel.
     */
    private final HashMap<String, WeakHashMap<ImageLoadHandler, String>> mLoadingImageMap;

    /**
     * Reverse index of mLoadingImageMap, so cancel finds a handler's URLs without scanning every
     * load.
     */
    private final WeakHashMap<ImageLoadHandler, HashSet<String>> mHandlerMap;

    private final HashMap<String, ErrorRecode> mErrorMap;

    /**
     * Records are appended in the order the failures happened, which lets cleanExpiredError stop
     * at the first unexpired one.
     */
    private final ArrayList<ErrorRecode> mErrorList;

    private static class ErrorRecode {
        private final String mBaseUrl;

        private final long mErrorTime;

        /**
         * Measured with SystemClock.elapsedRealtime, so wall-clock changes do not shorten or
         * lengthen the block.
         */
        private final static long EXPIRED_DURATION = 3 * 60 * 1000; // 3 minute

        private ErrorRecode(String baseUrl) {
            mBaseUrl = baseUrl;
            mErrorTime = SystemClock.elapsedRealtime();
        }

        private boolean isExpired() {
            // Strictly greater: a record exactly 180000 ms old still blocks its URL.
            return (SystemClock.elapsedRealtime() - mErrorTime) > EXPIRED_DURATION;
        }
    }

    public ImageCacheManager(CacheManager cm) {
        mNetworkCacheManager = cm;

        mDefaultMap = new HashMap<String, Drawable>();
        mCache = new ImageCache();

        mLoadingImageMap = new HashMap<String, WeakHashMap<ImageLoadHandler, String>>();
        mHandlerMap = new WeakHashMap<ImageLoadHandler, HashSet<String>>();

        mErrorMap = new HashMap<String, ErrorRecode>();
        mErrorList = new ArrayList<ErrorRecode>();
    }

    public void setDefault(String key, Drawable image) {
        mDefaultMap.put(key, image);
    }

    public boolean hasImageCache(String baseUrl) {
        Drawable result = mCache.get(baseUrl);
        if (null == result) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Also drops any error record, so the next getImage for this URL may start a load at once. A
     * load already in flight is not cancelled.
     */
    public Drawable removeImage(String baseUrl) {
        ErrorRecode record = mErrorMap.remove(baseUrl);
        if (null != record) {
            mErrorList.remove(record);
        }
        return mCache.remove(baseUrl);
    }

    /**
     * On a hit the handler is not registered and gets no callback. On a miss the default (null if
     * defKey is unknown) is returned now, and the handler is called later only if the load
     * succeeds.
     */
    public Drawable getImage(String baseUrl, ImageLoadHandler handler, String defKey) {
        Drawable result = mCache.get(baseUrl);
        if (null == result) {
            result = mDefaultMap.get(defKey);

            // Strings that java.net.URL rejects never start a load and only ever get the default.
            if (!isUrl(baseUrl)) {
                return result;
            }

            // when meet network error, just skip this request
            cleanExpiredError();
            // A URL that failed less than three minutes ago gets the default without a new load or
            // a handler registration.
            ErrorRecode recode = mErrorMap.get(baseUrl);
            if (null != recode && !recode.isExpired()) {
                Log.d(LOG_TAG, "In past time, meet error when load image from "
                        + baseUrl + ", so skip at this time");
                return result;
            }

            synchronized (this) {
                boolean needLoad = false;
                WeakHashMap<ImageLoadHandler, String> handlerRefs = mLoadingImageMap
                        .get(baseUrl);
                // Only the first caller for a URL sees no waiting set. Later callers, for example
                // a second list row showing the same picture, just join that set, so one load
                // serves them all.
                if (null == handlerRefs) {
                    needLoad = true;
                    handlerRefs = new WeakHashMap<ImageLoadHandler, String>();
                    mLoadingImageMap.put(baseUrl, handlerRefs);
                }

                if (!handlerRefs.containsKey(handler)) {
                    handlerRefs.put(handler, baseUrl);
                }

                HashSet<String> urlSet = mHandlerMap.get(handler);
                if (null == urlSet) {
                    urlSet = new HashSet<String>();
                    mHandlerMap.put(handler, urlSet);
                }
                if (!urlSet.contains(baseUrl)) {
                    urlSet.add(baseUrl);
                }

                if (needLoad) {
                    Netpath path = new Netpath(baseUrl, null, null, 1);
                    CacheParams param = new CacheParams(PRIORITY, path, 0);
                    mNetworkCacheManager.load(CacheParams.PRIORITY_HIGHEST, param, this);
                }
            }
        }
        return result;
    }

    /**
     * Only parses the string; no connection is made, so a well-formed URL to a missing host still
     * passes.
     */
    protected boolean isUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException E) {
            return false;
        }
    }

    /**
     * Stops callbacks to this handler but leaves the network load running. If it was the last
     * waiter, the URL's set is removed, so a later dataLoaded notifies nobody and a new getImage
     * starts a fresh load.
     */
    public void cancel(ImageLoadHandler handler) {
        if (null == handler) {
            return;
        }

        synchronized (this) {
            HashSet<String> urls = mHandlerMap.remove(handler);
            if (null == urls) {
                return;
            }

            WeakHashMap<ImageLoadHandler, String> handlers = null;
            for (String url : urls) {
                handlers = mLoadingImageMap.get(url);
                if (null != handlers) {
                    handlers.remove(handler);

                    if (handlers.isEmpty()) {
                        mLoadingImageMap.remove(url);
                    }
                }
            }
        }
    }

    /**
     * Removes the URL's waiting set before calling handlers, so a getImage made from a callback
     * starts a new load instead of joining this finished one. A failed load (null d) only removes
     * it, so the next getImage loads the URL again.
     */
    private void notifyHandler(String baseUrl, Drawable d) {
        synchronized (this) {
            // Runs under the manager's lock, so handler callbacks happen while getImage and cancel
            // from other threads wait.
            WeakHashMap<ImageLoadHandler, String> handlers = mLoadingImageMap.remove(baseUrl);
            if (null == handlers) {
                return;
            }

            HashSet<String> urls = null;
            for (ImageLoadHandler handler : handlers.keySet()) {
                try {
                    if (null != handler) {
                        urls = mHandlerMap.get(handler);
                        if (null != urls) {
                            urls.remove(baseUrl);
                            if (urls.isEmpty()) {
                                mHandlerMap.remove(handler);
                            }
                        }
                        if (null != d) {
                            handler.onImageLoaded(baseUrl, d);
                        }
                    }
                } catch (Exception E) {
                    // ignore this image handler
                    Log.e(LOG_TAG, "Meet exception when notify image loaded.", E);
                }
            }
        }
    }

    private void addError(String baseUrl) {
        ErrorRecode recode = new ErrorRecode(baseUrl);
        mErrorList.add(recode);
        mErrorMap.put(baseUrl, recode);
    }

    private void cleanExpiredError() {
        // errors are kept in the order they occurred, so stop at the first one not yet expired
        ErrorRecode recode = null;
        for (int i = 0; i < mErrorList.size(); i++) {
            recode = mErrorList.get(i);
            if (recode.isExpired()) {
                mErrorMap.remove(recode.mBaseUrl);
                // Stepping i back re-examines index i, which now holds the next record after the
                // removal shifted the list.
                mErrorList.remove(i--);
            } else {
                break;
            }
        }
    }

    /**
     * Keeps the most recently used key at index 0 of mImageKeys. Both structures are changed only
     * while holding mImageMap's lock.
     */
    private class ImageCache {
        private static final int MAX_SIZE = 90;
        private static final int NORMAL_SIZE = 75;

        private final ArrayList<String> mImageKeys;

        private final HashMap<String, Drawable> mImageMap;

        public ImageCache() {
            mImageKeys = new ArrayList<String>(MAX_SIZE);
            mImageMap = new HashMap<String, Drawable>();
        }

        public void put(String key, Drawable icon) {
            if (null == key || null == icon) {
                return;
            }

            synchronized (mImageMap) {
                Drawable ref = mImageMap.get(key);
                if (null != ref) {
                    mImageMap.put(key, icon);
                    mImageKeys.remove(key);
                    mImageKeys.add(0, key);
                } else {
                    // put image
                    mImageMap.put(key, icon);
                    mImageKeys.add(0, key);

                    // When the 90th key arrives, the loop deletes the entry at index 75 until
                    // get(75) throws once the size reaches 75. That means 15 removals of the least
                    // recently used keys, and the exception ends the loop.
                    if (MAX_SIZE <= mImageKeys.size()) {
                        try {
                            for(int i = NORMAL_SIZE; null != (key = mImageKeys.get(i)); ) {
                                mImageMap.remove(key);
                                mImageKeys.remove(i);
                            }
                        } catch (Exception E) {
                            // for range error
                        }
                    }
                }
            }
        }

        /**
         * A hit counts as a use and moves the key to the front, so hasImageCache also refreshes an
         * entry.
         */
        public Drawable get(String key) {
            Drawable result = null;
            synchronized (mImageMap) {
                result = mImageMap.get(key);
                if (null != result) {
                    mImageKeys.remove(key);
                    mImageKeys.add(0, key);
                }
            }
            return result;
        }

        public Drawable remove(String key) {
            Drawable result;
            synchronized (mImageMap) {
                result = mImageMap.remove(key);
                mImageKeys.remove(key);
            }
            return result;
        }

        /**
         * Empties the whole cache and asks for garbage collection. dataLoaded calls it after a
         * decode throws, on the chance that memory ran out.
         */
        public void clean() {
            mImageMap.clear();
            mImageKeys.clear();
            System.gc();
        }
    }

    /**
     * Called only for successful loads, while the manager's lock is held.
     */
    public interface ImageLoadHandler {
        public void onImageLoaded(String baseUrl, Drawable d);
    }

    @Override
    public void dataLoaded(int id, CacheParams params, ICacheInfo result) {
        // A null result notifies nobody and records no error, so the next getImage retries at
        // once.
        if (null == result) {
            notifyHandler(params.path.url, null);
            return;
        }

        String baseUrl = params.path.url;
        Object obj = result.getData();
        File file = null;
        if(obj instanceof File) {
            file = (File) obj;
        }

        if(file != null && file.exists() && file.isFile()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                Drawable d = null;
                // The first decode failure clears the cache and retries once with a new stream. If
                // the retry throws too, the outer Throwable catch clears the cache again and gives
                // up without recording an error.
                try {
                    d = Drawable.createFromStream(in, null);
                } catch (Throwable E) {
                    Log.d(LOG_TAG, "Unknow error when create drawable for url:\"" + baseUrl
                            + "\"(" + file.getAbsolutePath() + ")");

                    // may be OOM error, try clean
                    mCache.clean();

                    if(in != null) {
                        // close
                        in.close();
                    }

                    // then reader
                    in = new FileInputStream(file);
                    d = Drawable.createFromStream(in, null);
                }

                if (null != d) {
                    // Caches before notifying, so a handler that calls getImage from its callback
                    // gets this drawable straight from the cache.
                    mCache.put(baseUrl, d);
                    notifyHandler(baseUrl, d);
                } else {
                    Log.d(LOG_TAG, "Failed load drawable from url:\"" + baseUrl
                            + "\"(" + file.getAbsolutePath() + ")");
                    // createFromStream returned null, so the file could not be decoded. The URL is
                    // blocked for three minutes.
                    addError(baseUrl);
                    notifyHandler(baseUrl, null);
                }
            } catch (FileNotFoundException E) {
                Log.d(LOG_TAG, "Failed load drawable from url:\"" + baseUrl
                        + "\"(" + file.getAbsolutePath() + ")");
                addError(baseUrl);
                notifyHandler(baseUrl, null);
            } catch (Throwable E) {
                Log.d(LOG_TAG, "Unknow error when create drawable for url:\"" + baseUrl
                        + "\"(" + file.getAbsolutePath() + ")");
                mCache.clean();
                notifyHandler(baseUrl, null);
            } finally {
                // Closes whichever stream is current, including the one reopened for the retry.
                try {
                    if(in != null) {
                        in.close();
                    }
                } catch (Throwable E) {
                    // ignore close exception
                }
            }
        } else {
            Log.d(LOG_TAG, "Failed load drawable from url:\"" + baseUrl
                    + "\"(" + obj + ")");
            // Covers data that is not a File or a file that no longer exists. Both record an error
            // like a decode failure.
            addError(baseUrl);
            notifyHandler(baseUrl, null);
        }
    }
}
