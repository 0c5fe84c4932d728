package kd.bos.entity.validate;

/* Stand-in of the platform's ErrorLevel: an error drops the bill from the operation, a warning is only reported. */
public enum ErrorLevel {
    Error, Warning
}
