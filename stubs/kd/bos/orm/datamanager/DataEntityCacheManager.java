// Stand-in for the host platform: the data cache has nothing to hold here.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    public DataEntityCacheManager(String tableName) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
