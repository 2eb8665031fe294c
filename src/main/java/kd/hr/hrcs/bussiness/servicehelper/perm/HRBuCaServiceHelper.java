package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 业务单元职能
 */
public final class HRBuCaServiceHelper {
    private HRBuCaServiceHelper() {
    }

    /**
     * The business-unit function stored for the entity, else the one stored for its app, else null.
     */
    public static Long getBuCaFunc(String entityNumber, String appId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entitybucafunc");
        DynamicObject row = helper.queryOne("bucafunc", new QFilter[]{new QFilter("entitytype", "=", entityNumber)});
        if (row == null) {
            // The app is tried only when no row is stored for the entity itself, so an entity row
            // always wins.
            row = helper.queryOne("bucafunc", new QFilter[]{new QFilter("bizapp", "=", appId)});
        }
        // null when neither lookup finds a row.
        return row == null ? null : row.getLong("bucafunc.id");
    }
}
