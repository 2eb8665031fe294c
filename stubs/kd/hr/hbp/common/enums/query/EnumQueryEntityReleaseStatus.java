// Stand-in for the host platform's HR base layer: release states of a query entity.
package kd.hr.hbp.common.enums.query;

public enum EnumQueryEntityReleaseStatus {
    BATCH_IMPORTED("3");

    private final String status;

    EnumQueryEntityReleaseStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
