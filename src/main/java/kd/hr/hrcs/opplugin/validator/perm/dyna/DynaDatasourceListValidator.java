/*
 * Validates deletes of dynamic authorization data sources. On the delete operation, a source that
 * is system-preset, or enabled with enable "1", is rejected with one message that gives every
 * reason. Other operations pass unchecked.
 */
package kd.hr.hrcs.opplugin.validator.perm.dyna;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.opplugin.common.HrcsOppluginRes;

/**
 * 动态授权数据源删除校验
 *
 */
public class DynaDatasourceListValidator extends HRDataBaseValidator {

    private static final String ENTITYTYPE_ID = "entitytype.id";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "delete")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // Reasons are collected first so each entity gets at most one message. A source
                // that is both preset and enabled reads "<entity type name>：<preset text>；<enabled
                // text>", with full-width punctuation.
                StringBuilder sb = new StringBuilder(16);
                DynamicObject dataDyn = dataEntity.getDataEntity();
                boolean isSysPreset = dataDyn.getBoolean("issyspreset");
                if (isSysPreset) {
                    sb.append(ResManager.loadKDString("不可删除系统预置数据", HrcsOppluginRes.DynaDatasourceListValidator_0.resId(), "hrmp-hrcs-business"));
                }
                String enable = dataDyn.getString("enable");
                // Compared as a string, so a null enable value counts as not enabled.
                if ("1".equals(enable)) {
                    if(sb.length() > 0){
                        sb.append("；");
                    }
                    sb.append(ResManager.loadKDString("不可删除已启用数据", HrcsOppluginRes.DynaDatasourceListValidator_1.resId(), "hrmp-hrcs-business"));
                }
                // An empty builder means neither reason applied, so nothing is reported. The
                // entity type name is prepended only when there is a message.
                if(sb.length() > 0){
                    sb.insert(0, dataDyn.get("entitytype.name")+"：");
                    this.addErrorMessage(dataEntity, sb.toString());
                }
            }
        }
    }
}
