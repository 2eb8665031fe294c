package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签应用配置
 */
public final class ESignAppCfgUtil {
    private ESignAppCfgUtil() {
    }

    /**
     * The main corporate of the e-sign app, or null when the app is not stored.
     */
    public static Long getCorporateId(long appId) {
        // Only the corporate field is loaded.
        DynamicObject app = new HRBaseServiceHelper("hrcs_esignapp").queryOne("corporate", appId);
        return app == null ? null : app.getLong("corporate.id");
    }

    /**
     * The corporate's open corp id at the service provider, or null when it has none.
     */
    public static String getOwnerOpenCorpId(long eSignSPId, long corporateId) {
        // Both provider and corporate must match, since one corporate can hold a separate open
        // corp id per provider.
        DynamicObject auth = new HRBaseServiceHelper("hrcs_esigncorpauth").queryOne("opencorpid", new QFilter[]{
                new QFilter("esignsp", "=", eSignSPId), new QFilter("corporate", "=", corporateId)});
        return auth == null ? null : auth.getString("opencorpid");
    }
}
