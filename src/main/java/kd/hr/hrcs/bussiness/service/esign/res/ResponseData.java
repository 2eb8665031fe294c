/*
 * Immutable result of an e-sign provider call: a success flag, the provider's message and its raw
 * data, all fixed at construction.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

/**
 * 电子签服务商接口的返回
 */
public class ResponseData {
    private final boolean success;
    private final String msg;
    private final Object data;

    public ResponseData(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
