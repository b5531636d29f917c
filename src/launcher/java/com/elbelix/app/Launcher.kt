// The host's part of starting the app here, not a test of the suite: it launches MainActivity under Robolectric
// with native graphics, prints what the screen shows and saves a screenshot. The README's start command runs it.
// It is compiled with the tests and shares their start() and rows() (TestSupport.kt).
package com.elbelix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Launcher {

    @Test
    fun launch() {
        val activity = start()
        val looper = shadowOf(Looper.getMainLooper())
        // Coil delivers the images over a few frames.
        repeat(50) {
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(16))
        }
        println("Downloads: " + activity.findViewById<TextView>(R.id.tv_downloads).text)
        println("Apply button: " + activity.findViewById<TextView>(R.id.apply_button).text)
        activity.rows().forEach { println("Row: $it") }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory; if the target folder is missing,
        // outputStream throws.
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.path)
    }
}
