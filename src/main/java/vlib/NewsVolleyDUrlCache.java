/*
 * A Volley disk cache in the given directory, with a 1 MiB default limit. It is initialized in the
 * constructor, so entries already on disk are indexed before the first get or put.
 */
package vlib;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class NewsVolleyDUrlCache extends DiskBasedCache {
    private static final int CACHE_SIZE = 1024 * 1024;

    public NewsVolleyDUrlCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
        initialize();
    }

    public NewsVolleyDUrlCache(File rootDirectory) {
        this(rootDirectory, CACHE_SIZE);
    }

    @Override
    public synchronized void initialize() {
        super.initialize();
    }

}
