/*
 * Exercises CacheManager end to end under Robolectric against a local TestServer, with
 * TestConfig's single worker making queued requests run one after another. Each load posts a
 * request with the shared callback and waits up to ten seconds for the next info from mResults.
 * Helpers read the text of an info, list the provider's file paths in row order, and serve bytes
 * at a path. The tests cover cache hits, the handle-mode flags, incorrect data, cancel, queue
 * priority, insert, remove, cleaning, and ImageCacheManager.
 */
package com.selnotro.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.selnotro.cache.android.CacheFiles;
import com.selnotro.cache.utility.ImageCacheManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private static final Object NONE = new Object();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final TestServer mServer = new TestServer();
    private final TestConfig mConfig = new TestConfig(mContext);
    private final CacheManager mManager = CacheManager.getInstance(mContext, mConfig);

    /* Infos called back, NONE for null. */
    private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<Object>();
    /**
     * LinkedBlockingQueue refuses null, so a null info is queued as NONE and turned back into null
     * by text.
     */
    private final CacheManager.Callback mCallback = (priority, params, info) -> mResults.add(info == null ? NONE : info);

    public CacheManagerTest() throws IOException {
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private NetworkPath serve(String path, String body) throws IOException {
        mServer.bodies.put(path, body.getBytes("UTF-8"));
        return new NetworkPath(mServer.url(path));
    }

    private Object next() throws InterruptedException {
        // Ten seconds bound each wait, so a callback that never comes fails the test instead of
        // hanging it.
        Object result = mResults.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    private String load(CacheParams params) throws InterruptedException {
        mManager.load(0, params, mCallback);
        return text(next());
    }

    private static String text(Object info) {
        return info == NONE ? null : ((TestConfig.Info) info).text;
    }

    /* Rows with the file paths, in insertion order. */
    private String rows() {
        StringBuilder out = new StringBuilder();
        try (Cursor c = mContext.getContentResolver().query(CacheFiles.getContentUri(mContext),
                new String[]{CacheFiles.FILE_PATH}, null, null, CacheFiles._ID)) {
            while (c.moveToNext()) {
                out.append(c.getString(0)).append(';');
            }
        }
        return out.toString();
    }

    @Test
    public void secondLoadAnswersFromCache() throws Exception {
        NetworkPath path = serve("/a", "one");
        assertEquals("one", load(new CacheParams(path)));
        mServer.bodies.put("/a", "two".getBytes("UTF-8"));
        // The server now serves two, yet the fresh row from the first load answers, so only one
        // request reaches the server.
        assertEquals("one", load(new CacheParams(path)));
        assertEquals(1, mServer.count("/a"));
    }

    @Test
    public void expiredFirstCallsBackCacheThenRefreshes() throws Exception {
        NetworkPath path = serve("/a", "one");
        // An expiry in the past makes the first stored row stale at once.
        mConfig.expiry = System.currentTimeMillis() - 1000;
        assertEquals("one", load(new CacheParams(path)));
        File oldFile = new File(rows().replace(";", ""));

        mServer.bodies.put("/a", "two".getBytes("UTF-8"));
        mConfig.expiry = System.currentTimeMillis() + 3600000;
        // The stale row is called back right away; the refresh then downloads two and stores it
        // with an expiry an hour ahead, giving the row a new file.
        assertEquals("one", load(new CacheParams(0, path, CacheParams.MODE_FLAG_EXPIRED_FIRST)));
        // The refresh ends before the next request starts: one worker thread.
        assertEquals("two", load(new CacheParams(path)));
        assertEquals(2, mServer.count("/a"));
        // The old file is gone once the row holds the new file; the empty poll shows the refresh
        // made no second callback, as FORCE_CALLBACK was not set.
        assertFalse(oldFile.exists());
        assertNull(mResults.poll());
    }

    @Test
    public void forceIgnoreLocalAlwaysRequests() throws Exception {
        NetworkPath path = serve("/a", "one");
        // Both loads reach the server even though the first one stored a fresh row.
        assertEquals("one", load(new CacheParams(path, false)));
        mServer.bodies.put("/a", "two".getBytes("UTF-8"));
        assertEquals("two", load(new CacheParams(path, false)));
        assertEquals(2, mServer.count("/a"));
    }

    @Test
    public void failedDownloadCallsBackNullOrCacheWithRefServFirst() throws Exception {
        // A 404 makes the download fail, so the callback gets null.
        assertNull(load(new CacheParams(new NetworkPath(mServer.url("/missing")))));

        NetworkPath path = serve("/a", "one");
        assertEquals("one", load(new CacheParams(path)));
        mServer.bodies.remove("/a");
        // With the body removed the refresh fails and null is reported, although a cached row
        // exists.
        assertNull(load(new CacheParams(0, path, CacheParams.MODE_FLAG_FORCE_REFRESH)));
        // REF_SERV_FIRST turns the same failure into the cached one.
        assertEquals("one", load(new CacheParams(0, path,
                CacheParams.MODE_FLAG_FORCE_REFRESH | CacheParams.MODE_FLAG_REF_SERV_FIRST)));
        // One request from the first load plus the two failed refreshes.
        assertEquals(3, mServer.count("/a"));
    }

    @Test
    public void incorrectDataIsNotStored() throws Exception {
        NetworkPath path = serve("/a", "bad data");
        // Incorrect data still reaches the caller, but no row is written and the downloaded file
        // is deleted.
        assertEquals("bad data", load(new CacheParams(path)));
        assertEquals("", rows());
        assertEquals(0, mContext.getCacheDir().list().length);
    }

    @Test
    public void cancelledQueuedRequestGetsNoCallback() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        mServer.gate = gate;
        CacheParams running = new CacheParams(serve("/a", "one"));
        CacheParams queued = new CacheParams(serve("/b", "two"));
        // The first load starts on the single worker and blocks at the gate; the second waits in
        // the queue and is cancelled there.
        mManager.load(0, running, mCallback);
        mManager.load(0, queued, mCallback);
        mManager.cancel(queued);
        gate.countDown();

        assertEquals("one", text(next()));
        // This callback coming next shows the cancelled request never called back, and /b was
        // never requested.
        assertEquals("three", load(new CacheParams(serve("/c", "three"))));
        assertEquals(0, mServer.count("/b"));
    }

    @Test
    public void queuedRequestsRunByPriority() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        mServer.gate = gate;
        // Load priority 0 runs at once and holds the worker at the gate, so the queue orders the
        // other three by lower load priority, then lower params priority: /d, /c, then /b.
        mManager.load(0, new CacheParams(serve("/a", "first")), mCallback);
        mManager.load(5, new CacheParams(serve("/b", "low")), mCallback);
        mManager.load(1, new CacheParams(50, serve("/c", "params low"), 0), mCallback);
        mManager.load(1, new CacheParams(10, serve("/d", "params high"), 0), mCallback);
        gate.countDown();

        assertEquals("first", text(next()));
        assertEquals("params high", text(next()));
        assertEquals("params low", text(next()));
        assertEquals("low", text(next()));
    }

    @Test
    public void insertedDataIsLoadedFromCache() throws Exception {
        NetworkPath path = new NetworkPath(mServer.url("/a"));
        // The default locale matches the one run looks up, and the hour-ahead expiry keeps the row
        // fresh, so no request is made.
        mManager.insert(path, Locale.getDefault(), new ByteArrayInputStream("inserted".getBytes("UTF-8")));
        assertEquals("inserted", load(new CacheParams(path)));
        assertEquals(0, mServer.count("/a"));
    }

    @Test
    public void removeAndCleanDeleteRowsAndFiles() throws Exception {
        NetworkPath first = serve("/a", "one");
        load(new CacheParams(first));
        String firstFile = rows().replace(";", "");
        load(new CacheParams(serve("/b", "two")));
        // A second row of the same path, under another locale.
        mManager.insert(first, Locale.FRENCH, new ByteArrayInputStream("un".getBytes("UTF-8")));

        // remove matches the path in every locale, so both rows of first go and only the /b row is
        // left.
        mManager.remove(first);
        String left = rows();
        assertFalse(new File(firstFile).exists());
        assertEquals(1, left.split(";").length);

        // clean drops every row, and the file of the last row is gone too.
        mManager.clean();
        assertEquals("", rows());
        assertFalse(new File(left.replace(";", "")).exists());
    }

    @Test
    public void cleanInternalAndExternalKeepTheOther() throws Exception {
        NetworkPath internal = new NetworkPath(mServer.url("/a"));
        // External storage is not mounted yet, so this file goes to the internal cache dir.
        mManager.insert(internal, Locale.getDefault(), new ByteArrayInputStream("internal".getBytes("UTF-8")));
        String internalRow = rows();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NetworkPath external = new NetworkPath(mServer.url("/b"));
        mManager.insert(external, Locale.getDefault(), new ByteArrayInputStream("external".getBytes("UTF-8")));
        // Rows come in _ID order, so cutting off the internal row leaves the external one.
        String externalRow = rows().substring(internalRow.length());
        assertTrue(externalRow.startsWith(mContext.getExternalCacheDir().getAbsolutePath()));

        mManager.cleanExternal();
        assertEquals(internalRow, rows());
        assertFalse(new File(externalRow.replace(";", "")).exists());

        // The external data is put back so that cleanInternal can be shown to keep it.
        mManager.insert(external, Locale.getDefault(), new ByteArrayInputStream("external".getBytes("UTF-8")));
        externalRow = rows().substring(internalRow.length());
        mManager.cleanInternal();
        assertEquals(externalRow, rows());
        assertFalse(new File(internalRow.replace(";", "")).exists());
    }

    private String servePng() throws IOException {
        // A 4 by 3 image, so the decoded Drawable reports an intrinsic width of 4.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        mServer.bodies.put("/img.png", png.toByteArray());
        return mServer.url("/img.png");
    }

    /* Returns once the loads queued before it (params priority 50) are done: one worker thread. */
    private void awaitQueuedLoads() throws Exception {
        // /c is not served, so this load calls back null and stores nothing; its params priority
        // puts it after the queued loads.
        load(new CacheParams(CacheParams.PRIORITY_LOWEST, new NetworkPath(mServer.url("/c")), 0));
    }

    @Test
    public void imageCacheManagerLoadsImagesAndSkipsFailedUrls() throws Exception {
        String url = servePng();

        ImageCacheManager images = new ImageCacheManager(mManager);
        Drawable def = new ColorDrawable();
        images.setDefault("def", def);
        BlockingQueue<Drawable> loaded = new LinkedBlockingQueue<Drawable>();
        ImageCacheManager.ImageLoadHandler handler = (baseUrl, d) -> loaded.add(d);

        // The first request returns the default at once and delivers the decoded image later
        // through the handler; the second returns that same Drawable.
        assertSame(def, images.getImage(url, handler, "def"));
        Drawable d = loaded.poll(10, TimeUnit.SECONDS);
        assertNotNull(d);
        assertEquals(4, d.getIntrinsicWidth());
        assertTrue(images.hasImageCache(url));
        assertSame(d, images.getImage(url, handler, "def"));

        String badUrl = serve("/bad.png", "bad image").url;
        // The bad body is incorrect data, so no image is made; a second request within the error
        // window does not reach the server.
        assertSame(def, images.getImage(badUrl, handler, "def"));
        awaitQueuedLoads();
        assertSame(def, images.getImage(badUrl, handler, "def"));
        awaitQueuedLoads();
        assertEquals(1, mServer.count("/bad.png"));
        assertFalse(images.hasImageCache(badUrl));

        // Once the error window has passed, the URL is loaded again.
        ShadowSystemClock.advanceBy(4, TimeUnit.MINUTES);
        images.getImage(badUrl, handler, "def");
        awaitQueuedLoads();
        assertEquals(2, mServer.count("/bad.png"));
        // A URL that the server does not have is asked for again at once.
        String missingUrl = mServer.url("/missing.png");
        images.getImage(missingUrl, handler, "def");
        awaitQueuedLoads();
        images.getImage(missingUrl, handler, "def");
        awaitQueuedLoads();
        assertEquals(2, mServer.count("/missing.png"));
        // The empty poll shows the handler was never called for the bad or missing URLs.
        assertNull(loaded.poll());
    }

    @Test
    public void imageCacheKeepsTheRecentlyUsedImagesAndDropsTheOldest() throws Exception {
        String url = servePng();
        ImageCacheManager images = new ImageCacheManager(mManager);
        BlockingQueue<Drawable> loaded = new LinkedBlockingQueue<Drawable>();
        ImageCacheManager.ImageLoadHandler handler = (baseUrl, d) -> loaded.add(d);
        // The 90th image cuts the cache back to the 75 most recently used: image 0, used after
        // image 15 was loaded, stays and image 1 goes.
        int done = 0;
        for (int i = 0; i < 90; i++) {
            // The query string makes each URL a separate cache entry, while TestServer matches
            // only the path, so all 90 loads fetch the same PNG.
            images.getImage(url + "?" + i, handler, null);
            if (i == 15) {
                for (; done <= i; done++) {
                    assertNotNull(loaded.poll(10, TimeUnit.SECONDS));
                }
                assertTrue(images.hasImageCache(url + "?0"));
            }
        }
        // Waiting for every image makes sure the trim has happened before the checks.
        for (; done < 90; done++) {
            assertNotNull(loaded.poll(10, TimeUnit.SECONDS));
        }
        assertTrue(images.hasImageCache(url + "?0"));
        assertFalse(images.hasImageCache(url + "?1"));
    }
}
