// Stand-in for the host platform's HR base layer: the id behind a reference field.
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HistoryEntityUtils {
    private HistoryEntityUtils() {
    }

    public static Object getDynamicObjectFieldId(DynamicObject obj, String field) {
        return obj.getLong(field + ".id");
    }
}
