/*
 * Adapts the CorporateSealCUD operations to the static SealServer calls of the fadada provider,
 * passing the SealInfo fields each needs and turning every reply map into a ResponseData.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.Map;

import esign.provider.SealServer;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 法大大企业印章接口
 */
public class FddCorporateSealCUD implements CorporateSealCUD {
    private static final String SUCCESS_CODE = "100000";

    private static ResponseData toResponse(Map<String, Object> reply) {
        // Success needs the code to equal the string "100000"; any other code, or a non-string
        // value, gives a failed response that still carries the reply's msg and data.
        return new ResponseData(SUCCESS_CODE.equals(reply.get("code")), (String) reply.get("msg"), reply.get("data"));
    }

    @Override
    public ResponseData createSeal(SealInfo sealInfo) {
        // Creation sends no seal id; the other three operations address an existing seal by
        // getSealId.
        return toResponse(SealServer.createSeal(sealInfo.getOpenCorpId(), sealInfo.getSealName(), sealInfo.getSealType(),
                sealInfo.getPicFileUrl()));
    }

    @Override
    public ResponseData modifySeal(SealInfo sealInfo) {
        return toResponse(SealServer.modifySeal(sealInfo.getOpenCorpId(), sealInfo.getSealId(), sealInfo.getSealName()));
    }

    @Override
    public ResponseData deleteSeal(SealInfo sealInfo) {
        return toResponse(SealServer.deleteSeal(sealInfo.getOpenCorpId(), sealInfo.getSealId()));
    }

    @Override
    public ResponseData setSealStatus(SealInfo sealInfo) {
        return toResponse(SealServer.setSealStatus(sealInfo.getOpenCorpId(), sealInfo.getSealId(), sealInfo.getSealStatus()));
    }
}
