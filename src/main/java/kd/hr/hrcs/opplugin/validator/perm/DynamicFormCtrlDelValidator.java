/*
 * Runs on the "delete" operation and checks every record that has an entity type. Deletion is
 * refused if any entry row is marked as system preset. It is also refused if an hrcs_entityctrl
 * record points at the same entity type, and both messages can be attached to one record. Records
 * without an entity type pass.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * description: 删除动态表单控制操作
 */
@ExcludeFromJacocoGeneratedReport
public class DynamicFormCtrlDelValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();
        String operationKey = this.getOperateKey();

        if (HRStringUtils.equals(operationKey, "delete")) {
            //校验动态表单控制
            this.canDelete(dataEntityArr);
        }
    }

    private void canDelete(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity extendDataEntity : dataEntityArr) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            // 获取业务对象
            DynamicObject entity = dataEntity.getDynamicObject("entitytype");
            if (null != entity) {
                // The value is the entity type's id, which haveReference compares with the
                // entitytype field of hrcs_entityctrl.
                String number = entity.getString("id");
                // An empty entry collection gives false, so the preset check passes.
                boolean isSys = dataEntity.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(it -> it.getBoolean("issyspreset"));
                if (isSys) {
                    addErrorMessage(extendDataEntity, ResManager.loadKDString("%s为预置数据,无法删除。", "DynamicFormCtrlDelValidator_2",
                            "hrmp-hrcs-opplugin", new Object[]{entity.getLocaleString("name").getLocaleValue()}));
                }
                // 删除校验实体引用是否存在
                if (this.haveReference(number)) {
                    addErrorMessage(extendDataEntity, ResManager.loadKDString("%s存在引用，不允许删除。", "DynamicFormCtrlDelValidator_1",
                            "hrmp-hrcs-opplugin", new Object[]{entity.getLocaleString("name").getLocaleValue()}));
                }
            }
        }
    }

    // 引用校验
    private boolean haveReference(String number) {
        // The result is true as soon as one hrcs_entityctrl record matches; the record's entries
        // are not inspected.
        return new HRBaseServiceHelper("hrcs_entityctrl").isExists(new QFilter("entitytype", "=", number));
    }
}
