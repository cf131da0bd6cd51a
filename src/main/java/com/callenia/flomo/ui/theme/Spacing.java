/*
 * Defines the spacing scale as Dp values: a ladder of sizes from Xxs to Xxl, plus named gaps and
 * paddings. Each field is a float because Dp is a value class that wraps one, and
 * Dp.constructor_impl builds it from a count of dp.
 */
package com.callenia.flomo.ui.theme;

import androidx.compose.ui.unit.Dp;

public final class Spacing {
    public static final float Lg;
    public static final float Md;
    public static final float Sm;
    public static final float Xl;
    public static final float Xs;
    public static final float Xxl;
    public static final float cardPadding;
    public static final float pagePadding;
    public static final Spacing INSTANCE = new Spacing();
    public static final float Xxs = Dp.constructor_impl(4);
    /**
     * componentGap equals Sm at 12 dp and sectionGap equals Lg at 24 dp, but they are separate
     * fields, so changing one leaves the other as it is.
     */
    public static final float componentGap = Dp.constructor_impl(12);
    public static final float sectionGap = Dp.constructor_impl(24);

    static {
        Xs = Dp.constructor_impl(8);
        Sm = Dp.constructor_impl(12);
        Md = Dp.constructor_impl(16);
        Lg = Dp.constructor_impl(24);
        Xl = Dp.constructor_impl(32);
        Xxl = Dp.constructor_impl(48);
        // Both paddings equal Md at 16 dp and are set on their own, so each can change without
        // moving Md.
        cardPadding = Dp.constructor_impl(16);
        pagePadding = Dp.constructor_impl(16);
    }

    public final float getXxs_D9Ej5fM() {
        return Xxs;
    }

    public final float getXs_D9Ej5fM() {
        return Xs;
    }

    public final float getMd_D9Ej5fM() {
        return Md;
    }

    public final float getLg_D9Ej5fM() {
        return Lg;
    }

    public final float getXl_D9Ej5fM() {
        return Xl;
    }

    public final float getComponentGap_D9Ej5fM() {
        return componentGap;
    }

    public final float getSectionGap_D9Ej5fM() {
        return sectionGap;
    }
}
