package com.callenia.flomo.ui.screens
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
@RunWith(RobolectricTestRunner::class)
class FontDbgTest {
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun dbg() {
        val r = runCatching { android.graphics.fonts.SystemFonts.getAvailableFonts().map { it.file?.path + "|" + it.buffer?.capacity() } }
        println("FONTDBG ${r.getOrNull()?.size} ${r.getOrNull()?.take(10)} ${r.exceptionOrNull()}")
        println("FONTDBG root=" + android.os.Environment.getRootDirectory() + " " + java.io.File(android.os.Environment.getRootDirectory(), "fonts").list()?.take(50))
    }
}
