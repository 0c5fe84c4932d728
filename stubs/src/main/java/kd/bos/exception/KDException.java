package kd.bos.exception;

/* Stand-in of the platform's KDException: the platform's runtime exception. */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
