/*
 * Defines the app palette as Compose colors, each stored as the packed long that Compose's Color
 * value class uses, so the fields read as plain longs and pass straight back to Compose APIs. Most
 * fields are set by their initializers, and five are set in the static block, which Java runs
 * after the initializers above it, so every field is final and set before any getter can run.
 * Getters cover only some colors, and the rest are read through the public static fields.
 */
package com.callenia.flomo.ui.theme;

public abstract class ColorKt {
    /**
     * These five have no initializer; Java requires each blank static final to be assigned exactly
     * once, which the static block below does.
     */
    public static final long Error;
    public static final long HighlightBg;
    public static final long Outline;
    public static final long Surface;
    public static final long Warning;
    /**
     * Each call turns a literal that packs alpha, red, green and blue into a Compose Color.
     */
    public static final long Primary = androidx.compose.ui.graphics.ColorKt.Color(4282543870L);
    /**
     * Uses the same literal as Surface, so OnPrimary and Surface always hold equal values.
     */
    public static final long OnPrimary = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
    public static final long PrimaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4293521150L);
    public static final long AccentPurple = androidx.compose.ui.graphics.ColorKt.Color(4286870780L);
    public static final long BrandDeep = androidx.compose.ui.graphics.ColorKt.Color(4281559016L);
    public static final long Tertiary = androidx.compose.ui.graphics.ColorKt.Color(4285302773L);
    public static final long OnPrimaryContainer = androidx.compose.ui.graphics.ColorKt.Color(4281813416L);
    /**
     * Copies BrandDeep's primitive value; BrandDeep is declared above, so it is already set when
     * this runs, and both fields are final, so they cannot differ later.
     */
    public static final long ActionStrong = BrandDeep;
    public static final long Background = androidx.compose.ui.graphics.ColorKt.Color(4294572537L);
    public static final long OnSurface = androidx.compose.ui.graphics.ColorKt.Color(4280690214L);
    public static final long OnSurfaceVariant = androidx.compose.ui.graphics.ColorKt.Color(4284376946L);
    public static final long TertiaryText = androidx.compose.ui.graphics.ColorKt.Color(4285564658L);
    /**
     * Passes an int, not a long literal, so Compose's Int overload of Color is used; it reads the
     * value as packed 32-bit ARGB, as the long overload does with the low 32 bits.
     */
    public static final long Scrim = androidx.compose.ui.graphics.ColorKt.Color(1929379840);
    public static final long Success = androidx.compose.ui.graphics.ColorKt.Color(4281050225L);
    public static final long RecordRed = androidx.compose.ui.graphics.ColorKt.Color(4290787627L);
    public static final long MeshDirect = androidx.compose.ui.graphics.ColorKt.Color(4281641043L);
    public static final long MeshRelay = androidx.compose.ui.graphics.ColorKt.Color(4290283019L);
    public static final long TipBgDark = androidx.compose.ui.graphics.ColorKt.Color(4280494930L);
    /**
     * Shares its literal with HighlightBg in the static block, so the two colors are equal.
     */
    public static final long TipBgLight = androidx.compose.ui.graphics.ColorKt.Color(4293454845L);
    public static final long TipTextDark = androidx.compose.ui.graphics.ColorKt.Color(4289312511L);
    public static final long UpdateBg = androidx.compose.ui.graphics.ColorKt.Color(4294375670L);
    public static final long UpdateText = androidx.compose.ui.graphics.ColorKt.Color(4282008680L);
    public static final long UpdateChipBg = androidx.compose.ui.graphics.ColorKt.Color(4293783806L);
    public static final long UpdateTrack = androidx.compose.ui.graphics.ColorKt.Color(4292731643L);
    public static final long UpdateHint = androidx.compose.ui.graphics.ColorKt.Color(4288325024L);

    static {
        // Runs after every field initializer above, so these five are assigned last; no
        // initializer above reads them, so this order changes no value.
        HighlightBg = androidx.compose.ui.graphics.ColorKt.Color(4293454845L);
        Outline = androidx.compose.ui.graphics.ColorKt.Color(4293125352L);
        Warning = androidx.compose.ui.graphics.ColorKt.Color(4293096216L);
        Error = androidx.compose.ui.graphics.ColorKt.Color(4292168001L);
        Surface = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
    }

    /**
     * Each getter returns the stored long unchanged and is static, so callers need no instance.
     */
    public static final long getPrimary() {
        return Primary;
    }

    public static final long getSurface() {
        return Surface;
    }

    public static final long getOnSurface() {
        return OnSurface;
    }

    public static final long getOutline() {
        return Outline;
    }

    public static final long getScrim() {
        return Scrim;
    }

    public static final long getSuccess() {
        return Success;
    }

    public static final long getWarning() {
        return Warning;
    }

    public static final long getError() {
        return Error;
    }

    public static final long getRecordRed() {
        return RecordRed;
    }

    public static final long getMeshDirect() {
        return MeshDirect;
    }

    public static final long getMeshRelay() {
        return MeshRelay;
    }

    public static final long getTipBgDark() {
        return TipBgDark;
    }

    public static final long getTipBgLight() {
        return TipBgLight;
    }

    public static final long getTipTextDark() {
        return TipTextDark;
    }

    public static final long getUpdateBg() {
        return UpdateBg;
    }

    public static final long getUpdateText() {
        return UpdateText;
    }

    public static final long getUpdateChipBg() {
        return UpdateChipBg;
    }

    public static final long getUpdateTrack() {
        return UpdateTrack;
    }

    public static final long getUpdateHint() {
        return UpdateHint;
    }
}
