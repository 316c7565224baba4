/*
 * Tests the funds module's repayment list: tapping a row opens its receipt page, rows show bank,
 * date, account and amount, and a swipe reveals a delete item. swipe builds a touch gesture from
 * MotionEvents dispatched to the ListView, and onScreen tells whether the delete item has come
 * into view. The delete test opens the same list on two screens, deletes on one, expects the stale
 * row on the other to fail, and then checks that pausing and resuming the module's root starts a
 * refresh that clears the repayment count.
 */
package com.prinorio.funds

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.fragment.BaseWebViewFragment
import com.prinorio.funds.entity.RepayEntity
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.TestSupport.shownList
import `in`.srain.cube.views.ptr.PtrFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RepayListFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    /** Swipes row [position] of [list] leftwards by touch; returns the row's menu item. */
    private fun swipe(list: ListView, position: Int): TextView {
        // ListView children cover only the visible rows, so the position is made relative to the
        // first visible one.
        val row = list.getChildAt(position - list.firstVisiblePosition) as ViewGroup
        // The gesture runs halfway down the row, starting 10 px in from the list's right edge.
        val y = row.top + row.height / 2f
        val x = list.width - 10f
        // One timestamp serves every event, as both its down time and its event time.
        val t = SystemClock.uptimeMillis()
        // Each event is dispatched to the list and then recycled, since MotionEvent.obtain takes
        // it from a pool.
        fun touch(action: Int, atX: Float) = MotionEvent.obtain(t, t, action, atX, y, 0).also { list.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, x)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, x - it * 40f) }
        // The ten moves before this step 40 px each, 400 px in all, to where the up event lands.
        touch(MotionEvent.ACTION_UP, x - 400f)
        // The row's second child is taken as the item the swipe reveals.
        return row.getChildAt(1) as TextView
    }

    /**
     * getGlobalVisibleRect returns false when no part of the view is visible, which tells whether
     * the swipe brought the item into view.
     */
    private fun onScreen(view: View) = view.getGlobalVisibleRect(Rect())

    private fun lisiRepays(): CommonFragmentActivity {
        val repays = TestSupport.openTile(TestSupport.enterModule("funds", "lisi", "123456"), "还本付息")
        TestSupport.waitUntil { shownList(repays).count == 3 }
        return repays
    }

    @Test fun tappingARepaymentOpensItsReceipt() {
        val repays = lisiRepays()
        TestSupport.tapRow(shownList(repays), 0)
        val web = TestSupport.next<CommonFragmentActivity>(repays)
        val url = shadowOf(TestSupport.shownFragment<BaseWebViewFragment>(web).view as WebView).lastLoadedUrl
        assertEquals("${TestSupport.baseUrl}leasecore/fundAPP/html/Pay_all.html?payId=R0001", url)
        val (code, html) = TestSupport.fetch(url)
        assertEquals(200, code)
        assertTrue(html, html.contains("中国工商银行上海分行"))
    }

    @Test fun rowsShowBankDateAccountAndAmount() {
        val repays = lisiRepays()
        // Interest plus principal; a row with no account says so; USD rows have their prefix.
        assertEquals(listOf("中国工商银行上海分行", "2024-04-15", "1001234509876543", "RMB 51,200.50", "删除"), TestSupport.rowTexts(shownList(repays), 0))
        assertEquals(listOf("中国建设银行南京分行", "2024-05-15", "暂无还款账号", "RMB 40,980.00", "删除"), TestSupport.rowTexts(shownList(repays), 1))
        assertEquals(listOf("中国银行香港分行", "2024-06-15", "0123456789", "USD 12,300.00", "删除"), TestSupport.rowTexts(shownList(repays), 2))
    }

    // qianqi's only repayment goes for good here; lisi's stay for the other tests.
    @Test fun swipingARowDeletesItAndTheRootCountFollows() {
        val module = TestSupport.enterModule("funds", "qianqi", "654321")
        val grid = TestSupport.shownFragment<RootFragment>(module).view!!.findViewById<GridView>(R.id.container)!!
        fun repayBadge() = FundsScreens.badge(grid, 2)
        // Tile 2 carries the repayment count; this user starts with 1.
        TestSupport.waitUntil { repayBadge() == "1" }
        // The same list on two screens: the second deletes a row the first has deleted already.
        val first = TestSupport.openTile(module, "还本付息")
        val second = TestSupport.openTile(module, "还本付息")
        // Both lists must have laid out their one row before either is swiped.
        TestSupport.waitUntil { listOf(first, second).all { shownList(it).childCount == 1 } }

        val menu = (shownList(first).getChildAt(0) as ViewGroup).getChildAt(1) as TextView
        assertFalse(onScreen(menu))
        swipe(shownList(first), 0)
        assertTrue(onScreen(menu))
        assertEquals("删除", menu.text.toString())
        menu.performClick()
        TestSupport.waitUntil { shownList(first).count == 0 }

        // The second screen still holds the row it loaded before the delete, by its receipt id.
        assertEquals("R0901", (shownList(second).adapter.getItem(0) as RepayEntity).receiptId)
        swipe(shownList(second), 0).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "删除失败" }
        // A failed delete leaves the row in place.
        assertEquals(1, shownList(second).count)

        // Back on the module's root page (its first refresh long over), its resume counts again.
        val ptr = TestSupport.shownFragment<RootFragment>(module).view as PtrFrameLayout
        // Waiting for the first refresh to end means the refresh seen below is the one the resume
        // starts.
        TestSupport.waitUntil { !ptr.isRefreshing }
        first.finish()
        second.finish()
        // Pausing and resuming through Instrumentation runs the activity's lifecycle callbacks as
        // returning to the root page would.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(module); callActivityOnResume(module) }
        TestSupport.waitUntil { ptr.isRefreshing }
        // An empty badge means the count view is no longer visible after that refresh.
        TestSupport.waitUntil { !ptr.isRefreshing && repayBadge() == "" }
    }
}
