// Stand-in for the host platform: the business cloud of an app or form, from the store's
// bos_devportal_bizapp and bos_devportal_bizcloud rows.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public final class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BizAppServiceHelp.one("bos_devportal_bizapp", appId);
        return app == null ? null : BizAppServiceHelp.one("bos_devportal_bizcloud", app.get("bizcloud.id"));
    }

    public static DynamicObject getBizCloudByFormID(String formId) {
        DynamicObject app = BizAppServiceHelp.getBizAppByFormID(formId);
        return app == null ? null : getBizCloudByAppID(app.getString("id"));
    }
}
