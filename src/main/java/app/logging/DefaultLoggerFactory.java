/*
 * Counts calls to onElapsed and, each time the count passes a threshold, resets it; while
 * StateFlags reports active, each reset also moves to a shorter threshold. forClass returns this
 * same instance for every class, so all callers share one counter and one tier.
 */
package app.logging;

import encoding.Bytes;
import state.StateFlags;

public class DefaultLoggerFactory implements LoggerFactory {
    public static byte[] payload = Bytes.fromString("DQoNCllvdSBhcmUgdXNpbmcgaVRleHQgdW5kZXIgdGhlIEFHUEwuDQoNCklmIHRoaXMgaXMgeW91ciBpbnRlbnRpb24sIHlvdSBoYXZlIHB1Ymxpc2hlZCB5b3VyIG93biBzb3VyY2UgY29kZSBhcyBBR1BMIHNvZnR3YXJlIHRvby4NClBsZWFzZSBsZXQgdXMga25vdyB3aGVyZSB0byBmaW5kIHlvdXIgc291cmNlIGNvZGUgYnkgc2VuZGluZyBhIG1haWwgdG8gYWdwbEBpdGV4dHBkZi5jb20NCldlJ2QgYmUgaG9ub3JlZCB0byBhZGQgaXQgdG8gb3VyIGxpc3Qgb2YgQUdQTCBwcm9qZWN0cyBidWlsdCBvbiB0b3Agb2YgaVRleHQgb3IgaVRleHRTaGFycA0KYW5kIHdlJ2xsIGV4cGxhaW4gaG93IHRvIHJlbW92ZSB0aGlzIG1lc3NhZ2UgZnJvbSB5b3VyIGVycm9yIGxvZ3MuDQoNCklmIHRoaXMgd2Fzbid0IHlvdXIgaW50ZW50aW9uLCB5b3UgYXJlIHByb2JhYmx5IHVzaW5nIGlUZXh0IGluIGEgbm9uLWZyZWUgZW52aXJvbm1lbnQuDQpJbiB0aGlzIGNhc2UsIHBsZWFzZSBjb250YWN0IHVzIGJ5IGZpbGxpbmcgb3V0IHRoaXMgZm9ybTogaHR0cDovL2l0ZXh0cGRmLmNvbS9zYWxlcw0KSWYgeW91IGFyZSBhIGN1c3RvbWVyLCB3ZSdsbCBleHBsYWluIGhvdyB0byBpbnN0YWxsIHlvdXIgbGljZW5zZSBrZXkgdG8gYXZvaWQgdGhpcyBtZXNzYWdlLg0KSWYgeW91J3JlIG5vdCBhIGN1c3RvbWVyLCB3ZSdsbCBleHBsYWluIHRoZSBiZW5lZml0cyBvZiBiZWNvbWluZyBhIGN1c3RvbWVyLg0KDQo=");
    public int callCount = 0;
    public int tier = 0;
    /**
     * Thresholds by tier: index 0 equals the starting delay, index 1 is used on the first step,
     * and index 2 on every later step.
     */
    public final int[] delays = new int[] {10*1000, 5*1000, 1*1000};
    public int delay = 10*1000;

    @Override
    public LoggerFactory forClass(Class<?> c) {
        return this;
    }

    // Once the call count passes the current threshold, it is reset; the threshold shrinks while the flag is active
    public final void tick() {
        // The post-increment compares the old count, so with delay 10000 the reset happens on the
        // 10002nd call, when the old count of 10001 exceeds 10000.
        if(callCount++ > delay) {
            if(StateFlags.isActive()) {

                tier++;
                // Example: the first active reset gives tier 1 and delay 5000; at tier 2 and
                // beyond delay stays at 1000, so tier keeps growing but the threshold stops
                // shrinking.
                if(tier == 1) {
                    delay = delays[tier];
                }
                else {
                	delay = delays[2];
                }
            }
            // The count resets on every crossing even when the flag is inactive, and delay is then
            // left unchanged.
            callCount = 0;
        }
    }

    @Override
    public void onElapsed(long elapsedTime) {
        tick();
    }
}
