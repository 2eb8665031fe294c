/*
 * Validates imported prompt rules and adds an error to each rule that fails a check. validate
 * first queries the stored hrcs_promptrule rows for the batch's business objects and builds a map
 * from business object to control number to rule id. It then runs four checks on each rule. The
 * control number must be an item key in the form's design metadata. Each referenced prompt must be
 * enabled and allowed on the form. No two rules may bind the same control on the same form. A rule
 * with an entry whose filter has no rows needs a form whose entity has an alias.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

@ExcludeFromJacocoGeneratedReport
public class PromptRuleImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] data = getDataEntities();
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_promptrule");
        // The map is built once before the loop because validateMultiControl both reads it and
        // adds to it. Clashes between rules in the same import are therefore caught as well as
        // clashes with stored rows.
        Map<String, Map<String, Object>> existFormControlMap = this.assembleValidateControlMap(data, ruleHelper);
        Arrays.stream(data).forEach(ruleDataEntity -> {
            DynamicObject ruleDy = ruleDataEntity.getDataEntity();
            DynamicObject formDy = ruleDy.getDynamicObject("businessobject");
            // All four checks run for every rule, so one rule can collect several error messages.
            this.validateControlNumber(ruleDataEntity, ruleDy, formDy);
            this.validatePromptInEntity(ruleDataEntity, ruleDy, formDy);
            this.validateMultiControl(existFormControlMap, ruleDataEntity, ruleDy);
            this.validateBindRule(ruleDataEntity, ruleDy, formDy);
        });
    }

    /**
     * 分录中存在无过滤行的规则时，业务对象为空或其实体无别名则报错：当前页面不支持设置规则
     */
    private void validateBindRule(ExtendedDataEntity ruleDataEntity, DynamicObject ruleDy, DynamicObject formDy) {
        // existRule becomes true at the first non-blank entry rule whose deserialized
        // FilterCondition has an empty filter-row list. Blank rule strings are skipped and never
        // set it.
        boolean existRule = false;
        DynamicObjectCollection entryDyColl = ruleDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDy : entryDyColl) {
            String ruleStr = entryDy.getString("entryrule");
            if (!HRStringUtils.isNotEmpty(ruleStr)) {
                continue;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
            if (filterCondition.getFilterRow().isEmpty()) {
                existRule = true;
                break;
            }
        }
        boolean isError = false;
        // An error is raised only when such an entry exists and either no business object is set
        // or its main entity type has an empty alias. Without such an entry the form is not looked
        // at.
        if (existRule) {
            if (Objects.nonNull(formDy)) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formDy.getString("number"));
                isError = HRStringUtils.isEmpty(entityType.getAlias());
            } else {
                isError = true;
            }
        }
        if (isError) {
            addErrorMessage(ruleDataEntity,
                    ResManager.loadKDString("当前页面不支持设置规则", "PromptRuleImportValidator_3", "hrmp-hrcs-opplugin"));
        }
    }

    private Map<String, Map<String, Object>> assembleValidateControlMap(ExtendedDataEntity[] data,
                                                                        HRBaseServiceHelper ruleHelper) {
        // The primary keys of every rule's business object are collected so that a single query
        // covers the whole batch.
        List<Object> formIds =
            Arrays.stream(data).map(dy -> dy.getDataEntity().getDynamicObject("businessobject").getPkValue())
                .collect(Collectors.toList());
        DynamicObject[] formControlAndIdDy =
            ruleHelper.queryOriginalArray("businessobject,controlnumber,id", new QFilter[] {new QFilter("businessobject", "in", formIds)});
        Map<String, Map<String, Object>> existFormControlMap = Maps.newHashMapWithExpectedSize(formControlAndIdDy.length);
        for (DynamicObject existDy : formControlAndIdDy) {
            String existForm = existDy.getString("businessobject");
            // For a form seen for the first time, getOrDefault returns a new map, and the put
            // below stores it. For example, stored rows (F, btnA, 10) and (F, btnB, 11) give F ->
            // {btnA=10, btnB=11}. If two stored rows for one form share a control number, the
            // later id replaces the earlier one.
            Map<String, Object> controlAndId = existFormControlMap.getOrDefault(existForm, Maps.newHashMapWithExpectedSize(2));
            controlAndId.put(existDy.getString("controlnumber"), existDy.get("id"));
            existFormControlMap.put(existForm, controlAndId);
        }
        return existFormControlMap;
    }

    private void validateMultiControl(Map<String, Map<String, Object>> formAndControlAndId,
                                      ExtendedDataEntity ruleDataEntity, DynamicObject ruleDy) {
        Map<String, Object> existControlAndId = formAndControlAndId.get(ruleDy.getString("businessobject.id"));
        // When no rule is recorded for this form yet, this rule's control and primary key are
        // stored. Later rules in the batch are then compared against it.
        if (CollectionUtils.isEmpty(existControlAndId)) {
            Map<String, Object> existFormControl = Maps.newHashMapWithExpectedSize(16);
            existFormControl.put(ruleDy.getString("controlnumber"), ruleDy.getPkValue());
            formAndControlAndId.put(ruleDy.getString("businessobject.id"), existFormControl);
        } else {
            if (existControlAndId.containsKey(ruleDy.getString("controlnumber"))) {
                // The same control with the same primary key is the rule being re-imported and
                // passes. A different key means a second rule for that control. Example: with
                // stored F -> {btnA=10}, an imported F/btnA rule with pk 10 passes and one with pk
                // 20 gets the duplicate error.
                if (!ruleDy.getPkValue().equals(existControlAndId.get(ruleDy.getString("controlnumber")))) {
                    addErrorMessage(ruleDataEntity,
                            ResManager.loadKDString("重复数据，提示语关联控件存在多条记录", "PromptRuleImportValidator_2",
                                    "hrmp-hrcs-opplugin"));
                }
            } else {
                // A control not yet seen on a known form is recorded. A later rule in the same
                // batch with that control and a different key is then rejected.
                existControlAndId.put(ruleDy.getString("controlnumber"), ruleDy.getPkValue());
            }
        }
    }

    //校验提示语是否启用且可关联当前业务对象
    private void validatePromptInEntity(ExtendedDataEntity ruleDataEntity, DynamicObject ruleDy,
                                        DynamicObject formDy) {
        DynamicObjectCollection ruleEntry = ruleDy.getDynamicObjectCollection("entryentity");
        HRBaseServiceHelper promptHelper = new HRBaseServiceHelper("hrcs_prompt");
        // One query loads all prompts referenced by this rule's entries. An id that matches no
        // stored prompt returns no row and so raises no error here.
        DynamicObject[] promptDys = promptHelper.query(
                "name,cloud,app,businessobject,categorizeid,enable,app.masterid", new QFilter[] {
                        new QFilter("id", "in", ruleEntry.stream()
                                .map(entry -> entry.getDynamicObject("entryprompt").getPkValue())
                                .collect(Collectors.toList()))});
        for (DynamicObject promptDy : promptDys) {
            // An enable value of "0" marks the prompt as disabled, and the prompt's name is
            // formatted into the message.
            if (HRStringUtils.equals("0", promptDy.getString("enable"))) {
                addErrorMessage(ruleDataEntity,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("提示语未启用", "PromptRuleImportValidator_4", "hrmp-hrcs-opplugin"),
                                promptDy.getLocaleString("name").getLocaleValue()));
            }
            // The two checks run independently, so a disabled prompt that also does not fit the
            // form yields two messages.
            if (!judgeContainPrompt(formDy, promptDy)) {
                addErrorMessage(ruleDataEntity,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("%s 提示语不能关联当前业务对象", "PromptRuleImportValidator_1",
                                        "hrmp-hrcs-opplugin"),
                                promptDy.getLocaleString("name").getLocaleValue()));
            }
        }
    }

    //校验适用的控件存在
    private void validateControlNumber(ExtendedDataEntity ruleDataEntity, DynamicObject ruleDy, DynamicObject formDy) {
        // A blank control number skips this check.
        String controlNumber = ruleDy.getString("controlnumber");
        if (HRStringUtils.isNotEmpty(controlNumber)) {
            MetadataReader reader = new MetadataReader(false);
            String extEntityId = PromptServiceHelper.getExtEntityId(formDy.getString("dentityid"));
            // The form metadata is read for the id that PromptServiceHelper derives from the
            // form's dentityid. An error is raised when no item key equals the control number
            // exactly.
            FormMetadata formMeta =
                    (FormMetadata) reader.readMeta(extEntityId, OrmUtils.getDataEntityType(DesignFormMeta.class));
            if (formMeta.getItems().stream()
                    .noneMatch(item -> HRStringUtils.equals(item.getKey(), controlNumber))) {
                addErrorMessage(ruleDataEntity,
                        String.format(Locale.ROOT,
                                ResManager.loadKDString("%1$s 业务对象中不存在 %2$s 控件", "PromptRuleImportValidator_0",
                                        "hrmp-hrcs-opplugin"),
                                formDy.getLocaleString("name").getLocaleValue(), controlNumber));
            }
        }
    }

    /**
     * 校验提示语是否可以用于当前元数据
     * <li>1.提示语的业务对象和规则导入的实体必须相同，如果提示语未维护业务对象，允许关联所有页面
     * <li>2.提示语的应用云和应用必须和规则导入实体元数据的应用云应用一致，如果提示语未维护应用云，允许关联所有页面
     *
     * @param entityDy 提示语规则导入的实体元数据
     * @param promptDy 提示语
     * @return true为提示语通过校验；false为不通过校验
     */
    private boolean judgeContainPrompt(DynamicObject entityDy, DynamicObject promptDy) {
        // Because && binds tighter than ||, the result is true when entity, app and cloud all
        // match, or whenever the prompt's cloud is blank. Example: a prompt with no cloud but a
        // different business object still passes.
        return judgeEntity(promptDy, entityDy) && judgeApp(promptDy, entityDy) && judgeCloud(promptDy, entityDy)
                || HRStringUtils.isEmpty(promptDy.getString("cloud"));
    }

    /**
     * 判断提示语的云是否一致
     */
    private boolean judgeCloud(DynamicObject promptDy, DynamicObject entityDy) {
        // A prompt with no cloud id passes. Otherwise its cloud id must equal the id of the cloud
        // that BizCloudServiceHelp returns for the form's dentityid.
        String cloudId = promptDy.getString("cloud.id");
        DynamicObject bizCloudDy = BizCloudServiceHelp.getBizCloudByFormID(entityDy.getString("dentityid"));
        return Objects.isNull(cloudId) || HRStringUtils.equals(cloudId, bizCloudDy.getString("id"));
    }

    /**
     * 1.如果提示语界面关联了应用master或者应用（无应用master），则判断规则实体是否属于此应用下
     * 2.如果应用master和应用都为空，则代表可以在任何应用使用
     */
    private boolean judgeApp(DynamicObject promptDy, DynamicObject entityDy) {
        String appMasterId = promptDy.getString("app.masterid");
        boolean isPass;
        DynamicObject bizAppDy = BizAppServiceHelp.getBizAppByFormID(entityDy.getString("dentityid"));
        // The form's app is represented by its master id when that is set, otherwise by its own
        // id. Example: form app id 5 with masterid 3 gives ruleAppId 3. A prompt whose app master
        // is 3 passes, while a prompt app with no master and id 5 fails.
        String ruleAppId = StringUtils.isEmpty(bizAppDy.getString("masterid")) ? bizAppDy.getString("id")
                : bizAppDy.getString("masterid");
        if (StringUtils.isEmpty(appMasterId)) {
            String appId = promptDy.getString("app.id");
            // When the prompt's app has no master, a blank app id passes. Otherwise the app id is
            // compared with ruleAppId.
            isPass = StringUtils.isEmpty(appId) || HRStringUtils.equals(appId, ruleAppId);
        } else {
            isPass = HRStringUtils.equals(appMasterId, ruleAppId);
        }
        return isPass;
    }

    /**
     * 判断提示语的实体是否可用
     */
    private boolean judgeEntity(DynamicObject promptDy, DynamicObject entityDy) {
        String promptEntityId = promptDy.getString("businessobject.id");
        // A prompt with no business object passes. Otherwise its business object id must equal the
        // rule's business object id.
        return Objects.isNull(promptEntityId) || HRStringUtils.equals(promptEntityId, entityDy.getString("id"));
    }
}
