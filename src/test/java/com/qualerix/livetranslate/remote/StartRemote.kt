package com.qualerix.livetranslate.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.qualerix.livetranslate.glasses.Glasses
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: hosts RemoteActivity under Robolectric beside the glasses stand-in, prints what the
 * screen shows on the pairing panel and once paired, and draws both to target/remote-*.png.
 * Run by the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1500dp")
class StartRemote {
    @Test
    fun start() {
        Glasses().use { glasses ->
            val s = Screen()
            show(s, "pairing")
            println("glasses code ${glasses.code} on 127.0.0.1:${glasses.port}")
            s.pair(glasses.code, "127.0.0.1:${glasses.port}")
            glasses.heard("Where is the station?", "역이 어디예요?")
            s.waitFor("mirror") { s.has("역이 어디예요?") }
            show(s, "paired")
            s.controller.pause().stop().destroy()
        }
    }

    private fun show(s: Screen, name: String) {
        println("--- $name ---")
        s.texts().filter { it.isNotBlank() }.forEach { println(it) }
        val root = s.activity.window.decorView.rootView
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        root.measure(exactly(root.width), exactly(root.height))
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/remote-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
