/*
 * After the save transaction, copies exception feedback from message center entry rows onto their
 * newest exception log records. Rows with non-empty feedback are gathered by id. Their logs are
 * fetched in one query with the reference basedata cache switched off, then grouped by entry and
 * sorted newest first. Only a latest log whose own feedback is still empty receives the row's
 * feedback, description and a shared current time, and those logs are saved together.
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 消息中心单据保存操作插件
 */
public class MsgCenterSaveOp extends HRDataBaseOp {
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // No operation key is checked, so this runs for whatever operation the plugin is bound to.
        DynamicObject[] dataEntities = e.getDataEntities();
        // Later rows with the same id overwrite earlier ones in this map.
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
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgexceptionlog");
            DynamicObject[] results = serviceHelper.query("id,msgcenterentry,exceptionfeedback,exceptionfeedbackdesc," + "exceptionfeedbacktime,createtime", new QFilter[]{new QFilter("msgcenterentry", "in", entryMap.keySet())});
            Map<Long, List<DynamicObject>> resultGroupMap = Arrays.stream(results).collect(Collectors.groupingBy(result -> result.getLong("msgcenterentry")));
            Date date = new Date();
            DynamicObjectCollection saveLogCol = new DynamicObjectCollection();
            entryMap.forEach((key, value) -> {
                List<DynamicObject> dynamicObjectList = resultGroupMap.get(key);
                // An entry without any log record gets none created.
                if (dynamicObjectList != null) {
                    // Descending createtime puts the newest log at index 0.
                    dynamicObjectList.sort(Comparator.comparing(o -> ((DynamicObject) o).getDate("createtime")).reversed());
                    DynamicObject dynamicObject = dynamicObjectList.get(0);
                    String feedback = dynamicObject.getString("exceptionfeedback");
                    // Logs that already carry feedback stay unchanged and are not saved.
                    if (HRStringUtils.isEmpty(feedback)) {
                        dynamicObject.set("exceptionfeedback", value.getString("exceptionfeedback"));
                        dynamicObject.set("exceptionfeedbackdesc", value.getString("exceptionfeedbackdesc"));
                        dynamicObject.set("exceptionfeedbacktime", date);
                        saveLogCol.add(dynamicObject);
                    }
                }
            });
            serviceHelper.save(saveLogCol);
        } finally {
            // Restored in finally so a failing query or save does not leave the cache disabled.
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }
    }
}
