// Stand-in for the maker's chat-credit service: the credit count is kept in memory and changes
// only through setCredits; onCreditsAdded runs once when the count next grows.
package com.meltetro.commons.chat;

public class ChatHelper {
    public static final ChatHelper instance = new ChatHelper();
    public int credits;
    public Runnable onCreditsAdded;

    public static ChatHelper getInstance() {
        return instance;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        boolean added = credits > this.credits;
        this.credits = credits;
        Runnable r = onCreditsAdded;
        if (added && r != null) {
            onCreditsAdded = null;
            r.run();
        }
    }
}
