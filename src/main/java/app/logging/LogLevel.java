/*
 * Five log levels declared in the order ERROR, WARN, INFO, DEBUG, TRACE, which fixes their ordinal
 * values.
 */
package app.logging;

public enum LogLevel {

    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
}
