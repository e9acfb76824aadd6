package app.pelritor

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the stand-in backend on a free loopback port, MainActivity under
 * Robolectric pointed at it, and the screen it shows drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTestSupport() {
    @Test
    fun start() {
        val main = launchMain()
        waitForText("Семейные видеозвонки без регистрации")
        main.onActivity { activity ->
            val view = activity.window.decorView
            // NATIVE graphics mode is what makes drawing fill the bitmap with real pixels; the
            // view is drawn only after the text has appeared.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screen.png")
            // PNG is lossless, so the quality argument of 100 is ignored.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PelriTor started against ${backend.url}; its screen: ${file.absolutePath}")
        }
    }
}
