/*
 * Logger that discards every message and reports every level as disabled. Both lookup methods
 * return this same instance, so anyone holding it never receives a different logger.
 */
package app.logging;

public final class NoOpLogger implements Logger {
    @Override
    public Logger forClass(Class<?> aClass) {
        return this;
    }

    @Override
    public boolean isEnabled(LogLevel level) {
        return false;
    }

    @Override
    public void info(String message) {
        // NO OP
    }

    @Override
    public void error(String message) {
        //NO OP
    }

    @Override
    public void errorWithThrowable(String message, Exception e) {

    }

    @Override
    public Logger getLogger(String name) {
        return this;
    }
}
