package com.prinorio.leasing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import android.widget.GridView
import com.prinorio.leasing.module.ModuleActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * Starts the stand-in server once per test JVM and points the app's four addresses at it. Touch [baseUrl] in a
 * @BeforeClass, before Robolectric creates App (App.onCreate builds the modules' clients from the addresses).
 */
object TestSupport {
    val baseUrl: String = System.getProperty("prinorio.core.host")
            ?: StubServer.start(0, File("stubs/data")).baseUrl().also { url ->
                listOf("core", "funds", "cost", "update").forEach { System.setProperty("prinorio.$it.host", url) }
            }

    /** Runs the main looper, its clock moving with real time, until [condition] holds: answers come on other threads. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) {
                "timed out waiting; last logs: " + org.robolectric.shadows.ShadowLog.getLogs().takeLast(8).joinToString("\n") { it.tag + " " + it.msg + " " + (it.throwable?.let { t -> android.util.Log.getStackTraceString(t).take(1500) } ?: "") }
            }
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

    /** Creates the activity that [from] last asked to start, as the phone would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Types [text] into [field] as a user would: the field takes the focus (Robolectric keeps the activity's). */
    fun typeInto(activity: Activity, field: EditText, text: String) {
        field.requestFocus()
        shadowOf(activity).setCurrentFocus(field)
        field.setText(text)
    }

    /** From MainActivity, taps the tile of [type] and logs in on the module's login page; returns the module's page. */
    fun enterModule(main: MainActivity, type: String, user: String, password: String): ModuleActivity {
        val grid = main.findViewById<GridView>(R.id.container)
        val position = main.list.indexOfFirst { it.type == type }
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
        val module = next<ModuleActivity>(main)
        waitUntil { true }
        typeInto(module, module.findViewById(R.id.userNameEdt), user)
        module.findViewById<EditText>(R.id.passwordEdt).setText(password)
        module.findViewById<View>(R.id.loginButton).performClick()
        waitUntil { module.findViewById<View>(R.id.logout) != null }
        return module
    }
}
