package com.prinorio.cost

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.funds.widget.HomeItemView
import com.prinorio.leasing.MainActivity
import com.prinorio.leasing.TestSupport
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
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CostModuleTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    /** Logs wangwu into the expense module from MainActivity; returns the module page once its root shows. */
    private fun root(): ModuleActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = TestSupport.enterModule(main, "cost", "wangwu", "123456")
        TestSupport.waitUntil { rootFragment(module)?.view != null }
        return module
    }

    private fun rootFragment(module: ModuleActivity) = module.supportFragmentManager.findFragmentById(R.id.container) as? RootFragment

    /** Taps the root tile titled [title]. */
    private fun tap(module: ModuleActivity, title: String) {
        val grid = rootFragment(module)!!.view!!.findViewById<GridView>(R.id.container)
        val position = rootFragment(module)!!.dataList.indexOfFirst { it.title == title }
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
    }

    /** Taps [title] and waits until the opened page's list holds [count] rows. */
    private fun open(module: ModuleActivity, title: String, count: Int): CommonFragmentActivity {
        tap(module, title)
        val page = TestSupport.next<CommonFragmentActivity>(module)
        TestSupport.waitUntil { page.findViewById<ListView>(android.R.id.list)?.adapter?.count == count }
        return page
    }

    private fun list(page: Activity) = page.findViewById<ListView>(android.R.id.list)

    private fun ptr(view: View) = view.findViewById<PtrFrameLayout>(R.id.store_house_ptr_frame)

    /** Scrolls the list to its last row and lets it come to rest there, as a user's fling ends. */
    private fun scrollToEnd(list: ListView) {
        list.setSelection(list.adapter.count - 1)
        TestSupport.waitUntil { list.lastVisiblePosition == list.adapter.count - 1 }
        shadowOf(list).onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    /**
     * Pulls [frame] down as a user would and runs the header's animation frame by frame until the refresh is over
     * and [condition] holds (its scroller re-posts itself at the same time, which idleFor would run forever).
     */
    private fun pullToRefresh(frame: PtrFrameLayout, condition: () -> Boolean = { true }) {
        TestSupport.waitUntil { !frame.isRefreshing } // the page's first load, header not yet drawn, must be over
        frame.autoRefresh()
        val looper = shadowOf(Looper.getMainLooper())
        var refreshed = false
        val end = System.currentTimeMillis() + 30000
        while (!(refreshed && !frame.isRefreshing && frame.contentView.top == 0 && condition())) {
            check(System.currentTimeMillis() < end) { "refresh did not finish: refreshed $refreshed, refreshing ${frame.isRefreshing}, top ${frame.contentView.top}" }
            refreshed = refreshed || frame.isRefreshing
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            var tasks = 0
            while (!looper.isIdle && tasks++ < 100) looper.runOneTask()
            Thread.sleep(5)
        }
    }

    /** Runs the looper for [ms] so that a wrongly sent request would have been answered. */
    private fun settle(ms: Long = 1000) {
        val end = System.currentTimeMillis() + ms
        TestSupport.waitUntil { System.currentTimeMillis() > end }
    }

    @Test fun rootShowsFiveTilesRefreshesAndAddIsNotOpen() {
        val module = root()
        val view = rootFragment(module)!!.view!!
        val grid = view.findViewById<GridView>(R.id.container)
        TestSupport.waitUntil { grid.childCount == 5 }
        val icons = (0 until 5).map { shadowOf((grid.getChildAt(it) as HomeItemView).findViewById<ImageView>(R.id.icon).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.b_c_document, R.drawable.b_c_quota, R.drawable.b_c_todo, R.drawable.b_c_donetask, R.drawable.b_c_add), icons)
        pullToRefresh(ptr(view))
        tap(module, "添加模块")
        assertEquals("当前模块尚未开放，敬请期待", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun wrongPasswordShowsLoginFailed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = main.findViewById<GridView>(com.prinorio.leasing.R.id.container)
        val position = main.list.indexOfFirst { it.type == "cost" }
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
        val module = TestSupport.next<ModuleActivity>(main)
        TestSupport.waitUntil { true }
        TestSupport.typeInto(module, module.findViewById(R.id.userNameEdt), "wangwu")
        module.findViewById<EditText>(R.id.passwordEdt).setText("wrong")
        module.findViewById<View>(R.id.loginButton).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "登录失败" }
        assertTrue(module.findViewById<View>(R.id.loginButton).isShown)
    }

    @Test fun documentsShowTheUsersDocuments() {
        val page = open(root(), "我的单据", 8)
        val texts = TestSupport.visibleTexts(list(page))
        assertTrue(texts.toString(), texts.containsAll(listOf("差旅费报销", "单据编号：BX2024001", "事由：出差上海1", "报销合计：¥180.50", "当前节点：部门经理审批")))
    }

    @Test fun quotaShowsTheUsersQuotas() {
        val page = open(root(), "我的额度", 3)
        val texts = TestSupport.visibleTexts(list(page))
        assertTrue(texts.toString(), texts.containsAll(listOf("差旅费", "总额：¥5,000.00", "已用：¥1,200.00", "剩余：¥3,800.00", "招待费", "办公费")))
    }

    @Test fun todoShowsTheTasksAndAShortPageStopsPaging() {
        val page = open(root(), "待办任务", 3)
        val texts = TestSupport.visibleTexts(list(page))
        assertTrue(texts.toString(), texts.containsAll(listOf("单据编号：BX2024T001", "提交人：孙八", "事由：拜访客户1", "报销合计：¥1,250.00", "审批信息：待审批")))
        scrollToEnd(list(page))
        settle()
        assertEquals(3, list(page).adapter.count)
        pullToRefresh(ptr(page.window.decorView))
        assertEquals(3, list(page).adapter.count)
    }

    @Test fun doneTasksPageByFiftyUntilAShortPageAndRefreshStartsAgain() {
        val page = open(root(), "已办任务", 50)
        assertTrue(TestSupport.visibleTexts(list(page)).containsAll(listOf("单据编号：BX2023001", "报销合计：¥100.00", "审批意见：同意")))
        scrollToEnd(list(page))
        TestSupport.waitUntil { list(page).adapter.count == 55 }
        scrollToEnd(list(page))
        settle()
        assertEquals(55, list(page).adapter.count)
        pullToRefresh(ptr(page.window.decorView)) { list(page).adapter.count == 50 }
    }
}
