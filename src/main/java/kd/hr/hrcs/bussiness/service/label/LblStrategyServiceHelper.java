/*
 * Looks up business apps for label strategies.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 打标策略
 */
public final class LblStrategyServiceHelper {
    private LblStrategyServiceHelper() {
    }

    /**
     * The business apps with these numbers.
     */
    public static DynamicObject[] getBizApps(Set<String> appNumbers) {
        // Loads only id and number; numbers with no app are absent from the result, so it can be
        // shorter than the set.
        return new HRBaseServiceHelper("bos_devportal_bizapp").query("id,number",
                new QFilter[]{new QFilter("number", "in", appNumbers)});
    }
}
