// Stand-in for the host platform: the type a metadata reader is asked for.
package kd.bos.dataentity.utils;

public final class OrmUtils {
    private OrmUtils() {
    }

    public static Class<?> getDataEntityType(Class<?> type) {
        return type;
    }
}
