/*
 * Tests the funds module's flow query page, whose tab bar picks a kind of flow and whose list
 * pages those flows by fifty. openFlows logs in, opens the page and sets the flows field that the
 * list and tabs getters read, so every test calls it first; tab taps a tab and waits for both the
 * count and the first row's kind; openFirst taps the first row and reads the address the next
 * screen's web view loaded, which query builds for comparison. The tests cover each tab's address,
 * tab marking, paging, and answers that arrive after a newer tab was chosen.
 */
package com.prinorio.funds

import android.webkit.WebView
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.funds.entity.ProjectInfo
import com.prinorio.funds.fragment.TodoWebFragment
import com.prinorio.leasing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class FlowListFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    /**
     * Set by openFlows; as a lateinit property, reading list or tabs before that throws.
     */
    private lateinit var flows: CommonFragmentActivity
    /**
     * A getter, so each read finds the list shown now rather than one captured earlier.
     */
    private val list get() = TestSupport.shownList(flows)
    private val tabs get() = flows.findViewById<LinearLayout>(R.id.tabContainer)!!

    /** Opens the flow query page; waits for lisi's three flows of the first tab (a tab tapped earlier races them). */
    private fun openFlows() {
        flows = TestSupport.openTile(TestSupport.enterModule("funds", "lisi", "123456"), "流程查询")
        TestSupport.waitUntil { list.count == 3 }
    }

    /** Taps the tab [index] and waits for [rows] flows of [key]. */
    private fun tab(index: Int, key: String, rows: Int) {
        tabs.getChildAt(index).performClick()
        // Checking the first row's procDefKey as well as the count keeps a previous tab with the
        // same number of rows from passing as the new one.
        TestSupport.waitUntil { list.count == rows && (list.adapter.getItem(0) as ProjectInfo).procDefKey == key }
    }

    /** Taps the first flow; returns the address its page loads. */
    private fun openFirst(): String {
        TestSupport.tapRow(list, 0)
        val web = TestSupport.next<CommonFragmentActivity>(flows)
        // lastLoadedUrl is the address Robolectric recorded for the web view's last load call.
        return shadowOf(TestSupport.shownFragment<TodoWebFragment>(web).view as WebView).lastLoadedUrl
    }

    /**
     * Builds the expected address for [page]: its name gets _query.html, the flow's values go in a
     * fixed order, and only heading is URL-encoded as UTF-8, as the one value holding non-ASCII
     * text.
     */
    private fun query(page: String, flowType: String, id: String, procInsId: String, taskId: String, signedByBoth: String, heading: String) =
            "${TestSupport.baseUrl}leasecore/fundAPP/html/${page}_query.html?flowType=$flowType&Id=$id&procInsId=$procInsId&taskId=$taskId" +
                    "&signedByBoth=$signedByBoth&heading=${URLEncoder.encode(heading, "utf-8")}"

    @Test fun tappingAFlowOpensItsQueryPage() {
        openFlows()
        val url = openFirst()
        // A value the flow lacks goes as "(null)".
        assertEquals(query("contract_approval_process", "detailInfo", "HB001", "PH001", "TH001", "(null)", "融资合同审批流程-银行借款1号"), url)
        // A 200 from the server shows the built address names a page it serves.
        assertEquals(200, TestSupport.fetch(url).first)
    }

    @Test fun eachTabLoadsItsKindAndOpensItsQueryPage() {
        openFlows()
        assertEquals(listOf("融资审批", "用印审批", "内部调拨", "内部借款", "对外支付", "非同名账户还本付息"),
                (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        val expected = listOf(
                Triple("fund_special", 2, query("Official_license", "sealApply", "FS001", "PS001", "TS001", "1", "用印审批流程-合同用印1")),
                Triple("internal_fund_transfer", 4, query("Internal_fund_allocation", "transfer", "IT001", "PT001", "TT001", "(null)", "内部资金调拨流程")),
                Triple("internal_borrowing", 2, query("Internal_borrowing", "internal", "IB001", "PB001", "TB001", "(null)", "内部借款流程")),
                Triple("ext_pay", 50, query("Outgoing_Payments", "ext_pay", "EP001", "PE001", "TE001", "(null)", "对外支付流程")),
                Triple("no_prin_int_pay", 3, query("Non_Namesake", "no_prin_int_pay", "NP001", "PN001", "TN001", "(null)", "非同名账户还本付息流程")))
        expected.forEachIndexed { i, (key, rows, url) ->
            tab(i + 1, key, rows)
            assertEquals(url, openFirst())
            // The address is the assertion's message, so a failing status names the page that
            // failed.
            assertEquals(url, 200, TestSupport.fetch(url).first)
        }
    }

    @Test fun tabsAreMarkedAndPagedByFifty() {
        openFlows()
        // Only the first tab is selected when the page opens, and selecting the fifth clears it.
        assertEquals(listOf(true, false, false, false, false, false), (0 until tabs.childCount).map { tabs.getChildAt(it).isSelected })
        tab(4, "ext_pay", 50)
        assertEquals(listOf(false, false, false, false, true, false), (0 until tabs.childCount).map { tabs.getChildAt(it).isSelected })
        // The first payment row's first text is its heading.
        assertEquals("对外费用支付审批流程", TestSupport.rowTexts(list, 0)[0])
        // Reaching the last row asks for the next page: lisi has 55 payments.
        list.smoothScrollToPosition(49)
        // The count reaching 55 shows a second page of 5 was appended to the first 50.
        TestSupport.waitUntil { list.count == 55 }
        // Tapping the selected tab again starts no reload (which would go back to page 1).
        tabs.getChildAt(4).performClick()
        // No dialog shows after the tap; the ?: false treats no dialog ever shown as not showing.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
        TestSupport.runFor(1000)
        // A reload would bring the count back to 50, the first page's size.
        assertEquals(55, list.count)
    }

    @Test fun aLateAnswerNeverLandsOnTheTabShown() {
        openFlows()
        // Scrolls the first tab's 3 rows to the end so that the idle event below comes while the
        // list rests at its end.
        TestSupport.scrollToEnd(list)
        // A tab tapped while the list rests at its end asks for no further page meanwhile.
        tabs.getChildAt(1).performClick()
        // The wait for 2 rows, the new tab's own count, means no further page was added to it.
        shadowOf(list).onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        TestSupport.waitUntil { list.count == 2 }
        // Two tabs tapped in turn, the first one answered last.
        TestSupport.answerTogether(true, { tabs.getChildAt(2).performClick() }, { tabs.getChildAt(3).performClick() })
        // The wait is for the later tab's rows; 300 ms more gives the earlier tab's answer time to
        // land.
        TestSupport.waitUntil { (list.adapter.getItem(0) as ProjectInfo).procDefKey == "internal_borrowing" }
        TestSupport.runFor(300)
        // Only the later tab's two business ids may remain; the earlier tab's four rows must not
        // replace them.
        assertEquals(listOf("IB001", "IB002"), (0 until list.count).map { (list.adapter.getItem(it) as ProjectInfo).businessId })
    }
}
