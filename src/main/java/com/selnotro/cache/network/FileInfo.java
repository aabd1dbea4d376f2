package com.selnotro.cache.network;

import java.io.File;

/**
 * Detail info of file returned from Network.
 */
public class FileInfo {

    /* Downloaded file. */
    public final File file;

    /**
     * The file is kept as given, with no check that it exists.
     */
    public FileInfo(File file) {
        this.file = file;
    }
}
