/*
 * Label types with their stored code; FACT, coded 1, is the only one.
 */
package kd.hr.hrcs.common.constants.label;

/**
 * 标签类型
 */
public enum LabelTypeEnum {
    FACT("1");

    private final String type;

    LabelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
