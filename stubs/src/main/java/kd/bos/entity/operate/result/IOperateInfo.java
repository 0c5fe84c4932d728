package kd.bos.entity.operate.result;

/* Stand-in of the platform's IOperateInfo: one message of an operation about one bill. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    /** "Error" or "Warning". */
    String getLevel();
}
