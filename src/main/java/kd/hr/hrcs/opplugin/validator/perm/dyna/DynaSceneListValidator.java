/*
 * Blocks deleting an enabled scene. On the delete operation, each entity whose enable value is "1"
 * gets its own error; any other value, or any other operation, passes.
 */
package kd.hr.hrcs.opplugin.validator.perm.dyna;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.opplugin.common.HrcsOppluginRes;

/**
 * 动态授权场景删除校验
 *
 */
public class DynaSceneListValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "delete")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dataDyn = dataEntity.getDataEntity();
                String enable = dataDyn.getString("enable");
                // The literal comes first in the comparison, so a null enable value passes instead
                // of throwing.
                if ("1".equals(enable)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许删除已启用的数据",  HrcsOppluginRes.DynaSceneListValidator_0.resId(), "hrmp-hrcs-business"));
                }
            }
        }
    }
}
