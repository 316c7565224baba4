package com.prinorio.leasing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.leasing.module.ModuleActivity
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import `in`.srain.cube.views.ptr.PtrFrameLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the stand-in server once per test JVM and points the app's four addresses at it. Touch [baseUrl] in a
 * @BeforeClass, before Robolectric creates App (App.onCreate builds the modules' clients from the addresses).
 */
object TestSupport {
    val baseUrl: String = System.getProperty("prinorio.core.host")
            ?: StubServer.start(0, File("stubs/data")).baseUrl().also { url ->
                listOf("core", "funds", "cost", "update").forEach { System.setProperty("prinorio.$it.host", url) }
            }

    private val delivery = Schedulers.from { task -> Handler(Looper.getMainLooper()).postDelayed(task, 1) }

    init {
        // An answer takes time on a phone, while the looper's clock stands still as Robolectric opens a page: results
        // reach the main thread 1 ms later on that clock, so none lands before the page is on screen.
        RxAndroidPlugins.setMainThreadSchedulerHandler { delivery }
    }

    /** Takes each of [steps] once the one before is answered (3 s at most), holding the answers; then they reach the main thread, [newestFirst] or in turn. */
    fun answerTogether(newestFirst: Boolean, vararg steps: () -> Unit) {
        val held = CopyOnWriteArrayList<Runnable>()
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.from { task -> held.add(task) } }
        try {
            steps.forEachIndexed { i, step ->
                step()
                val end = System.currentTimeMillis() + 3000
                while (held.size <= i && System.currentTimeMillis() < end) Thread.sleep(20)
            }
        } finally { RxAndroidPlugins.setMainThreadSchedulerHandler { delivery } }
        (if (newestFirst) held.reversed() else held).forEach { delivery.scheduleDirect(it) }
    }

    private val httpClient by lazy { OkHttpClient() }

    /** Runs the main looper until [condition] holds, its clock moving [clockStepMs] per 20 ms of real time (answers come on other threads). */
    fun waitUntil(timeoutMs: Long = 10000, clockStepMs: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            runMainLooperFor(clockStepMs)
            if (condition()) return
            check(System.currentTimeMillis() < end) {
                "timed out waiting; last logs: " + ShadowLog.getLogs().takeLast(8).joinToString("\n") { it.tag + " " + it.msg + " " + (it.throwable?.let { t -> android.util.Log.getStackTraceString(t).take(1500) } ?: "") }
            }
            Thread.sleep(20)
        }
    }

    /** As idleFor([ms]), but runs at most 200 tasks: the pull-to-refresh header's scroller re-posts itself at once, which idleFor runs for ever. */
    private fun runMainLooperFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val stepEnd = SystemClock.uptimeMillis() + ms
        var tasks = 200
        fun runDueTasks() { while (!looper.isIdle && tasks-- > 0) looper.runOneTask() }
        var next = looper.nextScheduledTaskTime.toMillis()
        while (next != 0L && next <= stepEnd && tasks-- > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, next - SystemClock.uptimeMillis())))
            runDueTasks()
            next = looper.nextScheduledTaskTime.toMillis()
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, stepEnd - SystemClock.uptimeMillis())))
        runDueTasks()
    }

    /** Runs the main looper for [ms] of real time, so that anything wrongly asked for would have come. */
    fun runFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitUntil { System.currentTimeMillis() >= end } }

    /** The texts of the shown TextViews under [view], in layout order. */
    fun visibleTexts(view: View): List<String> = if (view.isShown) textsSetVisible(view) else emptyList()

    /** The texts row [position] of [list] shows, as its adapter builds the row (views set visible within it). */
    fun rowTexts(list: ListView, position: Int): List<String> = textsSetVisible(list.adapter.getView(position, null, list))

    /** The non-blank texts of the TextViews under [view] set visible, as are their parents up to [view]. */
    private fun textsSetVisible(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { textsSetVisible(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The fragment [activity] shows in its container, or null before it shows one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment?> shownFragment(activity: Activity): T =
            (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.container) as T

    /** The list [page] shows (a list fragment's). */
    fun shownList(page: Activity): ListView = page.findViewById(android.R.id.list)!!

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

    /** Taps MainActivity's tile of the module [type]. */
    fun tapModuleTile(main: MainActivity, type: String) {
        val grid = main.findViewById<GridView>(R.id.container)
        val position = main.list.indexOfFirst { it.type == type }
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
    }

    /** Fills in the module's login page and taps its login button. */
    fun logIn(module: ModuleActivity, user: String, password: String) {
        typeInto(module, module.findViewById(R.id.userNameEdt), user)
        module.findViewById<EditText>(R.id.passwordEdt).setText(password)
        module.findViewById<View>(R.id.loginButton).performClick()
    }

    /** From [main], taps the tile of [type] and logs in on the module's login page; returns the module's page. */
    fun enterModule(type: String, user: String, password: String,
                    main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()): ModuleActivity {
        tapModuleTile(main, type)
        val module = next<ModuleActivity>(main)
        waitUntil { true }
        logIn(module, user, password)
        waitUntil { module.findViewById<View>(R.id.logout) != null }
        return module
    }

    /** Taps the tile titled [title] on the root page [module] shows. */
    fun tapTile(module: ModuleActivity, title: String) {
        val grid = firstGrid(shownFragment<Fragment>(module).view!!)!!
        val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as SimpleItem).title == title }
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
    }

    /** Taps the tile titled [title] on the root page [module] shows; returns the page it opens. */
    fun openTile(module: ModuleActivity, title: String): CommonFragmentActivity {
        tapTile(module, title)
        return next(module)
    }

    private fun firstGrid(view: View): GridView? = view as? GridView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstGrid(group.getChildAt(it)) } }

    /** Taps row [position] of [list], the row as its adapter builds it. */
    fun tapRow(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** Scrolls [list] to its last row and lets it come to rest there, as a user's fling ends. */
    fun scrollToEnd(list: ListView) {
        list.setSelection(list.count - 1)
        waitUntil { list.lastVisiblePosition == list.count - 1 }
        shadowOf(list).onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    /** Pulls [frame] down as a user would once it is at rest; waits, the clock at ten times speed, until it rests again and [condition] holds. */
    fun pullToRefresh(frame: PtrFrameLayout, condition: () -> Boolean = { true }) {
        fun atRest() = !frame.isRefreshing && frame.contentView.top == 0
        waitUntil(clockStepMs = 200) { atRest() }
        frame.autoRefresh()
        // The refresh starts at once and may end within the next wait's first step.
        check(frame.isRefreshing) { "the pull started no refresh" }
        waitUntil(clockStepMs = 200) { atRest() && condition() }
    }

    /** The status code and body the stand-in server answers to a plain GET of [url], sending [cookie] if given. */
    fun fetch(url: String, cookie: String? = null): Pair<Int, String> {
        val request = Request.Builder().url(url).apply { if (cookie != null) header("Cookie", cookie) }.build()
        return httpClient.newCall(request).execute().use { it.code() to it.body()!!.string() }
    }
}
