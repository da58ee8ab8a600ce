/*
 * A Volley disk cache in the given directory, indexed at construction so stored entries are
 * available at once. The get, put and initialize overrides only call the superclass under this
 * object's lock.
 */
package vlib;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class NewsVolleyRSSPageCache extends DiskBasedCache {
    private final static String TAG = "wsm/News/NVPC";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, used when no size is passed.
     */
    private static final int DEFAULT_DISK_USAGE_BYTES = 2 * 1024 * 1024;

    public NewsVolleyRSSPageCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
        initialize();
    }

    public NewsVolleyRSSPageCache(File rootDirectory) {
        this(rootDirectory, DEFAULT_DISK_USAGE_BYTES);
    }


    @Override
    public synchronized void initialize() {
        super.initialize();
    }


    @Override
    public synchronized Cache.Entry get(String key) {
        return super.get(key);
    }

    @Override
    public synchronized void put(String key, Cache.Entry entry) {
        super.put(key, entry);
    }


}
