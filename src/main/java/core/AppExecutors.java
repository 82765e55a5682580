/*
 * Holds one single-threaded executor, so tasks submitted through it run one at a time, in the
 * order they were submitted.
 */
package core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background executor.
 */
public class AppExecutors {
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ExecutorService getExecutor() {
        return executor;
    }
}
