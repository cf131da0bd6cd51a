/*
 * Holds the Android view ids for a widget's root, title and subtitle.
 */
package com.callenia.flomo;

public abstract class R$id {
    public static int widget_root = 2131165305;
    public static int widget_subtitle = 2131165306;
    public static int widget_title = 2131165307;
}
