/*
 * Keeps one process-wide state string in a volatile static field, so a read on any thread sees the
 * latest write.
 */
package com.callenia.flomo.agent.tools;

public final class AppStateHolder {
    public static final AppStateHolder INSTANCE = new AppStateHolder();
    public static volatile String state = "";

    public final String getState() {
        return state;
    }
}
