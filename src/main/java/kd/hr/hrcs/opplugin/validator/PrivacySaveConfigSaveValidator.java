/*
 * Validates a privacy-save configuration on save by walking its entityentry rows. Each row that
 * has an entity is keyed by business app, entity, table and privacy field to find duplicates. Its
 * privacy field and person field are also checked against the entity's metadata properties. Row
 * errors are added as they are found, and duplicate-row errors follow once all rows of that
 * configuration have been seen.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 隐私保存配置的保存校验
 **/
@ExcludeFromJacocoGeneratedReport
public class PrivacySaveConfigSaveValidator extends HRDataBaseValidator {
    /**
     * Resource project passed to ResManager.loadKDString for every message here.
     */
    private static String HRMP_HRCS_OPPLUGIN = "hrmp-hrcs-opplugin";

    @Override
    public void validate() {
        String operationKey = getOperateKey();
        // Other operation keys add no errors.
        if (HRStringUtils.equals(operationKey, "save")) {
            canSave();
        }
    }

    private void canSave() {
        ExtendedDataEntity[] datas = getDataEntities();

        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject privacySaveDy = dataEntity.getDataEntity();
            DynamicObjectCollection colls = privacySaveDy.getDynamicObjectCollection("entityentry");
            // 重复校验的条件：业务组件、实体、表、私密字段，记录行号
            Map<String, List<Integer>> repeatMap = Maps.newHashMapWithExpectedSize(colls.size());
            for (int i = 0; i < colls.size(); i++) {
                DynamicObject dy = colls.get(i);
                DynamicObject entity = dy.getDynamicObject("entity");
                // Rows without an entity are skipped entirely, so they take part in neither the
                // duplicate check nor the field checks.
                if (entity == null) {
                    continue;
                }
                // 重复校验的条件：业务组件、实体、表、私密字段，记录行号
                String key = getRepeatMapKey(dy.getString("bizappid.id"), dy.getString("entity.id"),
                    dy.getString("table"),
                    dy.getString("privacyfield"));
                if (null != repeatMap.get(key)) {
                    repeatMap.get(key).add(i + 1);
                } else {
                    List<Integer> repeatRows = Lists.newArrayListWithExpectedSize(colls.size());
                    repeatRows.add(i + 1);
                    repeatMap.put(key, repeatRows);
                }
                String entityNumber = entity.getString("number");
                // Field names are resolved in the metadata of the row's entity, looked up by its
                // number. A name missing from its properties yields an error, and the two fields
                // are checked independently, so one row can get two messages.
                DataEntityPropertyCollection properties =
                    EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
                String privacyField = dy.getString("privacyfield");
                String personField = dy.getString("personfield");
                if (null == properties.get(privacyField)) {
                    addErrorMessage(dataEntity,
                        String.format(Locale.ROOT,
                            ResManager.loadKDString("第%1$s行的隐私字段/标识错误！实体“%2$s”不存在该字段“%3$s”。",
                                "PrivacySaveConfigSaveValidator_1", HRMP_HRCS_OPPLUGIN),
                            i + 1, entity.getLocaleString("name"), privacyField));
                }
                if (null == properties.get(personField)) {
                    addErrorMessage(dataEntity,
                        String.format(Locale.ROOT,
                            ResManager.loadKDString("第%1$s行的与人关联字段/标识错误！实体“%2$s”不存在该字段“%3$s”。",
                                "PrivacySaveConfigSaveValidator_2", HRMP_HRCS_OPPLUGIN),
                            i + 1, entity.getLocaleString("name"), personField));
                }
            }
            if (!repeatMap.isEmpty()) {
                for (List<Integer> repeatList : repeatMap.values()) {
                    // One message per key shared by two or more rows. The list prints through %s,
                    // so rows 2 and 5 sharing a key appear as "[2, 5]". Because the map is a
                    // HashMap, messages for different keys come in no fixed order.
                    if (repeatList.size() > 1) {
                        addErrorMessage(dataEntity, String.format(Locale.ROOT,
                            ResManager.loadKDString("第%s行字段重复。", "PrivacySaveConfigSaveValidator_3", HRMP_HRCS_OPPLUGIN),
                            repeatList));
                    }
                }
            }
        }
    }

    /**
     * Joins the four parts with '#'. String.format renders a null part as "null", so two rows that
     * both lack the same part still produce equal keys. Example: app "a", entity "e", table "t"
     * and field "f" give "a#e#t#f".
     */
    private String getRepeatMapKey(String bizApp, String entity, String table, String field) {
        return String.format(Locale.ROOT, "%s#%s#%s#%s", bizApp, entity, table, field);
    }

}
