/*
 * Runs the expense module in Robolectric from MainActivity through its login and root grid into
 * its list pages. root logs in and waits for the root fragment's view, open taps a tile and waits
 * for an exact row count, and ptr finds the pull-to-refresh frame both in the root view and in a
 * page's window. The tests check the five tile icons in order, the failed-login toast, the texts
 * of each list's rows, and paging: a short page ends paging, and a refresh brings back just the
 * first page.
 */
package com.prinorio.cost

import android.support.v4.app.Fragment
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.funds.widget.HomeItemView
import com.prinorio.leasing.MainActivity
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.TestSupport.pullToRefresh
import com.prinorio.leasing.TestSupport.runFor
import com.prinorio.leasing.TestSupport.scrollToEnd
import com.prinorio.leasing.TestSupport.shownList
import com.prinorio.leasing.TestSupport.visibleTexts
import com.prinorio.leasing.module.ModuleActivity
import `in`.srain.cube.views.ptr.PtrFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CostModuleTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    /** Logs [user] (wangwu by default) into the expense module from MainActivity; returns the module page once its root shows. */
    private fun root(user: String = "wangwu", password: String = "123456"): ModuleActivity {
        val module = TestSupport.enterModule("cost", user, password)
        TestSupport.waitUntil { rootFragment(module)?.view != null }
        return module
    }

    /**
     * The as? cast yields null while some other fragment is shown, so the wait in root keeps
     * polling instead of failing on a cast.
     */
    private fun rootFragment(module: ModuleActivity) = TestSupport.shownFragment<Fragment?>(module) as? RootFragment

    /** Taps [title] and waits until the opened page's list holds [count] rows. */
    private fun open(module: ModuleActivity, title: String, count: Int): CommonFragmentActivity {
        val page = TestSupport.openTile(module, title)
        // The ?. chain lets this wait run before the list or its adapter exists; it ends only at
        // the exact count, not at any count above it.
        TestSupport.waitUntil { page.findViewById<ListView>(android.R.id.list)?.adapter?.count == count }
        return page
    }

    /**
     * One id serves both the root fragment's view and a list page's decor view, so the same lookup
     * finds either page's refresh frame.
     */
    private fun ptr(view: View) = view.findViewById<PtrFrameLayout>(R.id.store_house_ptr_frame)

    @Test fun rootShowsFiveTilesRefreshesAndAddIsNotOpen() {
        val module = root()
        val view = rootFragment(module)!!.view!!
        val grid = view.findViewById<GridView>(R.id.container)
        // Children are read only once the grid holds all five, since the icons are taken by
        // position.
        TestSupport.waitUntil { grid.childCount == 5 }
        val icons = (0 until 5).map { shadowOf((grid.getChildAt(it) as HomeItemView).findViewById<ImageView>(R.id.icon).drawable).createdFromResId }
        // The expected list is in grid order, so a tile moved to another position fails here.
        assertEquals(listOf(R.drawable.b_c_document, R.drawable.b_c_quota, R.drawable.b_c_todo, R.drawable.b_c_donetask, R.drawable.b_c_add), icons)
        pullToRefresh(ptr(view))
        // The add tile is expected to raise an alert saying the module is not open yet, not to
        // open a page.
        TestSupport.tapTile(module, "添加模块")
        assertEquals("当前模块尚未开放，敬请期待", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun wrongPasswordShowsLoginFailed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.tapModuleTile(main, "cost")
        val module = TestSupport.next<ModuleActivity>(main)
        TestSupport.waitUntil { true }
        TestSupport.logIn(module, "wangwu", "wrong")
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "登录失败" }
        // The login button still on screen means the module stayed at its login step.
        assertTrue(module.findViewById<View>(R.id.loginButton).isShown)
    }

    @Test fun documentsShowTheUsersDocuments() {
        val page = open(root(), "我的单据", 8)
        val texts = visibleTexts(shownList(page))
        assertTrue(texts.toString(), texts.containsAll(listOf("差旅费报销", "单据编号：BX2024001", "事由：出差上海1", "报销合计：¥180.50", "当前节点：部门经理审批")))
    }

    @Test fun aDocumentWithNoAmountStillShowsItsRow() {
        val texts = visibleTexts(shownList(open(root("sunba", "654321"), "我的单据", 1)))
        // The total's label is expected with nothing after it: a bill with no amount keeps its row
        // and its label.
        assertTrue(texts.toString(), texts.containsAll(listOf("单据编号：BX2024901", "事由：客户接待", "报销合计：")))
    }

    @Test fun quotaShowsTheUsersQuotas() {
        val page = open(root(), "我的额度", 3)
        val texts = visibleTexts(shownList(page))
        assertTrue(texts.toString(), texts.containsAll(listOf("差旅费", "总额：¥5,000.00", "已用：¥1,200.00", "剩余：¥3,800.00", "招待费", "办公费")))
    }

    @Test fun todoShowsTheTasksAndAShortPageStopsPaging() {
        val page = open(root(), "待办任务", 3)
        val texts = visibleTexts(shownList(page))
        assertTrue(texts.toString(), texts.containsAll(listOf("单据编号：BX2024T001", "提交人：孙八", "事由：拜访客户1", "报销合计：¥1,250.00", "审批信息：待审批")))
        // Three rows make a short page, so reaching the end must ask for nothing more: the count
        // is still 3 a second later.
        scrollToEnd(shownList(page))
        runFor(1000)
        assertEquals(3, shownList(page).adapter.count)
        // Refreshing replaces the rows rather than appending to them, so the count stays at 3.
        pullToRefresh(ptr(page.window.decorView))
        assertEquals(3, shownList(page).adapter.count)
    }

    @Test fun doneTasksPageByFiftyUntilAShortPageAndRefreshStartsAgain() {
        val page = open(root(), "已办任务", 50)
        assertTrue(visibleTexts(shownList(page)).containsAll(listOf("单据编号：BX2023001", "报销合计：¥100.00", "审批意见：同意")))
        scrollToEnd(shownList(page))
        // A second page of 5 arrives; being under 50 it ends paging, and another scroll to the end
        // a second later still gives 55.
        TestSupport.waitUntil { shownList(page).adapter.count == 55 }
        scrollToEnd(shownList(page))
        runFor(1000)
        assertEquals(55, shownList(page).adapter.count)
        // Refresh goes back to the first page only, so the wait ends when the list is down to 50.
        pullToRefresh(ptr(page.window.decorView)) { shownList(page).adapter.count == 50 }
    }
}
