/*
 * Looks up the template variable config rows whose parent equals the given id, in one query on
 * hrcs_tplvariableconfig that loads only id, isentry, entrynumber and sonentity.
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 合同模板取值关系
 */
public final class KeywordMappingServiceHelper {
    private KeywordMappingServiceHelper() {
    }

    /**
     * The template variable configs whose parent is the given one.
     */
    public static DynamicObject[] findEntityByParentId(Long parentId) {
        return new HRBaseServiceHelper("hrcs_tplvariableconfig").query("id,isentry,entrynumber,sonentity",
                new QFilter[]{new QFilter("parent", "=", parentId)});
    }
}
