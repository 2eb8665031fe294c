/*
 * Declares four seal operations, each taking a SealInfo and returning a ResponseData;
 * FddCorporateSealCUD implements them.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 企业印章的新增、修改、删除与状态变更
 */
public interface CorporateSealCUD {
    ResponseData createSeal(SealInfo sealInfo);

    ResponseData modifySeal(SealInfo sealInfo);

    ResponseData deleteSeal(SealInfo sealInfo);

    ResponseData setSealStatus(SealInfo sealInfo);
}
