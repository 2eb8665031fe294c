/*
 * Runs list operations on dynamic permission scenes and, for delete, enable and disable, switches
 * each scene's message subscription before the transaction. Each valid scene goes through
 * modifyMsgSubscriberStatus, which reads the scene's message publisher and calls the remote
 * IHRCSMsgService. A thrown exception is recorded as a validation error against that scene. Only
 * scenes whose call succeeded are reported as successful and kept for the transactional part of
 * the operation.
 */
package kd.hr.hrcs.opplugin.web.perm.dyna;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaSceneHelper;
import kd.hr.hrcs.opplugin.validator.perm.dyna.DynaSceneListValidator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 动态权限操作插件
 */
public class DynaSceneListOp extends HRDataBaseOp implements ESignCOSealEditPage {

    private final static Log LOGGER = LogFactory.getLog(DynaSceneListOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 把字段添加到预解析功能
        final List<String> fieldKeys = args.getFieldKeys();
        // The enable flag is requested so it is loaded on the scenes that the validator checks.
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        HRDataBaseValidator validator = new DynaSceneListValidator();
        args.addValidator(validator);
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        // Any other operation key skips the subscription calls and keeps the base behaviour only.
        if (HRStringUtils.equals(operationKey, "delete")
                || HRStringUtils.equals(operationKey, "enable")
                || HRStringUtils.equals(operationKey, "disable")) {
            List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

            int dataSize = validExtDataEntities.size();
            List<ExtendedDataEntity> sucValidExtDataEntities = new ArrayList<>(dataSize);

            // A set, so each primary key is counted once; the size check after the loop compares
            // this count with the input count.
            Set<Object> sucessPkIdSets = new HashSet<>(dataSize);

            OperationResult operationResult = getOperationResult();
            ValidateResultCollection validateResults = operationResult.getValidateResult();
            for (ExtendedDataEntity dataEntity : validExtDataEntities) {
                DynamicObject dataDyn = dataEntity.getDataEntity();
                Object pkValue = dataDyn.getPkValue();
                try {
                    // enable subscribes (true), while delete and disable both unsubscribe (false),
                    // so a deleted scene stops receiving messages just as a disabled one does.
                    switch (operationKey) {
                        case "enable":
                            modifyMsgSubscriberStatus(pkValue, true);
                            break;
                        case "delete":
                        case "disable":
                            modifyMsgSubscriberStatus(pkValue, false);
                            break;
                        default:
                            break;
                    }
                    // Reached only when the call did not throw. A scene for which no record is
                    // found also counts as a success, because modifyMsgSubscriberStatus then sends
                    // nothing.
                    sucessPkIdSets.add(pkValue);
                    LOGGER.info("suc pkValue:{} sucessPkIdSets.size:{}", pkValue, sucessPkIdSets.size());
                    sucValidExtDataEntities.add(dataEntity);

                } catch (Exception exception) {
                    // The error text is the scene number followed by the exception message. It is
                    // filed under the current operation key against this entity's data index and
                    // row index.
                    String msg = dataDyn.getString("number") + "：" + exception.getMessage();
                    ValidateResult validateResult = new ValidateResult();
                    ValidationErrorInfo info = new ValidationErrorInfo("", pkValue, dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(),
                            "invokemservice_IHRCSMsgService#saveMsgSubscriberList_fail",
                            "", msg, ErrorLevel.Error);
                    validateResult.addErrorInfo(info);
                    // 设置验证结果为失败
                    validateResult.setSuccess(false);
                    // 将验证结果存储到验证结果集合中
                    validateResults.addValidateError(operationKey, validateResult);
                }
            }
            // The success ids replace what the result held, so only scenes whose subscription
            // change went through are reported as done.
            operationResult.setSuccessPkIds(new ArrayList<>(sucessPkIdSets));
            //订阅结果已返回，若有订阅失败的数据，给予失败提示，并在成功列表中刷新成功的数据
            if (dataSize != sucessPkIdSets.size()) {
                //将调用服务失败的数据，不执行后续事务操作。
                validExtDataEntities.clear();
                // Example: with three scenes and one failure, dataSize is 3 and there are 2
                // successes, so the shared list is emptied and refilled with the two good
                // entities. Editing this list in place is what keeps the failed scene out of the
                // following transaction steps.
                validExtDataEntities.addAll(sucValidExtDataEntities);
            }
        }
    }

    /***
     * 修改场景订阅状态
     */
    private static void modifyMsgSubscriberStatus(Object pkValue, boolean isSubscriber) {
        HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_dynascene");
        // Only msgpublisher.number is loaded, by the scene's primary key. If no row comes back,
        // nothing is sent.
        DynamicObject sceneDyn = service.queryOne("msgpublisher.number", pkValue);
        if (ObjectUtils.isNotEmpty(sceneDyn)) {
            // The request is built from the publisher number with "_dynaperm" appended, the plain
            // number and the subscribe flag. For example, publisher number P gives P_dynaperm.
            List<Map<String, Object>> subscriberMapList = DynaSceneHelper.buildSubscriberMapList(sceneDyn.get("msgpublisher.number") + "_dynaperm", sceneDyn.getString("msgpublisher.number"), isSubscriber);
            LOGGER.info("动态权限订阅请求参数：{}", SerializationUtils.toJsonString(subscriberMapList));
            // Called through DispatchServiceHelper. Any exception propagates to
            // beforeExecuteOperationTransaction, which turns it into a validation error, and the
            // returned list is only logged.
            List msgSubscriberResult = (List) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "saveMsgSubscriberList", new Object[]{subscriberMapList});
            LOGGER.info("动态权限订阅返回结果：{}", SerializationUtils.toJsonString(msgSubscriberResult));
        }
    }

    /**
     * Queries the number of the hrcs_msgsubscriber record whose consumer cloud, app, service and
     * method equal fixed values and whose publisher is the scene's msgpublisher.id.
     */
    private static DynamicObject getMsgSubscriberDyn(DynamicObject sceneDyn){
        HRBaseServiceHelper msgSubscriberService = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter consumerCloudQFilter = HRQFilterHelper.buildEql("consumercloud", "0PEIU203SX4Y");
        QFilter consumerAppQFilter = HRQFilterHelper.buildEql("consumerapp", "15NPDX/GJFOO");
        QFilter consumerServiceQFilter = HRQFilterHelper.buildEql("consumerservice", "IHRCSMsgConsumerService");
        QFilter consumerMethodQFilter = HRQFilterHelper.buildEql("consumermethod", "consumerDyPerm");
        QFilter msgPublisherIdQFilter = HRQFilterHelper.buildEql("msgpublisher", sceneDyn.get("msgpublisher.id"));
        return msgSubscriberService.queryOne("number", new QFilter[]{consumerCloudQFilter,consumerAppQFilter,consumerServiceQFilter,consumerMethodQFilter,msgPublisherIdQFilter});
    }
}
