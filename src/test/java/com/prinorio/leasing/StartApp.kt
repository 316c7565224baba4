package com.prinorio.leasing

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start, with Robolectric doing the phone's part (README: `mvn test -Pstart`): the stand-in server is
 * started, the manifest's App is created and its launcher MainActivity shown. Saves the screen to
 * target/start-screen.png and prints the texts it shows. An example of the start, not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun server() = println("Stand-in server: " + TestSupport.baseUrl)
    }

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitUntil { activity.findViewById<android.view.ViewGroup>(R.id.container).childCount > 0 }
        Thread.sleep(1000)
        TestSupport.waitUntil { true }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            val canvas = Canvas(bitmap)
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            println("Dialog: " + TestSupport.visibleTexts(dialog))
        }
        File("target/start-screen.png").let { file -> FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        println("Screen: " + TestSupport.visibleTexts(screen))
        println("Saved target/start-screen.png")
    }
}
