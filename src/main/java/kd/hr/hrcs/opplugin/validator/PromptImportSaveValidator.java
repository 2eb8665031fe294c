/*
 * Validates imported prompt records on save, splitting them into new and existing ones by number,
 * with existing numbers found by one query on hrcs_prompt. Rows whose number is not stored are
 * first completed by handleEAC, which swaps a business object for its master entity and fills a
 * missing app and cloud; only then are they checked, because the checks read those filled fields.
 * New rows must use content option "2" and have a consistent cloud, app and business object.
 * Existing rows must keep the stored business object, app and cloud. App-to-cloud and form-to-app
 * lookups are cached in two instance maps.
 */
package kd.hr.hrcs.opplugin.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PromptImportSaveValidator extends AbstractValidator {
    /**
     * Caches app id to cloud id for getCloudId; entries live as long as this validator instance,
     * across validate calls.
     */
    private final Map<String, String> appIdCloudIdMap = new HashMap<>();
    /**
     * Caches form id to app id for getAppID, with the same lifetime.
     */
    private final Map<String, String> form2AppIdMap = new HashMap<>();

    @Override
    public void validate() {
        ExtendedDataEntity[] data = getDataEntities();
        // Numbers are gathered as a set, so rows that repeat a number add one entry to the query
        // and all go to the same branch.
        Set<String> numberSet = Arrays.stream(data).map(extendedDataEntity
                -> extendedDataEntity.getDataEntity().getString("number")).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        DynamicObject[] results = serviceHelper.query("id,number,name,description,businessobject," +
                "app,cloud,selectcontent,issyspreset", new QFilter[]{new QFilter("number",
                "in", numberSet)});
        // Collectors.toMap throws IllegalStateException if two stored records share a number, so
        // this step depends on stored numbers being unique.
        Map<String, DynamicObject> dataBasePromptMap = Arrays.stream(results)
                .collect(Collectors.toMap(result -> result.getString("number"), result -> result));

        List<ExtendedDataEntity> newData = Lists.newArrayListWithExpectedSize(data.length);
        List<ExtendedDataEntity> editData = Lists.newArrayListWithExpectedSize(data.length);
        for (ExtendedDataEntity extendedDataEntity : data) {
            String excelNumber = extendedDataEntity.getDataEntity().getString("number");
            // A number that is already stored marks the row as an edit; every other row is treated
            // as new.
            if (dataBasePromptMap.containsKey(excelNumber)) editData.add(extendedDataEntity);
            else newData.add(extendedDataEntity);
        }

        ExtendedDataEntity[] newDataArray = newData.toArray(new ExtendedDataEntity[0]);
        // handleEAC must run before validateNewData, because it changes businessobject, app and
        // cloud on the new rows and the consistency checks compare those filled values.
        handleEAC(newDataArray);
        validateNewData(newDataArray);

        // Edit rows skip handleEAC, so their business object, app and cloud are compared exactly
        // as they arrive in the import.
        validateEditData(editData.toArray(new ExtendedDataEntity[0]), dataBasePromptMap);
    }

    private void validateNewData(ExtendedDataEntity[] data) {
        for (ExtendedDataEntity extendedDataEntity : data) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A new row with any content option other than "2" gets only this error; the cloud,
            // app and business object checks run only when the option is "2".
            if (!Objects.equals(dataEntity.getString("selectcontent"), "2")) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString
                        ("当前数据的【启用文案】只能选择‘自定义文案’", "PromptSaveValidator_6",
                                "hrmp-hrcs-opplugin"));
            } else validateExcelData(extendedDataEntity, dataEntity);
        }
    }

    private void validateEditData(ExtendedDataEntity[] data, Map<String, DynamicObject> dataBasePromptMap) {
        for (ExtendedDataEntity extendedDataEntity : data) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject dataBaseDy = dataBasePromptMap.get(dataEntity.getString("number"));
            // The three comparisons are chained, so only the first mismatch among business object,
            // app and cloud is reported.
            if (!Objects.equals(dataEntity.getString("businessobject.id"), dataBaseDy.getString("businessobject.id"))) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString
                        ("当前数据的业务对象编码不允许更新，请更改", "PromptSaveValidator_3",
                                "hrmp-hrcs-opplugin"));
            } else if (!Objects.equals(dataEntity.getString("app.id"), dataBaseDy.getString("app.id"))) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString
                        ("当前数据的应用编码不允许更新，请更改", "PromptSaveValidator_4",
                                "hrmp-hrcs-opplugin"));
            } else if (!Objects.equals(dataEntity.getString("cloud.id"), dataBaseDy.getString("cloud.id"))) {
                showErrorMsg(extendedDataEntity, ResManager.loadKDString
                        ("当前数据的云编码不允许更新，请更改", "PromptSaveValidator_5",
                                "hrmp-hrcs-opplugin"));
            } else {
                // The content option is checked only for records not preset by the system; once
                // business object, app and cloud match, a preset record may keep any option.
                boolean isSysPre = dataBaseDy.getBoolean("issyspreset");
                if (!isSysPre && !Objects.equals(dataEntity.getString("selectcontent") , "2")) {
                    showErrorMsg(extendedDataEntity, ResManager.loadKDString
                            ("当前数据的【启用文案】只能选择‘自定义文案’", "PromptSaveValidator_6",
                                    "hrmp-hrcs-opplugin"));
                }
            }
        }
    }

    private void validateExcelData(ExtendedDataEntity dataEntity, DynamicObject dy) {
        // The two checks are independent, so a row can get both messages. First check: when an app
        // is set, the cloud that owns that app must equal the row's cloud. The message uses a
        // blank in place of the cloud name when none is set.
        getPredicateToDo(dy,
                dataEntity,
                param -> Objects.nonNull(param.get("app"))
                        && !HRStringUtils.equals(getCloudId(param.getDynamicObject("app").getString("id")), param.getString("cloud.id")),
                dataDy
                        -> showErrorMsg(dataDy,
                        ResManager.loadKDString("%1$s云下不存在%2$s应用", "PromptSaveValidator_1",
                                "hrmp-hrcs-opplugin"),
                        Objects.nonNull(dy.get("cloud.name")) ? dy.getLocaleString("cloud.name").getLocaleValue() :  " ",
                        dy.getLocaleString("app.name").getLocaleValue()));

        // Second check: when a business object is set, the app that owns its dentityid must equal
        // the row's app. The app name in the message falls back to a blank.
        getPredicateToDo(dy,
                dataEntity,
                param -> Objects.nonNull(param.get("businessobject"))
                        && !HRStringUtils.equals(getAppID(param.getDynamicObject("businessobject").getString("dentityid")), param.getString("app.id")),
                dataDy
                        -> showErrorMsg(dataDy,
                        ResManager.loadKDString( "%1$s应用下不存在%2$s实体","PromptSaveValidator_2",
                                "hrmp-hrcs-opplugin"),
                        Objects.nonNull(dy.get("app.name")) ? dy.getLocaleString("app.name").getLocaleValue() : " ",
                        dy.getLocaleString("businessobject.name").getLocaleValue()
        ));
    }

    /**
     * 根据应用获取bizCloudId
     */
    private String getCloudId(final String appID) {
        // Consults the cache first, so each app id costs at most one BizCloudServiceHelp lookup
        // per validator instance.
        if (appIdCloudIdMap.containsKey(appID)) return appIdCloudIdMap.get(appID);
        String cloudId = BizCloudServiceHelp.getBizCloudByAppID(appID).getString("id");
        appIdCloudIdMap.put(appID, cloudId);
        return cloudId;
    }

    /**
     * 根据表单主键获取对应的应用ID
     */
    private String getAppID(final String formID) {
        // Same caching as getCloudId, keyed by form id and filled from BizAppServiceHelp.
        if (form2AppIdMap.containsKey(formID)) return form2AppIdMap.get(formID);
        String appId = BizAppServiceHelp.getBizAppByFormID(formID).getString("id");
        form2AppIdMap.put(formID, appId);
        return appId;
    }

    private void showErrorMsg(ExtendedDataEntity dataEntity, String msg, Object... params) {
        // Locale.ROOT keeps the formatting of the parameters independent of the server's default
        // locale.
        this.addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, params));
    }

    private static <T, R> void getPredicateToDo(T judgeParam, R handleObj, Predicate<T> pred, Consumer<R> consumer) {
        // Applies consumer to handleObj only when pred holds for judgeParam. The two arguments may
        // differ, which lets validateExcelData test the row's DynamicObject and report on its
        // ExtendedDataEntity.
        if (pred.test(judgeParam)) consumer.accept(handleObj);
    }

    private static void handleEAC(final ExtendedDataEntity[] data) {
        // 业务对象存在主实体时替换为主实体，并补全缺失的应用和云
        Set<String> entityIdSet = Sets.newHashSetWithExpectedSize(data.length);
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject busObj = dataEntity.getDataEntity().getDynamicObject("businessobject");
            if (busObj != null) entityIdSet.add(busObj.getString("dentityid"));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject[] results = serviceHelper.query("id,number,masterid", new QFilter[]{new QFilter("id", "in", entityIdSet)});
        // Maps each business object's form id to its masterid. The master ids are then added to
        // the id set so that the entity-object query also returns the masters' records.
        Map<String, String> masterIdMap = Arrays.stream(results).collect(Collectors.toMap(result -> result.getString("id"), result -> result.getString("masterid")));
        entityIdSet.addAll(masterIdMap.values());

        HRBaseServiceHelper entityObjectHelper = new HRBaseServiceHelper("hbp_entityobject");
        DynamicObject[] entityObjects = entityObjectHelper.query("id,number,dentityid,bizappid,bizappid.bizcloud", new QFilter[]{new QFilter("dentityid", "in", entityIdSet)});
        // Indexed by dentityid; toMap throws if two returned entity objects share a dentityid.
        Map<String, DynamicObject> entityMap = Arrays.stream(entityObjects).collect(Collectors.toMap(result -> result.getString("dentityid"), result -> result));

        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject cloud = dataEntity.getDataEntity().getDynamicObject("cloud");
            DynamicObject app = dataEntity.getDataEntity().getDynamicObject("app");
            DynamicObject busObj = dataEntity.getDataEntity().getDynamicObject("businessobject");
            if (busObj != null) {
                String entityId = busObj.getString("dentityid");
                // Example: if a row's business object has form id F with master M, the row gets
                // entityMap[M] as its business object, and any missing app or cloud is taken from
                // M's bizappid and that app's bizcloud. With no master, F's own record supplies
                // them.
                String masterId = masterIdMap.get(entityId);
                // The business object is replaced only when a non-empty master id exists; the app
                // and cloud are then taken from the master's record as well.
                if (!StringUtils.isEmpty(masterId)) {
                    dataEntity.getDataEntity().set("businessobject", entityMap.get(masterId));
                    entityId = masterId;
                }
                // An app or cloud already on the row is kept even if it differs from the business
                // object's; when the content option is "2", validateExcelData then compares them.
                if (app == null) {
                    dataEntity.getDataEntity().set("app", entityMap.get(entityId).getDynamicObject("bizappid"));
                }
                if (cloud == null) {
                    dataEntity.getDataEntity().set("cloud", entityMap.get(entityId).getDynamicObject("bizappid.bizcloud"));
                }
            } else if (app != null && cloud == null) { // 无业务对象时由应用补全云
                dataEntity.getDataEntity().set("cloud",app.getDynamicObject("bizcloud"));
            }
        }
    }
}
