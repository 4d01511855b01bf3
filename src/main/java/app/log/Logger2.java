/*
 * Declares logging calls at several severities, each taking a message or name with trailing
 * arguments, plus Throwable-carrying variants for warning, error, fatal and a generic level, and
 * lets callers ask whether logging is enabled and set a short level filter.
 */
package app.log;

/**
 * Leveled logger used by StdIO.
 */
public interface Logger2 {

    boolean isEnabled();

    boolean isDebugEnabled();

    void logThrowable(String name, Throwable result, Object... args);

    /**
     * Sets the level filter for this logger.
     */
    void setLevel(short level);

    void debug(String message, Object... args);

    void warnThrowable(String name, Throwable t, Object... args);

    void errorThrowable(String name, Throwable t, Object... args);

    void info(String message, Object... args);

    void warning(String message, Object... args);

    void verbose(String message, Object... args);

    void fatalThrowable(String name, Throwable t, Object... args);

    void trace(String name, Object... args);

    void error(String string, Object... args);

}
