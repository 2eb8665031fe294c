/*
 * Checks activity saves: for the save operation, each row is tested for a missing business object
 * when its activity type requires one, and for being a system-preset activity.
 */
package kd.hr.hrcs.opplugin.validator.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class ActivitySaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        String operationKey = this.getOperateKey();

        // Any other operation key skips all checks.
        if ("save".equals(operationKey)){
            validateSave(extendedDataEntities);
        }

    }

    private void validateSave(ExtendedDataEntity[] extendedDataEntities){

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // Activity type number 1010_S makes bizobj mandatory; the type's name is passed as the
            // message argument.
            if ("1010_S".equals(dataEntity.getString("activitytype.number"))
                    && dataEntity.getDynamicObject("bizobj") == null){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("活动类型为“%s”,则“业务对象”为必填，请检查数据。", "ActivitySaveValidator_0", "hrmp-hrcs-opplugin", new Object[]{dataEntity.getString("activitytype.name")}));
            }
            // Checked independently of the bizobj rule, so one row can collect both errors.
            if (dataEntity.getBoolean("issyspreset")){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("系统预置活动不允许修改。", "ActivitySaveValidator_1", "hrmp-hrcs-opplugin", new Object[0]));
            }
        }

    }

}
