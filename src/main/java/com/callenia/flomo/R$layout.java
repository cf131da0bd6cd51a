/*
 * Holds the Android resource id of the quick-memo widget layout.
 */
package com.callenia.flomo;

public abstract class R$layout {
    public static int widget_quick_memo = 2131296265;
}
