// Stand-in for the host platform: the id generator.
package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return MemoryStore.genLongIds(count);
    }
}
