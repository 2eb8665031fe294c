/*
 * Checks each data entity before the operation: the sync mode must be "fixedtime" and the planned
 * sync time must be set and not in the past. Otherwise it adds one error labelled with the query
 * entity's number.
 */
package kd.hr.hrcs.opplugin.web.multientity.validate;

import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CancelFixedTimeSyncOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject queryentity = (DynamicObject) dynamicObject.get("queryentity");
            String queryEntityName = (String) queryentity.get("number");
            String syncmode = (String) dynamicObject.get("syncmode");
            Date fixedimportdatatime = (Date) dynamicObject.get("fixedimportdatatime");
            // The else-if means at most one error per entity, and a wrong mode is reported without
            // checking the time; with the right mode, a missing time or one a minute before now
            // fails.
            if (!syncmode.equals("fixedtime")) {
                this.addErrorMessage(entity, String.format(Locale.ROOT,
                        ResManager.loadKDString("%s : 全量同步方式必须为'固定时间同步'！", "CancelFixedTimeSyncOpValidator_0", "hrmp-hbss-opplugin", new Object[0]), queryEntityName));
            } else if (fixedimportdatatime == null || fixedimportdatatime.getTime() < new Date().getTime()) {
                this.addErrorMessage(entity, String.format(Locale.ROOT,
                        ResManager.loadKDString("%s : 计划同步时间不能为空且时间不能为过去！", "CancelFixedTimeSyncOpValidator_1", "hrmp-hbss-opplugin", new Object[0]), queryEntityName));
            }
        }
    }
}
