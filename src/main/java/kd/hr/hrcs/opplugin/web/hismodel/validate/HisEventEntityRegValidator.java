/*
 * Validates transaction group registrations for history entities. Save requires the name, the
 * number and the three relation entities, then runs the modify, same-application and repeat
 * checks; delete blocks a group that is referenced elsewhere or already holds data. The service
 * reports each rule in its own form (a boolean, a message or a list of messages), and this class
 * turns each result into an error on the row.
 */
package kd.hr.hrcs.opplugin.web.hismodel.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;
import kd.hr.hrcs.bussiness.domain.service.impl.HisEventEntityService;
import kd.hr.hrcs.bussiness.service.hismodel.model.constant.HisSystemConstants;

public class HisEventEntityRegValidator extends AbstractValidator implements HisSystemConstants {

    private final HisEventEntityService service = HisEventEntityService.getInstance();
    @Override
    public void validate() {

        //获取数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //获取操作
        String operateKey = this.getOperateKey();

        switch (operateKey) {
            case "save":
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkMustInput(dataEntity);
                }
                break;
            case "delete":
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkDeleteInput(dataEntity);
                }
                break;

        }

    }



    /**
     * 删除校验
     * @param dataEntity 当前单据数据
     */
    private void checkDeleteInput(ExtendedDataEntity dataEntity) {

        DynamicObject dy = dataEntity.getDataEntity();
        // 主键ID
        Long id = dy.getLong("id");

        // 名称
        String name = dy.getString("name");

        // 删除校验：事务组是否已被引用
        String isRef = service.checkIsRef(id, name);

        // Both delete checks always run, so a group that is both referenced and holding data gets
        // two messages; the reference message is the service's text as returned.
        if (HRStringUtils.isNotEmpty(isRef)) {
            addFatalErrorMessage(dataEntity, isRef);
        }

        // 删除校验：该事务组中已存在数据，不允许删除
        boolean hasData = EventEntityRepository.checkHasData(id);
        if (hasData) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("该事务组中已存在数据，不允许删除", "HisEventEntityRegValidator_0", "hrmp-hrcs-opplugin", new Object[] {}));
        }

    }

    private void checkMustInput(ExtendedDataEntity dataEntity) {

        DynamicObject dy = dataEntity.getDataEntity();
        // 获取单据主键id
        Long id = dy.getLong("id");
        // 业务事务关系实体编码
        DynamicObject busevententity = dy.getDynamicObject("busevententity");
        // 事务关系实体编码
        DynamicObject evententity = dy.getDynamicObject("evententity");
        // 历史版本事务关系实体编码
        DynamicObject hisevententity = dy.getDynamicObject("hisevententity");
        //获取当前单据状态是否是从数据库加载
        boolean fromDatabase = dy.getDataEntityState().getFromDatabase();

        // 校验必填项
        boolean mustFill = service.checkMustFill(dy.getString("name"), dy.getString("number"), busevententity, evententity, hisevententity);
        // checkMustFill returns true when something is missing; the ordinary error ends this row's
        // checks, because the later checks take these same fields.
        if (mustFill) {
            addErrorMessage(dataEntity, ResManager.loadKDString("必填项不能为空", "HisEventEntityRegValidator_1", "hrmp-hrcs-opplugin", new Object[] {}));
            return;
        }

        // 修改校验：该事务组中已存在数据时，不允许修改
        boolean checkModify = service.checkModify(fromDatabase, busevententity, evententity, hisevententity, id);
        // The service decides the modify rule from fromDatabase and the three entities; no return
        // follows, so the application and repeat checks still run.
        if (checkModify) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("该事务组中已存在数据，不允许修改", "HisEventEntityRegValidator_2", "hrmp-hrcs-opplugin", new Object[] {}));
        }

        // 校验：事务实体、业务事务关系实体、历史版本事务关系实体中所选实体必须属于同一应用
        boolean checkBizApp = service.checkBizApp(busevententity, evententity, hisevententity);

        // checkBizApp returns true when all three entities belong to one application, so the error
        // is added on false.
        if (!checkBizApp) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("事务实体、业务事务关系实体、历史版本事务关系实体中所选实体必须属于同一应用", "HisEventEntityRegValidator_3", "hrmp-hrcs-opplugin", new Object[] {}));
        }


        // 重复性校验
        List<String> errorMsg = service.checkRepeat(id, busevententity, evententity, hisevententity);

        // Each returned repeat message becomes its own fatal error; an empty list adds none.
        for (String msg : errorMsg) {

            addFatalErrorMessage(dataEntity, msg);

        }

    }


}
