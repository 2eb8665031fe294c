/*
 * Validates label strategies on save and on enable. A save checks only the first entity, and only
 * for work type "0". It compares the filter dimensions in the filterValue variable with the
 * condition fields of the label object's configuration. Enable rejects any strategy whose label or
 * label object has status "0", naming both in one message when both apply. Other operations get
 * only the base validation.
 */
package kd.hr.hrcs.opplugin.validator.label;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;
import kd.hr.hrcs.common.constants.label.LblStrategyConstants;

public class LabelStrategyValidator extends HRDataBaseValidator implements LblStrategyConstants {

    @Override
    public void validate() {
        // The base validation runs before the strategy checks for every operation.
        super.validate();

        String operateKey = getOperateKey();
        if ("save".equals(operateKey)) {
            // 保存时进行打标能力校验
            ExtendedDataEntity dataEntity = this.getDataEntities()[0];
            String workType = dataEntity.getDataEntity().getString("worktype");
            if ("0".equals(workType)) {
                // 规则型的还需要进行过滤器校验
                validateSaveWithRule(dataEntity);
            }
        } else {
            if ("enable".equals(operateKey)) {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject dyn = dataEntity.getDataEntity();
                    String labelEnable = dyn.getString("label.enable");
                    String labelObjEnable = dyn.getString("labelobject.publishstatus");
                    List<String> errMsgList = Lists.newArrayListWithExpectedSize(2);
                    // Status "0" on either field adds that item's name. All found items are joined
                    // into a single error, so one strategy gets at most one message.
                    if ("0".equals(labelEnable)) {
                        String name = dyn.getString("label.name");
                        errMsgList.add(ResManager.loadKDString("“%s”标签", "LabelStrategyValidator_1", "hrmp-hrcs-opplugin", new Object[]{name}));
                    }

                    if ("0".equals(labelObjEnable)) {
                        String name = dyn.getString("labelobject.name");
                        errMsgList.add(ResManager.loadKDString("“%s”打标对象", "LabelStrategyValidator_2", "hrmp-hrcs-opplugin", new Object[]{name}));
                    }

                    if (!errMsgList.isEmpty()) {
                        String join = String.join(ResManager.loadKDString("、", "LabelStrategyValidator_3", "hrmp-hrcs-opplugin", new Object[0]), errMsgList);
                        String errMsg = ResManager.loadKDString("此打标策略关联的%s已被禁用，不允许启用此策略。", "LabelStrategyValidator_4", "hrmp-hrcs-opplugin", new Object[]{join});
                        this.addErrorMessage(dataEntity, errMsg);
                    }
                }

            }
        }
    }

    /**
     * 规则打标的保存校验
     */
    private void validateSaveWithRule(ExtendedDataEntity dataEntity) {
        // The filter value is a JSON map keyed by "entity alias.field number". When the variable
        // is missing or empty, nothing is checked.
        String hrFilterValue = this.getOption().getVariables().get("filterValue");
        if (!HRStringUtils.isEmpty(hrFilterValue)) {
            Map<String, Object> valueMap = SerializationUtils.fromJsonString(hrFilterValue, Map.class);
            DynamicObject dyn = dataEntity.getDataEntity();
            long lblObjId = dyn.getLong("labelobject.id");
            DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(lblObjId);
            DynamicObjectCollection fieldCol = lblObjConfig.getDynamicObjectCollection("conditionentryentity");

            // The first config field with no matching key adds one error and stops the loop.
            for (DynamicObject field : fieldCol) {
                String key = field.getString("ruleentitynumberalias") + "." + field.getString("rulefieldnumber");
                if (!valueMap.containsKey(key)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("能力配置圈定维度已更改，请重新选择打标对象再保存", "LabelStrategyValidator_0", "hrmp-hrcs-opplugin", new Object[0]));
                    break;
                }
            }

            // A size mismatch adds the same message again. For example, with config fields A.x and
            // A.y and a filter holding only A.x, both checks fire. With A.x and B.z, the sizes
            // match, so only the loop above fires.
            if (fieldCol.size() != valueMap.size()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("能力配置圈定维度已更改，请重新选择打标对象再保存", "LabelStrategyValidator_0", "hrmp-hrcs-opplugin", new Object[0]));
            }

        }
    }
}
