/*
 * Holds one shared helper for hrcs_esignsealauth, built once when the class loads; the private
 * constructor stops instances.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签数据服务
 */
public final class ESignDBServiceUtil {
    public static final HRBaseServiceHelper eSignSealAuthService = new HRBaseServiceHelper("hrcs_esignsealauth");

    private ESignDBServiceUtil() {
    }
}
