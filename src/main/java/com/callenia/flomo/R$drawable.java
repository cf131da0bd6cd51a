/*
 * Holds the Android resource id of the launcher foreground drawable.
 */
package com.callenia.flomo;

public abstract class R$drawable {
    public static int ic_launcher_foreground = 2131034119;
}
