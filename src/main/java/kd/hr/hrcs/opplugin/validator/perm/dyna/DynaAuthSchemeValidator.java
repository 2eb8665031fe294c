/*
 * Checks dynamic authorization scheme operations in two steps. For save-type operations it first
 * checks the scene entries. For the maintenance operations in validOperationKeys it then checks
 * that each scheme's boid is in the set of schemes the current user may operate, taken from
 * DynaAuthSchemeServiceHelper. Submit is in both groups, so a submitted scheme can collect scene
 * errors and admin errors in one run. The one exception is a single-entity submit whose id has no
 * stored hrcs_dynascheme row: it returns after the scene check and skips the admin check.
 */
package kd.hr.hrcs.opplugin.validator.perm.dyna;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaAuthSchemeServiceHelper;

/**
 * @Description 动态授权数据
 */
public class DynaAuthSchemeValidator extends HRDataBaseValidator {

    /**
     * Operations that need the current user to administer the scheme. Submit is also in the
     * save-type group checked for scene entries below.
     */
    private List<String> validOperationKeys = Lists.newArrayList("delete", "setadminrange", "disable", "enable", "submit", "unsubmit", "audit");

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntityArr = getDataEntities();
        String operationKey = getOperateKey();
        // Fetched once before any branch. Each entity's boid is looked up in this set by the admin
        // check.
        Set<Long> operationalSchemes = DynaAuthSchemeServiceHelper.queryOperationalSchemes();
        // For save, submit, changesave and auditconfirmchange, every entity must have scene
        // entries that match its authorization action.
        if (HRStringUtils.equals("save", operationKey) || HRStringUtils.equals("submit", operationKey)
                || HRStringUtils.equals("changesave", operationKey) || HRStringUtils.equals("auditconfirmchange", operationKey)) {
            for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
                validateSceneRequired(extendedDataEntity);
            }
        }

        // 提交时方案尚未存在则不做管理员校验
        if (HRStringUtils.equals("submit", operationKey) && dataEntityArr.length == 1) {
            // Only a single-entity submit is checked. If its id has no row in hrcs_dynascheme, the
            // scheme is new, so the admin check is skipped and only the scene errors above remain.
            // A batch submit always goes on to the admin check.
            long schemeId = dataEntityArr[0].getDataEntity().getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynascheme");
            if (!serviceHelper.isExists(schemeId)) {
                return;
            }
        }
        if (validOperationKeys.contains(operationKey)) {
            for (ExtendedDataEntity extendedDataEntity : dataEntityArr) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String adminGroupName = dataEntity.getString("admingroup.name");
                // The admin check keys on boid, not id. A scheme outside the operational set gets
                // one error that names its admin group.
                long schemeId = dataEntity.getLong("boid");
                if (!operationalSchemes.contains(schemeId)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("您不是”%s“的管理员，无权维护当前动态授权方案。", "DynaAuthSchemeValidator_1", "hrmp-hrcs-opplugin", new Object[] {
                                    adminGroupName
                            }));
                }
            }
        }
    }

    /**
     * Reports missing scene entries according to authaction. A value of "1" needs assign entries,
     * "2" needs cancel entries, and any other value, null included, needs both. When both lists
     * are empty, one combined message is added; otherwise each empty list gets its own message.
     * For example, 3 assign rows and 0 cancel rows give only the cancel message.
     */
    private void validateSceneRequired(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String authAction = dataEntity.getString("authaction");
        int assignSceneEntrySize = dataEntity.getDynamicObjectCollection("assignsceneentry").size();
        int cancelSceneEntrySize = dataEntity.getDynamicObjectCollection("cancelsceneentry").size();
        if (HRStringUtils.equals("1", authAction)) {
            if (assignSceneEntrySize <= 0) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("分配授权场景不能为空", "DynaAuthSchemeValidator_2", "hrmp-hrcs-opplugin", new Object[] {}));
            }
        } else if (HRStringUtils.equals("2", authAction)) {
            if (cancelSceneEntrySize <= 0) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("取消授权场景不能为空", "DynaAuthSchemeValidator_3", "hrmp-hrcs-opplugin", new Object[] {}));
            }
        } else {
            if (assignSceneEntrySize <= 0 && cancelSceneEntrySize <= 0) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("分配、取消授权场景不能为空", "DynaAuthSchemeValidator_4", "hrmp-hrcs-opplugin", new Object[] {}));
            } else {
                if (assignSceneEntrySize <= 0) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("分配授权场景不能为空", "DynaAuthSchemeValidator_2", "hrmp-hrcs-opplugin", new Object[] {}));
                }
                if (cancelSceneEntrySize <= 0) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("取消授权场景不能为空", "DynaAuthSchemeValidator_3", "hrmp-hrcs-opplugin", new Object[] {}));
                }
            }
        }
    }
}
