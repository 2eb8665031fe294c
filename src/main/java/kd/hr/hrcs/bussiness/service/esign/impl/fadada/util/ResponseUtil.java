/*
 * Checks the outcome of an e-sign provider call held in a ResponseData, so callers can branch on
 * failure with one test.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

public final class ResponseUtil {
    private ResponseUtil() {
    }

    /**
     * A missing response counts as a failure.
     */
    public static boolean invokeFail(ResponseData responseData) {
        return responseData == null || !responseData.isSuccess();
    }
}
