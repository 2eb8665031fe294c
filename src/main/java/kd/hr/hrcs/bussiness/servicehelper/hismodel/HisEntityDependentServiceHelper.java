package kd.hr.hrcs.bussiness.servicehelper.hismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 实体依赖关系的已保存数据
 */
public final class HisEntityDependentServiceHelper {
    private HisEntityDependentServiceHelper() {
    }

    /**
     * The saved entity rows: ed, row, seq and entity.
     */
    public static DynamicObject[] getEntities(QFilter[] filters) {
        // Only the four listed fields are loaded, so other properties of a returned row are not
        // filled by this query.
        return new HRBaseServiceHelper("hrcs_hisedentity").query("ed,row,seq,entity", filters);
    }

    /**
     * The saved relation rows: ed, row, leftentity, rightentity and their condition entry.
     */
    public static DynamicObject[] getEntityRel(QFilter[] filters) {
        // entryentity brings each relation's condition rows with it, so no second query is needed
        // for the conditions.
        return new HRBaseServiceHelper("hrcs_hisedentityrel").query("ed,row,leftentity,rightentity,entryentity", filters);
    }
}
