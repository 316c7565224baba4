package com.prinorio.funds

import android.app.Activity
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.module.ModuleActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Steps of the funds module's screens shared by its tests. */
object FundsScreens {
    /** The fragment a fragment activity shows in its container. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> shown(activity: Activity): T =
            (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.container) as T

    /** Taps the root page's tile titled [title]; returns the screen it opens. */
    fun <T : Activity> openTile(module: ModuleActivity, title: String): T {
        val root = shown<RootFragment>(module)
        val grid = root.view!!.findViewById<GridView>(R.id.container)!!
        val position = root.dataList.indexOfFirst { it.title == title }
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
        return TestSupport.next(module)
    }

    /** The texts row [position] of [list] shows (views set visible within the row), as its adapter binds it. */
    fun rowTexts(list: ListView, position: Int): List<String> = texts(list.adapter.getView(position, null, list))

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps row [position] of [list]. */
    fun tapRow(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** The status code and page the stand-in server gives for [url], as the phone's web view would load it. */
    fun load(url: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.bufferedReader().use { it.readText() }
    }

    /**
     * Like TestSupport.waitUntil, but runs the main looper one task at a time, the clock moving on after each: the
     * pull-to-refresh header's scroller posts itself again until its time is up, which idling the looper (that keeps
     * its clock still while tasks are due) would run for ever. Needed once a refresh starts on a laid-out screen.
     */
    fun stepUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            ShadowSystemClock.advanceBy(Duration.ofMillis(5))
        }
    }
}
