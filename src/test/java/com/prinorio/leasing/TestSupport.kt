package com.prinorio.leasing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

/**
 * Starts the stand-in server once per test JVM and points the app's four addresses at it. Touch [baseUrl] in a
 * @BeforeClass, before Robolectric creates App (App.onCreate builds the modules' clients from the addresses).
 */
object TestSupport {
    val baseUrl: String = System.getProperty("prinorio.core.host")
            ?: StubServer.start(0, File("stubs/data")).baseUrl().also { url ->
                listOf("core", "funds", "cost", "update").forEach { System.setProperty("prinorio.$it.host", url) }
            }

    /** Runs the main looper until [condition] holds: server answers arrive on other threads. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The texts of the shown TextViews under [view], in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
