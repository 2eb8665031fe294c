/*
 * Validates event-group registrations in hrcs_hisevententity before save and delete. Each group
 * names three entities, which are read and compared through ENTITY_FIELDS in one fixed order, so
 * arrays built from the three parameters follow that order. checkModify defers to
 * EventEntityRepository.checkHasData to decide whether a changed group already holds data.
 * checkIsRef blocks deletion of a group that a history entity registration points to.
 */
package kd.hr.hrcs.bussiness.domain.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.repository.hismodel.EventEntityRepository;

/**
 * 事务组注册
 */
public class HisEventEntityService {
    private static final HisEventEntityService INSTANCE = new HisEventEntityService();
    /**
     * Index i pairs with the i-th entity parameter in checkModify; checkRepeat searches all three
     * fields for each entity.
     */
    private static final String[] ENTITY_FIELDS = {"busevententity", "evententity", "hisevententity"};
    private final HRBaseServiceHelper groupHelper = new HRBaseServiceHelper(EventEntityRepository.EVENT_GROUP);

    public static HisEventEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * A message when a history entity registration uses the group; else null.
     */
    public String checkIsRef(Long id, String name) {
        // Only existence is tested; the name just fills the %s placeholder of the message.
        if (!new HRBaseServiceHelper("hrcs_hisentityreg").isExists(new QFilter("evententity", "=", id))) {
            return null;
        }
        return ResManager.loadKDString("事务组“%s”已被历史实体注册引用，不允许删除", "HisEventEntityService_0",
                "hrmp-hrcs-business", name);
    }

    /**
     * True means a required value is missing: name or number empty, or any of the three entities
     * null.
     */
    public boolean checkMustFill(String name, String number, DynamicObject busEventEntity, DynamicObject eventEntity,
                                 DynamicObject hisEventEntity) {
        return HRStringUtils.isEmpty(name) || HRStringUtils.isEmpty(number)
                || Stream.of(busEventEntity, eventEntity, hisEventEntity).anyMatch(Objects::isNull);
    }

    /**
     * Whether a stored group that holds data has one of its three entities changed.
     */
    public boolean checkModify(boolean fromDatabase, DynamicObject busEventEntity, DynamicObject eventEntity,
                               DynamicObject hisEventEntity, Long id) {
        // When fromDatabase is false, or no group has this id, nothing stored can have changed and
        // the result is false.
        DynamicObject stored = fromDatabase ? groupHelper.queryOne("id," + String.join(",", ENTITY_FIELDS), id) : null;
        if (stored == null) {
            return false;
        }
        DynamicObject[] given = {busEventEntity, eventEntity, hisEventEntity};
        boolean changed = false;
        for (int i = 0; i < ENTITY_FIELDS.length; i++) {
            // The |= keeps comparing all three fields; one differing id marks the group changed.
            changed |= !Objects.equals(stored.getString(ENTITY_FIELDS[i] + ".id"), given[i].getString("id"));
        }
        // checkHasData is reached only after a change is found, so an unchanged group costs no
        // data query.
        return changed && EventEntityRepository.checkHasData(id);
    }

    /**
     * True when the three entities belong to one app.
     */
    public boolean checkBizApp(DynamicObject busEventEntity, DynamicObject eventEntity, DynamicObject hisEventEntity) {
        // Collects each entity's bizappid; entities in apps a, a and b give two distinct values,
        // so the result is false.
        return Stream.of(busEventEntity, eventEntity, hisEventEntity).map(e -> e.getString("bizappid.id")).distinct().count() == 1;
    }

    /**
     * One message for each of the entities that another group already uses.
     */
    public List<String> checkRepeat(Long id, DynamicObject busEventEntity, DynamicObject eventEntity, DynamicObject hisEventEntity) {
        List<String> messages = new ArrayList<>(3);
        // Every other group is loaded once with its three entity fields and then searched in
        // memory for each entity.
        DynamicObject[] others = groupHelper.query("id,name," + String.join(",", ENTITY_FIELDS), new QFilter[]{new QFilter("id", "!=", id)});
        for (DynamicObject entity : new DynamicObject[]{busEventEntity, eventEntity, hisEventEntity}) {
            for (DynamicObject other : others) {
                if (Arrays.stream(ENTITY_FIELDS).anyMatch(f -> Objects.equals(other.getString(f + ".id"), entity.getString("id")))) {
                    messages.add(ResManager.loadKDString("实体“%1$s”已被事务组“%2$s”使用", "HisEventEntityService_1",
                            "hrmp-hrcs-business", entity.getString("name"), other.getString("name")));
                    // Stops at the first other group using this entity, so each entity gives at
                    // most one message and the list at most three; if groups X and Y both use it,
                    // only the one the query returned first is named.
                    break;
                }
            }
        }
        return messages;
    }
}
