package kd.bos.exception;

/* Stand-in of the platform's KDBizException: a business error whose message is shown to the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
