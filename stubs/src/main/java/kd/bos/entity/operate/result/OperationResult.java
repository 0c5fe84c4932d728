package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's OperationResult: success flag, ids of the bills that went through, errors and warnings. */
public class OperationResult {
    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    /** Errors and warnings in the order they came. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() { return allErrorOrValidateInfo; }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", message=" + message
            + ", info=" + allErrorOrValidateInfo + "}";
    }
}
