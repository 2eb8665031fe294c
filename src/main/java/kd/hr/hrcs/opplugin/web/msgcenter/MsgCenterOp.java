/*
 * Operation plugin for the message center bill that registers MsgCenterValidator, loads the entry
 * fields for handle status and exception feedback, and keeps exception logs in step with entry
 * feedback on the ignore and save operations. For ignore, beginOperationTransaction first fills
 * feedback "B" into qualifying rows that lack feedback and saves the bills.
 * afterExecuteOperationTransaction runs afterwards, so it sees those rows as having feedback. It
 * then copies each row's feedback onto the newest matching exception log when that log has none.
 */
package kd.hr.hrcs.opplugin.web.msgcenter;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.opplugin.validator.msgcenter.MsgCenterValidator;

/**
 * @Description 消息中心单据操作插件
 */
public class MsgCenterOp extends HRDataBaseOp {
    
    private static final Log LOGGER = LogFactory.getLog(MsgCenterOp.class);
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adding these keys makes the entry rows carry status and feedback values into the
        // transaction hooks below, which read them with getString.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.handlestatus");
        fieldKeys.add("entryentity.exceptionfeedback");
        fieldKeys.add("entryentity.exceptionfeedbackdesc");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new MsgCenterValidator());
    }
    
    //忽略时，对未处理且无异常反馈的分录默认设置异常反馈为B并保存
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Only the ignore operation rewrites bills here; every other operation passes through this
        // hook unchanged.
        if ("ignore".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entry) {
                    String feedback = row.getString("exceptionfeedback");
                    String handleStatus = row.getString("handlestatus");
                    // A row qualifies when its feedback is empty and its handle status is present
                    // and not "1"; e.g. status "0" with no feedback gets "B", while status "1" or
                    // an empty status is left as is.
                    if (HRStringUtils.isEmpty(feedback) && !HRStringUtils.isEmpty(handleStatus) && !"1".equals(handleStatus)) {
                        row.set("exceptionfeedback", "B");
                    }
                }
            }
            // Saving inside the transaction persists the filled-in feedback with the operation;
            // without it the rows would carry "B" only in these in-memory objects seen by the
            // later hook.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
            serviceHelper.save(dataEntities);
        }
    }
    
    //忽略或保存时存在异常反馈则写入最新一条异常日志
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        if ("ignore".equals(operationKey) || "save".equals(operationKey)) {
            LOGGER.info("--beginWriteMsgExceptionLog");
            DynamicObject[] dataEntities = e.getDataEntities();
            // Keyed by entry row id, so a repeated id keeps the last row seen.
            Map<Long, DynamicObject> entryMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entry) {
                    String feedback = row.getString("exceptionfeedback");
                    if (!HRStringUtils.isEmpty(feedback)) {
                        entryMap.put(row.getLong("id"), row);
                    }
                }
            }
            try {
                // The reference basedata cache stays off for the query and the save, and the
                // finally block turns it back on even if either one throws.
                CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgexceptionlog");
                DynamicObject[] results = serviceHelper.query("id,msgcenterentry,exceptionfeedback,exceptionfeedbackdesc," + "exceptionfeedbacktime,createtime", new QFilter[]{new QFilter("msgcenterentry", "in", entryMap.keySet())});
                // Groups log records by the entry id they point to, so each entry row finds its
                // logs with one map lookup.
                Map<Long, List<DynamicObject>> resultGroupMap = Arrays.stream(results).collect(Collectors.groupingBy(result -> result.getLong("msgcenterentry")));
                Date date = new Date();
                DynamicObjectCollection saveLogCol = new DynamicObjectCollection();
                entryMap.forEach((key, value) -> {
                    List<DynamicObject> dynamicObjectList = resultGroupMap.get(key);
                    // Entries with no log record are skipped; no new log is created for them.
                    if (dynamicObjectList != null) {
                        // Newest createtime first, so index 0 is the latest log; e.g. logs created
                        // at 9:00 and 10:00 put the 10:00 one first.
                        dynamicObjectList.sort(Comparator.comparing(o -> ((DynamicObject) o).getDate("createtime")).reversed());
                        DynamicObject dynamicObject = dynamicObjectList.get(0);
                        String feedback = dynamicObject.getString("exceptionfeedback");
                        // A latest log that already has feedback is left untouched, so feedback is
                        // written to a log only while its own feedback is empty.
                        if (HRStringUtils.isEmpty(feedback)) {
                            dynamicObject.set("exceptionfeedback", value.getString("exceptionfeedback"));
                            dynamicObject.set("exceptionfeedbackdesc", value.getString("exceptionfeedbackdesc"));
                            // All logs updated in one pass share this single timestamp taken
                            // before the loop.
                            dynamicObject.set("exceptionfeedbacktime", date);
                            saveLogCol.add(dynamicObject);
                        }
                    }
                });
                serviceHelper.save(saveLogCol);
            } finally {
                CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
            }
            LOGGER.info("--endWriteMsgExceptionLog");
        }
    }
}
