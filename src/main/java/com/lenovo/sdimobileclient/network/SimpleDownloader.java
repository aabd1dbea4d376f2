/*
 * Fetches a NetworkPath into a target file over HttpURLConnection. A path with post values is sent
 * as a UTF-8 form-encoded POST body; otherwise a plain GET is made. Only a 2xx answer is copied
 * into the file and wrapped in a FileInfo. Any other status, or an IOException, deletes the target
 * and returns null, and the connection is disconnected in every case.
 */
package com.lenovo.sdimobileclient.network;

import android.content.Context;
import android.util.Log;

import com.selnotro.cache.AbsConfiguration;
import com.selnotro.cache.AbsDownloader;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.utility.FileUtils;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Default downloader: GET of the URL, or POST of its post values form-encoded.
 */
public class SimpleDownloader extends AbsDownloader {

    public SimpleDownloader(Context context, AbsConfiguration config) {
        super(context, config);
    }

    @Override
    public FileInfo downloadFile(NetworkPath path, File target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path.url).openConnection();
            // Setting doOutput and writing the body before the response code is read makes
            // HttpURLConnection send a POST; without post values the request stays a GET.
            if (path.postValues != null) {
                StringBuilder body = new StringBuilder();
                for (NameValuePair pair : path.postValues) {
                    // Pairs are joined as name=value with '&' between them, so (a, 1) and (b, x y)
                    // give a=1&b=x+y.
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                    body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }

            int code = conn.getResponseCode();
            // Integer division keeps only the class of the status: 200 and 204 give 2 and pass,
            // while 304 or 404 give 3 or 4, and then the target is deleted so no partial data is
            // left behind.
            if (code / 100 != 2) {
                Log.w(LOG_TAG, "Server answered " + code + " for " + path);
                target.delete();
                return null;
            }

            InputStream in = conn.getInputStream();
            try {
                FileUtils.copy(in, target);
            } finally {
                in.close();
            }
            return new FileInfo(target);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Meet error when download " + path, e);
            target.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
