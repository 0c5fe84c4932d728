package kd.bos.openapi.common.result;

/* Stand-in of the platform's OpenApiResult: status, error code, message and data of an API call. */
public class OpenApiResult {
    private final boolean status;
    private final String errorCode;
    private final String message;
    private final Object data;

    public OpenApiResult(boolean status, String errorCode, String message, Object data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public boolean isStatus() { return status; }

    public String getErrorCode() { return errorCode; }

    public String getMessage() { return message; }

    public Object getData() { return data; }
}
