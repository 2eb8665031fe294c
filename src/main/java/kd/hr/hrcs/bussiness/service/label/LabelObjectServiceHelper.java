/*
 * Reads label object configuration from hrcs_labelobject.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 打标对象
 */
public final class LabelObjectServiceHelper {
    private LabelObjectServiceHelper() {
    }

    /**
     * The label object's config with its conditionentryentity rows.
     */
    public static DynamicObject getLblObjConfig(long labelObjectId) {
        // Loads only id and the condition rows, through a new helper on each call.
        return new HRBaseServiceHelper("hrcs_labelobject").queryOne("id,conditionentryentity", labelObjectId);
    }
}
