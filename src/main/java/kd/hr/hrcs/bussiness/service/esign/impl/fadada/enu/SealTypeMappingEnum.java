package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 服务商印章类型编码与印章类型的对应
 */
public enum SealTypeMappingEnum {
    /**
     * No constants; the enum only carries the static lookup.
     */
    ;

    /**
     * The id of the seal type whose original number is the provider's code, or null when none is
     * stored.
     */
    public static Long getSealTypeId(String sealTypeCode) {
        DynamicObject sealType = new HRBaseServiceHelper("hrcs_esignsealtype")
                .queryOne("id", new QFilter[]{new QFilter("orinumber", "=", sealTypeCode)});
        return sealType == null ? null : sealType.getLong("id");
    }
}
