/*
 * Loads a query entity's design metadata by number with MetadataReader and casts the result to
 * QueryEntity.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.QueryEntity;

/**
 * ES 同步策略
 */
public final class EsStrageBaseHelper {
    private EsStrageBaseHelper() {
    }

    public static QueryEntity getQueryEntity(String queryEntityNumber) {
        return (QueryEntity) new MetadataReader(false).readMeta(queryEntityNumber, OrmUtils.getDataEntityType(QueryEntity.class));
    }
}
