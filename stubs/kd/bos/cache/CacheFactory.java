// Stand-in of the host platform: the cache factory.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
