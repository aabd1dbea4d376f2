/*
 * Runs the configured downloader against a local TestServer and checks what it writes to disk and
 * what it sends. Each test registers a response body under a path in mServer.bodies, downloads
 * through a NetworkPath built from mServer.url, and reads the resulting file back with read(),
 * while lastBody shows the request body the server received.
 */
package com.selnotro.cache.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.selnotro.cache.AbsDownloader;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.TestConfig;
import com.selnotro.cache.TestServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleDownloaderTest {
    private final TestServer mServer = new TestServer();
    private final AbsDownloader mDownloader = new TestConfig(RuntimeEnvironment.getApplication()).getDownloader();

    public SimpleDownloaderTest() throws IOException {
    }

    @After
    public void tearDown() {
        // Each test instance has its own server, which is stopped here after the test.
        mServer.stop();
    }

    private static String read(FileInfo info) throws IOException {
        try (FileInputStream in = new FileInputStream(info.file)) {
            // The whole file is decoded as UTF-8 to match the bytes stored in bodies.
            return new String(TestServer.readAll(in), "UTF-8");
        }
    }

    @Test
    public void getWritesBodyToFile() throws IOException {
        mServer.bodies.put("/data", "hello".getBytes("UTF-8"));
        FileInfo info = mDownloader.downloadFile(new NetworkPath(mServer.url("/data")));
        assertEquals("hello", read(info));
        // An empty lastBody means the plain GET sent no request body.
        assertEquals("", mServer.lastBody);
    }

    @Test
    public void postSendsValues() throws IOException {
        mServer.bodies.put("/form", "done".getBytes("UTF-8"));
        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(Arrays.asList(
                new BasicNameValuePair("name", "a b"), new BasicNameValuePair("id", "1&2")));
        FileInfo info = mDownloader.downloadFile(new NetworkPath(mServer.url("/form"), values));
        assertEquals("done", read(info));
        // The values are form-encoded in order, with the space becoming "+" and "&" becoming
        // "%26", so "a b" and "1&2" cannot break the pair separators.
        assertEquals("name=a+b&id=1%262", mServer.lastBody);
    }

    @Test
    public void errorStatusGivesNull() {
        // No body is registered for this path, so the download is expected to give null instead of
        // a FileInfo.
        assertNull(mDownloader.downloadFile(new NetworkPath(mServer.url("/missing"))));
    }
}
