/*
 * Robolectric tests that start CommonFragmentActivity with an Intent naming BaseWebViewFragment
 * and carrying its arguments bundle, then inspect the WebView through its shadow. open runs the
 * activity through setup(), webView casts the shown fragment's root view to WebView, and title
 * finds the title bar text. The tests cover the loaded URL, the title colors, whether a fixed
 * title or the page's own title shows, and how the back key walks the page history before
 * finishing.
 */
package com.prinorio.baselibrary

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.webkit.WebView
import android.widget.TextView
import com.prinorio.baselibrary.activity.CommonFragmentActivity
import com.prinorio.baselibrary.fragment.BaseWebViewFragment
import com.prinorio.leasing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A web page as the modules open it: CommonFragmentActivity hosting BaseWebViewFragment with its arguments. */
@RunWith(RobolectricTestRunner::class)
class BaseWebViewFragmentTest {
    companion object {
        /**
         * Reading baseUrl before any test makes its getter run once, up front.
         */
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    private fun open(args: Bundle): CommonFragmentActivity = Robolectric.buildActivity(CommonFragmentActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CommonFragmentActivity::class.java)
                    .putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
                    .putExtra(BaseConstant.FRAGMENT_BUNDLE, args)).setup().get()

    private fun webView(activity: CommonFragmentActivity) = TestSupport.shownFragment<Fragment>(activity).view as WebView

    private fun title(activity: CommonFragmentActivity) = activity.findViewById<TextView>(R.id.mainTitle)

    /**
     * A fixed "title" argument wins over the title the page reports through the chrome client.
     */
    @Test fun pageLoadsStyledAndBackWalksItsHistoryFirst() {
        val url = TestSupport.baseUrl + "leasingApp"
        val activity = open(Bundle().apply {
            putString("url", url)
            putString("title", "还款详情")
            putInt("titleColor", Color.parseColor("#0f2c66"))
            putInt("navColor", Color.parseColor("#e8feff"))
        })
        val web = webView(activity)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals(Color.parseColor("#0f2c66"), title(activity).currentTextColor)
        assertEquals(Color.parseColor("#e8feff"), (activity.findViewById<android.view.View>(R.id.main_titlebar).background as ColorDrawable).color)
        shadowOf(web).webChromeClient.onReceivedTitle(web, "页面标题")
        assertEquals("还款详情", title(activity).text.toString())

        // With two history entries, the first back finds an earlier entry and calls goBack without
        // finishing; the second back finds none, so the activity finishes.
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).pushEntryToHistory(url + "?page=2")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        assertEquals("还款详情", title(activity).text.toString())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * With no "title" argument, the title bar takes the title the page reports.
     */
    @Test fun withoutAFixedTitleThePageTitleShows() {
        val activity = open(Bundle().apply { putString("url", TestSupport.baseUrl + "leasingApp") })
        val web = webView(activity)
        shadowOf(web).webChromeClient.onReceivedTitle(web, "页面标题")
        assertEquals("页面标题", title(activity).text.toString())
    }
}
