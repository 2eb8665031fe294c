// Stand-in for the host platform: one error on one record.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String errorCode;
    private final String message;
    private final ErrorLevel level;
    private String entityKey;
    private int subRowIndex;

    /**
     * This stub drops billNo, rowIndex and title and keeps no getters for them, while the platform
     * class keeps all three.
     */
    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }
}
