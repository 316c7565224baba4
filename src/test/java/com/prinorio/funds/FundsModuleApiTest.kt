/*
 * Calls FundsModuleApi directly and checks what it keeps in the module's shared preferences: the
 * session cookies under cookieCacheName and the saved login under "info". The first test logs in,
 * lists tasks and fetches a page with that session, then ends the session at the server and
 * expects the next list call to log in again and store a new cookie; the second removes the saved
 * login and expects the call to fail with the cookies unchanged.
 */
package com.prinorio.funds

import android.content.Context
import com.prinorio.baselibrary.BaseApplication
import com.prinorio.leasing.TestSupport
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The funds module's requests, made by FundsModuleApi, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FundsModuleApiTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    /**
     * The module's preferences file, named by FundsModule.name and looked up again on each use.
     */
    private val prefs get() = BaseApplication.instance.getSharedPreferences(FundsModule.name, Context.MODE_PRIVATE)
    private fun cookies() = prefs.getStringSet(FundsModuleApi.cookieCacheName, emptySet())!!

    /** Logs out at the server, waiting for its answer (the app does not wait). */
    private fun logout() {
        // Routing the new-thread scheduler to trampoline runs any work logout schedules on
        // Schedulers.newThread() on this thread before the call returns.
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        try {
            FundsModuleApi.logout()
        } finally {
            // finally resets the handler even when logout throws, so later code gets real new
            // threads again.
            RxJavaPlugins.setNewThreadSchedulerHandler(null)
        }
    }

    @Test fun loginListPageAndLogout() {
        assertFalse(FundsModuleApi.login("lisi", "wrong").blockingGet())
        // A failed login stores no cookie.
        assertEquals(emptySet<String>(), cookies())
        assertTrue(FundsModuleApi.login("lisi", "123456").blockingGet())
        val session = cookies()
        // A successful login stores exactly one cookie.
        assertEquals(1, session.size)

        val todo = FundsModuleApi.todoTaskList().blockingGet()
        assertEquals(listOf("T3001", "T3002", "T3003", "T3004", "T3005", "T3006"), todo.map { it.taskId })
        val page = FundsModuleApi.ApiManager.rxGet("leasecore/fundAPP/html/Outgoing_Payments.html", mapOf("Id" to "EP9001")).blockingFirst().string()
        assertTrue(page, page.contains("上海申通物流有限公司"))

        // The session has ended: the list gets a 401, the saved login is sent again and the list asked again.
        logout()
        assertEquals(listOf("R0001", "R0002", "R0003"), FundsModuleApi.repayList().blockingGet().map { it.receiptId })
        // A different cookie set shows the second login's session was stored.
        assertNotEquals(session, cookies())
    }

    @Test fun withNoSavedLoginTheExpiredSessionStands() {
        assertTrue(FundsModuleApi.login("lisi", "123456").blockingGet())
        logout()
        prefs.edit().remove("info").commit()
        val session = cookies()
        // With nothing saved to log in again with, the list call is expected to fail.
        assertTrue(runCatching { FundsModuleApi.todoTaskList().blockingGet() }.isFailure)
        assertEquals(session, cookies())
    }
}
