/*
 * Checks entity-control records that are being imported, and only on "save" with an "importtype"
 * option set. Lookup data is loaded once for the whole batch: disabled dimensions, stored control
 * rows, entity model types and dynamic-form property lists. Each record's entry rows are then
 * checked against that data. Rows of records that pass are grouped by dimension into "must" and
 * "not must" maps. At the end these maps, the passed entity numbers and an entity-to-business-unit
 * map are stored as JSON option variables for later steps.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

@ExcludeFromJacocoGeneratedReport
public class EntityControlSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // With no importtype the variable is null and this method performs no checks at all.
        String importType = this.getOption().getVariableValue("importtype", null);
        String operateKey = this.getOperateKey();

        if (HRStringUtils.equals("save", operateKey)
                && HRStringUtils.isNotEmpty(importType)) {
            //导入校验
            this.importValidate(this.getDataEntities(),importType);
        }
    }

    private void importValidate(ExtendedDataEntity[] dataEntities, String importType) {
        List<String> disableDimensions = this.queryDisableDimension();

        List<String> entityNumbers = Arrays.stream(dataEntities)
                .map(it->it.getDataEntity().getDynamicObject("entitytype").getString("number"))
                .collect(Collectors.toList());

        Map<String, List<String>> entityProps = new HashMap<>(16);

        // Besides its return value, this call fills entityProps with all stored property keys of
        // each entity.
        Map<String, Map<String, String>> existEntityCtrl = this.queryExistEntityCtrl(entityNumbers,entityProps);

        // The entity numbers are matched against the id field of bos_entityobject, so the map is
        // keyed by those ids and read by number in the loop.
        Map<String, Boolean> entityModelTypes = this.queryEntityModelType(entityNumbers);

        Map<String, List<String>> allDynaFormCtrl = this.queryAllDynaFormCtrl(entityNumbers);

        ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
        Map<String, Object> customParams = new HashMap<>(0);
        Map<String,Long> entityBuCaMap=new HashMap<>(16);

        // Both maps are shaped as dimension id → "entity#appId" → property keys, and are filled
        // only by records that pass.
        Map<Long,Map<String,List<String>>> syncMustDims = new HashMap<>(16);
        Map<Long,Map<String,List<String>>> syncUnMustDims = new HashMap<>(16);
        List<String> entityIds=new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            // 获取业务对象
            DynamicObject entityType = dataEntity.getDynamicObject("entitytype");
            String entity = entityType.getString("number");
             //业务对象所属应用
            String appId  = entityType.getString("bizappid.id");
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

            List<String> allProps=new ArrayList<>(10);
            List<String> noDBProps=new ArrayList<>(10);

            // This call fills allProps and noDBProps as output lists; entityModelTypes must hold
            // an entry for the entity, since the Boolean is unboxed inside.
            this.getEntityFields(entity,entityModelTypes.get(entity),allDynaFormCtrl,
                    customQuery,customParams,extDataEntity,allProps,noDBProps);

            // An empty list means getEntityFields either added an error or found no fields. The
            // record then gets no row checks and is not queued for sync.
            if (CollectionUtils.isEmpty(allProps)) continue;

            List<String> propKeys=new ArrayList<>(entryEntity.size());
            boolean errorFlag=false;
            StringBuilder errMsg=new StringBuilder();
            // The message starts with the entity number in brackets, and each failed rule below
            // appends one line ending in "\n".
            errMsg.append(ResManager.loadKDString("【%s】", "EntityControlSaveValidator_12",
                    "hrmp-hrcs-opplugin", new Object[]{entity}));

            for (DynamicObject entryRow:entryEntity){
                long entryId = entryRow.getLong("id");
                DynamicObject dimension = entryRow.getDynamicObject("dimension");
                String dimNumber = dimension.getString("number");
                String propKey = entryRow.getString("propkey");
                String authRange = entryRow.getString("authrange");

                if (disableDimensions.contains(dimNumber)){
                    errorFlag=true;
                    errMsg.append(ResManager.loadKDString("维度编码“%s”已经禁用，不允许导入\n", "EntityControlSaveValidator_10",
                            "hrmp-hrcs-opplugin", new Object[]{dimNumber}));
                }
                if (!allProps.contains(propKey)){
                    errorFlag=true;
                    errMsg.append(ResManager.loadKDString("字段不存在：字段=%s\n", "EntityControlSaveValidator_2",
                            "hrmp-hrcs-opplugin", new Object[]{propKey}));
                }
                // A key is a duplicate if it already appeared earlier in this record, or, when
                // importType is "new", if it is already stored for the entity. For example, with
                // stored key "org" a "new" import of "org" fails, while other import types flag
                // only repeats within the record.
                List<String> props = entityProps.get(entity);
                if (propKeys.contains(propKey)
                        || (HRStringUtils.equals(importType, "new")
                        && CollectionUtils.isNotEmpty(props) && props.contains(propKey))){
                    errorFlag=true;
                    errMsg.append(ResManager.loadKDString("存在重复的业务对象字段“%s”，请检查\n", "EntityControlSaveValidator_11",
                            "hrmp-hrcs-opplugin", new Object[]{propKey}));
                }
                // Fields collected in noDBProps are accepted only with auth range "2".
                if (noDBProps.contains(propKey) && !HRStringUtils.equals(authRange,"2")){
                    errorFlag=true;
                    errMsg.append(ResManager.loadKDString("字段“%s”的【控权范围】须设置为“基础资料选择范围”\n", "EntityControlSaveValidator_7",
                            "hrmp-hrcs-opplugin", new Object[]{propKey}));
                }
                // The key is recorded even for rows that already failed, so a later row repeating
                // it is still reported.
                propKeys.add(propKey);

                // An id of 0 marks a row not yet stored, so there is no stored row to compare
                // with.
                if (0L == entryId) continue;

                // This uses the same "entity#entryId" key format that queryExistEntityCtrl builds.
                String entityEntryKey = entity+"#"+entryId;
                Map<String, String> existRow = existEntityCtrl.get(entityEntryKey);

                if (MapUtils.isNotEmpty(existRow)) {
                    StringBuilder fields = new StringBuilder();
                    // A stored row may not change its property key or dimension through import;
                    // each change adds a label ending with a separator.
                    if (!HRStringUtils.equals(propKey,existRow.get("propkey"))) {
                        errorFlag=true;
                        fields.append(ResManager.loadKDString("字段、", "EntityControlSaveValidator_13",
                                "hrmp-hrcs-opplugin", new Object[]{}));
                    }
                    if (!HRStringUtils.equals(dimNumber,existRow.get("dimension"))) {
                        errorFlag=true;
                        fields.append(ResManager.loadKDString("维度、", "EntityControlSaveValidator_14",
                                "hrmp-hrcs-opplugin", new Object[]{}));
                    }
                    if (fields.length() > 0) {
                        // The final separator is removed, then %1$s receives the entry id and %2$s
                        // the changed-field labels.
                        errMsg.append(
                                String.format(ResManager.loadKDString("不允许更新内码“%1$s”的%2$s。如需更改，请在系统删除记录后再更新。\n", "EntityControlSaveValidator_4",
                                        "hrmp-hrcs-opplugin", new Object[]{}), entryId,fields.deleteCharAt(fields.length()-1)));
                    }
                }
            }
            // All row problems of a record go out as one error; otherwise the record's data is
            // queued for sync.
            if (errorFlag){
                this.addErrorMessage(extDataEntity,errMsg.toString());
            }else {
                // 缓存将要同步的维度信息
                Long buId = HRBuCaServiceHelper.getBuCaFunc(entity,appId);
                // The map is keyed by entity number, so a later record of the same entity
                // overwrites the earlier value.
                entityBuCaMap.put(entity,buId);
                entityIds.add(entity);

                // These are the dimensions that have at least one row marked as must.
                Set<Long> mustDimIds = entryEntity.stream()
                        .filter(it->it.getBoolean("ismust"))
                        .map(it->it.getLong("dimension.id")).collect(Collectors.toSet());

                for (DynamicObject entryRow : entryEntity) {
                    boolean isMust = entryRow.getBoolean("ismust");
                    long dimId = entryRow.getLong("dimension.id");
                    String propKey = entryRow.getString("propkey");
                    // A row goes to the must map if it is itself must, or if another row of the
                    // same dimension is. For example, dimension 7 with rows A (must) and B (not
                    // must) puts both keys under must, while a dimension with only non-must rows
                    // goes to the unmust map.
                    if (isMust){
                        this.addSyncInfo(syncMustDims, dimId, entity, appId, propKey);
                    }else {
                        if (mustDimIds.contains(dimId)){
                            this.addSyncInfo(syncMustDims, dimId, entity, appId, propKey);
                        }else {
                            this.addSyncInfo(syncUnMustDims, dimId, entity, appId, propKey);
                        }
                    }
                }
            }
        }

        // These variables are written even when every record failed; the lists and maps are then
        // empty.
        this.getOption().setVariableValue("entityIds", SerializationUtils.toJsonString(entityIds));
        this.getOption().setVariableValue("syncMustDims", SerializationUtils.toJsonString(syncMustDims));
        this.getOption().setVariableValue("syncUnMustDims", SerializationUtils.toJsonString(syncUnMustDims));
        this.getOption().setVariableValue("entityBuCaMap", SerializationUtils.toJsonString(entityBuCaMap));
    }

    /**
     * Keys are appended without de-duplication under dimension id and then "entity#appId".
     */
    private void addSyncInfo(Map<Long,Map<String,List<String>>> toSyncMap, long dimId, String entity, String appId, String propKey) {
        Map<String,List<String>> entityProps = toSyncMap.computeIfAbsent(dimId, key -> new HashMap<>(16));
        List<String> properties = entityProps.computeIfAbsent(entity+"#"+appId, key -> new ArrayList<>(10));
        properties.add(propKey);
    }

    private void getEntityFields(String entity, Boolean modelType, Map<String, List<String>> allDynaFormCtrl,
                                 ChoiceFieldPageCustomQueryService customQuery, Map<String, Object> customParams,
                                 ExtendedDataEntity extDataEntity,List<String> allProps,List<String> noDBProps ){

        // True means the entity is a dynamic-form or report-form model; its fields then come from
        // the dynamic-form control configuration rather than from entity metadata.
        if (modelType){
            //动态属性
            List<String> props = allDynaFormCtrl.get(entity);
            if (CollectionUtils.isEmpty(props)) {
                this.addErrorMessage(extDataEntity,ResManager.loadKDString(
                        "无可配置的属性，请在动态表单控权配置中维护相关数据。",
                        "EntityControlSaveValidator_5",
                        "hrmp-hrcs-opplugin", new Object[]{entity}));
                // allProps stays empty, which makes the caller skip this record.
                return;
            }
            allProps.addAll(props);
        }else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
            if (ObjectUtils.isEmpty(dataEntityType)){
                this.addErrorMessage(extDataEntity,ResManager.loadKDString(
                        "不存在业务对象.编码=?的业务对象。",
                        "EntityControlSaveValidator_6",
                        "hrmp-hrcs-opplugin", new Object[]{entity}));
                return;
            }
            // noDBProps is handed to parsePropertySub, and whatever it holds afterwards is what
            // the caller checks against auth range "2"; only the field_id values of the result are
            // kept.
            List<String> list = (List) customQuery
                    .parsePropertySub(dataEntityType, null, customParams, "1=1", noDBProps)
                    .stream()
                    .map(it -> it.get("field_id"))
                    .collect(Collectors.toList());
            allProps.addAll(list);
        }
    }


    /**
     * Returns "entity#entryId" → {propkey, dimension number, ismust} for all stored rows of the
     * batch's entities, and fills entityProps with each entity's stored keys.
     */
    private Map<String, Map<String, String>> queryExistEntityCtrl(List<String> entityNumbers,Map<String, List<String>> entityProps){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject[] entityCtrls = serviceHelper.query("entitytype,entryentity.id,entryentity.ismust,entryentity.dimension,entryentity.propkey,entryentity.crossot,entryentity.desc,entryentity.issyspreset", new QFilter[]{
                new QFilter("entitytype","in",entityNumbers)});

        Map<String, Map<String, String>> existEntityCtrl = new HashMap<>(entityCtrls.length);
        Map<String, List<String>>  entityPropsTemp = new HashMap<>(16);
        for (DynamicObject entityCtrl:entityCtrls){
            String entity = entityCtrl.getString("entitytype.id");
            List<String> props = entityPropsTemp.computeIfAbsent(entity, key -> new ArrayList<>(10));
            for (DynamicObject row:entityCtrl.getDynamicObjectCollection("entryentity")){
                String entryId = row.getString("id");
                String propKey = row.getString("propkey");
                Map<String, String> rowInfo=new HashMap<>(3);
                props.add(propKey);
                rowInfo.put("propkey",propKey);
                rowInfo.put("dimension",row.getString("dimension.number"));
                rowInfo.put("ismust",row.getString("ismust"));
                existEntityCtrl.put(entity + "#" + entryId, rowInfo);
            }
        }
        // The caller's map is updated only after all records are read, so it receives whole
        // per-entity lists.
        entityProps.putAll(entityPropsTemp);
        return existEntityCtrl;
    }

    private Map<String,Boolean> queryEntityModelType(List<String> entityNumbers){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
        // Duplicate ids keep the last row read, through the merge function.
        return serviceHelper.queryOriginalCollection("id,number,modeltype", new QFilter[]{
                new QFilter("id","in",entityNumbers)})
                .stream().collect(Collectors.toMap(
                        it -> it.getString("id"),
                        it->HRStringUtils.equals(it.getString("modeltype"),"DynamicFormModel")
                        || HRStringUtils.equals(it.getString("modeltype"),"ReportFormModel"),
                        (oldVal,newVal)->newVal));
    }
    private Map<String,List<String>> queryAllDynaFormCtrl(List<String> entityNumbers){

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        DynamicObject[] dynaForms = serviceHelper.query("entitytype.id,entryentity.propkey",
                new QFilter[]{new QFilter("entitytype","in",entityNumbers)});

         // If several records exist for one entity id, only the last one's key list is kept; lists
         // are not merged.
         return Arrays.stream(dynaForms)
                .collect(Collectors.toMap(it->it.getString("entitytype.id"),
                        it->it.getDynamicObjectCollection("entryentity")
                        .stream().map(rs->rs.getString("propkey"))
                        .collect(Collectors.toList())
                        ,(oldVal,newVal)->newVal));
    }

    private List<String> queryDisableDimension(){
        //维度数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Only dimensions with enable "0" are returned, as a list of their numbers.
        DynamicObjectCollection dimensionCol = serviceHelper.queryOriginalCollection("number,enable",
                new QFilter[]{new QFilter("enable","=","0"),});
        return dimensionCol.stream().map(it->it.getString("number"))
                .collect(Collectors.toList());
    }

}
