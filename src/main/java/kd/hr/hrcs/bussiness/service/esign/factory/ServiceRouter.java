/*
 * Picks the e-sign service factory that matches a provider id.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;

/**
 * 按电子签服务商选择服务实现
 */
public final class ServiceRouter {
    private ServiceRouter() {
    }

    public static ESignSrvFactory getSrvFactory(Long spId, Long corporateId) {
        // A null id or any provider other than fadada ends in KDBizException.
        if (spId != null && ESignSPMgrUtil.isFdd(spId)) {
            // The returned factory creates a new FddCorporateSealCUD on every getCorporateSealCUD
            // call.
            return FddCorporateSealCUD::new;
        }
        throw new KDBizException("暂不支持该电子签服务商：" + spId);
    }
}
