/*
 * Validates history entity registrations. On save, each row must name an entity and must not
 * duplicate another registration of it; a loaded row then gets the service's modify check, and a
 * new row the existing-data check. On delete, a row is blocked when the entity already has data in
 * its transaction group. Operation keys other than save and delete match no case and add no
 * errors.
 */
package kd.hr.hrcs.opplugin.web.hismodel.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;
import kd.hr.hrcs.bussiness.domain.service.impl.HisEntityService;

@ExcludeFromJacocoGeneratedReport
public class HisEntityRegValidator extends AbstractValidator {

    private final HisEntityService service = HisEntityService.getInstance();

    @Override
    public void validate() {

        // 获取数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 获取操作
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
        // 实体标识
        DynamicObject entity = dy.getDynamicObject("entity");
        // 事务关系实体
        DynamicObject evententity = dy.getDynamicObject("evententity");


        // 删除校验：该实体在该事务组中已存在数据，不允许删除
        boolean checkDelete = EventEntityRepository.checkDelete(entity, evententity);
        if (checkDelete) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("该实体在该事务组中已存在数据，不允许删除", "HisEntityRegValidator_0", "hrmp-hrcs-opplugin", new Object[] {}));
        }

    }

    /**
     * 保存校验
     * @param dataEntity 当前单据数据
     */
    private void checkMustInput(ExtendedDataEntity dataEntity) {

        DynamicObject dy = dataEntity.getDataEntity();
        // 获取单据主键id
        Long id = dy.getLong("id");
        // 实体标识
        DynamicObject entity = dy.getDynamicObject("entity");
        // 数据版本
        String effectdataversion = dy.getString("effectdataversion");
        // 事务关系实体
        DynamicObject evententity = dy.getDynamicObject("evententity");
        // 获取当前单据状态是否是从数据库加载
        boolean fromDatabase = dy.getDataEntityState().getFromDatabase();


        // A missing entity gives an ordinary error and returns at once, since every later check
        // needs the entity; all the other failures in this method are fatal.
        if (ObjectUtils.isEmpty(entity)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("必填项不能为空", "HisEntityRegValidator_1", "hrmp-hrcs-opplugin", new Object[] {}));
            return;
        }

        // 校验该实体是否已存在配置
        boolean repeat = service.checkRepeat(id, entity);
        // No return follows, so one row can collect both the repeat message and a modify or
        // existing-data message.
        if (repeat) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("已存在该实体的配置", "HisEntityRegValidator_2", "hrmp-hrcs-opplugin", new Object[] {}));
        }

        // 修改校验

        if (fromDatabase) {

            // The service reports its modify rule as text: a non-empty message becomes a fatal
            // error as given, and an empty one adds nothing.
            String msg = service.checkModify(id, entity, effectdataversion, evententity);

            if (HRStringUtils.isNotEmpty(msg)){
                addFatalErrorMessage(dataEntity, msg);
            }


        } else {
            // 新增校验：该实体已在所属应用的默认使用事务组中存在数据时，不允许设置其他事务组
            boolean hasData = EventEntityRepository.hasEntityData(entity,evententity);
            if (hasData) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("该实体已在所属应用的默认使用事务组中存在数据，不允许设置其他事务组", "HisEntityRegValidator_3", "hrmp-hrcs-opplugin", new Object[] {}));
            }
        }

    }

}
