/*
 * Receives navigation events one at a time through its single on method.
 */
package com.callenia.flomo.ui.nav;

public interface NavSink {
    void on(NavEvent navEvent);
}
