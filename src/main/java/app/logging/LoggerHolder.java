/*
 * Static access to a LoggerFactory held on one shared instance, defaulting to
 * DefaultLoggerFactory; forClass delegates to it.
 */
package app.logging;

public class LoggerHolder {
	public static LoggerHolder INSTANCE = new LoggerHolder();
	
	public static LoggerFactory forClass(Class<?> c)
	{
		return INSTANCE.factory.forClass(c);
	}
	
	public LoggerFactory factory = new DefaultLoggerFactory();
}
