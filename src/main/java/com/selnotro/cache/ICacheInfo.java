/*
 * Describes a loaded result: data, expiry, handle mode, file details, and whether it succeeded,
 * failed or is cached.
 */
package com.selnotro.cache;

import com.selnotro.cache.network.FileInfo;

public interface ICacheInfo {

    public long getExpiry();

    public int getHandleMode();

    public Object getData();

    public boolean isCorrectData();

    public boolean isErrorData();

    public boolean isSuccessData();

    public boolean isCache();

    public FileInfo getFileInfo();
}
