/*
 * Maps the stored sign-type codes 1, 2 and 3 to constants. getSignTypeByCode scans values() and
 * returns null for an unknown or null code.
 */
package kd.hr.hrcs.common.constants;

import java.util.Arrays;

/**
 * 合同模板签署方式
 */
public enum SignType {
    SINGLESIGNBYPERSON("1"),
    SINGLESIGNBYEN("2"),
    DOUBLESIGN("3");

    private final String code;

    SignType(String code) {
        this.code = code;
    }

    public static SignType getSignTypeByCode(String code) {
        return Arrays.stream(values()).filter(type -> type.code.equals(code)).findFirst().orElse(null);
    }
}
