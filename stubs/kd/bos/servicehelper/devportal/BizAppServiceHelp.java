// Stand-in for the host platform: the business app of a form, from the store's bos_formmeta and
// bos_devportal_bizapp rows.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    static DynamicObject one(String entity, Object id) {
        return MemoryStore.query(entity, new QFilter[]{new QFilter("id", "=", id)}).stream().findFirst().orElse(null);
    }

    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = one("bos_formmeta", formId);
        return form == null ? null : one("bos_devportal_bizapp", form.get("bizappid.id"));
    }
}
