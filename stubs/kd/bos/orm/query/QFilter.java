// Stand-in for the host platform: a query condition, tested against the in-memory store's rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    /** Conditions joined with and/or are taken from left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    private boolean testSelf(DynamicObject row) {
        List<String> found = new ArrayList<>();
        resolve(row, property, found);
        Set<String> wanted = values(value);
        switch (cp) {
            case "=":
            case "in":
                // a stored null matches nothing, as in a database
                return found.stream().anyMatch(v -> v != null && wanted.contains(v));
            case "!=":
            case "<>":
            case "not in":
                return found.stream().noneMatch(wanted::contains);
            default:
                // Only equality, inequality and in/not in are handled in this stub; any other
                // operator, such as > or like, throws here, while the platform's QFilter accepts
                // them.
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private static Set<String> values(Object value) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Collections.singletonList(value);
        }
        return items.stream().map(QFilter::normalize).collect(Collectors.toSet());
    }

    /** Dotted paths walk references and entry rows; a reference compares by its pk. */
    private static void resolve(DynamicObject row, String path, List<String> found) {
        int dot = path.indexOf('.');
        if (dot < 0 || row.containsProperty(path)) {
            Object v = row.get(path);
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(r -> found.add(normalize(r)));
            } else {
                found.add(normalize(v));
            }
            return;
        }
        Object head = row.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) head).forEach(r -> resolve(r, rest, found));
        } else if (head instanceof DynamicObject) {
            resolve((DynamicObject) head, rest, found);
        } else {
            found.add(head != null && "id".equals(rest) ? normalize(head) : null);
        }
    }

    public static String normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Number) {
            return String.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            // the platform keeps a yes/no value as '1'/'0'
            return (Boolean) v ? "1" : "0";
        }
        return v == null ? null : String.valueOf(v);
    }
}
