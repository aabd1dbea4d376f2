package com.selnotro.cache;

import java.io.File;

/**
 * Generate the custom object(ICacheInfo) to define the attributes of returned data<br>
 * It's necessary in file data from network.<br>
 */
public interface CacheInfoGenerator {

    /**
     * Call this method when network return file data
     *
     * @param path     requested file path
     * @param dataFile file holding the data
     * @return the object implemented ICacheInfo
     */
    public ICacheInfo getCacheInfo(NetworkPath path, File dataFile);
}
