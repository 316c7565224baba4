/*
 * Robolectric tests for the download listener on core module detail pages. One test uses a real
 * attachment link from the server at TestSupport.baseUrl. The others point the listener at
 * serveOnce, a loopback server that answers a single request with chosen headers and body, to try
 * names that leave Downloads, short bodies, error statuses and two downloads at once. Success
 * shows as a file saved in the public Downloads directory plus an ACTION_VIEW intent for it, read
 * through opened; failure shows as a toast with no intent.
 */
package com.prinorio.coremodule.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.prinorio.coremodule.CoreScreens
import com.prinorio.coremodule.CoreScreens.web
import com.prinorio.leasing.TestSupport
import com.prinorio.leasing.TestSupport.fetch
import com.prinorio.leasing.TestSupport.openTile
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Attachments linked from the core module's detail pages. */
@RunWith(RobolectricTestRunner::class)
class DownloadWebFragmentTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /** Waits until [page] asks to open a file; returns the file's Uri. */
    private fun opened(page: Activity): Uri {
        var intent: Intent? = null
        // Polls because the download finishes on another thread; each nextStartedActivity call
        // takes the intent off the queue, so two calls return two different intents.
        TestSupport.waitUntil { intent = shadowOf(page).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.data!!
    }

    /** A one-request server that sends [status], [head] and [body] (then closes); returns its address. */
    private fun serveOnce(head: String, body: String, status: String = "200 OK"): String {
        // Port 0 lets the system pick a free port; the backlog of 1 and the loopback address limit
        // it to one local client.
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            // use closes the client connection and then the listening socket, so a second request
            // to this address is refused.
            socket.use { it.accept().use { c ->
                val reader = c.getInputStream().bufferedReader()
                // Reads the request line and headers up to the blank line that ends them before
                // replying.
                while (reader.readLine()?.isNotEmpty() == true) Unit
                // For example, status "200 OK" with head "Content-Length: 5" and body "hello"
                // sends those lines, then Connection: close, a blank line and the five bytes.
                c.getOutputStream().write("HTTP/1.1 $status\r\n$head\r\nConnection: close\r\n\r\n$body".toByteArray())
            } }
        }
        return "http://127.0.0.1:${socket.localPort}/file"
    }

    @Test fun attachmentIsSavedUnderTheServersNameAndOpened() {
        val page = openTile(CoreScreens.enter(), "项目查询")
        val webPage = CoreScreens.openRow(CoreScreens.list<QueryListFragment>(page, 50), 0)
        val (webView, url) = web(webPage)
        // The href containing fileId is taken from the fetched page and resolved against the page
        // URL, since it may be relative.
        val link = HttpUrl.get(url).resolve(Regex("href=\"([^\"]*fileId=[^\"]*)\"").find(fetch(url).second)!!.groupValues[1]).toString()
        val saved = File(downloads, "项目审批材料.txt")
        // Deleted first so the download starts with no file of that name already present.
        saved.delete()

        // The saved name comes from the server's answer, not from these arguments, which are left
        // empty.
        shadowOf(webView).downloadListener.onDownloadStart(link, "", "", "application/octet-stream", 0)
        assertEquals(Uri.fromFile(saved), opened(webPage))
        assertEquals(File("stubs/data/files/core_project.txt").readText(), saved.readText())
        // Already there: it opens at once.
        shadowOf(webView).downloadListener.onDownloadStart(link, "", "", "application/octet-stream", 0)
        assertEquals(Uri.fromFile(saved), opened(webPage))
    }

    @Test fun nameLeavingDownloadsIsRefusedAndAFailedDownloadIsDeleted() {
        val page = openTile(CoreScreens.enter(), "合同查询")
        val webPage = CoreScreens.openRow(CoreScreens.list<ContractListFragment>(page, 10), 0)
        val listener = shadowOf(web(webPage).first).downloadListener

        // Percent-decoded, the name is ../escape.txt, which would land beside Downloads rather
        // than inside it.
        listener.onDownloadStart(serveOnce("Content-Disposition: attachment;filename=..%2Fescape.txt\r\nContent-Length: 5", "hello"), "", "", "", 5)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "无法打开附件" }
        assertFalse(File(downloads.parentFile, "escape.txt").exists())
        assertNull(shadowOf(webPage).nextStartedActivity)

        // Content-Length promises 1000 bytes but the body is 11, so the copy comes up short and
        // the partial file must be removed.
        listener.onDownloadStart(serveOnce("Content-Disposition: attachment;filename=partial.txt\r\nContent-Length: 1000", "only a part"), "", "", "", 1000)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "预览失败" }
        assertFalse(File(downloads, "partial.txt").exists())
        assertNull(shadowOf(webPage).nextStartedActivity)
    }

    @Test fun eachDownloadOpensItsOwnFileAnErrorStatusFailsAndAFileAlreadyThereIsKept() {
        val page = openTile(CoreScreens.enter(), "合同查询")
        val webPage = CoreScreens.openRow(CoreScreens.list<ContractListFragment>(page, 10), 0)
        val listener = shadowOf(web(webPage).first).downloadListener

        listener.onDownloadStart(serveOnce("Content-Disposition: attachment;filename=first.txt\r\nContent-Length: 5", "first"), "", "", "", 5)
        listener.onDownloadStart(serveOnce("Content-Disposition: attachment;filename=second.txt\r\nContent-Length: 6", "second"), "", "", "", 6)
        // Compared as sets because the two downloads may finish in either order.
        assertEquals(setOf("first.txt", "second.txt").map { Uri.fromFile(File(downloads, it)) }.toSet(), setOf(opened(webPage), opened(webPage)))

        // A 404 answer with no Content-Disposition still ends in the failure toast.
        listener.onDownloadStart(serveOnce("Content-Length: 9", "not found", "404 Not Found"), "", "", "", 9)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "预览失败" }

        // The user's own file of the server's name, and no app that opens it.
        File(downloads, "mine.txt").writeText("mine")
        // With checkActivities on, starting an activity that no installed app handles throws, as
        // on a device with no viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        listener.onDownloadStart(serveOnce("Content-Disposition: attachment;filename=mine.txt\r\nContent-Length: 6", "server"), "", "", "", 6)
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "无法打开附件" }
        // The server's six bytes did not replace the user's file.
        assertEquals("mine", File(downloads, "mine.txt").readText())
    }
}
