/*
 * Logs in to the funds module, waits for the root grid to show counts on the to-do and repayment
 * tiles, then checks the four tile titles in order, that the other two tiles show no count, and
 * that tapping the last one raises the not-yet-open alert.
 */
package com.prinorio.funds

import android.widget.GridView
import com.prinorio.leasing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RootFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    @Test fun rootShowsFourTilesWithTodoAndRepayCounts() {
        val module = TestSupport.enterModule("funds", "lisi", "123456")
        val root = TestSupport.shownFragment<RootFragment>(module)
        val grid = root.view!!.findViewById<GridView>(R.id.container)!!
        fun badge(i: Int) = FundsScreens.badge(grid, i)
        // lisi has 6 tasks to do and 3 repayments; the other two tiles carry no count.
        TestSupport.waitUntil { badge(0) == "6" && badge(2) == "3" }
        // Titles come from the root fragment's adapter items, while the counts are read from the
        // grid's child views.
        assertEquals(listOf("待办事项", "流程查询", "还本付息", "添加模块"), (0 until grid.adapter.count).map { root.adapter.getItem(it).title })
        assertEquals(listOf("", ""), listOf(badge(1), badge(3)))
        assertEquals(4, grid.childCount)

        // Passes the fourth child with its position and id, as a tap on that tile would.
        grid.performItemClick(grid.getChildAt(3), 3, 3)
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("当前模块尚未开放，敬请期待", alert.message.toString())
    }
}
