/*
 * Publish-and-save operation for message center messages. In the operation transaction, every
 * message is first marked published. Then each message whose id has no stored hrcs_msgpublisher
 * row gets one hrcs_pubmsglog record with operation type "A". That record holds entries built from
 * the message's API rows according to each row's apienable value. A validator on the saveandpub
 * operation stops the operation with a fatal error when a number contains a CJK ideograph.
 * onPreparePropertys lists the fields these steps read.
 */
package kd.hr.hrcs.opplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息中心-发布保存插件
 *
 */
public class MsgCenterPubAndSaveOp extends HRDataBaseOp {
    /**
     * Property keys of the message and its API entry, plus the log entity name, shared by the
     * methods below.
     */
    private static String                                    API_ENTRY_ENTITY = "apientryentity";
    private static String                                    HRCS_PUBMSGLOG = "hrcs_pubmsglog";
    private static String                                    API_OPERATE_TYPE = "apiopertype";
    private static String                                    STATUS = "status";
    private static String                                    PUBLISH_DATE = "publishdate";
    private static String                                    OFFLINE_DATE = "offlinedate";
    private static String                                    API_ENABLE = "apienable";
    private static String                                    API_NUMBER = "apinumber";
    private static String                                    API_NAME = "apiname";
    private static String                                    API_DESCRIPTION = "apidescription";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adds the fields this class reads or sets so that they are loaded on the entities the
        // operation receives.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("pubstatus");
        fieldKeys.add(STATUS);
        fieldKeys.add(PUBLISH_DATE);
        fieldKeys.add(OFFLINE_DATE);
        fieldKeys.add(API_ENTRY_ENTITY);
        fieldKeys.add( "apientryentity.apienable");
        fieldKeys.add( "apientryentity.apipubstatus");
        fieldKeys.add( "apientryentity.apisource");
        fieldKeys.add( "apientryentity.apipubstatus");
        fieldKeys.add( "apientryentity.apinumber");
        fieldKeys.add( "apientryentity.apiname");
        fieldKeys.add( "apientryentity.apidescription");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dys = args.getDataEntities();
        // Publish fields are set on every entity first, whether or not it is a first publish.
        savePubStatus(dys);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        // A log of type "A" is written for each entity whose id has no stored row, which means a
        // first publish.
        List<DynamicObject> firstPubDys = new ArrayList<>(dys.length);
        // One query per entity, by id. An entity with no stored row is being saved for the first
        // time, and only those entities get a log.
        for (DynamicObject dy : dys) {
            QFilter qfFilter = new QFilter("id","=",dy.get("id"));
            DynamicObject[] dbObj=  helper.query(new QFilter[]{qfFilter});
            if(dbObj.length == 0){
                firstPubDys.add(dy);
            }
        }
        if (!firstPubDys.isEmpty()) {
            addMsgLog(firstPubDys.toArray(new DynamicObject[0]),"A");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Anonymous validator. Only saveandpub is checked; any other operation key falls through
        // the switch without an error.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] datas = getDataEntities();
                String operationKey = getOperateKey();
                switch (operationKey){
                    case "saveandpub":
                        for (ExtendedDataEntity data : datas) {
                            // Each entity's number is checked separately, so every offending
                            // entity gets its own message.
                            String number = data.getDataEntity().getString("number");
                            addErrorMsg(data, number);
                        }
                        break;
                }
            }

            private void addErrorMsg(ExtendedDataEntity data, String number) {
                // The check runs on each entity; a fatal error stops the whole operation.
                if (regexNumberContainChan(number)) {
                    addFatalErrorMessage(data, ResManager.loadKDString("发布编码仅支持输入英文、数字或特殊字符","MsgCenterPubAndSaveOp_0", "hrmp-hrcs-opplugin"));
                }
            }
        });
    }

    /**
     * 是否包含中文
     */
    private boolean regexNumberContainChan(String str){
        // Matches one character in the range u4e00 to u9fa5, the common CJK ideographs. find
        // succeeds on the first hit anywhere in the string, so "MSG_01" passes, while a number
        // with even one such character is rejected.
        Pattern chineseWordPattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = chineseWordPattern.matcher(str);
        return matcher.find();
    }

    /**
     * Builds one hrcs_pubmsglog record per message, stamped with the current user and time. The
     * records are saved together in one call after the loop. operType is written on the header
     * and, through saveApiEntry, on the API log entries.
     */
    private void addMsgLog(DynamicObject[] dys, String operType) {
        DynamicObjectCollection pubLogDys = new DynamicObjectCollection();
        // A log object is built for each entity, and all of them are saved after the loop.
        for(DynamicObject dy:dys) {
            DynamicObject pubMsgLog= BusinessDataServiceHelper.newDynamicObject(HRCS_PUBMSGLOG);
            // 根据seq生成唯一id
            long pkId = DBServiceHelper.genLongIds(HRCS_PUBMSGLOG, 1)[0];
            pubMsgLog.set("id",pkId);
            pubMsgLog.set("pubmsg",dy);
            pubMsgLog.set("msgsender",RequestContext.get().getCurrUserId());
            pubMsgLog.set("operdate",new Date());
           DynamicObjectCollection apiLogEntryentity = pubMsgLog.getDynamicObjectCollection("apilogentryentity");
            pubMsgLog.set("opertype",operType);
            pubMsgLog.set(STATUS,"C");
            pubMsgLog.set("enable",1);
            pubMsgLog.set("createtime",new Date());
            pubMsgLog.set("creator",RequestContext.get().getCurrUserId());
            DynamicObjectCollection apientryentity = dy.getDynamicObjectCollection(API_ENTRY_ENTITY);
            // The header joins the batch before its entries are filled. apiLogEntryentity is its
            // own collection, filled in place, so the entries go into the same save.
            pubLogDys.add(pubMsgLog);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
            QFilter qfFilter = new QFilter("id","=",dy.get("id"));
            // Reads the message's stored API entry fields by id. saveApiEntry builds entries only
            // when this finds nothing. That holds for the first-publish messages passed in by
            // beginOperationTransaction, which had no row when it checked them just before.
            DynamicObject[] dbObj=  helper.query("apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription,apientryentity.actionservice,apientryentity.actionmethod,apientryentity.apipubstatus,apientryentity.apinumber,apientryentity.apiname,apientryentity.apidescription",new QFilter[]{qfFilter});
            // A message without API rows still gets a log header, just with no entries.
            if (!apientryentity.isEmpty()){
                saveApiEntry(operType, apiLogEntryentity, apientryentity, dbObj);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRCS_PUBMSGLOG);
        serviceHelper.save(pubLogDys);
    }

    private void saveApiEntry(String operType, DynamicObjectCollection apiLogEntryentity, DynamicObjectCollection apientryentity,DynamicObject[] dbObj) {
        // Walks the API rows in order and passes the 0-based index i along as the entries' seq.
        for (int i = 0; i < apientryentity.size(); i++) {
            DynamicObject apiDy = apientryentity.get(i);
            if(dbObj.length == 0){
            saveApiEntryByNew(operType, apiLogEntryentity, i, apiDy);
           }
        }
    }

    /**
     * Turns one API row into log entries according to its apienable value. "A" gives a "D" entry,
     * then one with the given operType. "B" gives "D", "A" and "C". Any other value, null
     * included, gives only "D". For example, rows [A, B] with operType "A" give five entries: seq
     * 0 D, seq 0 A, seq 1 D, seq 1 A, seq 1 C.
     */
    private void saveApiEntryByNew(String operType, DynamicObjectCollection apiLogEntryentity, int i, DynamicObject apiDy) {
        // 按启用标识生成服务推送日志分录
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(HRCS_PUBMSGLOG);
        // Entry rows are created from the log entity's metadata, so they have the
        // apilogentryentity type when they are added to the collection.
        EntityType type = mainType.getAllEntities().get("apilogentryentity");
        if (StringUtils.equals(apiDy.getString(API_ENABLE), "A")) {
                //删除原服务动线
                DynamicObject deleteItem = (DynamicObject) type.createInstance();
                deleteItem.set(API_OPERATE_TYPE,"D");
                addLogs(apiLogEntryentity, i, apiDy, deleteItem);
                DynamicObject operItem = (DynamicObject) type.createInstance();
                operItem.set(API_OPERATE_TYPE,operType);
                addLogs(apiLogEntryentity, i, apiDy, operItem);
            }else if(StringUtils.equals(apiDy.getString(API_ENABLE), "B")){
                //删除原服务动线
                DynamicObject deleteItem = (DynamicObject) type.createInstance();
                deleteItem.set(API_OPERATE_TYPE,"D");
                addLogs(apiLogEntryentity, i, apiDy, deleteItem);
                DynamicObject addItem = (DynamicObject) type.createInstance();
                addItem.set(API_OPERATE_TYPE,"A");
                addLogs(apiLogEntryentity, i, apiDy, addItem);
                DynamicObject changeItem = (DynamicObject) type.createInstance();
                changeItem.set(API_OPERATE_TYPE,"C");
                addLogs(apiLogEntryentity, i, apiDy, changeItem);
            }else{
                DynamicObject deleteItem= (DynamicObject) type.createInstance();
                deleteItem.set(API_OPERATE_TYPE,"D");
                addLogs(apiLogEntryentity, i, apiDy, deleteItem);
            }
    }

    /**
     * Sets seq and copies number, name and description from the API row, then appends the entry.
     * Several entries from the same row therefore share one seq.
     */
    private void addLogs(DynamicObjectCollection apiLogEntryentity, int i, DynamicObject apiDy, DynamicObject entryItem) {
        entryItem.set("seq",i);
        entryItem.set(API_NUMBER,apiDy.get(API_NUMBER));
        entryItem.set(API_NAME,apiDy.get(API_NAME));
        entryItem.set(API_DESCRIPTION,apiDy.get(API_DESCRIPTION));
        apiLogEntryentity.add(entryItem);
    }

    /**
     * Marks each message as published now. msgpubno copies number, pubstatus becomes "P",
     * publishdate is set to the current time and offlinedate is cleared.
     */
    private void savePubStatus(DynamicObject[] dys) {
        for(DynamicObject dy:dys) {
            dy.set("msgpubno", dy.getString("number"));
            dy.set("pubstatus", "P");
            dy.set(PUBLISH_DATE, new Date());
            dy.set(OFFLINE_DATE, null);
            // Only an empty publisher is filled with the current user, so a publisher that is
            // already set is kept.
            if (Objects.isNull(dy.get("puber"))) {
                dy.set("puber", RequestContext.get().getCurrUserId());
            }
        }
    }
}
