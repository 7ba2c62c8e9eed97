// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);
    void info(String msg, Object... args);
    void warn(String msg, Object... args);
    void warn(Throwable e);
    void error(String msg, Object... args);
    void error(Throwable e);
}
