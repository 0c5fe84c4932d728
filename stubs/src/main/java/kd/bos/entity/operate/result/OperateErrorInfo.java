package kd.bos.entity.operate.result;

/* Stand-in of the platform's OperateErrorInfo: an error or warning of one bill (pk, level, message). */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String level;
    private final String message;

    public OperateErrorInfo(Object pkValue, String level, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    public Object getPkValue() { return pkValue; }

    public String getLevel() { return level; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return level + ":" + pkValue + ":" + message; }
}
