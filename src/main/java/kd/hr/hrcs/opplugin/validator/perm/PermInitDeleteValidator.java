/*
 * Adds an error for every record whose dealstatus is "1", which blocks its deletion; other records
 * pass. There is no operation-key check, so this runs for any operation it is attached to.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

@ExcludeFromJacocoGeneratedReport
public class PermInitDeleteValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity:dataEntityArr){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String dealStatus = dataEntity.getString("dealstatus");
            if(HRStringUtils.equals(dealStatus,"1")){
                this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("完成状态的记录不允许删除！",
                        "PermInitDeleteValidator_1",
                        "hrmp-hrcs-opplugin", new Object[0]));
            }
        }
    }
}
