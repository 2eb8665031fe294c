// Stand-in for the host platform: the reference cache has nothing to hold here.
package kd.bos.orm.datamanager;

public final class CachedLoadReferenceObjectManager {
    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) {
    }
}
