/*
 * Configures the cache for the tests with a single core thread. TestConfig itself serves as the
 * CacheInfoGenerator: it reads a data file as UTF-8 text and wraps it in an Info that expires at
 * the current value of expiry.
 */
package com.selnotro.cache;

import android.content.Context;

import com.selnotro.cache.network.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Configuration of the tests: one worker thread, so requests run in queue order. Data starting
 * with "bad" is not correct data; every info expires at {@link #expiry}.
 */
public class TestConfig extends AbsConfiguration implements CacheInfoGenerator {
    /**
     * Volatile because tests change it while the worker reads it in getCacheInfo; each info takes
     * the value current when it is built.
     */
    public volatile long expiry = System.currentTimeMillis() + 3600000;

    public TestConfig(Context context) {
        super(context);
    }

    @Override
    public CacheInfoGenerator getCacheInfoGenerator() {
        return this;
    }

    @Override
    public int getMinCoreThreadSize() {
        // With one core thread and the pool's unbounded queue, requests run one at a time in queue
        // order.
        return 1;
    }

    @Override
    public ICacheInfo getCacheInfo(NetworkPath path, File dataFile) {
        String text;
        try (FileInputStream in = new FileInputStream(dataFile)) {
            text = new String(TestServer.readAll(in), "UTF-8");
        } catch (IOException e) {
            text = null;
        }
        return new Info(dataFile, text, expiry);
    }

    public static class Info implements ICacheInfo {
        public final File file;
        public final String text;
        private final long mExpiry;

        Info(File file, String text, long expiry) {
            this.file = file;
            this.text = text;
            this.mExpiry = expiry;
        }

        public long getExpiry() {
            return mExpiry;
        }

        public int getHandleMode() {
            return CacheParams.MODE_DEFAULT;
        }

        public Object getData() {
            return file;
        }

        public boolean isCorrectData() {
            return text != null && !text.startsWith("bad");
        }

        /**
         * Error and success are both derived from isCorrectData, so they are always opposite.
         */
        public boolean isErrorData() {
            return !isCorrectData();
        }

        public boolean isSuccessData() {
            return isCorrectData();
        }

        public boolean isCache() {
            return false;
        }

        public FileInfo getFileInfo() {
            return new FileInfo(file);
        }
    }
}
