/*
 * Validates label records on every save, and on submit only when the form marks the call, by
 * running checks over the entities one after another. An entity whose label objects repeat is
 * dropped from all later checks. Every remaining entity is checked for repeated label values and
 * then checked by label type. Fact labels are checked against a row count sent by the form, padded
 * to that count, and then checked either for service classes or for rule expressions. Both of
 * these arrive as JSON in operation variables, keyed by row index and then by label object id.
 * Other label types only need at least one value row.
 */
package kd.hr.hrcs.opplugin.validator.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.label.LblStrategyServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;
import kd.hr.hrcs.common.constants.label.LabelManageConstants;
import kd.hr.hrcs.common.constants.label.LabelTypeEnum;

public class LabelSaveValidator extends HRDataBaseValidator implements LabelConstants, LabelManageConstants {
    /**
     * Anchored with ^ and $, so find() succeeds only when the whole string is letters, digits,
     * underscores and dots.
     */
    private static final Pattern SERVICE_CLASS_PATTERN = Pattern.compile("^[a-zA-Z0-9_.]+$");
    /**
     * Because && binds tighter than ||, every save is checked, but a submit is checked only when
     * isFromForm is "Y". Any other operation passes with no checks.
     */
    public void validate() {
        String isFromForm = "";
        // When the variable is absent, isFromForm stays empty, so a submit is skipped.
        if (this.getOption().containsVariable("isFromForm")) {
            isFromForm = this.getOption().getVariableValue("isFromForm");
        }

        String operKey = this.getOperateKey();
        if ("save".equals(operKey) || "submit".equals(operKey) && HRStringUtils.isNotEmpty(isFromForm) && "Y".equals(isFromForm)) {
            // An entity with a duplicate label object gets that error alone; no later check runs
            // for it, while the other entities go on.
            ExtendedDataEntity[] dataEntityArr = Arrays.stream(this.getDataEntities())
                    .filter(entity -> this.checkObjectDuplicate(new ExtendedDataEntity[]{entity})).toArray(ExtendedDataEntity[]::new);

            // An entity with a repeated label value is reported here but not dropped, so its later
            // checks still run.
            this.checkLabelValueDuplicate(dataEntityArr);
            // These three variables are read once and shared by every entity in the batch.
            String service = this.getOption().getVariableValue("service");
            String expr = this.getOption().getVariables().get("expression");
            String dataListSize = this.getOption().getVariableValue("dataListSize");

            for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String configType = dataEntity.getString("configtype");
                String type = dataEntity.getString("type");
                // Fact labels get the row-count and rule checks; every other type only needs one
                // value row.
                if (LabelTypeEnum.FACT.getType().equals(type)) {
                    // For fact labels, dataListSize is the row count the form reports for the value
                    // domain. Without it, as on a save from outside the form, the saved rows count.
                    int size = HRStringUtils.isEmpty(dataListSize)
                            ? dataEntity.getDynamicObjectCollection("entryentitylabelvalue").size() : Integer.parseInt(dataListSize);
                    // Zero rows from either source is reported as an empty value domain, and the
                    // row loop below is skipped.
                    if (size == 0) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“标签值域”。", "LabelSaveValidator_11", "hrmp-hrcs-opplugin", new Object[0]));
                    } else {
                        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentitylabelvalue");

                        // Each row the form counts but the entity lacks gets both a missing-name
                        // and a missing-meaning error. A blank row is then appended, so the rule
                        // checks below walk the same number of rows. For example, dataListSize 3
                        // with one saved row flags rows 2 and 3 and grows the collection to three
                        // rows.
                        for (int i = 0; i < size; ++i) {
                            if (i + 1 > entryEntity.size()) {
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“标签值域”第%s行：“标签值规则名称”。", "LabelSaveValidator_12", "hrmp-hrcs-opplugin", new Object[]{i + 1}));
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“标签值域”第%s行：“标签值规则释义”。", "LabelSaveValidator_13", "hrmp-hrcs-opplugin", new Object[]{i + 1}));
                                entryEntity.addNew();
                            }
                        }
                    }

                    // Config type "2" means each row sets service classes; any other value is
                    // checked as rule expressions.
                    if ("2".equals(configType)) {
                        Map<String, Map<String, String>> serviceGroupMap = SerializationUtils.fromJsonString(service, Map.class);
                        this.checkService(extendedDataEntity, serviceGroupMap);
                    } else {
                        this.checkExpr(extendedDataEntity, expr);
                    }
                } else {
                    this.checkEmpty(extendedDataEntity);
                }
            }

        }
    }

    /**
     * Adds the empty value domain error when the entity has no value rows; only non-fact labels
     * reach this check.
     */
    private void checkEmpty(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection entry = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentitylabelvalue");
        if (entry.isEmpty()) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“标签值域”。", "LabelSaveValidator_11", "hrmp-hrcs-opplugin", new Object[0]));
        }

    }

    /**
     * Works by comparing the set of labelobject_id values with the range row count. It returns
     * false at the first entity whose ids repeat, and a null range collection passes. validate
     * passes one entity at a time, so false drops only that entity.
     */
    private boolean checkObjectDuplicate(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) extendedDataEntity.getDataEntity().get("entryentityrange");
            if (dynamicObjectCollection != null) {
                Set<Long> labelObjectSet = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("labelobject_id"))
                        .collect(Collectors.toSet());
                if (labelObjectSet.size() != dynamicObjectCollection.size()) {
                    String errMsg = ResManager.loadKDString("存在重复的打标对象", "LabelSaveValidator_3", "hrmp-hrcs-opplugin", new Object[0]);
                    this.addErrorMessage(extendedDataEntity, errMsg);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Every entity with a repeated label value is reported.
     */
    private void checkLabelValueDuplicate(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) extendedDataEntity.getDataEntity().get("entryentitylabelvalue");
            if (dynamicObjectCollection != null) {
                // Rows are compared by their labelvalue string. For example, values a, b, a give a
                // set of 2 against 3 rows, which is reported.
                Set<String> labelValueSet = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getString("labelvalue"))
                        .collect(Collectors.toSet());
                if (labelValueSet.size() != dynamicObjectCollection.size()) {
                    String errMsg = ResManager.loadKDString("存在重复的标签值", "LabelSaveValidator_4", "hrmp-hrcs-opplugin", new Object[0]);
                    this.addErrorMessage(extendedDataEntity, errMsg);
                }
            }
        }

    }

    /**
     * Reports, for each value row, the label objects that have no value rule. The expression JSON
     * is keyed by the zero-based row index as a string and then by label object id. Messages show
     * the row as index plus one.
     */
    private void checkExpr(ExtendedDataEntity extendedDataEntity, String expr) {
        DynamicObjectCollection entryEntity = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentitylabelvalue");
        DynamicObjectCollection entryEntityRange = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentityrange");
        // With no expressions at all, every row gets a message naming every label object in the
        // range, even when that list is empty.
        if (HRStringUtils.isEmpty(expr)) {
            for (int i = 0; i < entryEntity.size(); ++i) {
                List<String> lblObjNameList = Lists.newArrayListWithExpectedSize(entryEntity.size());

                for (DynamicObject lblObj : entryEntityRange) {
                    String langLblObjName = ResManager.loadKDString("“%s”", "LabelSaveValidator_5", "hrmp-hrcs-opplugin", new Object[]{lblObj.getString("labelobject.name")});
                    lblObjNameList.add(langLblObjName);
                }

                String separator = ResManager.loadKDString("、", "LabelSaveValidator_6", "hrmp-hrcs-opplugin", new Object[0]);
                String join = String.join(separator, lblObjNameList);
                String msg = String.format(ResManager.loadKDString("请配置“标签值域”第%1$s行：%2$s对象的“标签值规则”。", "LabelSaveValidator_10", "hrmp-hrcs-opplugin", new Object[0]), i + 1, join);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        } else {
            Map<String, Map<String, Map<String, Object>>> exprMap = SerializationUtils.fromJsonString(expr, Map.class);

            for (int i = 0; i < entryEntity.size(); ++i) {
                List<String> lblObjNameList = Lists.newArrayListWithExpectedSize(entryEntity.size());
                Map<String, Map<String, Object>> sonMap = exprMap.get(i + "");
                // A row missing from the map counts as unset for every label object.
                if (sonMap == null) {
                    for (DynamicObject lblObj : entryEntityRange) {
                        String langLblObjName = ResManager.loadKDString("“%s”", "LabelSaveValidator_5", "hrmp-hrcs-opplugin", new Object[]{lblObj.getString("labelobject.name")});
                        lblObjNameList.add(langLblObjName);
                    }
                } else {
                    for (DynamicObject lblObj : entryEntityRange) {
                        Map<String, Object> exprData = sonMap.get(lblObj.getString("labelobject.id"));
                        String langLblObjName = ResManager.loadKDString("“%s”", "LabelSaveValidator_5", "hrmp-hrcs-opplugin", new Object[]{lblObj.getString("labelobject.name")});
                        // An object whose rule map is absent or empty is listed, and a row is
                        // reported only if at least one object is listed.
                        if (CollectionUtils.isEmpty(exprData)) {
                            lblObjNameList.add(langLblObjName);
                        }
                    }
                }

                if (!lblObjNameList.isEmpty()) {
                    String separator = ResManager.loadKDString("、", "LabelSaveValidator_6", "hrmp-hrcs-opplugin", new Object[0]);
                    String join = String.join(separator, lblObjNameList);
                    String msg = String.format(ResManager.loadKDString("请配置“标签值域”第%1$s行：%2$s对象的“标签值规则”。", "LabelSaveValidator_10", "hrmp-hrcs-opplugin", new Object[0]), i + 1, join);
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }

        }
    }

    /**
     * Checks the service class set for each label object on each value row, with the JSON keyed by
     * zero-based row index and then by label object id. Each object lands in at most one of three
     * lists (missing, bad format, or no dot), or yields an app number that must exist.
     */
    private void checkService(ExtendedDataEntity extendedDataEntity, Map<String, Map<String, String>> serviceGroupMap) {
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentitylabelvalue");
        DynamicObjectCollection entryEntityRange = dynamicObject.getDynamicObjectCollection("entryentityrange");
        for (int i = 0; i < entryEntity.size(); ++i) {
            // The app numbers of this row, keyed by label object name.
            Map<String, String> appNumMap = Maps.newHashMapWithExpectedSize(entryEntity.size());
            List<String> matcherList = Lists.newArrayListWithExpectedSize(entryEntity.size());
            List<String> emptyList = Lists.newArrayListWithExpectedSize(entryEntity.size());
            List<String> serviceErrorList = Lists.newArrayListWithExpectedSize(entryEntity.size());
            Map<String, String> sonGroup = serviceGroupMap.get(i + "");
            // With no entry for the row, the service is missing for every object.
            if (sonGroup == null) {
                for (DynamicObject lblObj : entryEntityRange) {
                    String langLblObjName = ResManager.loadKDString("“%s”", "LabelSaveValidator_5", "hrmp-hrcs-opplugin", new Object[]{lblObj.getString("labelobject.name")});
                    emptyList.add(langLblObjName);
                }
            } else {
                for (DynamicObject lblObj : entryEntityRange) {
                    String service = sonGroup.get(lblObj.getString("labelobject.id"));
                    String langLblObjName = ResManager.loadKDString("“%s”", "LabelSaveValidator_5", "hrmp-hrcs-opplugin", new Object[]{lblObj.getString("labelobject.name")});
                    if (HRStringUtils.isEmpty(service)) {
                        emptyList.add(langLblObjName);
                    } else {
                        Matcher matcher = SERVICE_CLASS_PATTERN.matcher(service);
                        if (!matcher.find()) {
                            matcherList.add(langLblObjName);
                        } else {
                            // The app number is the text before the first dot, so "hrcs.MyService"
                            // gives "hrcs". A dot-free name such as "MyService" passes the format
                            // check but counts as a service error.
                            int index = service.indexOf(".");
                            if (index == -1) {
                                serviceErrorList.add(langLblObjName);
                            } else {
                                appNumMap.put(lblObj.getString("labelobject.name"), service.substring(0, index));
                            }
                        }
                    }
                }
            }

            String separator;
            String join;
            String msg;
            // Each row adds up to three messages in a fixed order: missing services, then bad
            // format, then dot-free or unknown app.
            if (!emptyList.isEmpty()) {
                separator = ResManager.loadKDString("、", "LabelSaveValidator_6", "hrmp-hrcs-opplugin", new Object[0]);
                join = String.join(separator, emptyList);
                msg = String.format(ResManager.loadKDString("请填写“标签值域”第%1$s行：%2$s对象的“标签值规则服务类”。", "LabelSaveValidator_7", "hrmp-hrcs-opplugin", new Object[0]), i + 1, join);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            if (!matcherList.isEmpty()) {
                separator = ResManager.loadKDString("、", "LabelSaveValidator_6", "hrmp-hrcs-opplugin", new Object[0]);
                join = String.join(separator, matcherList);
                msg = String.format(ResManager.loadKDString("“标签值域”第%1$s行：%2$s对象的标签值规则服务类格式错误，仅支持输入英文、数字、“_”或“.”", "LabelSaveValidator_8", "hrmp-hrcs-opplugin", new Object[0]), i + 1, join);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // Called once per row with that row's app numbers. Any number not among the returned
            // apps' "number" values marks its object as a service error.
            DynamicObject[] bizApps = LblStrategyServiceHelper.getBizApps(Sets.newHashSet(appNumMap.values()));
            Set<String> appNumSet = Arrays.stream(bizApps).map(ba -> ba.getString("number")).collect(Collectors.toSet());

            for (Map.Entry<String, String> entry : appNumMap.entrySet()) {
                if (!appNumSet.contains(entry.getValue())) {
                    serviceErrorList.add(ResManager.loadKDString("“%s”", "LabelSaveValidator_5", "hrmp-hrcs-opplugin", new Object[]{entry.getKey()}));
                }
            }

            // Objects whose app was not found share one message with the dot-free ones.
            if (!serviceErrorList.isEmpty()) {
                separator = ResManager.loadKDString("、", "LabelSaveValidator_6", "hrmp-hrcs-opplugin", new Object[0]);
                join = String.join(separator, serviceErrorList);
                msg = String.format(ResManager.loadKDString("“标签值域”第%1$s行：%2$s对象的标签值规则服务类错误，请按规范“服务类所属应用编码.服务类名”填写。", "LabelSaveValidator_9", "hrmp-hrcs-opplugin", new Object[0]), i + 1, join);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }

    }
}
