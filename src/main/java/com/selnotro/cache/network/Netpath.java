package com.selnotro.cache.network;

import com.selnotro.cache.NetworkPath;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * NetworkPath with an extra hash, so its rows stand apart from other data of the same URL.
 */
public class Netpath extends NetworkPath {

    /**
     * Part of a row's key with the URL and post hash, so one URL with different extra hashes keeps
     * separate entries.
     */
    private final int mExtraHash;

    /**
     * The extra hash is given by the caller, not worked out from extraData.
     */
    public Netpath(String url, List<NameValuePair> postValues, Object extraData, int extraHash) {
        super(url, postValues, extraData);
        this.mExtraHash = extraHash;
    }

    @Override
    public int getExtraHash() {
        return mExtraHash;
    }
}
