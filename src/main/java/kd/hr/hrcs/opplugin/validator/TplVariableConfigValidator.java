/*
 * Checks common variable entity configurations on save and on deleteentity, and other operation
 * keys pass. On save, every entity needs at least one relation row, and each row needs both a
 * parent and a child field name, reported by the row's seq. On deleteentity, all
 * hrcs_commonvariable records are loaded, and any whose relateentityid equals the deleted object's
 * primary key blocks the delete. The check then recurses into child objects returned by
 * KeywordMappingServiceHelper.findEntityByParentId. A variable tied to any descendant therefore
 * also blocks the delete, with one message per blocked object.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

/**
 * 常用变量配置校验器
 */
@ExcludeFromJacocoGeneratedReport
public class TplVariableConfigValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = this.getDataEntities();
        String operationKey = this.getOperateKey();
        if (HRStringUtils.equals(operationKey, "save")) {
            checkSaveData(dataEntityArr);
        } else if (HRStringUtils.equals(operationKey, "deleteentity")) {
            checkDeleteDataByVariable(dataEntityArr);
        }
    }

    /**
     * 检查保存的数据是否存在问题
     */
    private void checkSaveData(ExtendedDataEntity[] dataEntityArr) {
        // 只需要检查实体数据是否关联即可
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObjectCollection dynamicObjectCollection =
                    (DynamicObjectCollection)extendedDataEntity.getValue("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                // An entity with no relation rows gets the error asking for relations to be set.
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("请设置实体关联关系。", "TplVariableConfigPlugin_4", "hrmp-hrcs-formplugin"));
            }
            for (DynamicObject object : dynamicObjectCollection) {
                // Each row checks both fields separately, so a row missing both gets two messages,
                // each naming the row's seq.
                if (HRStringUtils.isEmpty((String) object.get("parentfieldname"))) {
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("请填写“父实体字段”：“实体关联关系设置”第%1$s行。",
                                    "TplVariableConfigValidator_1", "hrmp-hrcs-opplugin"), object.get("seq")));
                }
                if (HRStringUtils.isEmpty((String) object.get("sonfieldname"))) {
                    this.addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("请填写“子实体字段”：“实体关联关系设置”第%1$s行。",
                                    "TplVariableConfigValidator_2", "hrmp-hrcs-opplugin"), object.get("seq")));
                }
            }
        }
    }

    /**
     * 检查删除的数据是否能够删除
     */
    private void checkDeleteDataByVariable(ExtendedDataEntity[] dataEntityArr) {
        for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            HRBaseServiceHelper variableHelper = new HRBaseServiceHelper("hrcs_commonvariable");
            // An empty filter array loads every common variable. This query runs again for each
            // entity being deleted.
            DynamicObject[] query = variableHelper.query("relateentityid,name", new QFilter[] {});
            HashMap<String, HashMap<Long, List<String>>> resultMap = Maps.newHashMapWithExpectedSize(16);
            checkVariableMapping(extendedDataEntity, resultMap, dy, query);
        }
    }

    /**
     * 检查是否存在变量中
     */
    private void checkVariableMapping(ExtendedDataEntity extendedDataEntity,
        HashMap<String, HashMap<Long, List<String>>> resultMap, DynamicObject dy, DynamicObject[] query) {

        Long pkValue = (Long)dy.getPkValue();
        ArrayList<String> tempList = Lists.newArrayListWithCapacity(16);

        // 如果是子实体、获取组合名称
        String isEntry = dy.getString("isentry");
        String finalName;
        // Entry objects are named from entrynumber in the form "form.entryProperty". For example,
        // "f1.e1" becomes getEntryName("f1", "e1"), which gives "<form display name>.<entry
        // display name>". Other objects use the localized name of their son entity.
        if (HRStringUtils.isNotEmpty(isEntry) && HRStringUtils.equals(isEntry, "1")) {
            String entryNumber = dy.getString("entrynumber");
            String[] split = entryNumber.split("\\.");
            finalName = getEntryName(split[0], split[1]);
        } else {
            finalName = dy.getDynamicObject("sonentity").getLocaleString("name").getLocaleValue();
        }

        for (DynamicObject dynamicObject : query) {
            // 判断是否存在映射关联
            long relateentityid = dynamicObject.getLong("relateentityid");
            // A variable matches when its relateentityid equals this object's primary key. Each
            // match adds its name, wrapped in curly quotes.
            if (relateentityid == pkValue.longValue()) {
                tempList.add("“" + dynamicObject.getLocaleString("name").getLocaleValue() + "”");
            }
        }
        // Matching names are joined with 、, so variables A and B appear as “A”、“B” after this
        // object's name in one message.
        if (tempList.size() > 0) {
            String join = String.join("、", tempList);
            this.addErrorMessage(extendedDataEntity,
                String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s：常用变量%2$s的取值规则中使用了此对象，不允许删除。",
                        "TplVariableConfigValidator_6", "hrmp-hrcs-opplugin"),
                    finalName, join));

        }

        // Each child is checked with the same loaded variables, and its own name is used in its
        // message. The recursion stops at objects with no children.
        DynamicObject[] entityByParentId = KeywordMappingServiceHelper.findEntityByParentId(pkValue);
        if (entityByParentId == null || entityByParentId.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : entityByParentId) {
            checkVariableMapping(extendedDataEntity, resultMap, dynamicObject, query);
        }
    }

    /**
     * Builds the display text as the form's display name, a dot, then the display name of the
     * given entry property in that form's main entity type.
     */
    private String getEntryName(String formNumber, String entryProperty) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNumber);
        String entityName = dataEntityType.getDisplayName().getLocaleValue();
        DynamicProperty property = dataEntityType.getProperty(entryProperty);
        String localeValue = property.getDisplayName().getLocaleValue();
        return entityName + "." + localeValue;
    }
}
