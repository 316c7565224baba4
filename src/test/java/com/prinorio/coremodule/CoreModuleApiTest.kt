package com.prinorio.coremodule

import com.prinorio.leasing.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The core module's requests, as CoreModuleApi makes them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CoreModuleApiTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { TestSupport.baseUrl }
    }

    @Test fun loginListAndLogout() {
        assertFalse(CoreModuleApi.login("zhangsan", "wrong").blockingGet())
        assertFalse(CoreModule.instance().hasLogin())
        assertTrue(CoreModuleApi.login("zhangsan", "123456").blockingGet())
        assertTrue(CoreModule.instance().hasLogin())

        assertEquals(50, CoreModuleApi.queryList(1, 50, "", "", "").blockingGet().size)
        // contractList sends the contract code as "projectId", which the server also matches on codes.
        assertEquals((1..4).map { "HT-B-00$it" }, CoreModuleApi.contractList(1, 50, "", "HT-B").blockingGet().map { it.contractCode })

        val todo = TestSupport.baseUrl + "lbms/pm/flow/mWorkList.do?operAtt=todoTaskList"
        val cookie = CoreScreens.cookie
        assertTrue(TestSupport.fetch(todo, cookie).second.contains("FC1001"))
        CoreModuleApi.logout("zhangsan")
        // Polled, since the server may see the logout only after the call returns.
        TestSupport.waitUntil { TestSupport.fetch(todo, cookie).second.contains("未登陆") }
    }
}
