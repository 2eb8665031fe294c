// Stand-in for the host platform's HR base layer: filter shorthands.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public final class HRQFilterHelper {
    private HRQFilterHelper() {
    }

    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    public static QFilter buildIn(String property, Object[] values) {
        return new QFilter(property, "in", values);
    }
}
