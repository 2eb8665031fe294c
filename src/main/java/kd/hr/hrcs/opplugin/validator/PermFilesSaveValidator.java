/*
 * Validates permission-file records (entity hrcs_permfiles) before four operations, and the
 * operation key picks the check. The enable, disable and delete checks read the status field
 * enable: "1" is reported as already enabled, "0" as already disabled and "2" as pending enable.
 * The save check makes sure a user has at most one record. Each failing row gets its own error
 * message that starts with the user name, and for status checks that name is read back from the
 * stored record through getUserNameFromPermFile.
 */
package kd.hr.hrcs.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 权限档案保存校验
 **/
@ExcludeFromJacocoGeneratedReport
public class PermFilesSaveValidator extends HRDataBaseValidator {

    /**
     * Property path used both to read the user's name from an in-memory row and as the selected
     * field when querying a stored record.
     */
    private static String USER_NAME = "user.name";

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();

        // An operation key other than these four adds no errors.
        if("enable".equals(operationKey)){
            canEnable(datas);
        } else if (HRStringUtils.equals(operationKey, "disable_new")) {
            canDisable(datas);
        } else if (HRStringUtils.equals(operationKey, "delete")) {
            canDelete(datas);
        } else if(HRStringUtils.equals(operationKey,"save")){
            canSave(datas);
        }
    }

    /**
     * 启用前的校验
     *
     * @param datas 当前选择的数据实体
     */
    private void canEnable(ExtendedDataEntity[] datas) {

        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            String enable = permFile.getString("enable");
            // Only status "1" blocks enabling; "0" and "2" pass this check.
            if (HRStringUtils.equals(enable, "1")) {
                String name = getUserNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s:数据已为启用状态", "PermFilesSaveValidator_0",
                        "hrmp-hrcs-opplugin", new Object[]{name}));
            }
        }
    }

    /**
     * 保存前的校验
     *
     * @param datas 当前选择的数据实体
     */
    private void canSave(ExtendedDataEntity[] datas) {

        for (ExtendedDataEntity dataEntity :
                datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            // Looks up a stored permission file for the same user; if one exists under another
            // primary key, saving this row would give that user a second file. Example: stored
            // record 100 belongs to user 7; saving a new row for user 7 with key 200 fails, while
            // re-saving record 100 itself passes because both keys are 100.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permfiles");
            Long personId = permFile.getLong("user.id");
            QFilter idFilter = new QFilter("user", "=", personId);
            DynamicObject permFileDyc = serviceHelper.queryOne(new QFilter[]{idFilter});
            if (permFileDyc != null) {
                Long dycId = (Long)permFileDyc.getPkValue();
                Long permId = (Long)permFile.getPkValue();
                if (!dycId.equals(permId)) {
                    // Unlike the status checks, the name here comes from the row being saved,
                    // since that row may not be stored yet.
                    String name = permFile.getString(USER_NAME);
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("%s:该用户已有对应的权限档案，不可新增！",
                            "PermFilesSaveValidator_1",
                            "hrmp-hrcs-opplugin", new Object[]{name}));
                }
            }
        }
    }

    /**
     * 禁用前的校验
     *
     * @param datas 当前选择的数据实体
     */
    private void canDisable(ExtendedDataEntity[] datas) {

        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            String enable = permFile.getString("enable");
            // The else-if gives a row at most one of the two messages; status "1" passes.
            if (HRStringUtils.equals(enable, "0")) {
                String name = getUserNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s:数据已为禁用状态", "PermFilesSaveValidator_2",
                        "hrmp-hrcs-opplugin", new Object[]{name}));
            } else if (HRStringUtils.equals(enable, "2")){
                String name = getUserNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s:数据为待启用状态，不可禁用",
                        "PermFilesSaveValidator_3", "hrmp-hrcs-opplugin", new Object[]{name}));
            }
        }
    }

    /**
     * 删除前的校验
     *
     * @param datas 当前选择的数据实体
     */
    private void canDelete(ExtendedDataEntity[] datas) {

        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject permFile = dataEntity.getDataEntity();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permfiles");
            // Status is read from the stored record rather than from the row in the request, so
            // the persisted state decides whether deletion is allowed.
            DynamicObject permFileDyc = serviceHelper.queryOne("enable", permFile.getPkValue());
            String enable = permFileDyc.getString("enable");
            // Only pending rows ("2") may be deleted; enabled and disabled ones both fail.
            if (!HRStringUtils.equals(enable, "2")) {
                String name = getUserNameFromPermFile(permFile.getLong("id"));
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s:只能删除待启用的数据！", "PermFilesSaveValidator_4",
                        "hrmp-hrcs-opplugin", new Object[]{name}));
            }
        }
    }

    /**
     * Queries only the user.name field of the stored record with the given primary key and returns
     * it.
     */
    private String getUserNameFromPermFile(Long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permfiles");
        DynamicObject permFile = serviceHelper.queryOne(USER_NAME, id);
        return permFile.getString(USER_NAME);
    }
}
