package com

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would, with the stub server of stubs/ running (README), prints the
 * texts on screen and saves target/screen.png. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val activity = launchApp()
        // The condition never holds, so this just runs the looper for five seconds to let the
        // screen settle.
        idleUntil(5) { false }
        val screen = activity.window.decorView
        println("On screen: " + texts(screen).joinToString(" | "))
        // The decor view must already be laid out; createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
