/*
 * Holds one process-wide flag, which stays false until some code sets active.
 */
package state;

public class StateFlags {
    public static boolean active;

    public static boolean isActive() {
        return active;
    }
}
