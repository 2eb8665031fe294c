/*
 * Answers whether an event group, stored as a hrcs_hisevententity row, already holds data. Each
 * group names a relation entity in its evententity field, and the checks build a helper on that
 * entity and look for rows there. They look either for one entity's id under entitynumber or for
 * any row at all. hasEntityData finds the app's default group and hands it to checkDelete.
 */
package kd.hr.hrcs.bussiness.domain.repository.hismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 事务组的数据：事务组的事务关系实体中按 entitynumber 记录各实体的数据
 */
public final class EventEntityRepository {
    public static final String EVENT_GROUP = "hrcs_hisevententity";

    private EventEntityRepository() {
    }

    /**
     * Loads only id and evententity of the group with this primary key; callers treat a null
     * result as a group that holds nothing.
     */
    private static DynamicObject group(Object groupId) {
        return new HRBaseServiceHelper(EVENT_GROUP).queryOne("id,evententity", groupId);
    }

    /**
     * Whether the entity has data in the event group.
     */
    public static boolean checkDelete(DynamicObject entity, DynamicObject eventGroup) {
        // A null entity or group gives false without any query; otherwise the group's evententity
        // id names the entity searched for rows whose entitynumber is this entity's id.
        DynamicObject group = entity == null || eventGroup == null ? null : group(eventGroup.getPkValue());
        return group != null && new HRBaseServiceHelper(group.getString("evententity.id"))
                .isExists(new QFilter("entitynumber", "=", entity.getString("id")));
    }

    /**
     * Whether the entity has data in its app's default event group while another group is chosen.
     */
    public static boolean hasEntityData(DynamicObject entity, DynamicObject eventGroup) {
        DynamicObject defaultGroup = new HRBaseServiceHelper(EVENT_GROUP).queryOne("id,evententity", new QFilter[]{
                new QFilter("bizapp", "=", entity.getString("bizappid.id")), new QFilter("isdefault", "=", true)});
        // No default group for the app, or a chosen group that is the default itself, gives false;
        // a null chosen group skips the id test, so the default group is then checked.
        if (defaultGroup == null || eventGroup != null && defaultGroup.getLong("id") == eventGroup.getLong("id")) {
            return false;
        }
        return checkDelete(entity, defaultGroup);
    }

    /**
     * Whether the event group holds any data.
     */
    public static boolean checkHasData(Long groupId) {
        DynamicObject group = group(groupId);
        // A group without an evententity counts as empty; otherwise query(null) loads the rows of
        // that entity and any single row makes the result true.
        return group != null && group.get("evententity") != null
                && new HRBaseServiceHelper(group.getString("evententity.id")).query(null).length > 0;
    }
}
