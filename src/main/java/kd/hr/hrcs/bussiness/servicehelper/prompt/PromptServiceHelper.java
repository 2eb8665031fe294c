package kd.hr.hrcs.bussiness.servicehelper.prompt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 提示语
 */
public final class PromptServiceHelper {
    private PromptServiceHelper() {
    }

    /**
     * The id of the form's extension design where one exists, else the form's own id.
     */
    public static String getExtEntityId(String entityId) {
        // The extension is the form meta whose parentid points at the given form.
        DynamicObject ext = new HRBaseServiceHelper("bos_formmeta").queryOne("id",
                new QFilter[]{new QFilter("parentid", "=", entityId)});
        // With no extension the given id is returned unchanged, so callers always get an id back.
        return ext == null ? entityId : ext.getString("id");
    }
}
