/*
 * Identifies e-sign service providers stored in hrcs_esignsp.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签服务商
 */
public final class ESignSPMgrUtil {
    public static final String FDD_NUMBER = "fadada";

    private ESignSPMgrUtil() {
    }

    /**
     * Loads the provider's number by id; an unknown id gives false, and only the exact number
     * "fadada" gives true.
     */
    public static boolean isFdd(long eSignSPId) {
        DynamicObject sp = new HRBaseServiceHelper("hrcs_esignsp").queryOne("number", eSignSPId);
        return sp != null && FDD_NUMBER.equals(sp.getString("number"));
    }
}
