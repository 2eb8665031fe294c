/*
 * Runs the corporate seal operations against an electronic-signature provider and keeps the local
 * data in step with it. For delete, disable and enable, beforeExecuteOperationTransaction calls
 * the provider for each row whose thirdauditstatus is "1", turns each failure into a row
 * validation error and trims the valid rows to those that succeeded; delete then also removes seal
 * authorisation records by seal id. For save, the same hook resets status "2" to "0" on an
 * existing record, and endOperationTransaction afterwards sends either a modify or a create to the
 * provider. Every remote call builds a SealInfo, routes through a factory chosen from the record's
 * provider and app, and throws KDBizException when the response reports failure.
 */
package kd.hr.hrcs.opplugin.web.esign;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.opplugin.validator.esign.ESignCOSealValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * desc: 企业印章OP
 */
public class ESignCOSealOp extends HRDataBaseOp implements ESignCOSealEditPage {
    private static final Log LOGGER = LogFactory.getLog(ESignCOSealOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adds each field this plugin reads so the loaded entities carry it: thirdauditstatus
        // picks the branch per row and on save, while sealid, esignsp, esignapp and corporate feed
        // the remote requests.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("corporate");
        fieldKeys.add("esignapp");
        fieldKeys.add("esignsp");
        fieldKeys.add("sealid");
        fieldKeys.add("enable");
        fieldKeys.add("thirdauditstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        HRDataBaseValidator validator = new ESignCOSealValidator();
        args.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only these three keys call the provider row by row; for disable and enable the operation
        // key itself is passed on unchanged as the seal status.
        if (HRStringUtils.equals(operationKey, "delete") || HRStringUtils.equals(operationKey, "disable")
                || HRStringUtils.equals(operationKey, "enable")) {
            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
            int dataSize = validExtDataEntities.size();
            // Both collections are pre-sized to the batch: sucValidExtDataEntities gathers the
            // rows to keep, and sucessPkIdSets gathers their primary keys, which become the
            // operation's success ids.
            List<ExtendedDataEntity> sucValidExtDataEntities = new ArrayList<>(dataSize);
            Set<Object> sucessPkIdSets = new HashSet<>(dataSize);
            OperationResult operationResult = this.getOperationResult();
            ValidateResultCollection validateResults = operationResult.getValidateResult();
            for (ExtendedDataEntity dataEntity : validExtDataEntities) {
                DynamicObject dataDyn = dataEntity.getDataEntity();
                Object pkValue = dataDyn.getPkValue();
                String thirdAuditStatus = dataDyn.getString("thirdauditstatus");
                // Rows not in status "1" count as successes and stay in the valid list.
                if (!"1".equals(thirdAuditStatus)) {
                    sucessPkIdSets.add(pkValue);
                    LOGGER.info("suc pkValue:{} sucessPkIdSets.size:{}", pkValue, sucessPkIdSets.size());
                    sucValidExtDataEntities.add(dataEntity);
                } else {
                    // Any exception is caught here, including a NumberFormatException from an
                    // empty or non-numeric sealid, so one failing row does not stop the rest of
                    // the batch.
                    try {
                        if (HRStringUtils.equals(operationKey, "delete")) {
                            deleteSeal(dataDyn);
                        } else {
                            setSealStatus(dataDyn, operationKey);
                        }
                        sucessPkIdSets.add(pkValue);
                        LOGGER.info("suc pkValue:{} sucessPkIdSets.size:{}", pkValue, sucessPkIdSets.size());
                        sucValidExtDataEntities.add(dataEntity);
                    } catch (Exception ex) {
                        // The message is the record number, a full-width colon, then the exception
                        // text (for a provider failure, the provider's message); it is filed under
                        // the operation key with code invokeesigntrd_fail, and the row joins
                        // neither success collection.
                        String msg = dataDyn.getString("number") + "：" + ex.getMessage();
                        ValidateResult validateResult = new ValidateResult();
                        ValidationErrorInfo info =
                                new ValidationErrorInfo("", pkValue, dataEntity.getDataEntityIndex(),
                                        dataEntity.getRowIndex(), "invokeesigntrd_fail", "",
                                        msg, ErrorLevel.Error);
                        validateResult.addErrorInfo(info);
                        validateResult.setSuccess(false);
                        validateResults.addValidateError(operationKey, validateResult);
                    }
                }
            }
            // Success ids are set from the collected keys only, so a row that raised an error is
            // not reported as succeeded.
            operationResult.setSuccessPkIds(new ArrayList<>(sucessPkIdSets));
            // Counts match only when no row failed; then the valid list is left as it is. Example:
            // 3 rows, 1 failure gives 2 against 3, so the list is cut down to the rows that
            // succeeded.
            if (dataSize != sucessPkIdSets.size()) {
                validExtDataEntities.clear();
                validExtDataEntities.addAll(sucValidExtDataEntities);
            }
            // This runs after the trim, so seal ids come from every surviving row, including rows
            // not in status "1" that skipped the remote delete; an empty list skips the
            // authorisation cleanup entirely.
            if (HRStringUtils.equals(operationKey, "delete") && CollectionUtils.isNotEmpty(validExtDataEntities)) {
                Set<String> delSealIds = validExtDataEntities.stream().map(item -> item.getDataEntity().getString("sealid")).collect(Collectors.toSet());
                LOGGER.info("delSealIds:{} delSealIds.size:{}", delSealIds, delSealIds.size());
                ESignDBServiceUtil.eSignSealAuthService.deleteByFilter(
                        new QFilter[]{new QFilter("seal.sealid", "in", delSealIds)});
            }
        } else if (HRStringUtils.equals(operationKey, "save")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // 已存在且三方审核状态为2的数据，保存时将状态重置为0
            DynamicObject dataDyn = dataEntities[0];
            if (dataDyn.getDataEntityState().getFromDatabase() && "2".equals(dataDyn.getString("thirdauditstatus"))) {
                dataDyn.set("thirdauditstatus", "0");
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (HRStringUtils.equals(operationKey, "save")) {
            DynamicObject[] dys = e.getDataEntities();
            // Reads the first entity only, matching the reset made before the transaction: a
            // loaded record whose status was "2" arrives here as "0" and so goes to addSeal rather
            // than modifySeal.
            DynamicObject dataDyn = dys[0];
            // 已存在且三方审核状态为1的印章调用修改，否则调用创建
            if (dataDyn.getDataEntityState().getFromDatabase() && "1".equals(dataDyn.getString("thirdauditstatus"))) {
                modifySeal(dataDyn);
            } else {
                addSeal(dataDyn);
            }
        }
    }

    /**
     * Builds a create request from the Chinese seal name, the sealpic value as picture URL, a seal
     * type and the record id as relDataId. For larseal the type is the fixed code "1060_S";
     * otherwise it is the orinumber of the chosen sealtype. It returns true on success and throws
     * KDBizException with the provider message on failure, so it never returns false.
     */
    private boolean addSeal(DynamicObject dataDyn) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        OrmLocaleValue sealNameOrm = (OrmLocaleValue) dataDyn.get("name");
        sealInfo.setSealName(sealNameOrm.getLocaleValue_zh_CN());
        sealInfo.setPicFileUrl(dataDyn.getString("sealpic"));
        String sealSort = dataDyn.getString("sealsortradiogrp");
        if ("larseal".equals(sealSort)) {
            // This branch writes sealtype back onto the entity from the mapped type code and
            // stores it again, as the local save already ran, so the saved record matches what
            // was sent.
            sealInfo.setSealType("1060_S");
            // 回写印章类型对应的ID
            dataDyn.set("sealtype", SealTypeMappingEnum.getSealTypeId(sealInfo.getSealType()));
            HRBaseServiceHelper.create("hrcs_esigncoseal").updateOne(dataDyn);
        } else {
            // 取所选印章类型的原始编码
            DynamicObject sealTypeDyn = dataDyn.getDynamicObject("sealtype");
            // sealtype must be filled for any sort other than larseal, because its orinumber is
            // read directly.
            sealInfo.setSealType(sealTypeDyn.getString("orinumber"));
        }
        sealInfo.setRelDataId(dataDyn.getLong("id"));
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.createSeal(sealInfo);
        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.createSeal(sealInfo) fail, sealInfo={}",
                    SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }
        return true;
    }

    /**
     * Sends only the open corp id, the Chinese name and the numeric seal id, so the picture and
     * the seal type are not part of the update request. sealid must parse as a long; otherwise the
     * NumberFormatException propagates out of the save.
     */
    private boolean modifySeal(DynamicObject dataDyn) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        OrmLocaleValue sealNameOrm = (OrmLocaleValue) dataDyn.get("name");
        sealInfo.setSealName(sealNameOrm.getLocaleValue_zh_CN());
        String sealId = dataDyn.getString("sealid");
        sealInfo.setSealId(Long.parseLong(sealId));
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.modifySeal(sealInfo);
        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.modifySeal(sealInfo) fail, sealInfo={}",
                    SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }
        return true;
    }

    /**
     * Needs only the owner's open corp id and the seal id; any failure surfaces as an exception,
     * which beforeExecuteOperationTransaction turns into a row error.
     */
    private boolean deleteSeal(DynamicObject dataDyn) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        String sealId = dataDyn.getString("sealid");
        sealInfo.setSealId(Long.parseLong(sealId));
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.deleteSeal(sealInfo);
        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.deleteSeal(sealInfo) fail, sealInfo={}",
                    SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }
        return true;
    }

    /**
     * sealStatus is the operation key as received, so the provider gets "enable" or "disable"
     * exactly as beforeExecuteOperationTransaction passes it.
     */
    private boolean setSealStatus(DynamicObject dataDyn, String sealStatus) {
        SealInfo sealInfo = new SealInfo();
        sealInfo.setOpenCorpId(getOwnerOpenCorpId(dataDyn));
        String sealId = dataDyn.getString("sealid");
        sealInfo.setSealId(Long.parseLong(sealId));
        sealInfo.setSealStatus(sealStatus);
        CorporateSealCUD corporateSealCUD = getESignSrvFactory(dataDyn).getCorporateSealCUD();
        ResponseData responseData = corporateSealCUD.setSealStatus(sealInfo);
        if (ResponseUtil.invokeFail(responseData)) {
            LOGGER.warn("CorporateSealCUD.setSealStatus(sealInfo) fail, sealInfo={}",
                    SerializationUtils.toJsonString(sealInfo));
            throw new KDBizException(responseData.getMsg());
        }
        return true;
    }

    /**
     * The app id is used only to look up its main corporate, which together with the provider id
     * selects the service factory.
     */
    private ESignSrvFactory getESignSrvFactory(DynamicObject dataDyn) {
        Long spId = dataDyn.getLong("esignsp_id");
        long appId = dataDyn.getLong("esignapp_id");
        Long mainCorporateId = ESignAppCfgUtil.getCorporateId(appId);
        return ServiceRouter.getSrvFactory(spId, mainCorporateId);
    }

    /**
     * The open corp id is resolved from the provider and the record's own corporate, not from the
     * app's main corporate used for routing.
     */
    private String getOwnerOpenCorpId(DynamicObject dataDyn) {
        return ESignAppCfgUtil.getOwnerOpenCorpId(dataDyn.getLong("esignsp_id"), dataDyn.getLong("corporate_id"));
    }
}
