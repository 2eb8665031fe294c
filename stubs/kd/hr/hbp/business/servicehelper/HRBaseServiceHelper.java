// Stand-in for the host platform's HR base layer: reads and writes one entity's rows in the
// in-memory store. Queries hand back copies; changes reach the store only through save or update.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    private static QFilter[] filters(Object pkOrFilters) {
        if (pkOrFilters instanceof QFilter[]) {
            return (QFilter[]) pkOrFilters;
        }
        if (pkOrFilters instanceof QFilter) {
            return new QFilter[]{(QFilter) pkOrFilters};
        }
        return new QFilter[]{new QFilter("id", "=", pkOrFilters)};
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // This stub ignores selectFields and hands back whole rows, while the platform helper
        // loads only the listed fields.
        return query(filters);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return MemoryStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, Object pkOrFilters) {
        // The selectFields argument is ignored here too, so the row comes back with all its
        // fields.
        return queryOne(filters(pkOrFilters));
    }

    public DynamicObject queryOne(QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Plain rows of the selected fields, with references given as their ids. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : MemoryStore.query(entityName, filters)) {
            DynamicObject flat = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = row.get(field.trim());
                flat.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public boolean isExists(Object pkOrFilters) {
        return queryOne(filters(pkOrFilters)) != null;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(entityName, obj);
        }
        return objs;
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject obj) {
        return save(new DynamicObject[]{obj})[0];
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void updateOne(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    public int deleteByFilter(QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }
}
