/*
 * Rejects enable and disable operations on settings that are already in the target state. Each
 * entity's enable field is compared with "1" for enable and "0" for disable, and any other
 * operation key is not checked. When only one entity is selected it gets the plain message. In a
 * batch, every matching entity gets its own message prefixed with its role number.
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 保留设置启用、禁用校验器
 */
@ExcludeFromJacocoGeneratedReport
public class RetentionConfigEnableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        String oneErrorMsg;
        if (Objects.equals("enable", this.getOperateKey())) {
            oneErrorMsg = ResManager.loadKDString("数据已为启用状态。", "RetentionConfigEnableValidator_0",
                    "hrmp-hrcs-opplugin");
            validateEnable(oneErrorMsg, true);
        } else if (Objects.equals("disable", this.getOperateKey())) {
            oneErrorMsg = ResManager.loadKDString("数据已为禁用状态。", "RetentionConfigEnableValidator_2",
                    "hrmp-hrcs-opplugin");
            validateEnable(oneErrorMsg, false);
        }
    }

    private void validateEnable(String oneErrorMsg, boolean isEnable) {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // status is the value the operation would set, so a match means the record already has it.
        String status = isEnable ? "1" : "0";
        // 单选的情况，显示原有的错误提示
        if (dataEntities.length == 1) {
            String enable = dataEntities[0].getDataEntity().getString("enable");
            if (Objects.equals(status, enable)) {
                this.addErrorMessage(dataEntities[0], oneErrorMsg);
            }
        } else {
            // For batches the errors are built as ValidationErrorInfo objects. Each one carries
            // the entity's primary key, data-entity index, row and sub-row indexes, and entity
            // key. The entity is also added to the false data entities explicitly.
            ValidateResult validateResult = this.getValidateResult();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dyn = dataEntity.getDataEntity();
                if (Objects.equals(status, dyn.getString("enable"))) {
                    // role.number fills the %s placeholder. For example, role R01 being enabled
                    // again gets "R01" placed before the already-enabled text.
                    String multiErrorMsg = isEnable ? ResManager.loadKDString("%s： 数据已为启用状态。",
                            "RetentionConfigEnableValidator_1", "hrmp-hrcs-opplugin", dyn.getString("role.number"))
                            : ResManager.loadKDString("%s： 数据已为禁用状态。", "RetentionConfigEnableValidator_3",
                            "hrmp-hrcs-opplugin", dyn.getString("role.number"));
                    ValidationErrorInfo errorInfo =
                            new ValidationErrorInfo("", dyn.getPkValue(), dataEntity.getDataEntityIndex(),
                                    dataEntity.getRowIndex(), "errorcode_001", this.getOperationName(),
                                    multiErrorMsg, ErrorLevel.Error);
                    errorInfo.setEntityKey(this.getEntityKey());
                    errorInfo.setSubRowIndex(dataEntity.getSubRowIndex());
                    validateResult.addErrorInfo(errorInfo);
                    this.getFalseDataEntities().add(dataEntity);
                }
            }
        }
    }

}
