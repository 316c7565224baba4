/*
 * Calls CostModuleApi directly, blocking on each result: a wrong password must fail and the right
 * one succeed, after which doneTaskList(2, 50) answers code 1 with five bills. After logout the
 * list call is polled until it answers code 0, and that answer must carry the not-logged-in
 * message.
 */
package com.prinorio.cost

import com.prinorio.leasing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CostModuleApiTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    @Test fun loginListAndLogoutAgainstTheServer() {
        assertFalse(CostModuleApi.login("wangwu", "wrong").blockingGet())
        assertTrue(CostModuleApi.login("wangwu", "123456").blockingGet())
        val done = CostModuleApi.doneTaskList(2, 50).blockingGet()
        assertEquals(1, done.code)
        assertEquals(listOf("BX2023051", "BX2023052", "BX2023053", "BX2023054", "BX2023055"), done.data!!.danjuList!!.map { it.fnumber })
        CostModuleApi.logout()
        TestSupport.waitUntil { CostModuleApi.doneTaskList(1, 50).blockingGet().code == 0 }
        assertEquals("未登录", CostModuleApi.doneTaskList(1, 50).blockingGet().message)
    }
}
