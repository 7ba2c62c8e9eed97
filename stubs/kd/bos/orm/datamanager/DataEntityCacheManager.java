// Stand-in for the platform's entity cache of a table; the stand-in reads the database directly, so there is nothing to evict.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    public DataEntityCacheManager(String tableName) {
    }

    public void removeByPrimaryKey(Object... pks) {
    }

    public void removeByDt() {
    }
}
