package com.prinorio.funds

import android.content.Intent
import android.webkit.WebView
import android.widget.ListView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.funds.fragment.TodoWebFragment
import com.prinorio.leasing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class TodoListFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    private fun todoList(): ListView {
        val list = TestSupport.shownList(TestSupport.openTile(TestSupport.enterModule("funds", "lisi", "123456"), "待办事项"))
        TestSupport.waitUntil { list.count == 6 }
        return list
    }

    /** Taps row [position]; returns the page's screen and the address its web view loads. */
    private fun open(list: ListView, position: Int): Pair<CommonFragmentActivity, String> {
        TestSupport.tapRow(list, position)
        // The list's context is the screen holding it, and the web screen is looked for as the
        // next one that screen started.
        val web = TestSupport.next<CommonFragmentActivity>(list.context as CommonFragmentActivity)
        return web to shadowOf(TestSupport.shownFragment<TodoWebFragment>(web).view as WebView).lastLoadedUrl
    }

    @Test fun tappingATaskOpensItsPage() {
        val (_, url) = open(todoList(), 0)
        val page = "${TestSupport.baseUrl}leasecore/fundAPP/html/Outgoing_Payments.html"
        // The query carries the flow type, ids, task step and signedByBoth, and for this kind no
        // heading.
        assertEquals("$page?flowType=ext_pay&Id=EP9001&procInsId=P3001&taskId=T3001&taskDefKey=fund_audit&signedByBoth=0", url)
        val (code, html) = TestSupport.fetch(url)
        assertEquals(200, code)
        assertTrue(html, html.contains("上海申通物流有限公司"))
    }

    @Test fun rowsAreLaidOutByProcDefKey() {
        val list = todoList()
        // Texts ending in a full-width colon are labels, so dropping them leaves only the values.
        fun values(i: Int) = TestSupport.rowTexts(list, i).filterNot { it.endsWith("：") }
        // The expected date is built from the same millisecond value in the JVM's default zone, so
        // the check holds in whatever time zone the tests run.
        val may1 = Instant.ofEpochMilli(1714521600000).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        assertEquals(listOf("对外支付流程", "上海申通物流有限公司", "招商银行上海分行", "6225880212345678", "RMB 125,000.00", "2024-04-01"), values(0))
        // A date of digits only is a time in milliseconds.
        assertEquals(listOf("对外支付流程", "海外设备供应有限公司", "中国银行香港分行", "0123456789", "USD 56,000.50", may1), values(1))
        assertEquals(listOf("内部资金调拨审批流程", "总部", "华东分部", "总部基本户", "华东分部一般户", "RMB 3,000,000.00", "2024-04-10"), values(2))
        assertEquals(listOf("内部借款流程", "总部", "华南分部", "总部基本户", "华南分部一般户", "RMB 1,500,000.00", "2024-04-18"), values(3))
        assertEquals(listOf("融资合同审批流程 - 工商银行流动资金借款", "中国工商银行", "流动资金贷款", "36月", "RMB 50,000,000.00", "4.35%", "RMB 25,000.00"), values(4))
        assertEquals(listOf("用印审批流程 - 借款合同用印", "合同专用章", "是", "是", "签署融资合同"), values(5))
    }

    @Test fun aTaskWithAnEmptyDateShowsTheRestOfItsRow() {
        val list = TestSupport.shownList(TestSupport.openTile(TestSupport.enterModule("funds", "qianqi", "654321"), "待办事项"))
        TestSupport.waitUntil { list.count == 1 }
        // containsAll leaves the empty date's text out of the check while the rest of the row must
        // still be there.
        assertTrue(TestSupport.rowTexts(list, 0).containsAll(listOf("南京华建工程机械有限公司", "RMB 88,000.00")))
    }

    @Test fun eachKindOpensItsPageWithItsQuery() {
        val list = todoList()
        val expected = listOf(
                "Non_Namesake.html?flowType=no_prin_int_pay&Id=NP9001&procInsId=P3002&taskId=T3002&taskDefKey=finance_check&signedByBoth=0",
                "Internal_fund_allocation.html?flowType=transfer&Id=IT9001&procInsId=P3003&taskId=T3003&taskDefKey=manager_audit&signedByBoth=0",
                "Internal_borrowing.html?flowType=internal&Id=IB9001&procInsId=P3004&taskId=T3004&taskDefKey=gm_audit&signedByBoth=0",
                "contract_approval_process.html?flowType=detailInfo&Id=HB9001&procInsId=P3005&taskId=T3005&taskDefKey=risk_audit&signedByBoth=1&heading=${URLEncoder.encode("融资合同审批流程-工商银行流动资金借款", "utf-8")}",
                "Official_license.html?flowType=sealApply&Id=FS9001&procInsId=P3006&taskId=T3006&taskDefKey=admin_audit&signedByBoth=1&heading=${URLEncoder.encode("用印审批流程-借款合同用印", "utf-8")}")
        // Rows 1 to 5 follow row 0, which tappingATaskOpensItsPage covers.
        expected.forEachIndexed { i, page ->
            val url = open(list, i + 1).second
            assertEquals("${TestSupport.baseUrl}leasecore/fundAPP/html/$page", url)
            // toASCIIString percent-encodes any non-ASCII character left in the address before it
            // is fetched.
            assertEquals(url, 200, TestSupport.fetch(URI(url).toASCIIString()).first)
        }
    }

    // The app's client overrides the link callback's String form, which the newer form falls back to.
    @Suppress("DEPRECATION")
    @Test fun thePageClosesOnTheListAndOpensAttachments() {
        val (web, url) = open(todoList(), 0)
        val webView = TestSupport.shownFragment<TodoWebFragment>(web).view as WebView
        val client = shadowOf(webView).webViewClient
        // The first href in the page's HTML that contains fileId is taken as the attachment link.
        val link = Regex("href=\"([^\"]*fileId[^\"]*)\"").find(TestSupport.fetch(url).second)!!.groupValues[1]
        // Resolved against the page's address, the link must be taken by the app's client: true
        // means the web view does not load it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, URI(url).resolve(link).toString()))
        TestSupport.waitUntil { shadowOf(web).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The intent's data path is where the attachment was saved.
        val file = File(shadowOf(web).nextStartedActivity.data!!.path!!)
        assertEquals("付款申请说明.txt", file.name)
        assertEquals(File("stubs/data/files/funds_payment.txt").readText(), file.readText())
        assertNull(ShadowToast.getTextOfLatestToast()) // no "预览失败" while it downloads
        // Now the user's own file of that name, and no app that opens it: it is kept.
        file.writeText("mine")
        // With checkActivities on, Robolectric makes startActivity throw when no activity matches
        // the intent, so no app can open the file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        client.shouldOverrideUrlLoading(webView, URI(url).resolve(link).toString())
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "无法打开附件" }
        // After the toast the user's text in the file is unchanged.
        assertEquals("mine", file.readText())

        assertFalse(web.isFinishing)
        // A link resolving to list relative to the page finishes the screen instead of loading.
        client.shouldOverrideUrlLoading(webView, URI(url).resolve("list").toString())
        assertTrue(web.isFinishing)
    }
}
