package app.logging;

public interface LoggerFactory {
    LoggerFactory forClass(Class<?> c);

    void onElapsed(long elapsedTime);
}
