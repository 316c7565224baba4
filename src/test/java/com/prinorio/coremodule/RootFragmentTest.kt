package com.prinorio.coremodule

import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.prinorio.baselibrary.entity.SimpleItem
import com.prinorio.coremodule.CoreScreens.list
import com.prinorio.coremodule.CoreScreens.openRow
import com.prinorio.coremodule.CoreScreens.web
import com.prinorio.coremodule.fragment.FlowListFragment
import com.prinorio.coremodule.fragment.TodoListFragment
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.TestSupport.fetch
import com.prinorio.leasing.TestSupport.openTile
import com.prinorio.leasing.TestSupport.rowTexts
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The core module's root page, its todo and flow lists, and an expired session. */
@RunWith(RobolectricTestRunner::class)
class RootFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    @Test fun rootShowsEightTilesTheTodoCountAndTheUser() {
        val module = CoreScreens.enter()
        val root = TestSupport.shownFragment<RootFragment>(module)
        val grid = root.view!!.findViewById<GridView>(R.id.gridView)
        assertEquals(listOf("待办事项", "流程查询", "项目查询", "合同查询", "放款查询", "收款查询", "逾期查询", "添加模块"),
                (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as SimpleItem).title })
        // The resume's refresh brings zhangsan's three todo tasks onto the first tile.
        TestSupport.waitUntil { grid.getChildAt(0)?.findViewById<TextView>(R.id.unRead)?.let { it.visibility == View.VISIBLE && it.text == "3" } == true }
        assertEquals("zhangsan", root.view!!.findViewById<TextView>(R.id.userName).text.toString())

        // Position 7 is the eighth and last tile; clicking it only shows an alert.
        grid.performItemClick(grid.getChildAt(7), 7, 7)
        assertEquals("当前模块尚未开放,敬请期待", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test fun todoTaskOpensItsApprovalPageWhichClosesOnTheList() {
        val page = openTile(CoreScreens.enter(), "待办事项")
        // The first load must bring exactly three rows, the same three tasks counted on the root
        // tile's badge.
        val list = list<TodoListFragment>(page, 3)
        assertTrue(rowTexts(list.listView, 0).toString(), rowTexts(list.listView, 0).containsAll(listOf("部门经理审批", "项目编号：XM2024A001")))

        val webPage = openRow(list, 0)
        val (webView, url) = web(webPage)
        // The approval URL carries the first task's flowContextId and processDefId.
        assertEquals(TestSupport.baseUrl + "lbms/mobile/Project_approval_process.html?flowContextId=FC1001&processDefId=PD_PROJECT_APPROVAL", url)
        val (code, html) = fetch(url)
        assertTrue(html, code == 200 && html.contains("FC1001"))
        // The page's links: the attachment keeps the page open, "返回列表" (…/list) closes it.
        val links = Regex("href=\"([^\"]+)\"").findAll(html).map { HttpUrl.get(url).resolve(it.groupValues[1]).toString() }.toList()
        val client = shadowOf(webView).webViewClient
        // false means the WebView loads the attachment link itself, and the page stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, links.first()))
        assertFalse(webPage.isFinishing)
        client.shouldOverrideUrlLoading(webView, links.last())
        assertTrue(links.last(), webPage.isFinishing)
    }

    @Test fun flowListShowsGrantLinesFiltersAndOpensTheFlow() {
        val page = openTile(CoreScreens.enter(), "流程查询")
        val list = list<FlowListFragment>(page, 15)
        // The row is found by its flowContextId rather than assumed to sit at a fixed position.
        val withGrant = (0 until 15).first { list.mAdapter.getItem(it).flowContextId == "FC1003" }
        assertTrue(rowTexts(list.listView, withGrant).contains("放款编号：FK1003"))
        assertFalse(rowTexts(list.listView, 0).any { it.startsWith("放款编号") })
        // Fifteen rows make a short page, so scrolling to the end requests nothing more.
        CoreScreens.assertNoMorePages(list)

        CoreScreens.searchFor(page, list, "南京", 1)
        // Switching the field to position 1 reruns the search on the text still in the box, which
        // matches no contract code here, so zero rows arrive.
        CoreScreens.pickField(page, list, 1, "合同编号", 0)
        CoreScreens.searchFor(page, list, "HT-2023", 12)
        CoreScreens.firstRowOpens(list, "lbms/mobile/Project_approval_process.html?flowContextId=FC2001&processDefId=PD_PROJECT_APPROVAL", "FC2001")
    }

    @Test fun expiredSessionLogsInAgainAndAFailedRequestKeepsTheRows() {
        val module = CoreScreens.enter()
        CoreScreens.expireSession()
        val stale = CoreScreens.cookie
        // The server answers "未登陆"; the app logs in with the saved login and asks again.
        val page = openTile(module, "待办事项")
        val list = list<TodoListFragment>(page, 3)
        // A changed cookie shows that the app logged in again after the server's not-logged-in
        // answer.
        assertNotEquals(stale, CoreScreens.cookie)

        // Expired again, with no valid saved login: the refresh fails and the rows stay.
        CoreScreens.expireSession()
        // Replacing the saved "info" entry leaves the app no usable login for its retry.
        CoreScreens.prefs.edit().putString("info", "{}").commit()
        CoreScreens.pullToRefresh(page)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "加载失败请重试" }
        // The failure only shows a toast; the three earlier rows stay.
        assertEquals(3, list.listAdapter.count)
    }
}
