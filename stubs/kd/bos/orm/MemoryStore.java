// Stand-in for the host platform's database: rows per entity name, kept in memory for one run.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static Map<String, Map<String, DynamicObject>> tables = new LinkedHashMap<>();
    private static final Set<String> changed = new LinkedHashSet<>();
    private static long nextId = 1_000_000_001L;

    private MemoryStore() {
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
        changed.clear();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Copies of the rows that pass every filter. */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.testAll(filters, row)) {
                DynamicObject copy = row.copy();
                copy.getDataEntityState().setFromDatabase(true);
                rows.add(copy);
            }
        }
        return rows;
    }

    /** Inserts or replaces by id; a record without one, and its entry rows, get new ids. */
    public static void save(String entity, DynamicObject obj) {
        giveId(obj);
        giveEntryIds(obj);
        String key = QFilter.normalize(obj.getPkValue());
        table(entity).put(key, obj.copy());
        obj.getDataEntityState().setFromDatabase(true);
        changed.add(entity + "#" + key);
    }

    /** A record without an id gets a new one. */
    public static void giveId(DynamicObject obj) {
        if (QFilter.normalize(obj.getPkValue()).equals("0")) {
            obj.set("id", genLongIds(1)[0]);
        }
    }

    private static void giveEntryIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", genLongIds(1)[0]);
                    }
                    giveEntryIds(row);
                }
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<String> keys = new ArrayList<>();
        table(entity).forEach((k, row) -> {
            if (QFilter.testAll(filters, row)) {
                keys.add(k);
            }
        });
        keys.forEach(k -> {
            table(entity).remove(k);
            changed.add(entity + "#" + k);
        });
        return keys.size();
    }

    public static Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((name, rows) -> {
            Map<String, DynamicObject> t = new LinkedHashMap<>();
            rows.forEach((k, v) -> t.put(k, v.copy()));
            copy.put(name, t);
        });
        return copy;
    }

    public static void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** "entity#id" of every row written or deleted since the last clear. */
    public static Set<String> changed() {
        return changed;
    }

    public static DynamicObject find(String entity, String key) {
        return table(entity).get(key);
    }
}
