/*
 * Holds the Android resource ids for the medium and regular fonts.
 */
package com.callenia.flomo;

public abstract class R$font {
    public static int misans_medium = 2131099648;
    public static int misans_regular = 2131099649;
}
