package com.selnotro.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.util.LangUtils;

/**
 * Used to identify a unique data DB index. Include url & extra data.
 */
public class NetworkPath {

    /**
     * Orders post values by name.
     */
    private static class PostValueComparator implements Comparator<NameValuePair> {

        @Override
        public int compare(NameValuePair object1, NameValuePair object2) {
            // Throws NullPointerException if any pair has a null name.
            return object1.getName().compareTo(object2.getName());
        }

    }

    /**
     * Shared stateless comparator; safe to reuse across all paths.
     */
    private static final Comparator<? super NameValuePair> COMPARATOR = new PostValueComparator();

    /**
     * URL.
     */
    public final String url;
    public final List<NameValuePair> postValues;

    /**
     * User defined extra data
     */
    public final Object extraData;

    public NetworkPath(String url) {
        this(url, null, null);
    }

    public NetworkPath(String url, List<NameValuePair> postValues) {
        this(url, postValues, null);
    }

    public NetworkPath(String url, List<NameValuePair> postValues, Object extraData) {
        this.url = url;
        this.postValues = postValues;
        this.extraData = extraData;
    }

    /**
     * Always 0, so extra data never distinguishes cache rows unless a subclass overrides this.
     */
    public int getExtraHash() {
        return 0;
    }

    public int getPostHash() {
        int hash = 0;
        if (postValues != null) {
            // Sorts a copy so the same pairs in any order hash the same; postValues is left as given.
            List<NameValuePair> sorted = new ArrayList<NameValuePair>(postValues);
            Collections.sort(sorted, COMPARATOR);
            hash = sorted.hashCode();
        }

        return hash;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if url is null.
        StringBuilder buffer = new StringBuilder(url);
        if (postValues != null) {
            buffer.append("[Post:(");
            buffer.append(postValues);
            buffer.append(")]");
        }
        if (extraData != null) {
            buffer.append("[Extra:(");
            buffer.append(extraData);
            buffer.append(")]");
        }
        return buffer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NetworkPath)) {
            return false;
        }
        NetworkPath p = (NetworkPath) o;
        // Compares lists in their order, so the same pairs given in another order are not equal.
        return LangUtils.equals(this.url, p.url) && LangUtils.equals(this.postValues, p.postValues) && LangUtils.equals(this.extraData, p.extraData);
    }

    @Override
    public int hashCode() {
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, this.url);
        hash = LangUtils.hashCode(hash, this.postValues);
        hash = LangUtils.hashCode(hash, this.extraData);
        return hash;
    }
}
