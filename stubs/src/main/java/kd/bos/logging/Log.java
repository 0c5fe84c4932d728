package kd.bos.logging;

/* Stand-in of the platform's Log: a logger; "{}" in a message takes the next argument. */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable e);

    void warn(String msg, Throwable e);

    void error(String msg, Object... args);

    void error(Throwable e);

    void error(String msg, Throwable e);
}
