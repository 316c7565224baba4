package com.prinorio.coremodule

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.ListFragment
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.module.ModuleActivity
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps on the core module's pages, as a user takes them, for the coremodule tests. */
object CoreScreens {
    /** Logs zhangsan into the core module from MainActivity; returns the module page showing RootFragment. */
    fun enter(): ModuleActivity {
        val module = TestSupport.enterModule("core", "zhangsan", "123456")
        TestSupport.waitUntil { TestSupport.shownFragment<Fragment?>(module) is RootFragment }
        return module
    }

    /** The list page shown by [page], once its first load has brought [rows] rows. */
    fun <T : ListFragment> list(page: FragmentActivity, rows: Int): T {
        val list = TestSupport.shownFragment<T>(page)
        TestSupport.waitUntil { list.listAdapter?.count == rows }
        return list
    }

    fun waitRows(list: ListFragment, rows: Int) = TestSupport.waitUntil { list.listAdapter.count == rows }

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

    /** Pulls [page]'s list down: the page's handler lets the pull start (the list is at its top); the refresh runs. */
    fun pullToRefresh(page: Activity) {
        val frame = page.findViewById<PtrFrameLayout>(R.id.store_house_ptr_frame)
        val handler = PtrFrameLayout::class.java.getDeclaredField("mPtrHandler").apply { isAccessible = true }.get(frame) as PtrHandler
        assertTrue(handler.checkCanDoRefresh(frame, frame.contentView, frame.headerView))
        TestSupport.pullToRefresh(frame)
    }

    /** Requests made so far: each one shows the loading dialog. */
    fun requests() = ShadowDialog.getShownDialogs().count { it.javaClass == Dialog::class.java }

    /** Scrolling to the end of a short last page asks for nothing more. */
    fun assertNoMorePages(list: ListFragment) {
        val before = requests()
        val rows = list.listAdapter.count
        TestSupport.scrollToEnd(list.listView)
        assertEquals(before, requests())
        assertEquals(rows, list.listAdapter.count)
    }

    /** Taps row [position]; returns the page it opens. */
    fun openRow(list: ListFragment, position: Int): CommonFragmentActivity {
        TestSupport.tapRow(list.listView, position)
        return TestSupport.next(list.activity!!)
    }

    /** The web page shown by [page] and the URL it loads. */
    fun web(page: FragmentActivity): Pair<WebView, String> {
        val view = TestSupport.shownFragment<Fragment>(page).view as WebView
        return view to shadowOf(view).lastLoadedUrl
    }

    /** Taps the first row: the page it opens loads [url] (from the server's base), which the server answers showing [shows]. */
    fun firstRowOpens(list: ListFragment, url: String, shows: String) {
        val (_, loaded) = web(openRow(list, 0))
        assertTrue(loaded, loaded.startsWith(TestSupport.baseUrl + url))
        assertTrue(TestSupport.fetch(loaded).let { (code, page) -> code == 200 && page.contains(shows) })
    }

    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(CoreModule.name, Context.MODE_PRIVATE)

    val cookie: String get() = prefs.getString(CoreModuleApi.cookieCacheName, "")!!

    /** The server forgets the app's session, as when it expires; the app keeps its cookie. */
    fun expireSession() {
        TestSupport.fetch(TestSupport.baseUrl + "lbms/api/user/logout", cookie)
    }
}
