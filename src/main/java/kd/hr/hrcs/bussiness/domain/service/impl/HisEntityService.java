/*
 * Validates history-entity registrations in hrcs_hisentityreg before they are saved. checkRepeat
 * looks for a second registration of the same entity. checkModify compares the stored registration
 * with the edited values. When something changed, it asks EventEntityRepository whether the stored
 * entity already has data in the stored event group, and if so returns a message that blocks the
 * edit.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;

/**
 * 历史实体注册
 */
public class HisEntityService {
    /**
     * One shared instance; its helper is created once and reused by every call.
     */
    private static final HisEntityService INSTANCE = new HisEntityService();
    private final HRBaseServiceHelper regHelper = new HRBaseServiceHelper("hrcs_hisentityreg");

    public static HisEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether another registration of the entity is stored.
     */
    public boolean checkRepeat(Long id, DynamicObject entity) {
        // Only rows with a different id count, so a registration being edited never clashes with
        // itself.
        return regHelper.isExists(new QFilter[]{new QFilter("entity", "=", entity.getPkValue()), new QFilter("id", "!=", id)});
    }

    /**
     * A message when the stored registration's entity, data version or event group changes while
     * that entity has data in the stored event group; else null.
     */
    public String checkModify(Long id, DynamicObject entity, String effectDataVersion, DynamicObject eventGroup) {
        DynamicObject stored = regHelper.queryOne("entity,effectdataversion,evententity", id);
        if (stored == null) {
            return null;
        }
        // A missing event group counts as id 0, so a stored group 10 with none chosen compares 10
        // to 0 and is a change; the entity and data version are compared as strings.
        boolean changed = !Objects.equals(stored.getString("entity.id"), entity.getString("id"))
                || !Objects.equals(stored.getString("effectdataversion"), effectDataVersion)
                || stored.getLong("evententity.id") != (eventGroup == null ? 0L : eventGroup.getLong("id"));
        // The data check uses the stored entity and stored group, not the edited values, and runs
        // only once a change was found.
        if (changed && EventEntityRepository.checkDelete(stored.getDynamicObject("entity"), stored.getDynamicObject("evententity"))) {
            return ResManager.loadKDString("该实体在该事务组中已存在数据，不允许修改实体、数据版本或事务组", "HisEntityService_0",
                    "hrmp-hrcs-business");
        }
        return null;
    }
}
