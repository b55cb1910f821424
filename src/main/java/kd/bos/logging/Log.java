/*
 * Logging interface with four levels; error also accepts a Throwable alone.
 */
package kd.bos.logging;

/**
 * 系统日志接口，由 {@link LogFactory} 获取。
 */
public interface Log {

    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(Throwable t);
}
