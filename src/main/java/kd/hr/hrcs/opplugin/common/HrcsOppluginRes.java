/*
 * Resource keys for this module's messages. Each constant's id string is its own name, read
 * through resId(), and COMPONENT_ID is one shared component id.
 */
package kd.hr.hrcs.opplugin.common;

public enum HrcsOppluginRes{
    DynaSceneListValidator_0("DynaSceneListValidator_0"),
    DynaDatasourceListValidator_0("DynaDatasourceListValidator_0"),
    DynaDatasourceListValidator_1("DynaDatasourceListValidator_1");

    private final String resId;
    public static final String COMPONENT_ID = "hrmp-hrcs-business";

    HrcsOppluginRes(String resId) {
        this.resId = resId;
    }

    public String resId() {
        return this.resId;
    }

}
