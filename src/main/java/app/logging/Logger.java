/*
 * Logging contract: a level check, error and info messages, and lookups that return a Logger for a
 * class or a name.
 */
package app.logging;

public interface Logger {
    boolean isEnabled(LogLevel level);

    void error(String message);

    void errorWithThrowable(String message, Exception e);

    void info(String message);

    Logger forClass(Class<?> aClass);

    Logger getLogger(String name);
}
