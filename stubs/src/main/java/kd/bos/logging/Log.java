// Stand-in for the host platform: the logger.
package kd.bos.logging;

/**
 * Formats with "{}" placeholders; a Throwable as the last argument is logged with its stack trace.
 */
public interface Log {
    void info(String format, Object... args);

    void warn(String format, Object... args);
}
