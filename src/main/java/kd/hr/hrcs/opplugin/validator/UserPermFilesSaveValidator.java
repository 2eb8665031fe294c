/*
 * Rejects saves of user permission files whose user and business-unit pair is duplicated, either
 * within the batch or against stored hrcs_userpermfile rows, and for personalized imports also
 * rejects disabled users. validate runs canSave first, which sorts each row into an in-batch
 * duplicate error, a disabled-user error, or a clause of one OR-ed database filter; validateUnique
 * then runs a single query with that filter. Every duplicate test compares the user#org string
 * built by fetchKey, so batch rows and stored rows must resolve user and org the same way.
 */
package kd.hr.hrcs.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 保存校验器
 */
@ExcludeFromJacocoGeneratedReport
public class UserPermFilesSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // An empty or missing batch has nothing to check and nothing to fill in.
        if (datas == null || datas.length == 0) {
            return;
        }
        // 保存的校验
        if (HRStringUtils.equals(operationKey, "save")) {
            // Errors added by canSave do not stop the username fill below, so rejected rows still
            // get their username set.
            this.canSave(datas);
            // 如果为导入传入的数据，用户名为空时设为用户的名称
            ExtendedDataEntity data = datas[0];
            // Only the first row's importflag is read, so the whole batch is treated as a
            // personalized import or not based on that row alone.
            if ("isPersonalizeData".equals(data.getDataEntity().getString("importflag"))) {
                Arrays.stream(datas).forEach(da -> {
                    DynamicObject entity = da.getDataEntity();
                    if (HRStringUtils.isEmpty(entity.getString("username"))) {
                        entity.set("username", entity.get("user.name"));
                    }
                });
                this.getOption().setVariableValue("isPersonalizeData", "0");
            }
        }
    }

    /**
     * 初始化校验
     * <p>
     * 1.校验导入数据是否存在重复
     * <p>2.校验已存在的数据</p>
     */
    private void canSave(ExtendedDataEntity[] datas) {
        // Computed once up front so each row's duplicate test is a list lookup rather than a
        // rescan of the batch.
        List<String> importUnique = getImportUnique(datas);
        QFilter filter = null;
        // All disabled users are loaded in one query instead of one query per row.
        Set<Long/*userID*/> forbiddenUsers = this.queryAllForbiddenUser();
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            String importFlag = permFile.getString("importflag");
            long userId = permFile.getLong("user.id");
            // 导入的重复数据
            if (importUnique.contains(this.fetchKey(permFile))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在相同的用户和业务单元，请修改后再导入。",
                        "UserPermFilesSaveValidator_2", "hrmp-hrcs-formplugin", new Object[0]));
            } else {
                // 不为个性化批量导入模板导入，允许导入禁用用户，否则显示用户为禁用状态，不允许导入
                if (HRStringUtils.equals("isPersonalizeData", importFlag)
                        && forbiddenUsers.contains(userId)) {
                    // Only rows flagged isPersonalizeData are blocked for disabled users; other
                    // imports and plain saves of disabled users go on to the database check.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("用户为禁用状态，不允许导入。",
                            "UserPermFilesSaveValidator_3", "hrmp-hrcs-formplugin", new Object[0]));
                } else {
                    // 已存在的数据
                    QFilter qFilter = new QFilter("user", "=", userId);
                    // Each remaining row adds a (user AND org) clause, and the clauses are joined
                    // with OR so validateUnique needs one query for the whole batch.
                    qFilter.and(new QFilter("org", "=", permFile.getLong("org.id")));
                    if (filter == null) {
                        filter = qFilter;
                    } else {
                        filter.or(qFilter);
                    }
                }
            }
        }
        // 校验数据库中存在的数据，每个用户绑定的业务单元唯一
        if (filter != null) {
            // filter stays null when every row already failed above, so the query is skipped.
            this.validateUnique(datas, filter);
        }
    }

    /**
     * 查询所有禁用用户
     */
    private Set<Long> queryAllForbiddenUser() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
        DynamicObjectCollection objs = serviceHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("isforbidden", "=", "1")});
        return objs.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 校验已存在的数据数据
     */
    private void validateUnique(ExtendedDataEntity[] datas, QFilter filter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // Only the fields read later are loaded: id for the self check, permfileenable for the
        // message, and user and org for the key and names.
        DynamicObject[] permFiles = serviceHelper.query("id,permfileenable,user,org", new QFilter[]{filter});
        if (permFiles.length == 0) {
            return;
        }
        Map<String, DynamicObject> exists = Arrays.stream(permFiles)
                .collect(Collectors.toMap(this::fetchKey, Function.identity(), (k1, k2) -> k1));
        // Loops over every row, including rows already rejected in canSave, which may therefore
        // get a second error if their key matches a stored file.
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            DynamicObject permFileDyc = exists.get(this.fetchKey(permFile));
            // A match with the same id is the row being re-saved and is not a conflict; any other
            // id means another file already holds this user and business unit.
            if (permFileDyc != null && permFileDyc.getLong("id") != permFile.getLong("id")) {
                this.setMsg(dataEntity, permFileDyc);
            }
        }
    }

    /**
     * 根据权限档案的状态，输出文案
     */
    private void setMsg(ExtendedDataEntity dataEntity, DynamicObject permFile) {
        String name = permFile.getString("user.name");
        String org = permFile.getString("org.name");
        String msg;
        // permfileenable "1" selects the active-file message; any other value, including empty,
        // selects the inactive-file message that points to the enable action.
        if (HRStringUtils.equals(permFile.getString("permfileenable"), "1")) {
            msg = String.format(Locale.ROOT, ResManager.loadKDString("%1$s在%2$s已存在权限档案，状态为生效中，无需重复创建。",
                                    "UserPermFilesSaveValidator_0", "hrmp-hrcs-opplugin", new Object[0])
                    , name, org);
        } else {
            msg = String.format(Locale.ROOT, ResManager.loadKDString("%1$s在%2$s已存在权限档案，状态为已失效，直接在列表找到权限档案，并点击【生效】按钮即可。",
                                    "UserPermFilesSaveValidator_1", "hrmp-hrcs-opplugin", new Object[0])
                    , name, org);
        }
        this.addErrorMessage(dataEntity, msg);
    }

    /**
     * 获取导入的数据中存在的重复数据
     */
    private List<String> getImportUnique(ExtendedDataEntity[] datas) {
        // Counts rows per key with toMap and Integer::sum, then keeps keys seen more than once;
        // for example, keys 1#2, 1#2, 3#4 give counts 2 and 1 and return only 1#2.
        return Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toMap(this::fetchKey, en -> 1, Integer::sum))
                .entrySet().stream().filter(en -> en.getValue() > 1 && HRStringUtils.isNotEmpty(en.getKey()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * 获取“用户#业务单元”的唯一key
     */
    private String fetchKey(DynamicObject entry) {
        // Keys look like userId#orgId, e.g. 100#200 when the helper yields 100 and 200; canSave,
        // validateUnique and getImportUnique all compare on this string.
        return HistoryEntityUtils.getDynamicObjectFieldId(entry, "user") + "#" + HistoryEntityUtils.getDynamicObjectFieldId(entry,
                "org");
    }
}
