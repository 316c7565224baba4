package com.prinorio.coremodule

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.ListFragment
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.leasing.MainActivity
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.module.ModuleActivity
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps on the core module's pages, as a user takes them, for the coremodule tests. */
object CoreScreens {
    /** Logs zhangsan into the core module from MainActivity; returns the module page showing RootFragment. */
    fun enter(): ModuleActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = TestSupport.enterModule(main, "core", "zhangsan", "123456")
        TestSupport.waitUntil { fragment<Fragment>(module) is RootFragment }
        return module
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> fragment(activity: FragmentActivity): T = activity.supportFragmentManager.findFragmentById(R.id.container) as T

    /** Taps the root page's tile titled [title]; returns the page it opens. */
    fun openTile(module: ModuleActivity, title: String): CommonFragmentActivity {
        val grid = fragment<RootFragment>(module).view!!.findViewById<GridView>(R.id.gridView)
        val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as SimpleItem).title == title }
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
        return TestSupport.next(module)
    }

    /** The list page shown by [page], once its first load has brought [rows] rows. */
    fun <T : ListFragment> list(page: FragmentActivity, rows: Int): T {
        val list = fragment<T>(page)
        TestSupport.waitUntil { list.listAdapter?.count == rows }
        return list
    }

    fun waitRows(list: ListFragment, rows: Int) = TestSupport.waitUntil { list.listAdapter.count == rows }

    /** The texts of the shown TextViews of row [position], as the adapter builds it. */
    fun rowTexts(list: ListFragment, position: Int): List<String> = texts(list.listAdapter.getView(position, null, list.listView))

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types [text] into the filter box and presses the keyboard's search key. */
    fun search(page: Activity, text: String) {
        val edit = page.findViewById<EditText>(R.id.filterNameEdt)
        TestSupport.typeInto(page, edit, text)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Searches [text]; [rows] rows arrive. */
    fun searchFor(page: Activity, list: ListFragment, text: String, rows: Int) {
        search(page, text)
        waitRows(list, rows)
    }

    /** Picks filter [position], which shows [label] and searches the box's text in that field: [rows] rows arrive. */
    fun pickField(page: Activity, list: ListFragment, position: Int, label: String, rows: Int) {
        pickFilter(page, position)
        assertEquals(label, page.findViewById<TextView>(R.id.filterNameView).text.toString())
        waitRows(list, rows)
    }

    /** Opens the filter menu and taps its item [position]. */
    fun pickFilter(page: Activity, position: Int) {
        page.findViewById<View>(R.id.filterNameView).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, position, position.toLong())
    }

    /**
     * Pulls [page]'s list down and lets go: the frame asks its handler whether the list is at its top, then starts
     * the refresh. (Called directly: the header's scroll animation would hold Robolectric's clock still.)
     */
    fun pullToRefresh(page: Activity) {
        val frame = page.findViewById<PtrFrameLayout>(R.id.store_house_ptr_frame)
        val handler = PtrFrameLayout::class.java.getDeclaredField("mPtrHandler").apply { isAccessible = true }.get(frame) as PtrHandler
        assertTrue(handler.checkCanDoRefresh(frame, frame.contentView, frame.headerView))
        handler.onRefreshBegin(frame)
    }

    /** Requests made so far: each one shows the loading dialog. */
    fun requests() = ShadowDialog.getShownDialogs().count { it.javaClass == Dialog::class.java }

    /** Scrolls the list to its last row and lets it come to rest. */
    fun scrollToEnd(list: ListFragment) {
        val view = list.listView
        view.setSelection(view.count - 1)
        TestSupport.waitUntil { view.lastVisiblePosition == view.count - 1 }
        shadowOf(view).onScrollListener.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    /** Scrolling to the end of a short last page asks for nothing more. */
    fun assertNoMorePages(list: ListFragment) {
        val before = requests()
        val rows = list.listAdapter.count
        scrollToEnd(list)
        assertEquals(before, requests())
        assertEquals(rows, list.listAdapter.count)
    }

    /** Taps row [position]; returns the page it opens. */
    fun tapRow(list: ListFragment, position: Int): CommonFragmentActivity {
        list.listView.performItemClick(null, position, position.toLong())
        return TestSupport.next(list.activity!!)
    }

    /** The web page shown by [page] and the URL it loads. */
    fun web(page: FragmentActivity): Pair<WebView, String> {
        val view = fragment<Fragment>(page).view as WebView
        return view to shadowOf(view).lastLoadedUrl
    }

    /** Taps the first row: the page it opens loads [url] (from the server's base), which the server answers showing [shows]. */
    fun firstRowOpens(list: ListFragment, url: String, shows: String) {
        val (_, loaded) = web(tapRow(list, 0))
        assertTrue(loaded, loaded.startsWith(TestSupport.baseUrl + url))
        assertTrue(fetch(loaded).let { it.startsWith("200 ") && it.contains(shows) })
    }

    /** The answer of the stand-in server to a plain GET of [url]. */
    fun fetch(url: String, cookie: String? = null): String {
        val request = Request.Builder().url(url).apply { if (cookie != null) header("Cookie", cookie) }.build()
        return OkHttpClient().newCall(request).execute().use { "${it.code()} " + it.body()!!.string() }
    }

    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(CoreModule.name, Context.MODE_PRIVATE)

    val cookie: String get() = prefs.getString(CoreModuleApi.cookieCacheName, "")!!

    /** The server forgets the app's session, as when it expires; the app keeps its cookie. */
    fun expireSession() {
        fetch(TestSupport.baseUrl + "lbms/api/user/logout", cookie)
    }
}
