/*
 * Static entry point that forwards class or name lookups to the logger held by one shared
 * instance. That logger starts as a NoOpLogger until the field is replaced.
 */
package app.logging;

public class LoggerFacade {
    public static LoggerFacade INSTANCE = new LoggerFacade();

    public Logger logger = new NoOpLogger();

    public static Logger forClass(Class<?> aClass) {
        return INSTANCE.logger.forClass(aClass);
    }

    public static Logger forName(String name) {
        return INSTANCE.logger.getLogger(name);
    }
}
